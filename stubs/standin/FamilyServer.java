/*
 * Stand-in for the family server, which can't be had here: a small working HTTP server on 127.0.0.1
 * with the two endpoints that BackgroundSyncWorker calls. POST /api/sync (Bearer access token; body
 * family_id, cursor, changes) stores the changes it is sent under a growing cursor and answers the
 * rows after the given cursor, one page at a time, with cursor and has_more. POST /api/auth/refresh
 * {refresh_token} answers a new token pair and makes the old refresh token invalid. Access tokens
 * expire after a set time, or at once through expireAccessTokens.
 *
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.FamilyServer
 *      -Dexec.args="PORT [PAGE_SIZE] [ACCESS_TTL_SECONDS]"  (prints a first token pair)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyServer implements AutoCloseable {
  private final HttpServer http;
  private final int pageSize;
  private final long accessTtlMillis;
  /** Access token to the time it expires at. */
  private final Map<String, Long> access = new HashMap<>();
  private final List<String> refresh = new ArrayList<>();
  /** Each family's rows in cursor order; a changed row moves to the end under a new cursor. */
  private final Map<String, List<JSONObject>> rows = new HashMap<>();
  private long cursor;

  public FamilyServer(int port, int pageSize, long accessTtlMillis) throws IOException {
    this.pageSize = pageSize;
    this.accessTtlMillis = accessTtlMillis;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/sync", this::sync);
    http.createContext("/api/auth/refresh", this::refresh);
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  /** A new signed-in session: {access_token, refresh_token}. */
  public synchronized JSONObject session() throws Exception {
    String token = UUID.randomUUID().toString();
    access.put(token, System.currentTimeMillis() + accessTtlMillis);
    String renewal = UUID.randomUUID().toString();
    refresh.add(renewal);
    return new JSONObject().put("access_token", token).put("refresh_token", renewal);
  }

  public synchronized void expireAccessTokens() {
    access.replaceAll((token, expiry) -> 0L);
  }

  /** Stores rows {collection, id, data, deleted} for a family, each under the next cursor. */
  public synchronized void store(String family, JSONArray changes) throws Exception {
    List<JSONObject> list = rows.computeIfAbsent(family, f -> new ArrayList<>());
    for (int i = 0; i < changes.length(); i++) {
      JSONObject change = new JSONObject(changes.getJSONObject(i).toString());
      list.removeIf(row -> row.optString("collection").equals(change.optString("collection"))
          && row.optString("id").equals(change.optString("id")));
      list.add(change.put("cursor", ++cursor));
    }
  }

  private synchronized void sync(HttpExchange exchange) throws IOException {
    try {
      String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      Long expiry = auth.startsWith("Bearer ") ? access.get(auth.substring(7)) : null;
      if (expiry == null || expiry < System.currentTimeMillis()) {
        answer(exchange, 401, new JSONObject().put("error", "unauthorized"));
        return;
      }
      JSONObject body = body(exchange);
      String family = body.getString("family_id");
      store(family, body.optJSONArray("changes") == null ? new JSONArray() : body.getJSONArray("changes"));
      long after = body.optLong("cursor", 0);
      JSONArray page = new JSONArray();
      boolean more = false;
      for (JSONObject row : rows.getOrDefault(family, new ArrayList<>())) {
        if (row.getLong("cursor") <= after) continue;
        if (page.length() == pageSize) {
          more = true;
          break;
        }
        page.put(row);
        after = row.getLong("cursor");
      }
      answer(exchange, 200, new JSONObject().put("changes", page).put("cursor", after).put("has_more", more));
    } catch (Exception e) {
      answer(exchange, 400, null);
    }
  }

  private synchronized void refresh(HttpExchange exchange) throws IOException {
    try {
      if (!refresh.remove(body(exchange).optString("refresh_token"))) {
        answer(exchange, 401, new JSONObject().put("error", "unknown refresh token"));
      } else {
        answer(exchange, 200, session());
      }
    } catch (Exception e) {
      answer(exchange, 400, null);
    }
  }

  private static JSONObject body(HttpExchange exchange) throws Exception {
    return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
    byte[] bytes = (json == null ? "{}" : json.toString()).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    http.stop(0);
  }

  public static void main(String[] args) throws Exception {
    int pageSize = args.length > 1 ? Integer.parseInt(args[1]) : 50;
    long ttl = args.length > 2 ? Long.parseLong(args[2]) * 1000 : 3_600_000;
    FamilyServer server = new FamilyServer(Integer.parseInt(args[0]), pageSize, ttl);
    System.out.println("Family server on http://127.0.0.1:" + server.port() + ", session " + server.session());
  }
}
