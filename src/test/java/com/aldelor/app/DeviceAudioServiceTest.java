/*
 * Robolectric tests for DeviceAudioService, started with intents shaped as MainActivity builds
 * them. The audio comes from a ShadowAudioRecord source that returns a fixed 3,840-byte pattern
 * every 40 ms. The system capture side comes from SystemCapture. Each message the service sends
 * through its static listener is parsed into messages. The tests check the order of message types
 * (share-started, pcm, heartbeat, share-error, share-stopped) and whether the service stopped
 * itself. Every controller is recorded so tearDown can destroy it and clear the listener.
 */
package com.aldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.SystemCapture;

@RunWith(RobolectricTestRunner.class)
public class DeviceAudioServiceTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final SystemCapture system = new SystemCapture();
  private final byte[] played = new byte[3_840];
  private final List<JSONObject> messages = new ArrayList<>();
  private final List<ServiceController<DeviceAudioService>> started = new ArrayList<>();

  @Before public void setUp() {
    SystemCapture.installAudioService();
    // (byte)(i * 7) wraps modulo 256, so i = 37 gives 259, which becomes 3. The pattern is not
    // uniform, so a dropped or shifted byte changes the Base64 text.
    for (int i = 0; i < played.length; i++) played[i] = (byte) (i * 7);
    // Plays the same 40 ms of PCM over and over, at the pace a device would.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
        // An interrupt ends the read at once with 0 bytes instead of throwing.
        try { Thread.sleep(40); } catch (InterruptedException stopped) { return 0; }
        // A caller asking for fewer bytes gets only the start of the pattern.
        int length = Math.min(size, played.length);
        System.arraycopy(played, 0, audioData, offset, length);
        return length;
      }
    });
    DeviceAudioService.listener = json -> {
      // JSON the service cannot have meant fails the test with the raw text attached.
      try { messages.add(new JSONObject(json)); } catch (Exception error) { throw new AssertionError(json, error); }
    };
  }

  @After public void tearDown() {
    started.forEach(ServiceController::destroy);
    DeviceAudioService.listener = null;
  }

  /** Starts the service as MainActivity does once the user has answered the consent dialog. */
  private ServiceController<DeviceAudioService> share(Intent consent) {
    Intent intent = new Intent(application, DeviceAudioService.class).putExtra("id", "capture-1").putExtra("result", Activity.RESULT_OK).putExtra("consent", consent);
    // Uses start id 1; the stop command in sharesPlaybackUntilStopped uses start id 2.
    ServiceController<DeviceAudioService> controller = Robolectric.buildService(DeviceAudioService.class, intent).create().startCommand(0, 1);
    started.add(controller);
    // Runs what the service posted to the main looper, so callers can assert on messages right
    // away.
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /**
   * Throws IndexOutOfBoundsException if no message has arrived.
   */
  private String lastType() throws Exception { return messages.get(messages.size() - 1).getString("type"); }

  private JSONObject awaitPcm() throws Exception {
    // Tries up to 250 times, 20 ms apart, which is about 5 s plus idling time. pcm comes only
    // after reads of the 40 ms source, so a single idle is not enough.
    for (int tries = 0; tries < 250; tries++, Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      // Returns the first pcm message, not the latest one.
      for (JSONObject message : messages) if ("pcm".equals(message.getString("type"))) return message;
    }
    throw new AssertionError("no pcm message");
  }

  @Test public void sharesPlaybackUntilStopped() throws Exception {
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ServiceController<DeviceAudioService> controller = share(system.consent());
    assertEquals("share-started", messages.get(0).getString("type"));
    JSONObject pcm = awaitPcm();
    assertEquals("capture-1", pcm.getString("id"));
    assertEquals(48_000, pcm.getInt("rate"));
    assertTrue(pcm.getLong("sequence") >= 0);
    // The first pcm message must hold exactly one whole read: all 3,840 bytes, Base64 encoded.
    assertEquals(Base64.getEncoder().encodeToString(played), pcm.getString("pcm"));

    // Advances the main looper's clock by five seconds so that scheduled heartbeats fire. The
    // heartbeat interval itself is not checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(messages.stream().anyMatch(message -> "heartbeat".equals(message.optString("type"))));

    // Sends the same stop action as MainActivity.stopDeviceAudio. share-stopped is expected only
    // after destroy.
    controller.withIntent(new Intent(application, DeviceAudioService.class).setAction("stop")).startCommand(0, 2);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    controller.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("share-stopped", lastType());
  }

  @Test public void failedStartsReportErrorAndStop() throws Exception {
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Passes a null consent Intent, as onActivityResult does when the dialog returns no data.
    ServiceController<DeviceAudioService> refused = share(null);
    assertEquals("share-error", lastType());
    assertTrue("no consent", shadowOf(refused.get()).isStoppedBySelf());
    refused.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("share-stopped", lastType());

    // Revoking the permission that was granted above tests the second failure path, this time with
    // a valid consent.
    shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
    ServiceController<DeviceAudioService> denied = share(system.consent());
    assertEquals("share-error", lastType());
    assertTrue("no microphone permission", shadowOf(denied.get()).isStoppedBySelf());
  }

  @Test public void systemEndingProjectionStopsTheService() throws Exception {
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ServiceController<DeviceAudioService> controller = share(system.consent());
    // Calls the onStop callback that the projection was started with. The service must answer by
    // stopping itself.
    system.endProjection();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }
}
