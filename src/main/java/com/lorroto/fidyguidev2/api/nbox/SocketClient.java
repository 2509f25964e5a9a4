/*
 * A lazily created singleton that opens a socket.io connection to the configured server on the
 * first getInstance call and tracks its state through event listeners. Connect and reconnect
 * events set the flag, disconnect clears it, and "echo" events are only logged. isConnected
 * reports that flag, and the public socket lets callers emit on it directly.
 */
package com.lorroto.fidyguidev2.api.nbox;

import android.util.Log;

import com.lorroto.fidyguidev2.helpers.AppConstants;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

public class SocketClient {

    /**
     * Starts false and changes only in the socket.io event callbacks below.
     */
    private boolean isConnected;

    public Socket socket;
    private static SocketClient _instance;
    private static final String logTag = "SocketClient";

    private SocketClient() {
        try {
            // A malformed URL leaves socket null and only prints the trace; getInstance still
            // returns the instance.
            socket = IO.socket(AppConstants.socketServerUrl);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.d(logTag, "Socket CONNECTED");
                    isConnected = true;
                }

            }).on("echo", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.d(logTag, "received stuffs: " + args[0]);


                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.d(logTag, "Socket DISCONNECTED!");
                    isConnected = false;
                }

            }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d(logTag, "Socket RECONNECTED!");
                    isConnected = true;
                }
            });
            // connect returns before the link is up, so isConnected may read false right after the
            // first getInstance.
            socket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static SocketClient getInstance() {
        if (_instance == null) {
            _instance = new SocketClient();
        }

        return _instance;
    }

    public boolean isConnected() {
        return isConnected;
    }
}
