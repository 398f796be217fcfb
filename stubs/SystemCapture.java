/*
 * Stand-in for the phone's system capture side, which Robolectric lacks: the consent that the
 * screen-capture dialog returns, holding a media projection that may capture audio, and the audio
 * service's registration of the playback-capture policy. Every other audio service call goes to
 * Robolectric's own. The played audio itself comes from ShadowAudioRecord's source.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.robolectric.shadows.ShadowServiceManager;

public final class SystemCapture {
  private volatile IMediaProjectionCallback projectionCallback;

  /** Puts the audio service stand-in in place of Robolectric's, which registers no policy. */
  public static void installAudioService() {
    IAudioService robolectric = IAudioService.Stub.asInterface(ServiceManager.getService(Context.AUDIO_SERVICE));
    // Any registerAudioPolicy call gets a fresh random id and nothing is registered, unlike the
    // platform audio service, which keeps the policy.
    ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class,
        (IAudioService) Proxy.newProxyInstance(IAudioService.class.getClassLoader(), new Class<?>[] {IAudioService.class},
            (proxy, method, args) -> "registerAudioPolicy".equals(method.getName())
                ? UUID.randomUUID().toString() : method.invoke(robolectric, args)));
  }

  /** The Intent that the consent dialog returns when the user allows the capture. */
  public Intent consent() {
    Binder token = new Binder();
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
        new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "asBinder": return token;
            case "canProjectAudio": return true;
            case "start": projectionCallback = (IMediaProjectionCallback) args[0]; return null;
            default: return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
          }
        });
    token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
    return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
  }

  /** Plays the system ending the projection, as when the user revokes it. */
  public void endProjection() throws RemoteException { projectionCallback.onStop(); }
}
