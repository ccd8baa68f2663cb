package com.zenrilio.mobile_worker;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;
import java.util.TreeMap;

/**
 * Shows each setting held in NODEJS_MOBILE_PREFS with its value, sorted by key.
 */
public class SettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    StringBuilder text = new StringBuilder();
    Map<String, ?> settings = getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE).getAll();
    for (Map.Entry<String, ?> setting : new TreeMap<>(settings).entrySet()) {
      text.append(setting.getKey()).append(": ").append(setting.getValue()).append('\n');
    }
    ((TextView) findViewById(R.id.tvSettings)).setText(text.length() == 0 ? "No settings stored yet." : text);
  }
}
