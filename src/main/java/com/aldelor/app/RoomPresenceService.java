/*
 * Runs as a foreground service that posts a bearer-authenticated room heartbeat every 15 seconds
 * for the room and token passed in the start intent. onStartCommand validates and stores them,
 * bumps a generation counter, cancels any earlier timer and schedules heartbeat on a single
 * background thread. Each scheduled task keeps the generation it was created with, so runs left
 * over from a replaced start or from after onDestroy do nothing. Listed HTTP statuses stop the
 * service, and any other outcome waits for the next run.
 */
package com.aldelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Keeps an authenticated room connection alive while the app is in the background. */
public class RoomPresenceService extends Service {
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  private volatile String room = "";
  private volatile String token = "";
  /**
   * Incremented on each accepted start and in onDestroy; a heartbeat whose captured value differs
   * is stale.
   */
  private volatile long generation;
  private ScheduledFuture<?> timer;

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    String nextRoom = intent.getStringExtra("room");
    String nextToken = intent.getStringExtra("token");
    // Rejects missing values, rooms over 60 characters, and tokens that are empty or over 200
    // characters; an empty room is accepted.
    if (nextRoom == null || nextToken == null || nextRoom.length() > 60 || nextToken.length() > 200 || nextToken.isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    room = nextRoom;
    token = nextToken;
    // For example, a second start while generation is 1 makes it 2, so a pending run of the first
    // timer returns at its first check even if the cancel comes too late.
    final long currentGeneration = ++generation;
    // cancel(false) lets a request already in progress finish; the generation checks stop it from
    // acting on its result.
    if (timer != null) timer.cancel(false);
    try {
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel("room-presence", "اتصال الغرفة", NotificationManager.IMPORTANCE_LOW));
      PendingIntent open = PendingIntent.getActivity(this, 55,
          new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = new Notification.Builder(this, "room-presence")
          .setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle("سيريا روم — متصل بالغرفة")
          .setContentText("الاتصال مستمر عند الانتقال لتطبيق آخر. للخروج، افتح الغرفة واضغط خروج.")
          .setOngoing(true).setContentIntent(open).build();
      // The data-sync type is passed only from API 29, where the typed startForeground overload
      // exists.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(55, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(55, notification);
      // An initial delay of 0 sends the first heartbeat at once; with a fixed delay, a slow
      // request (up to 8 s connect plus 8 s read) pushes the later ones back.
      timer = worker.scheduleWithFixedDelay(() -> heartbeat(currentGeneration), 0, 15, TimeUnit.SECONDS);
    } catch (Exception error) {
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  private void heartbeat(long currentGeneration) {
    // Stale runs exit before any network work; room and token are then read once each into locals
    // for this request.
    if (currentGeneration != generation) return;
    String roomSnapshot = room;
    String tokenSnapshot = token;
    HttpURLConnection connection = null;
    try {
      // Derive the trusted host from the configured start URL.
      UriParts parts = new UriParts(BuildConfig.START_URL);
      // Only the host of START_URL is kept; the scheme is forced to https, and the port and path
      // are replaced by /api/live/room-heartbeat.
      connection = (HttpURLConnection) new URL("https://" + parts.host + "/api/live/room-heartbeat").openConnection();
      // Redirects are not followed, so the bearer token goes only to this host and a 3xx response
      // counts as non-terminal.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Authorization", "Bearer " + tokenSnapshot);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      byte[] body = new JSONObject().put("room", roomSnapshot).toString().getBytes(StandardCharsets.UTF_8);
      // Fixed-length mode sends the body size as its Content-Length instead of buffering or
      // chunking it.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      int status = connection.getResponseCode();
      // Revoked/expired authentication or a closed/missing room is terminal.
      // Transient transport failures below are ignored and retried on schedule.
      if (currentGeneration == generation && (status == 401 || status == 403 || status == 404
          || status == 405 || status == 409 || status == 410 || status == 423)) {
        // stopSelf is posted to the main thread and checks generation again there, because a new
        // start may arrive between the response and the post running.
        new Handler(Looper.getMainLooper()).post(() -> { if (currentGeneration == generation) stopSelf(); });
      }
    } catch (Exception ignored) {
      // Transient errors are ignored; the next scheduled heartbeat retries.
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static class UriParts {
    final String host;
    UriParts(String url) throws URISyntaxException {
      URI uri = new URI(url);
      // A non-https or hostless URL throws here, and heartbeat's catch treats that like a
      // transient error.
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null) throw new URISyntaxException(url, "Trusted HTTPS origin required");
      host = uri.getHost();
    }
  }

  /**
   * Called when the foreground time limit for the declared type runs out; the service stops
   * instead of continuing.
   */
  @Override public void onTimeout(int startId, int fgsType) { stopSelf(); }

  /**
   * Removing the app's task also ends the presence.
   */
  @Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    // Bumping generation first makes an in-flight heartbeat skip its stop post, and cancel(true)
    // with shutdownNow interrupts a request that is still running.
    generation++;
    room = "";
    token = "";
    if (timer != null) timer.cancel(true);
    worker.shutdownNow();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
