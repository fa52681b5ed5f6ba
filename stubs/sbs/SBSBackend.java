package sbs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's SBS error backend: an HTTP server on loopback that takes POST
 * /api/error/ and /api/start/, records each body as {endpoint, X-SBS-ID, body} in received,
 * prints it and answers 200. Any other path gets 404.
 */
public class SBSBackend implements HttpHandler {
  public final List<String[]> received = new CopyOnWriteArrayList<String[]>();
  private final HttpServer server;

  /** Starts the server on the given loopback port, 0 for any free one. */
  public SBSBackend(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.start();
  }

  /** The base URL that the library's backend setting takes. */
  public String baseURL() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String endpoint = path.equals("/api/error/") ? "error" : path.equals("/api/start/") ? "start" : null;
    if (endpoint == null || !exchange.getRequestMethod().equals("POST")) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      String[] record = {endpoint, exchange.getRequestHeaders().getFirst("X-SBS-ID"),
          new String(readAll(exchange.getRequestBody()), "UTF-8")};
      System.out.println("SBS backend received " + record[0] + " from " + record[1] + ": " + record[2]);
      received.add(record);
      exchange.sendResponseHeaders(200, -1);
    }
    exchange.close();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
