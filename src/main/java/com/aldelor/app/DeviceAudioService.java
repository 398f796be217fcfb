/*
 * Captures other apps' media, game and unknown-usage playback as 48 kHz mono 16-bit PCM under a
 * user-granted media projection and relays it as JSON strings to the static Listener.
 * onStartCommand sets up the notification, foreground state, projection and AudioRecord in order,
 * and only then sets running, emits share-started, schedules the heartbeat and starts a capture
 * thread. The capture thread reads 40 ms frames and posts each one to the main thread, and the
 * queued flag lets only one frame wait there at a time. Every outgoing message is delivered on the
 * main thread, and onDestroy clears running before it releases the recorder and projection.
 */
package com.aldelor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DeviceAudioService extends Service {
  /**
   * Static and volatile, so the capture thread and every service instance read whichever Listener
   * is currently assigned; messages reach it on the main thread.
   */
  public interface Listener { void message(String json); }
  public static volatile Listener listener;

  private static final int TARGET_RATE = 48_000;
  /**
   * 48,000 samples/s × 0.04 s × 2 bytes = 3,840 bytes, which is 1,920 samples per frame.
   */
  private static final int FRAME_BYTES = 3_840; // 40 ms mono PCM16

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * True while one encoded frame waits on the main thread, so capture drops new frames instead of
   * piling up posts when the main thread lags.
   */
  private final AtomicBoolean queued = new AtomicBoolean();
  private volatile boolean running;
  private String captureId = "";
  private MediaProjection projection;
  /**
   * Volatile because onDestroy nulls it on the main thread while the capture thread reads it on
   * every loop.
   */
  private volatile AudioRecord recorder;

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or the notification's stop action ends the service.
    if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
    // A start command that arrives while capture is already running stops the service instead of
    // starting a second capture.
    if (running) { stopSelf(); return START_NOT_STICKY; }
    captureId = intent.getStringExtra("id");
    if (captureId == null) captureId = "";
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw new IllegalStateException("Android 10 required");
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel("device-audio", "بث صوت الجهاز", NotificationManager.IMPORTANCE_LOW));
      PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, DeviceAudioService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent open = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = new Notification.Builder(this, "device-audio")
          .setSmallIcon(android.R.drawable.ic_btn_speak_now)
          .setContentTitle("سيريا روم — بث صوت الجهاز")
          .setContentText("صوت الوسائط يُبث إلى الغرفة. اضغط إيقاف لإنهاء المشاركة.")
          .setOngoing(true)
          .setContentIntent(open)
          .addAction(new Notification.Action.Builder(null, "إيقاف البث", stop).build())
          .build();
      // The microphone type is added only from API 30; API 29 declares media projection alone.
      int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
      // The service enters the foreground before it requests the projection, so it is already
      // foreground when it asks for the token.
      startForeground(48, notification, type);
      Intent consent = intent.getParcelableExtra("consent");
      if (consent == null) throw new IllegalStateException("No projection consent");
      // result and consent are the result code and data Intent from the screen-capture consent
      // prompt; result defaults to 0 if absent.
      projection = getSystemService(MediaProjectionManager.class).getMediaProjection(intent.getIntExtra("result", 0), consent);
      if (projection == null) throw new IllegalStateException("Projection unavailable");
      // If the projection ends from outside, the service stops, and onDestroy then releases the
      // recorder.
      projection.registerCallback(new MediaProjection.Callback() { @Override public void onStop() { stopSelf(); } }, main);
      // excludeUid keeps this app's own playback out of the captured stream.
      AudioPlaybackCaptureConfiguration playback = new AudioPlaybackCaptureConfiguration.Builder(projection)
          .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
          .addMatchingUsage(AudioAttributes.USAGE_GAME)
          .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
          .excludeUid(Process.myUid())
          .build();
      AudioFormat format = new AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(TARGET_RATE)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build();
      int minimum = AudioRecord.getMinBufferSize(TARGET_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (minimum <= 0) throw new IllegalStateException("Unsupported audio format");
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Microphone permission revoked");
      // The buffer holds at least four frames; for example, a minimum of 3,840 bytes gives
      // max(7,680, 15,360) = 15,360.
      recorder = new AudioRecord.Builder()
          .setAudioFormat(format)
          .setBufferSizeInBytes(Math.max(minimum * 2, FRAME_BYTES * 4))
          .setAudioPlaybackCaptureConfig(playback)
          .build();
      if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Audio capture initialization failed");
      recorder.startRecording();
      if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("Audio capture could not start");
      // running is set only after recording is confirmed, so the heartbeat and capture thread
      // start only after a successful setup.
      running = true;
      emit("share-started", null);
      main.postDelayed(heartbeat, 5_000);
      new Thread(this::capture, "aldelor-device-audio").start();
    } catch (Exception error) {
      // Only the exception's class name reaches the listener; stopSelf then leads to onDestroy,
      // which also emits share-stopped.
      emit("share-error", "تعذر بدء بث صوت الجهاز: " + error.getClass().getSimpleName());
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * Reposts itself every 5 s on the main thread while running; the first run comes 5 s after
   * start, and onDestroy removes any pending run.
   */
  private final Runnable heartbeat = new Runnable() {
    @Override public void run() {
      if (running) { emit("heartbeat", null); main.postDelayed(this, 5_000); }
    }
  };

  private void capture() {
    byte[] buffer = new byte[FRAME_BYTES];
    long sequence = 0L;
    try {
      while (running) {
        // The field is copied to a local so a concurrent onDestroy cannot null it between the
        // check and the read.
        AudioRecord audio = recorder;
        if (audio == null) return;
        int read = audio.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
        // A blocking read can return after onDestroy has stopped the recorder; this exits quietly
        // instead of reporting an error.
        if (!running) return;
        if (read <= 0) throw new IllegalStateException("Audio read failed");
        // Drops a trailing odd byte so that only whole 16-bit samples are sent; for example, 3,839
        // bytes read gives 3,838 usable.
        int usable = read - read % 2;
        // Every read advances the sequence, including frames dropped while one is still queued.
        final long currentSequence = sequence++;
        if (usable == 0) continue;
        // Skips the frame while the previous one is still queued, which leaves a gap in the
        // sequence numbers.
        if (!queued.compareAndSet(false, true)) continue;
        // Encoding happens here, before the post, because the next read overwrites buffer.
        String pcm = Base64.encodeToString(buffer, 0, usable, Base64.NO_WRAP);
        String message = new JSONObject()
            .put("type", "pcm").put("id", captureId).put("rate", TARGET_RATE)
            .put("sequence", currentSequence).put("pcm", pcm).toString();
        main.post(() -> {
          try {
            Listener current = listener;
            if (running && current != null) current.message(message);
          } finally {
            // Cleared in finally so that a throwing listener cannot leave queued set and block
            // every later frame.
            queued.set(false);
          }
        });
      }
    } catch (Exception error) {
      // Read errors after shutdown come from the released recorder and are not reported.
      if (running) {
        emit("share-error", "توقف التقاط صوت الجهاز. أعد بدء المشاركة.");
        main.post(() -> stopSelf());
      }
    }
  }

  /**
   * JSON errors are swallowed so that reporting can never make setup or teardown fail.
   */
  private void emit(String type, String error) {
    try {
      JSONObject payload = new JSONObject().put("type", type).put("id", captureId);
      if (error != null) payload.put("message", error);
      deliver(payload.toString());
    } catch (Exception ignored) { }
  }

  private void deliver(String message) {
    main.post(() -> { Listener current = listener; if (current != null) current.message(message); });
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * running is cleared before the recorder is released, so a read that returns afterwards is
   * ignored by capture.
   */
  @Override public void onDestroy() {
    running = false;
    main.removeCallbacks(heartbeat);
    AudioRecord audio = recorder;
    recorder = null;
    if (audio != null) {
      try { audio.stop(); } catch (Exception ignored) {}
      audio.release();
    }
    MediaProjection stoppedProjection = projection;
    projection = null;
    if (stoppedProjection != null) {
      try { stoppedProjection.stop(); } catch (Exception ignored) {}
    }
    emit("share-stopped", null);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
