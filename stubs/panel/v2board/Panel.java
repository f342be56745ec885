/*
 * Stand-in for the V2Board panel and the brand's object storage, on loopback port 18080: the
 * remote config files (plain and AES-256-GCM) under /storage/, the user's subscribe link for a
 * logged-in Authorization value, the subscription for a token in Clash (flag=clashmeta) or sing-box
 * (flag=sing-box) form, and a support page, all from the data files beside it. It also accepts
 * connections on 18081, the port of the subscription's reachable node.
 * Start: java stubs/panel/v2board/Panel.java [data folder]
 */
package v2board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class Panel {
  public static void main(String[] args) throws Exception {
    start(Path.of(args.length > 0 ? args[0] : "stubs/panel/data"));
    System.out.println("Panel stand-in on http://127.0.0.1:18080");
  }

  public static Closeable start(Path data) throws IOException {
    Properties users = new Properties();
    try (FileReader reader = new FileReader(data.resolve("users.properties").toFile(), StandardCharsets.UTF_8)) {
      users.load(reader);
    }
    InetAddress loopback = InetAddress.getLoopbackAddress();
    HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 18080), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getQuery() == null ? "" : "&" + exchange.getRequestURI().getQuery();
      String token = query.replaceAll(".*&token=([^&]*).*|.*", "$1");
      if (path.equals("/api/v1/user/getSubscribe")) {
        String user = users.getProperty(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (user == null) send(exchange, 403, "{\"message\":\"Not logged in\"}");
        else send(exchange, 200, "{\"data\":{\"subscribe_url\":\"http://127.0.0.1:18080/api/v1/client/subscribe?token=" + user + "\"}}");
      } else if (path.equals("/api/v1/client/subscribe") && users.containsValue(token)) {
        String file = query.contains("&flag=sing-box") ? "sing-box.json" : query.contains("&flag=clashmeta") ? "clashmeta.yaml" : null;
        if (file == null) send(exchange, 400, "Unknown flag");
        else send(exchange, 200, Files.readString(data.resolve(file)));
      } else if (path.startsWith("/storage/") && Files.isRegularFile(data.resolve(path.substring(1)))) {
        send(exchange, 200, Files.readString(data.resolve(path.substring(1))));
      } else if (path.equals("/support")) {
        send(exchange, 200, Files.readString(data.resolve("support.html")));
      } else {
        send(exchange, 404, "Not found");
      }
    });
    ServerSocket node = new ServerSocket(18081, 50, loopback);
    Thread accept = new Thread(() -> {
      while (!node.isClosed()) {
        try {
          node.accept().close();
        } catch (IOException ignored) {
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
    server.start();
    return () -> {
      server.stop(0);
      node.close();
    };
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
