package com.zenrilio.mobile_worker;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows what NodeService has logged in this process: server start and exit, update progress.
 */
public class LogActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_log);
    ((TextView) findViewById(R.id.tvLog)).setText(NodeService.getLog());
  }
}
