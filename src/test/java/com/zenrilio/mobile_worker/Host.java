package com.zenrilio.mobile_worker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the host's part for the app under Robolectric: sets ANDROID_ID, launches MainActivity, runs
 * the services that the app starts and stops, and runs the main looper. The tests use it, and its
 * run() is the start: mvn test -Dtest=Host [-Dseconds=N].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

  public static final String ANDROID_ID = "8f3c2a1b7d6e5f40";
  private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private static int startId = 0;

  /** Starts the app as in a new process, and waits until the screen shows the NodeService that it starts. */
  public static MainActivity launch() {
    MainActivity._startedNodeAlready = false;
    NodeService.isRunning = false;
    services.clear();
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView toggle = activity.findViewById(R.id.btToggleService);
    until(() -> NodeService.isRunning && toggle.getText().toString().equals("Stop Server"));
    return activity;
  }

  /** Runs the host until the screen shows the device ID that the Node server gives. */
  public static MainActivity awaitServer(MainActivity activity) {
    TextView deviceId = activity.findViewById(R.id.tvDeviceIdValue);
    until(() -> deviceId.getText().toString().matches("[0-9a-f-]{36}"));
    return activity;
  }

  /** Starts the stand-ins, with their folders in dir, and points the app's settings at them. */
  public static StandInServers standIns(Path dir) throws IOException {
    StandInServers servers = new StandInServers(Files.createDirectories(dir.resolve("fleet-node-code")),
        URI.create(System.getenv("YOUTUBE_BASE_URL")).getPort(), Files.createDirectories(dir.resolve("captions")));
    System.setProperty("mobile_worker.fleet_url", StandInServers.url(servers.fleet));
    System.setProperty("mobile_worker.ipinfo_url", StandInServers.url(servers.ipInfo));
    return servers;
  }

  /** A test's stand-ins, with their folders in a temporary folder. */
  public static class StandIns extends TemporaryFolder {
    public StandInServers servers;

    @Override
    protected void before() throws Throwable {
      super.before();
      servers = standIns(getRoot().toPath());
    }

    @Override
    protected void after() {
      servers.stop();
      super.after();
    }
  }

  /** Runs the host until the condition holds, for at most 30 seconds. */
  public static void until(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("The app did not get there in time");
      }
      step();
    }
  }

  /** One turn of the host: started and stopped services, then 100 ms of the main looper. */
  public static void step() {
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      if (service == null) {
        try {
          service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
        services.put(name, service);
      }
      service.withIntent(intent).startCommand(0, ++startId);
    }
    for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
      if (service != null) {
        service.destroy();
      }
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    try {
      Thread.sleep(25);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The start: the app with the stand-ins, its screen's texts printed as they change and drawn to
   * target/screen.png. Lines appended to target/input drive it: "click <view id>", "type <view id> <text>".
   */
  @Test
  public void run() throws Exception {
    Path target = Paths.get("target").toAbsolutePath();
    StandInServers servers = standIns(target);
    Path input = target.resolve("input");
    Files.write(input, new byte[0]);
    System.out.println("Fleet stand-in " + StandInServers.url(servers.fleet) + ", Node code (version, main.js) from "
        + target.resolve("fleet-node-code") + "\nipinfo stand-in " + StandInServers.url(servers.ipInfo)
        + "\nCaptions stand-in " + StandInServers.url(servers.captions) + ", <video id>.xml from "
        + target.resolve("captions") + "\nCommands: " + input);

    MainActivity activity = launch();
    long seconds = Long.getLong("seconds", 0);
    long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
    Map<String, String> shown = new HashMap<>();
    String devices = "";
    int done = 0;
    while (System.currentTimeMillis() < end) {
      List<String> commands = Files.readAllLines(input);
      for (String command : commands.subList(done, commands.size())) {
        String[] words = command.trim().split(" ", 3);
        View view = activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
        if (words[0].equals("click")) {
          view.performClick();
        } else {
          ((TextView) view).setText(words.length > 2 ? words[2] : "");
        }
      }
      done = commands.size();
      step();
      boolean changed = printChanges(activity.findViewById(android.R.id.content), shown);
      if (!devices.equals(servers.devices.toString())) {
        devices = servers.devices.toString();
        System.out.println("Fleet devices: " + devices);
      }
      if (changed) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(target.resolve("screen.png").toFile())) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
      }
    }
    servers.stop();
  }

  private static boolean printChanges(View view, Map<String, String> shown) {
    boolean changed = false;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        changed |= printChanges(((ViewGroup) view).getChildAt(i), shown);
      }
    } else if (view instanceof TextView && view.getId() != View.NO_ID) {
      String name = view.getResources().getResourceEntryName(view.getId());
      String text = view.isShown() ? ((TextView) view).getText().toString() : "(hidden)";
      if (!text.equals(shown.put(name, text))) {
        System.out.println("[" + name + "] " + text);
        changed = true;
      }
    }
    return changed;
  }
}
