/*
 * Points the app at local servers and wipes its process-wide state, so every Robolectric test
 * starts like a new process while the servers keep running across tests in the same JVM. Tests
 * read ports, counters and recorded values through the public static server fields, such as
 * webcam.connections or react.dropConnections.
 */
package com.lorroto.fidyguidev2;

import android.provider.Settings;

import com.lorroto.fidyguidev2.helpers.AppConstants;

import java.lang.reflect.Field;
import java.util.Map;

import standin.BackendServer;
import standin.Locks;
import standin.NboxServer;
import standin.ReactServer;
import standin.WebcamServer;

/**
 * Robolectric creates this instead of MyApplication (same package, "Test" + its name). Its constructor runs
 * before MyApplication.onCreate: it starts the stand-in servers once, points AppConstants at them and clears
 * the app's singletons and the in-memory Realm, as a fresh process would have them.
 */
public class TestMyApplication extends MyApplication {
    /**
     * The webcam server requires these, and they are also written into the URL that BackendServer
     * hands out.
     */
    public static final String WEBCAM_USER = "parkcam";
    public static final String WEBCAM_PASSWORD = "s3cret";

    public static BackendServer backend;
    public static NboxServer nbox;
    public static ReactServer react;
    public static WebcamServer webcam;

    public TestMyApplication() {
        try {
            // Servers start only for the first application instance in the JVM; later instances
            // reuse them.
            if (backend == null) {
                // Started with port 0 and read back through port() or baseUrl(), so the URLs below
                // always follow the real ports.
                backend = BackendServer.start(0);
                nbox = NboxServer.start(0);
                react = ReactServer.start(0);
                webcam = WebcamServer.start(0, WEBCAM_USER, WEBCAM_PASSWORD);
                BackendServer.webcamUrl = "http://" + WEBCAM_USER + ":" + WEBCAM_PASSWORD + "@localhost:" + webcam.port() + "/cam";
            }
            // Assigned for every instance, not only the first, because the earlier values would
            // not otherwise be restored.
            AppConstants.backendBaseURL = backend.baseUrl();
            AppConstants.newBackendBaseURL = backend.newBaseUrl();
            AppConstants.socketServerUrl = "https://localhost:" + nbox.port();
            AppConstants.reactSocketServer = "127.0.0.1";
            AppConstants.reactSocketPort = react.port();
            AppConstants.homepageURL = backend.baseUrl() + "homepage";
            AppConstants.buyTicketURL = backend.baseUrl() + "buy_ticket";
            // Clearing locks and recorded values stops one test's state leaking into the next, for
            // example the lock put on unit 2 in the watching test.
            Locks.byUnit.clear();
            NboxServer.values.clear();
            resetSingletons();
        } catch (Exception e) {
            // Any failure while starting or resetting aborts creation of the application.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate() {
        // A device has an ANDROID_ID (Helper.GetUUID reads it); Robolectric leaves it unset.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
        super.onCreate();
    }

    private static void resetSingletons() throws Exception {
        // Reading _instance through staticField also sets it to null; the socket of a client that
        // existed is closed before the reference is dropped.
        Object socketClient = staticField("com.lorroto.fidyguidev2.api.nbox.SocketClient", "_instance", null);
        if (socketClient != null) {
            ((com.lorroto.fidyguidev2.api.nbox.SocketClient) socketClient).socket.close();
        }
        Object reactWrapper = staticField("com.lorroto.fidyguidev2.api.nbox.ReactWrapper", "_instance", null);
        if (reactWrapper != null) {
            Field client = reactWrapper.getClass().getDeclaredField("reactClient");
            client.setAccessible(true);
            // A React client still held by the wrapper is stopped before the wrapper is dropped.
            if (client.get(reactWrapper) != null) {
                ((com.lorroto.fidyguidev2.api.nbox.ReactSocketClient) client.get(reactWrapper)).stopClient();
            }
        }
        // Every listed class's static _instance is nulled, so the previous test's instances are
        // not reused.
        for (String name : new String[] {"managers.StateManager", "managers.LBMManager", "managers.RealmManager",
                "managers.DataManager", "managers.CoinManager", "managers.LastPaymentManager",
                "managers.PreferenceManager", "api.nbox.SocketClient", "api.nbox.ReactWrapper"}) {
            staticField("com.lorroto.fidyguidev2." + name, "_instance", null);
        }
        ((Map<?, ?>) staticField("io.realm.Realm", "store", null)).clear();
        // Together with emptying store, this resets the in-memory Realm state.
        staticField("io.realm.Realm", "defaultInstance", null);
    }

    /** Returns a static field's value and, unless it is final, sets it to the new value. */
    private static Object staticField(String className, String fieldName, Object newValue) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        Object old = field.get(null);
        // Final fields are returned unchanged, because set cannot write them.
        if (!java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
            field.set(null, newValue);
        }
        return old;
    }
}
