package com.zenrilio.mobile_worker;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingUtilsTest {

  @Rule public Host.StandIns standIns = new Host.StandIns();

  @Test
  public void signalServerStopWithExitEndsNodeAndUnregisters() {
    MainActivity activity = Host.awaitServer(Host.launch());
    standIns.servers.devices.put(Host.ANDROID_ID, new StandInServers.Device("", ""));
    PingUtils.signalServerStop(activity, true);
    Host.until(() -> standIns.servers.devices.isEmpty() && NodeService.getLog().contains("Node.js server exited with code 0"));
    TextView deviceId = activity.findViewById(R.id.tvDeviceIdValue);
    Host.until(() -> deviceId.getText().toString().equals("Starting..."));
  }
}
