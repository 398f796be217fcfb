/*
 * Hosts a WebView that loads BuildConfig.START_URL and gives the page a bridge, window.Aldelor, to
 * start and stop RoomPresenceService and device-audio capture. Starting capture runs as a chain of
 * steps: the bridge stores the capture id and asks for the microphone permission, the permission
 * callback opens the system screen-capture consent dialog, and the consent result starts
 * DeviceAudioService with the id. JSON that DeviceAudioService sends to its static listener is
 * passed into the page while this activity lives.
 */
package com.aldelor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the live rooms site and hands its calls to RoomPresenceService and DeviceAudioService.
 */
public class MainActivity extends Activity {
  private static final int AUDIO_PERMISSION = 1;
  private static final int CAPTURE_CONSENT = 2;

  private WebView web;
  /**
   * Carries the id from startDeviceAudio across the permission and consent callbacks to the
   * DeviceAudioService start. A second startDeviceAudio made before consent returns overwrites it.
   */
  private String captureId = "";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient());
    web.addJavascriptInterface(new Page(), "Aldelor");
    setContentView(web);
    // The json is placed into the script unquoted, so it must be a JSON value. The page's handler
    // is called only if window.onDeviceAudio exists.
    DeviceAudioService.listener = json -> web.evaluateJavascript("window.onDeviceAudio && window.onDeviceAudio(" + json + ")", null);
    web.loadUrl(BuildConfig.START_URL);
  }

  /** The calls that the page makes as window.Aldelor; they arrive on a WebView thread. */
  class Page {
    @JavascriptInterface public void enterRoom(String room, String token) {
      startService(new Intent(MainActivity.this, RoomPresenceService.class).putExtra("room", room).putExtra("token", token));
    }

    @JavascriptInterface public void leaveRoom() {
      stopService(new Intent(MainActivity.this, RoomPresenceService.class));
    }

    @JavascriptInterface public void startDeviceAudio(String id) {
      // Moves to the UI thread, so captureId is written on the same thread that reads it later in
      // onActivityResult.
      runOnUiThread(() -> {
        captureId = id;
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
      });
    }

    @JavascriptInterface public void stopDeviceAudio() {
      // Stopping is sent as a start command with the action "stop", not as stopService.
      startService(new Intent(MainActivity.this, DeviceAudioService.class).setAction("stop"));
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != AUDIO_PERMISSION) return;
    startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), CAPTURE_CONSENT);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != CAPTURE_CONSENT) return;
    // The result code and the Intent go through as the dialog returned them, including a cancelled
    // result or null data.
    startService(new Intent(this, DeviceAudioService.class).putExtra("id", captureId).putExtra("result", resultCode).putExtra("consent", data));
  }

  @Override protected void onDestroy() {
    // Cleared so that service messages no longer reach this activity's WebView once it is
    // destroyed.
    DeviceAudioService.listener = null;
    super.onDestroy();
  }
}
