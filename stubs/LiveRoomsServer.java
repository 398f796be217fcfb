/*
 * Stand-in for the live-rooms server that RoomPresenceService beats to: an HTTPS server on
 * 127.0.0.1:443 that serves POST /api/live/room-heartbeat from the rooms and tokens it holds.
 * stubs/hosts points live-rooms.example here; stubs/live-rooms.p12 is its certificate, which the
 * test JVM trusts (surefire's argLine).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveRoomsServer implements AutoCloseable {
  /** A heartbeat that the server accepted. */
  public static final class Beat {
    public final String room;
    public final String token;

    Beat(String room, String token) { this.room = room; this.token = token; }
  }

  private final Set<String> openRooms = ConcurrentHashMap.newKeySet();
  private final Set<String> closedRooms = ConcurrentHashMap.newKeySet();
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final BlockingQueue<Beat> beats = new LinkedBlockingQueue<>();
  private final HttpsServer server;

  public LiveRoomsServer() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/live/room-heartbeat", this::heartbeat);
    server.start();
  }

  public void openRoom(String room) { openRooms.add(room); }

  public void closeRoom(String room) { if (openRooms.remove(room)) closedRooms.add(room); }

  public String issueToken() {
    String token = UUID.randomUUID().toString();
    tokens.add(token);
    return token;
  }

  /** Waits up to the given time for the next accepted heartbeat; null if none came. */
  public Beat nextBeat(long millis) throws InterruptedException { return beats.poll(millis, TimeUnit.MILLISECONDS); }

  private void heartbeat(HttpExchange exchange) throws IOException {
    int status;
    if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
    } else {
      String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
      String room;
      try {
        room = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("room");
      } catch (JSONException notJson) {
        room = null;
      }
      if (room == null) status = 400;
      else if (!tokens.contains(token)) status = 401;
      else if (closedRooms.contains(room)) status = 410;
      else if (!openRooms.contains(room)) status = 404;
      else { status = 204; beats.add(new Beat(room, token)); }
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  @Override public void close() { server.stop(0); }
}
