package com.zenrilio.mobile_worker;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingUtilsTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private StandInServers servers;

  @Before
  public void startStandIns() throws Exception {
    servers = Host.standIns(folder.getRoot().toPath());
  }

  @After
  public void stopStandIns() {
    servers.stop();
  }

  @Test
  public void signalServerStopWithExitEndsNodeAndUnregisters() {
    MainActivity activity = Host.awaitServer(Host.launch());
    servers.devices.put(Host.ANDROID_ID, new StandInServers.Device("", ""));
    PingUtils.signalServerStop(activity, true);
    Host.until(() -> servers.devices.isEmpty() && NodeService.getLog().contains("Node.js server exited with code 0"));
    TextView deviceId = activity.findViewById(R.id.tvDeviceIdValue);
    Host.until(() -> deviceId.getText().toString().equals("Starting..."));
  }
}
