package com.zenrilio.mobile_worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Rule public Host.StandIns standIns = new Host.StandIns();

  private static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE);
  }

  @Test
  public void startExtractsNodeProjectStartsServiceAndShowsDeviceId() {
    MainActivity activity = Host.awaitServer(Host.launch());
    assertTrue(new File(activity.getFilesDir(), "nodejs-project/main.js").isFile());
    assertEquals("Stop Server", text(activity, R.id.btToggleService));
    assertEquals("v1.0.0 (Base)", text(activity, R.id.tvVersionValue));
    assertTrue(text(activity, R.id.tvIpValue).endsWith(":3000"));
    assertEquals(View.GONE, activity.findViewById(R.id.debugWebViewContainer).getVisibility());

    // A screen destroyed on rotation no longer refreshes itself.
    TextView ip = Robolectric.buildActivity(MainActivity.class).setup().destroy().get().findViewById(R.id.tvIpValue);
    ip.setText("");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals("", ip.getText().toString());
  }

  @Test
  public void settingsAndLogsOpenFromTheirButtons() {
    MainActivity activity = Host.launch();
    ((SwitchCompat) activity.findViewById(R.id.swVisualScraper)).setChecked(true);
    activity.findViewById(R.id.btSettings).performClick();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    assertEquals("visual_scraper: true\n", ((TextView) settingsScreen.findViewById(R.id.tvSettings)).getText().toString());

    activity.findViewById(R.id.btLogs).performClick();
    Intent logs = shadowOf(activity).getNextStartedActivity();
    LogActivity logScreen = Robolectric.buildActivity(LogActivity.class, logs).setup().get();
    assertTrue(((TextView) logScreen.findViewById(R.id.tvLog)).getText().toString().contains("Starting Node.js server"));
  }

  @Test
  public void deviceNameGoesToPrefsAndNodeProject() throws Exception {
    MainActivity activity = Host.launch();
    ((TextView) activity.findViewById(R.id.etDeviceName)).setText("Lobby Phone");
    assertEquals("Lobby Phone", prefs(activity).getString("device_name", null));
    assertEquals("Lobby Phone", Files.readString(new File(activity.getFilesDir(), "nodejs-project/device_name.txt").toPath()));
  }

  @Test
  public void debugWebViewShowsOnlyWhileVisualScraperIsOn() {
    MainActivity activity = Host.launch();
    ViewGroup container = activity.findViewById(R.id.debugWebViewContainer);
    WebView webView = new WebView(activity);
    MainActivity.attachDebugWebView(webView);
    Host.step();
    assertEquals(View.GONE, container.getVisibility());
    assertEquals(0, container.getChildCount());

    ((SwitchCompat) activity.findViewById(R.id.swVisualScraper)).setChecked(true);
    MainActivity.attachDebugWebView(webView);
    Host.step();
    assertEquals(View.VISIBLE, container.getVisibility());
    assertSame(webView, container.getChildAt(0));

    MainActivity.detachDebugWebView();
    Host.step();
    assertEquals(View.GONE, container.getVisibility());
    assertEquals(0, container.getChildCount());
  }

  @Test
  public void batteryButtonShowsExemptionAndAsksTheSystem() {
    MainActivity activity = Host.launch();
    Button battery = activity.findViewById(R.id.btOptimizeBattery);
    assertEquals("Battery: Optimizing (Fix)", battery.getText().toString());
    battery.performClick();
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    assertEquals("package:" + activity.getPackageName(), request.getDataString());

    shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    Button exempt = Host.launch().findViewById(R.id.btOptimizeBattery);
    assertEquals("Battery: Unrestricted", exempt.getText().toString());
    assertFalse(exempt.isEnabled());
  }

  @Test
  public void startServerRegistersAtFleetAndStopServerUnregisters() {
    MainActivity activity = Host.launch();
    ((TextView) activity.findViewById(R.id.etDeviceName)).setText("Dock 4");
    Button toggle = activity.findViewById(R.id.btToggleService);
    toggle.performClick();
    Host.until(() -> toggle.getText().toString().equals("Start Server"));
    assertFalse(NodeService.isRunning);

    toggle.performClick();
    Host.until(() -> standIns.servers.devices.containsKey(Host.ANDROID_ID) && toggle.getText().toString().equals("Stop Server"));
    assertTrue(NodeService.isRunning);
    assertEquals(new StandInServers.Device("Dock 4", "{\"ip\":\"127.0.0.1\"}"), standIns.servers.devices.get(Host.ANDROID_ID));

    toggle.performClick();
    Host.until(() -> !standIns.servers.devices.containsKey(Host.ANDROID_ID) && toggle.getText().toString().equals("Start Server"));
  }

  @Test
  public void refreshPublicIpShowsAndStoresItOrFetchFailed() {
    MainActivity activity = Host.launch();
    assertEquals("Fetching...", text(activity, R.id.tvPublicIpValue));
    activity.findViewById(R.id.btRefreshPublicIp).performClick();
    Host.until(() -> text(activity, R.id.tvPublicIpValue).equals("127.0.0.1"));
    assertEquals("127.0.0.1", prefs(activity).getString("last_public_ip", null));

    standIns.servers.ipInfo.stop(0);
    activity.findViewById(R.id.btRefreshPublicIp).performClick();
    Host.until(() -> text(activity, R.id.tvPublicIpValue).equals("Fetch Failed"));
  }

  @Test
  public void forceUpdateBringsNewerNodeCodeOnce() throws Exception {
    MainActivity activity = Host.launch();
    activity.findViewById(R.id.btForceUpdate).performClick();
    Host.until(() -> NodeService.getLog().contains("Update failed"));
    assertFalse(prefs(activity).contains("node_code_version"));

    Path fleetCode = standIns.getRoot().toPath().resolve("fleet-node-code");
    Files.writeString(fleetCode.resolve("version"), "1.1.0\n");
    Files.writeString(fleetCode.resolve("main.js"), "console.log('v1.1.0');\n");
    activity.findViewById(R.id.btForceUpdate).performClick();
    Host.until(() -> text(activity, R.id.tvVersionValue).equals("v1.1.0"));
    Path mainJs = activity.getFilesDir().toPath().resolve("nodejs-project/main.js");
    assertEquals("console.log('v1.1.0');\n", Files.readString(mainJs));
    assertTrue(NodeService.getLog().matches("(?s).*Checking the fleet.*Downloading Node code v1.1.0.*Updated to Node code v1.1.0.*"));

    // The fleet's code changes under the same version: nothing is newer, so nothing is written.
    Files.writeString(fleetCode.resolve("main.js"), "console.log('other');\n");
    activity.findViewById(R.id.btForceUpdate).performClick();
    Host.until(() -> NodeService.getLog().contains("Node code v1.1.0 is up to date"));
    assertEquals("console.log('v1.1.0');\n", Files.readString(mainJs));
    assertEquals("1.1.0", prefs(activity).getString("node_code_version", null));

    // The next start keeps the extracted project, so the new code is what Node runs.
    Host.launch();
    assertEquals("console.log('v1.1.0');\n", Files.readString(mainJs));
  }
}
