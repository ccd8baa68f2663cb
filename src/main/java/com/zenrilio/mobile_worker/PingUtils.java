/*
 * Tells the fleet server, and optionally the local Node server, that this device is stopping. Both
 * requests run on one new thread, so callers such as click handlers return immediately. The local
 * exit request goes first, then the fleet DELETE. Each request has a 2 s connect timeout, and its
 * errors are ignored, so a failed exit call does not prevent the unregistration.
 */
package com.zenrilio.mobile_worker;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

public class PingUtils {
    
    /**
     * Sends only the fleet unregistration and leaves the local Node server running.
     */
    public static void signalServerStop(Context context) {
        signalServerStop(context, false);
    }

    public static void signalServerStop(final Context context, final boolean exitLocalNode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stop local Node.js engine
                if (exitLocalNode) {
                    try {
                        URL url = new URL("http://localhost:3000/exit");
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(2000);
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                // Unregister from the ping server
                try {
                    String androidId = android.provider.Settings.Secure.getString(
                            context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    // The DELETE is skipped when the ID is null or empty.
                    if (androidId != null && !androidId.isEmpty()) {
                        URL url = new URL(Endpoints.fleet() + "/ping/" + androidId);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("DELETE");
                        conn.setConnectTimeout(2000);
                        // The DELETE is sent here; the status code is read and then ignored.
                        conn.getResponseCode();
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }).start();
    }
}
