package com;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Provides OpenVPN connection state changes to Glass.
 * <pre>
 * First the state is stored to the file "glass_vpn_state" with the state
 * written to the first line and the timestamp in milliseconds (System.currentTimeMillis())
 * separated by a '|' character.
 *
 * Then a Toast describes the new state, unless the state has no message
 * or the message repeats the last one shown.
 * </pre>
 */
public class GlassVpnNotice {

    // connection state, written to the first line of this file followed
    // by '|' and the timestamp in milliseconds (System.currentTimeMillis())

    // Written by onState() every time the OpenVPN state changes. Glass
    // reads it to know whether an attempt has terminated (failure), so
    // it can stop showing "Connecting..." instead of waiting forever.
    static final String STATE_FILE = "glass_vpn_state";
    static String lastShown;
    static String lastState;

    /**
     * Reflection gets the application context with no Context passed in. Any failure, including a
     * reflection error, is swallowed so state reporting never throws.
     */
    public static void onState(final String state, final String level) {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getMethod("currentApplication");
            final Context currentApplicationContext = (Context) currentApplication.invoke(null);
            if (currentApplicationContext != null && state != null) {

                try {
                    // Each write replaces the file; gaveUp() reads only the first line in the form
                    // STATE|millis.
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(currentApplicationContext.getFilesDir(), STATE_FILE));
                    fileOutputStream.write((state + "|" + System.currentTimeMillis()).getBytes("UTF-8"));
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }

                // RESOLVE, WAIT and TCP_CONNECT begin a new attempt, so
                // the next message may be shown again.
                String previousState = lastState;
                // The previous state is kept so textFor can tell an exit that follows an
                // authentication failure.
                lastState = state;
                if (state.equals("RESOLVE") || state.equals("WAIT")
                        || state.equals("TCP_CONNECT")) {
                    lastShown = null;
                }
                String text = textFor(state, previousState);
                // Suppress an empty case AND an exact repeat.
                if (text != null && !text.equals(lastShown)) {
                    lastShown = text;
                    show(currentApplicationContext, text);
                }
            }
        } catch (Throwable ignore) {
        }

    }

    /** @return the toast text for a state, or null when the state has
     *  no message of its own, so the caller can suppress the toast. */
    static String textFor(String state, String previous) {
        switch (state) {
            case "CONNECTED":
                return "VPN connected";
            case "AUTH_FAILED":
                return "VPN: Authentication failed";
            case "AUTH_PENDING":
            case "GET_CONFIG":
            case "AUTH":
                return "VPN: Authenticating...";
            case "EXITING":
            case "NOPROCESS":
                // After an authentication failure, the exit that follows
                // gets no "VPN disconnected" toast of its own.
                if ("AUTH_FAILED".equals(previous) || "VPN: Authentication failed".equals(lastShown)) {
                    return null;
                }
                return "VPN disconnected";
            case "RECONNECTING":
                return "VPN: Reconnecting...";
            default:
                return null;
        }
    }

    public static void show(final Context ctx, final String text) {
        // onState may run off the main thread, and a Toast must be shown from the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
