package com.zenrilio.mobile_worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Foreground service that runs the embedded Node.js server (port 3000) and takes the FORCE_UPDATE
 * action. What it does goes into a log that LogActivity shows.
 */
public class NodeService extends Service {

  public static final String ACTION_FORCE_UPDATE = "com.zenrilio.mobile_worker.FORCE_UPDATE";
  private static final String CHANNEL_ID = "node_server";

  /** True from onCreate until onDestroy; MainActivity reads it to label its toggle button. */
  public static boolean isRunning = false;
  /** The Node engine can be started only once per process, even when the service is recreated. */
  private static boolean nodeStarted = false;
  private static final StringBuilder log = new StringBuilder();

  static synchronized void log(String line) {
    log.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())).append("  ").append(line).append('\n');
  }

  static synchronized String getLog() {
    return log.toString();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    isRunning = true;
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Node.js server", NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    startForeground(1, builder.setContentTitle("Node.js server").setContentText("Serving on port 3000")
        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startNode();
    if (intent != null && ACTION_FORCE_UPDATE.equals(intent.getAction())) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          checkForUpdate();
        }
      }).start();
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    isRunning = false;
    log("Service stopped");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void startNode() {
    synchronized (NodeService.class) {
      if (nodeStarted) {
        return;
      }
      nodeStarted = true;
    }
    final String mainJs = getFilesDir().getAbsolutePath() + "/nodejs-project/main.js";
    log("Starting Node.js server: " + mainJs);
    new Thread(new Runnable() {
      @Override
      public void run() {
        int exitCode = MainActivity.startNodeWithArguments(new String[] {"node", mainJs});
        log("Node.js server exited with code " + exitCode);
      }
    }).start();
  }

  /**
   * Asks the fleet for its newest Node code. A version other than node_code_version is written
   * into the extracted Node project and runs from the next start of the server.
   */
  private void checkForUpdate() {
    log("Checking the fleet for newer Node code...");
    try {
      String version = fetch(Endpoints.fleet() + "/node-code/version").trim();
      SharedPreferences prefs = getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE);
      if (version.equals(prefs.getString("node_code_version", null))) {
        log("Node code v" + version + " is up to date");
        return;
      }
      log("Downloading Node code v" + version);
      String mainJs = fetch(Endpoints.fleet() + "/node-code/main.js");
      try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "nodejs-project/main.js"))) {
        out.write(mainJs.getBytes("UTF-8"));
      }
      prefs.edit().putString("node_code_version", version).apply();
      log("Updated to Node code v" + version + "; it runs from the next server start");
    } catch (Exception e) {
      log("Update failed: " + e);
    }
  }

  private static String fetch(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(5000);
    conn.setReadTimeout(15000);
    try (java.util.Scanner s = new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
      return s.hasNext() ? s.next() : "";
    }
  }
}
