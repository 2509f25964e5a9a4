// Stand-in for the mjpeg-view library (com.github.niqdev.mjpeg; not served): opens an MJPEG stream
// over HTTP (Basic auth from the credential) on an io thread and emits it on the main looper.
package com.github.niqdev.mjpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rx.Observable;
import rx.schedulers.Schedulers;

public class Mjpeg {
    private String username = "";
    private String password = "";

    public static Mjpeg newInstance() {
        return new Mjpeg();
    }

    public Mjpeg credential(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    public Observable<MjpegInputStream> open(final String url, final int timeoutSeconds) {
        final Handler main = new Handler(Looper.getMainLooper());
        return Observable.fromCallable(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            if (!username.isEmpty()) {
                byte[] login = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(login, Base64.NO_WRAP));
            }
            return new MjpegInputStream(connection.getInputStream());
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.from(main::post));
    }
}
