package com.zenrilio.mobile_worker;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodeServerTest {

  @Rule public Host.StandIns standIns = new Host.StandIns();
  private MainActivity activity;

  @Before
  public void startAppAndServer() {
    activity = Host.awaitServer(Host.launch());
  }

  private String output() {
    return ((TextView) activity.findViewById(R.id.tvOutput)).getText().toString();
  }

  private void requestCaptions(String videoId, String expected) {
    ((TextView) activity.findViewById(R.id.etVideoId)).setText(videoId);
    activity.findViewById(R.id.btCaptions).performClick();
    Host.until(() -> output().contains(expected));
  }

  @Test
  public void versionsShowsTheRunningNodesVersions() {
    activity.findViewById(R.id.btVersions).performClick();
    Host.until(() -> !output().equals("Sending request..."));
    assertTrue(output(), output().matches("\\{\"node\":\"\\d+\\.\\d+\\.\\d+\",.*\"v8\":\".*"));
  }

  @Test
  public void captionsShowEachVideosTextOrTheServersError() throws Exception {
    Path captions = standIns.getRoot().toPath().resolve("captions");
    Files.writeString(captions.resolve("fishVideo.xml"),
        "<?xml version=\"1.0\"?><transcript><text start=\"0\" dur=\"2\">Fish &amp;amp; chips</text></transcript>");
    Files.writeString(captions.resolve("talkVideo.xml"),
        "<transcript><text start=\"1.5\" dur=\"2\">First line</text>\n<text start=\"4\">it&amp;#39;s the second</text></transcript>");
    requestCaptions("fishVideo", "{\"start\":0,\"text\":\"Fish & chips\"}");
    requestCaptions("talkVideo", "[{\"start\":1.5,\"text\":\"First line\"},{\"start\":4,\"text\":\"it's the second\"}]");
    requestCaptions("", "Error: ");
    assertTrue(output(), output().contains("400"));
    requestCaptions("noSuchVideo", "Error: ");
  }
}
