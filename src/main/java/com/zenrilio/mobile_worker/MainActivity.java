/*
 * Runs the main screen that starts and stops NodeService and shows data from a local HTTP server
 * on localhost:3000. onCreate restores saved settings, wires every button, starts the service once
 * per process after asset extraction, and schedules a 5 s refresh loop. Network calls run on new
 * threads or a single-thread executor. Their results come back through main-looper handlers,
 * because views may only be changed on the main thread. Screen state comes from
 * NodeService.isRunning and the NODEJS_MOBILE_PREFS preferences; this activity only reads the
 * node_code_version key there. onDestroy cancels the loop and the executor.
 */
package com.zenrilio.mobile_worker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.BufferedReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

  /**
   * Static, so it survives activity recreation, such as rotation, within the same process. It
   * keeps onCreate from starting Node a second time.
   */
  public static boolean _startedNodeAlready = false;
  /**
   * Points at the current activity's debug container from onStart until onDestroy. The static
   * attach and detach methods read it on the main thread and do nothing while it is null.
   */
  public static ViewGroup debugContainerRef = null;
  // Set in onCreate; onDestroy stops the refresh and shuts the executor down.
  private ExecutorService executor;
  /**
   * The same main-looper handler as the local `handler` in onCreate. It is kept in a field so
   * onDestroy can remove periodicRefresh.
   */
  private Handler refreshHandler;
  private Runnable periodicRefresh;

  static {
    // Both libraries load when the class is first initialized, before any instance exists. If
    // either cannot be found, class initialization fails with UnsatisfiedLinkError.
    System.loadLibrary("native-lib");
    System.loadLibrary("node");
  }

  public static native int startNodeWithArguments(String[] arguments);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    Button buttonVersions = this.findViewById(R.id.btVersions);
    Button buttonCaptions = this.findViewById(R.id.btCaptions);
    Button buttonLogs = this.findViewById(R.id.btLogs);
    Button buttonSettings = this.findViewById(R.id.btSettings);
    Button buttonToggleService = this.findViewById(R.id.btToggleService);
    buttonSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
      }
    });
    Button buttonOptimizeBattery = this.findViewById(R.id.btOptimizeBattery);
    final EditText editTextVideoId = this.findViewById(R.id.etVideoId);
    final EditText etDeviceName = this.findViewById(R.id.etDeviceName);
    SwitchCompat swVisualScraper = this.findViewById(R.id.swVisualScraper);
    
    // All persisted UI state lives in this one private preferences file. The keys used here are
    // device_name, visual_scraper, last_public_ip and node_code_version.
    SharedPreferences prefs = getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE);
    etDeviceName.setText(prefs.getString("device_name", ""));
    swVisualScraper.setChecked(prefs.getBoolean("visual_scraper", false));
    
    // On these devices the button stays hidden for good, because on API 23+ updateBatteryButton
    // only changes its text, color and enabled state, never its visibility.
    boolean isAmazon = Build.MANUFACTURER.equalsIgnoreCase("Amazon") || Build.MODEL.contains("Fire");
    if (isAmazon) {
      buttonOptimizeBattery.setVisibility(View.GONE);
    }
    
    // The switch value is saved at once. attachDebugWebView reads it again on each call, so a
    // change affects the next attach.
    swVisualScraper.setOnCheckedChangeListener((buttonView, isChecked) -> {
        getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE).edit().putBoolean("visual_scraper", isChecked).apply();
    });
    
    etDeviceName.addTextChangedListener(new android.text.TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        // Runs on every edit, not only when editing ends. Each time it saves the preference and
        // overwrites nodejs-project/device_name.txt with the full UTF-8 text. Any I/O error, such
        // as the directory not existing yet, is ignored and only the preference is updated.
        public void afterTextChanged(android.text.Editable s) {
            String name = s.toString();
            SharedPreferences prefs = getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE);
            prefs.edit().putString("device_name", name).apply();
            try {
                java.io.File file = new java.io.File(getApplicationContext().getFilesDir().getAbsolutePath() + "/nodejs-project", "device_name.txt");
                java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
                fos.write(name.getBytes("UTF-8"));
                fos.close();
            } catch (Exception e) {}
        }
    });
    
    final TextView textViewIpValue = this.findViewById(R.id.tvIpValue);
    final TextView textViewPublicIpValue = this.findViewById(R.id.tvPublicIpValue);
    Button buttonRefreshPublicIp = this.findViewById(R.id.btRefreshPublicIp);
    final TextView textViewDeviceIdValue = this.findViewById(R.id.tvDeviceIdValue);
    final TextView textViewOutput = this.findViewById(R.id.tvOutput);
    Button buttonForceUpdate = this.findViewById(R.id.btForceUpdate);

    textViewOutput.setMovementMethod(new ScrollingMovementMethod());

    // Initial refresh of network info
    refreshIpAddresses(textViewIpValue, textViewPublicIpValue);

    buttonRefreshPublicIp.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fetchPublicIpManually(textViewPublicIpValue);
        }
    });

    // A single worker thread runs the Versions and Captions requests one at a time. A second click
    // waits until the first request returns.
    executor = Executors.newSingleThreadExecutor();

    final Handler handler = new Handler(Looper.getMainLooper());

    
    // Initialize UI state
    updateServiceButtonState(buttonToggleService);

    // Start Node.js only once per process
    if (!_startedNodeAlready) {
      // The flag is set before the thread starts, so another onCreate that runs while extraction
      // is in progress will not start a second thread.
      _startedNodeAlready = true;
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Extraction runs on this worker thread rather than in onCreate. The service starts only
          // after extraction returns.
          AssetUtils.ensureAssetsExtracted(getApplicationContext());
          startNodeService();
          
          // Update device ID after a short delay
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // If the server is not answering yet, this shows "Starting...". The 5 s periodic
              // refresh keeps retrying.
              updateDeviceId(textViewDeviceIdValue);
            }
          }, 3000);
          
          // Update service button state
          handler.post(new Runnable() {
            @Override
            public void run() {
              updateServiceButtonState(buttonToggleService);
            }
          });
        }
      }).start();
    }

    buttonToggleService.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // The flag is read at click time, so the button's label can lag behind it. Both branches
         // re-sync the label afterwards.
         if (NodeService.isRunning) {
           // With this overload only the fleet unregistration is sent; the local Node exit request
           // is not. The 500 ms delay before relabeling gives stopService time to change the flag.
           PingUtils.signalServerStop(MainActivity.this);
           stopService(new Intent(MainActivity.this, NodeService.class));
           handler.postDelayed(new Runnable() {
             @Override
             public void run() {
               updateServiceButtonState(buttonToggleService);
             }
           }, 500);
         } else {
           String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
           // With no ANDROID_ID the registration ping is skipped, but the service below still
           // starts.
           if (androidId != null) {
             new Thread(new Runnable() {
               public void run() {
                 try {
                   String deviceName = getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE).getString("device_name", "");
                   String nameParam = "";
                   if (!deviceName.trim().isEmpty()) {
                       // The name is added only when it is not blank after trimming, and it is
                       // URL-encoded. For example, "My Phone" becomes "?name=My+Phone".
                       nameParam = "?name=" + java.net.URLEncoder.encode(deviceName, "UTF-8");
                   }
                   
                   // Fetch IP info from ipinfo.io
                   String ipInfoJson = "";
                   try {
                       URL ipUrl = new URL(Endpoints.ipInfo());
                       HttpURLConnection ipConn = (HttpURLConnection) ipUrl.openConnection();
                       ipConn.setConnectTimeout(3000);
                       if (ipConn.getResponseCode() == 200) {
                           // The "\A" delimiter makes the Scanner return the whole stream as one
                           // token. A body is read only on HTTP 200; any other status leaves
                           // ipInfoJson empty.
                           java.util.Scanner ipScanner = new java.util.Scanner(ipConn.getInputStream()).useDelimiter("\\A");
                           ipInfoJson = ipScanner.hasNext() ? ipScanner.next() : "";
                           ipScanner.close();
                       }
                   } catch (Exception e) {
                       // Ignore failure
                   }

                   URL url = new URL(Endpoints.fleet() + "/ping/" + androidId + nameParam);
                   HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                   conn.setRequestMethod("POST");
                   conn.setConnectTimeout(2000);
                   
                   if (!ipInfoJson.isEmpty()) {
                       conn.setRequestProperty("Content-Type", "application/json");
                       conn.setDoOutput(true);
                       String payload = "{\"ipInfo\":" + ipInfoJson + "}";
                       java.io.OutputStream os = conn.getOutputStream();
                       os.write(payload.getBytes("UTF-8"));
                       os.flush();
                       os.close();
                   }

                   // The request is actually sent here. The status code is only awaited, then
                   // discarded.
                   conn.getResponseCode();
                   conn.disconnect();
                 } catch (Exception e) {
                   // Ignore failure
                 }
               }
             }).start();
           }
           // Runs right away, in parallel with the ping thread, so a slow or failed ping never
           // delays starting the service.
           startNodeService();
           
           // Refresh the UI after 1s
           handler.postDelayed(new Runnable() {
             @Override
             public void run() {
               updateServiceButtonState(buttonToggleService);
               updateDeviceId(textViewDeviceIdValue);
             }
           }, 1000);
         }
      }
    });

    buttonForceUpdate.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            textViewOutput.setText("Triggering manual update check...\nCheck LOGS for progress.");
            Intent intent = new Intent(MainActivity.this, NodeService.class);
            // The service is started with this action string instead of a plain start. On API 26+
            // it has to go through startForegroundService.
            intent.setAction("com.zenrilio.mobile_worker.FORCE_UPDATE");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            
            // Refresh version view after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-reads the version preference 10 s after the request. The 5 s periodic
                    // refresh also picks up any later change.
                    updateVersionInfo();
                }
            }, 10000);
        }
    });

    buttonVersions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        textViewOutput.setText("Sending request...");
        executor.execute(new Runnable() {
          @Override
          public void run() {
            // Blocks the executor thread until the call finishes, times out or fails. The result,
            // which may be an "Error: ..." string, is always posted to the main thread for
            // display.
            final String result = callLocalNodeServer("http://localhost:3000/versions");
            handler.post(new Runnable() {
              @Override
              public void run() {
                textViewOutput.setText(result);
              }
            });
          }
        });
      }
    });

    buttonCaptions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String videoId = editTextVideoId.getText().toString().trim();
        textViewOutput.setText("Fetching transcript for: " + videoId);
        executor.execute(new Runnable() {
          @Override
          public void run() {
            // The trimmed ID is appended directly as a path segment.
            final String result = callLocalNodeServer("http://localhost:3000/transcript/" + videoId);
            handler.post(new Runnable() {
              @Override
              public void run() {
                textViewOutput.setText(result);
              }
            });
          }
        });
      }
    });

    buttonLogs.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MainActivity.this, LogActivity.class);
        startActivity(intent);
      }
    });

    buttonOptimizeBattery.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestIgnoreBatteryOptimizations();
      }
    });

    // Sets the initial state. The device ID call here can overlap with the delayed one from the
    // startup thread; both only set the same TextView.
    updateBatteryButton(buttonOptimizeBattery);
    updateDeviceId(textViewDeviceIdValue);
    updateVersionInfo();


    // Periodic task to refresh everything (Server, IP, and Device ID)
    refreshHandler = handler;
    // Every 5 s this re-reads version, IPs and service state and polls the device ID. It reposts
    // itself after each pass until onDestroy.
    periodicRefresh = new Runnable() {
        @Override
        public void run() {
            // 1. Refresh version info
            updateVersionInfo();

            // 2. Refresh IP addresses
            refreshIpAddresses(textViewIpValue, textViewPublicIpValue);

            // 3. Refresh server status
            if (buttonToggleService != null) {
                updateServiceButtonState(buttonToggleService);
            }

            // 4. Refresh Device ID
            updateDeviceId(textViewDeviceIdValue);

            // Reposts itself after each pass. The loop stops only when onDestroy removes it.
            refreshHandler.postDelayed(this, 5000);
        }
    };
    // The first pass runs 5 s after onCreate, because the calls above have already filled in the
    // views.
    refreshHandler.postDelayed(periodicRefresh, 5000);
  }

  private void refreshIpAddresses(TextView tvLocal, TextView tvPublic) {
      // Local IP
      String localIp = getIPAddress(true);
      tvLocal.setText(localIp.isEmpty() ? "Disconnected" : localIp + ":3000");

      // Public IP: last known value, or "Fetching..." if none is stored
      String lastIp = getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE).getString("last_public_ip", "Fetching...");
      tvPublic.setText(lastIp);
  }

  /**
   * Fetches on a new thread and stores the "ip" field under last_public_ip, so the periodic
   * refresh keeps showing it. A missing field stores "Error". A non-200 reply posts nothing, so
   * the view keeps "Refreshing...". Any exception, including invalid JSON, shows "Fetch Failed".
   */
  private void fetchPublicIpManually(final TextView tvPublic) {
      tvPublic.setText("Refreshing...");
      new Thread(new Runnable() {
          @Override
          public void run() {
              try {
                  URL ipUrl = new URL(Endpoints.ipInfo());
                  HttpURLConnection ipConn = (HttpURLConnection) ipUrl.openConnection();
                  ipConn.setConnectTimeout(5000);
                  if (ipConn.getResponseCode() == 200) {
                      java.util.Scanner s = new java.util.Scanner(ipConn.getInputStream()).useDelimiter("\\A");
                      String result = s.hasNext() ? s.next() : "";
                      s.close();
                      org.json.JSONObject json = new org.json.JSONObject(result);
                      final String ip = json.optString("ip", "Error");
                      getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE).edit().putString("last_public_ip", ip).apply();
                      new Handler(Looper.getMainLooper()).post(new Runnable() {
                          @Override
                          public void run() {
                              tvPublic.setText(ip);
                          }
                      });
                  }
              } catch (Exception e) {
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                      @Override
                      public void run() {
                          tvPublic.setText("Fetch Failed");
                      }
                  });
              }
          }
      }).start();
  }

  private void updateVersionInfo() {
      TextView tvVersionValue = findViewById(R.id.tvVersionValue);
      if (tvVersionValue != null) {
          android.content.SharedPreferences prefs = getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE);
          // If the key has never been saved, the view shows "v1.0.0 (Base)".
          String version = prefs.getString("node_code_version", "1.0.0 (Base)");
          tvVersionValue.setText("v" + version);
      }
  }

  private void startNodeService() {
    Intent serviceIntent = new Intent(this, NodeService.class);
    // From API 26 a background-start restriction applies, so the foreground variant is used there
    // and plain startService on older versions.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      startForegroundService(serviceIntent);
    } else {
      startService(serviceIntent);
    }
  }

  private void updateServiceButtonState(android.widget.Button btn) {
    if (NodeService.isRunning) {
      btn.setText("Stop Server");
      // The ARGB tint follows NodeService.isRunning at the moment of the call.
      btn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFEF4444)); // Red
    } else {
      btn.setText("Start Server");
      btn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF7C3AED)); // Purple
    }
  }

  private void updateBatteryButton(Button btn) {
     // isIgnoringBatteryOptimizations exists only from API 23. Older devices just hide the button.
     if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
            btn.setText("Battery: Unrestricted");
            btn.setTextColor(0xFF669900); // Green
            // The button is disabled once the app is exempt, because requesting again would have
            // no effect.
            btn.setEnabled(false);
        } else {
            btn.setText("Battery: Optimizing (Fix)");
            btn.setTextColor(0xFFFF9800); // Orange
            btn.setEnabled(true);
        }
     } else {
        btn.setVisibility(View.GONE);
     }
  }

  private void requestIgnoreBatteryOptimizations() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        try {
            android.content.Intent intent = new android.content.Intent();
            String packageName = getPackageName();
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            // Opens the per-app request dialog only when the app is not yet exempt. If building or
            // starting it throws, the general battery optimization settings list opens instead.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(android.net.Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        } catch (Exception e) {
            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        }
    }
  }

  @Override
  protected void onResume() {
      // Re-syncs battery, service, device ID and IP views when the user returns, for example from
      // the battery dialog or Settings. Each view is null-checked before use.
      super.onResume();
      Button btn = findViewById(R.id.btOptimizeBattery);
      if (btn != null) {
          updateBatteryButton(btn);
      }
      Button btnService = findViewById(R.id.btToggleService);
      if (btnService != null) {
          updateServiceButtonState(btnService);
      }
      TextView tvDeviceId = findViewById(R.id.tvDeviceIdValue);
      if (tvDeviceId != null) {
          updateDeviceId(tvDeviceId);
      }
      TextView textViewIpValue = findViewById(R.id.tvIpValue);
      TextView textViewPublicIpValue = findViewById(R.id.tvPublicIpValue);
      if (textViewIpValue != null && textViewPublicIpValue != null) {
          refreshIpAddresses(textViewIpValue, textViewPublicIpValue);
      }
  }

  /**
   * Calls the local server on a new thread and pulls the ID out by splitting strings, not by
   * parsing JSON. For example, {"deviceId":"abc123","ok":true} gives "abc123". A body without that
   * key shows "Not ready". A refused connection, an HTTP error status (getInputStream then
   * throws), or any other exception shows "Starting...".
   */
  private void updateDeviceId(final TextView tv) {
      new Thread(new Runnable() {
          @Override
          public void run() {
              try {
                  URL url = new URL("http://localhost:3000/info/device-id");
                  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                  conn.setRequestMethod("GET");
                  conn.setConnectTimeout(2000);
                  BufferedReader in = new BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                  StringBuilder response = new StringBuilder();
                  String line;
                  while ((line = in.readLine()) != null) {
                      response.append(line);
                  }
                  in.close();
                  
                  String result = response.toString();
                  final String id;
                  if (result.contains("\"deviceId\":\"")) {
                      id = result.split("\"deviceId\":\"")[1].split("\"")[0];
                  } else {
                      id = "Not ready";
                  }
                  
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                      @Override
                      public void run() {
                          tv.setText(id);
                      }
                  });
              } catch (Exception e) {
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                      @Override
                      public void run() {
                          tv.setText("Starting...");
                      }
                  });
              }
          }
      }).start();
  }

  /**
   * Callable from any thread, because the work is posted to the main looper. Nothing happens when
   * no activity container is set or the visual scraper switch is off.
   */
  public static void attachDebugWebView(final android.webkit.WebView webView) {
      new Handler(Looper.getMainLooper()).post(() -> {
          if (debugContainerRef != null) {
              final boolean isVisual = debugContainerRef.getContext().getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE).getBoolean("visual_scraper", false);
              if (!isVisual) return;
              // A View can have only one parent, so the WebView is detached from any current one
              // before addView. Otherwise addView throws IllegalStateException.
              debugContainerRef.removeAllViews();
              if (webView.getParent() != null) {
                  ((ViewGroup) webView.getParent()).removeView(webView);
              }
              debugContainerRef.addView(webView);
              debugContainerRef.setVisibility(View.VISIBLE);
          }
      });
  }

  public static void detachDebugWebView() {
      new Handler(Looper.getMainLooper()).post(() -> {
          if (debugContainerRef != null) {
              // Clears and hides the container whether or not visual mode is on.
              debugContainerRef.removeAllViews();
              debugContainerRef.setVisibility(View.GONE);
          }
      });
  }

  @Override
  protected void onStart() {
      super.onStart();
      // Reassigned on every start, so the static reference always points at the visible activity's
      // container.
      debugContainerRef = findViewById(R.id.debugWebViewContainer);
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
      debugContainerRef = null;
      // Stops the self-reposting loop so it no longer touches this activity's views. shutdown lets
      // a queued request finish but rejects new ones.
      refreshHandler.removeCallbacks(periodicRefresh);
      executor.shutdown();
  }

  /**
   * Returns the response body joined without line breaks, because readLine strips them. Any
   * failure is returned as "Error: " plus the exception text, so callers always get something to
   * display. The 5000-character check runs after each whole line, so the output can exceed 5000
   * characters by one line plus the truncation marker.
   */
  private String callLocalNodeServer(String urlString) {
    String nodeResponse;
    try {
      URL localNodeServer = new URL(urlString);
      HttpURLConnection conn = (HttpURLConnection)localNodeServer.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(15000);
      BufferedReader in = new BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
      String inputLine;
      StringBuilder response = new StringBuilder();
      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);

        // Limit response size
        if (response.length() > 5000) {
            response.append("\n[...Output truncated...]");
            break;
        }
      }

      in.close();
      nodeResponse = response.toString();
    } catch (Exception ex) {
      nodeResponse = "Error: " + ex.toString();
    }
    return nodeResponse;
  }


/**
 * Returns the first matching non-loopback address in interface enumeration order. IPv6 results are
 * upper-cased with the zone suffix dropped, so "fe80::1%wlan0" becomes "FE80::1". Returns "" when
 * nothing matches or enumeration throws.
 */
public static String getIPAddress(boolean useIPv4) {
    try {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress();
                    boolean isIPv4 = sAddr.indexOf(':')<0;

                    if (useIPv4) {
                        if (isIPv4)
                            return sAddr;
                    } else {
                        if (!isIPv4) {
                            int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                            return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                        }
                    }
                }
            }
        }
    } catch (Exception ignored) { } // ignore failures
    return "";
}

}
