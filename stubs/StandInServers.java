// Stand-ins for the outside servers that the app calls, each a small HTTP server on loopback:
// - Fleet: the fleet's ping server. POST /ping/<id>?name=<name> with {"ipInfo":...} registers a
//   device, DELETE /ping/<id> removes it; GET /node-code/<file> serves the newest Node code (files
//   `version` and `main.js`) from a folder that a test or a user fills.
// - ipInfo: answers any request with the caller's address as {"ip":"..."}.
// - captions: YouTube's timedtext endpoint, GET /api/timedtext?v=<id> answers the file <id>.xml
//   from a folder that a test or a user fills (<transcript><text start="0">...</text></transcript>).
package com.zenrilio.mobile_worker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServers {

  /** A registered device: its name (empty when none was sent) and the posted ipInfo JSON. */
  public record Device(String name, String ipInfo) {}

  /** Devices registered at the fleet stand-in, by ANDROID_ID. */
  public final Map<String, Device> devices = new ConcurrentHashMap<>();
  public final HttpServer fleet;
  public final HttpServer ipInfo;
  public final HttpServer captions;

  /** Starts the three servers; the captions one on its given port, which Node's environment names. */
  public StandInServers(Path nodeCodeDir, int captionsPort, Path captionsDir) throws IOException {
    fleet = start(0, exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith("/node-code/")) {
        serveFile(exchange, nodeCodeDir.resolve(path.substring("/node-code/".length())));
      } else if (path.startsWith("/ping/") && exchange.getRequestMethod().equals("POST")) {
        String query = exchange.getRequestURI().getRawQuery();
        String name = query == null ? "" : URLDecoder.decode(query.replaceFirst("^name=", ""), StandardCharsets.UTF_8);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String ipInfo = body.isEmpty() ? "" : new org.json.JSONObject(body).get("ipInfo").toString();
        devices.put(path.substring("/ping/".length()), new Device(name, ipInfo));
        reply(exchange, 200, "{\"registered\":true}");
      } else if (path.startsWith("/ping/") && exchange.getRequestMethod().equals("DELETE")) {
        reply(exchange, devices.remove(path.substring("/ping/".length())) == null ? 404 : 200, "{}");
      } else {
        reply(exchange, 404, "{}");
      }
    });
    ipInfo = start(0, exchange -> reply(exchange, 200,
        "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}"));
    captions = start(captionsPort, exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String videoId = query == null ? "" : query.replaceFirst("^(.*&)?v=([^&]*).*$", "$2");
      serveFile(exchange, captionsDir.resolve(videoId + ".xml"));
    });
  }

  /** The base URL of a server here, as Endpoints reads it from a system property. */
  public static String url(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    fleet.stop(0);
    ipInfo.stop(0);
    captions.stop(0);
  }

  private interface Handler {
    void handle(HttpExchange exchange) throws Exception;
  }

  private static HttpServer start(int port, Handler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try {
        handler.handle(exchange);
      } catch (Exception e) {
        reply(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
      }
    });
    server.start();
    return server;
  }

  private static void serveFile(HttpExchange exchange, Path file) throws IOException {
    if (Files.isRegularFile(file)) {
      reply(exchange, 200, Files.readString(file));
    } else {
      reply(exchange, 404, "");
    }
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
