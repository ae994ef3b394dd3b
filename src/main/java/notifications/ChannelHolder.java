package notifications;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.callkit.TokenResultTask;

import com.google.firebase.messaging.FirebaseMessaging;
import com.vallador.mobile.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * vallador/push: asks for the notification permission, then hands the push token to Dart.
 * MainActivity answers the permission request (code 4207) and forwards card taps.
 */
public final class ChannelHolder implements MethodChannel.MethodCallHandler {
  public static final int PERMISSION_REQUEST = 4207;
  /** The newest holder; MainActivity.onDestroy clears it. */
  public static volatile ChannelHolder instance = null;

  public final MethodChannel channel;
  public final MainActivity activity;
  /** The requestPermission result that waits for the user's answer. */
  public MethodChannel.Result pendingResult;

  public ChannelHolder(MainActivity activity, BinaryMessenger messenger) {
    this.activity = activity;
    channel = new MethodChannel(messenger, "vallador/push");
    channel.setMethodCallHandler(this);
    instance = this;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (!"requestPermission".equals(call.method)) {
      result.notImplemented();
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      pendingResult = result;
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
      return;
    }
    result.success(true);
    afterPermissionGranted();
  }

  /** Fetches the push token: "token" reaches Dart when it comes, "failed" when the task fails. */
  public void afterPermissionGranted() {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(activity, task -> {
      if (task.isSuccessful()) {
        new TokenResultTask(this, task.getResult(), 1).invoke();
      } else {
        new TokenResultTask(this, task, 0).invoke();
      }
    });
  }

  /** A work card's tap payload (its kind and link), or null for any other intent. */
  public static Map<String, Object> extractPayload(Intent intent) {
    if (intent == null || !"1".equals(intent.getStringExtra("vallador_card"))) return null;
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("kind", intent.getStringExtra("kind"));
    payload.put("link", intent.getStringExtra("link"));
    return payload;
  }
}
