/*
 * Drives MainActivity's whole JavaScript bridge in one Robolectric test. It calls the Page methods
 * directly, as the page would, and checks the intents that the activity starts or stops. The
 * capture chain is replayed by hand: the recorded permission request is answered through
 * onRequestPermissionsResult, and the consent result is delivered with receiveResult. After that,
 * the DeviceAudioService intent must carry the id given to startDeviceAudio. The test ends by
 * calling the listener that onCreate installed and reading the script that the WebView evaluated.
 */
package com.aldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void pageDrivesBothServices() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity shadow = shadowOf(activity);
    ShadowWebView web = shadowOf((WebView) shadow.getContentView());
    assertEquals(BuildConfig.START_URL, web.getLastLoadedUrl());
    // Calling the bridge object directly keeps the call on the main thread, so the runOnUiThread
    // in startDeviceAudio runs at once.
    MainActivity.Page page = (MainActivity.Page) web.getJavascriptInterface("Aldelor");

    page.enterRoom("lobby", "secret");
    Intent presence = shadow.getNextStartedService();
    assertEquals(RoomPresenceService.class.getName(), presence.getComponent().getClassName());
    assertEquals("lobby", presence.getStringExtra("room"));
    assertEquals("secret", presence.getStringExtra("token"));
    page.leaveRoom();
    assertEquals(RoomPresenceService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());

    page.startDeviceAudio("capture-1");
    ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    // Answers the exact request that was recorded, so the request code matches AUDIO_PERMISSION.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    IntentForResult consentRequest = shadow.getNextStartedActivityForResult();
    // Compares by component only, because each createScreenCaptureIntent call builds a new Intent.
    assertEquals(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(), consentRequest.intent.getComponent());
    Intent consent = new Intent();
    shadow.receiveResult(consentRequest.intent, Activity.RESULT_OK, consent);
    Intent audio = shadow.getNextStartedService();
    assertEquals(DeviceAudioService.class.getName(), audio.getComponent().getClassName());
    assertEquals("capture-1", audio.getStringExtra("id"));
    assertEquals(Activity.RESULT_OK, audio.getIntExtra("result", 0));
    // Requires the very Intent object given to receiveResult, not a copy with equal contents.
    assertSame(consent, audio.getParcelableExtra("consent"));
    page.stopDeviceAudio();
    assertEquals("stop", shadow.getNextStartedService().getAction());

    // The listener here is the one set in onCreate. The expected script shows the JSON inserted
    // verbatim as the call's argument.
    DeviceAudioService.listener.message("{\"type\":\"heartbeat\",\"id\":\"capture-1\"}");
    assertEquals("window.onDeviceAudio && window.onDeviceAudio({\"type\":\"heartbeat\",\"id\":\"capture-1\"})", web.getLastEvaluatedJavascript());
  }
}
