package com.zenrilio.mobile_worker;

/**
 * Base URLs of the outside servers that the app calls. Each is read from a Java system property on
 * every call, so a test or a host can point it elsewhere; the defaults are the real servers.
 */
public class Endpoints {

  /** The fleet's ping server: /ping/<ANDROID_ID> and the newest Node code under /node-code/. */
  public static String fleet() {
    return System.getProperty("mobile_worker.fleet_url", "https://ping.fleet-api.example");
  }

  /** ipinfo's lookup of the caller's public address. */
  public static String ipInfo() {
    return System.getProperty("mobile_worker.ipinfo_url", "https://api.ipinfo.io/lite/me?token=YOUR_IPINFO_TOKEN");
  }
}
