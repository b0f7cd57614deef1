// Stand-in for the gallery API (stubs/, see README): not the real service. It serves, on loopback,
// the /wallpaper answers and the images of a folder: S.png for slug S, C/T.png for contract C and
// token T, and 404 for what the folder lacks.
package gallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class GalleryServer {
  public final String url;

  public GalleryServer(Path images) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", exchange -> {
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/wallpaper")) {
        String image = query.get("slug") + ".png";
        byte[] body = ("{\"nft\":{\"name\":\"" + query.get("slug") + "\",\"mediaUrl\":\"" + url + "/media/" + image + "\"}}")
          .getBytes(StandardCharsets.UTF_8);
        send(exchange, Files.isRegularFile(images.resolve(image)) ? body : null, "application/json");
      } else if (path.equals("/api/nft")) {
        send(exchange, read(images.resolve(query.get("contract")).resolve(query.get("tokenId") + ".png")), "image/png");
      } else if (path.startsWith("/media/")) {
        send(exchange, read(images.resolve(path.substring(7))), "image/png");
      } else {
        send(exchange, null, null);
      }
    });
    server.start();
  }

  private static byte[] read(Path file) throws IOException {
    return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
    }
    return query;
  }

  /** Answers 200 with the body, or 404 when there is none. */
  private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
