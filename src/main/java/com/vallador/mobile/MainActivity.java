/*
 * Hosts the Flutter UI and wires its native side. On engine setup it registers three method
 * channels, an audio handler and the callkit and push plugins, then processes the launch intent.
 * Intents that arrive later go through onNewIntent, which first forwards a notification tap to
 * Dart and then runs the same intent handling. Permission results are routed to the push plugin's
 * waiting Dart result. onDestroy detaches both plugins, clears their static instances only while
 * those still point at this activity's plugins, and releases the wake lock.
 */
package com.vallador.mobile;

import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import app.callkit.AudioDuplexHandler;
import app.callkit.CallChannelHandler;
import app.callkit.CallkitPlugin;
import app.callkit.IncomingCallNotifier;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import notifications.ChannelHolder;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends FlutterActivity {

  /**
   * onDestroy releases this only while it is still held.
   */
  public PowerManager.WakeLock wakeLock;
  public ChannelHolder pushPlugin;
  public CallkitPlugin callkitPlugin;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    BinaryMessenger messenger = flutterEngine.getDartExecutor();
    // Each channel gets its own handler instance, told apart only by the integer passed with the
    // activity.
    new MethodChannel(messenger, "vallador/live").setMethodCallHandler(new CallChannelHandler(this, 0));
    new MethodChannel(messenger, "vallador/share").setMethodCallHandler(new CallChannelHandler(this, 1));
    new MethodChannel(messenger, "vallador/call").setMethodCallHandler(new CallChannelHandler(this, 2));
    new AudioDuplexHandler(messenger);
    callkitPlugin = new CallkitPlugin(this, messenger);
    pushPlugin = new ChannelHolder(this, messenger);
    // Runs after the plugins are created, so an answer action in the launch intent can already
    // report its event.
    handleIntent(getIntent());
  }

  @Override
  public void onDestroy() {
    if (pushPlugin != null) {
      // A newer activity may already have replaced the static reference; only a reference to this
      // activity's own plugin is cleared.
      if (ChannelHolder.instance == pushPlugin) {
        ChannelHolder.instance = null;
      }
      pushPlugin.channel.setMethodCallHandler(null);
    }
    if (callkitPlugin != null) {
      if (CallkitPlugin.instance == callkitPlugin) {
        CallkitPlugin.instance = null;
      }
      callkitPlugin.isReady = false;
      callkitPlugin.channel.setMethodCallHandler(null);
    }
    // Releasing a wake lock that is not held throws, hence the isHeld check.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later getIntent calls then see the newest intent, not the launch one.
    setIntent(intent);
    // Forward a notification tap carried by the intent to Dart.
    if (pushPlugin != null) {
      Map<?, ?> payload = ChannelHolder.extractPayload(intent);
      if (payload != null) {
        pushPlugin.channel.invokeMethod("tapped", payload, null);
      }
    }
    handleIntent(intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results for other request codes are ignored here.
    if (pushPlugin == null || requestCode != ChannelHolder.PERMISSION_REQUEST) return;
    // An empty result array, as with an interrupted request, counts as denied.
    boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
    MethodChannel.Result pending = pushPlugin.pendingResult;
    if (pending != null) {
      pending.success(granted);
    }
    // Cleared so the Dart call is answered at most once.
    pushPlugin.pendingResult = null;
    if (granted) {
      pushPlugin.afterPermissionGranted();
    }
  }

  /**
   * In debuggable builds, a "debugRing" extra (a JSON object of string values)
   * shows an incoming call. A "callAction" extra next to a "callId" is consumed;
   * for "answer" the call is marked answered and reported to Dart.
   */
  public void handleIntent(Intent intent) {
    if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 && intent != null) {
      String debugRing = intent.getStringExtra("debugRing");
      if (debugRing != null) {
        // Removed so handling the same intent again does not ring a second time.
        intent.removeExtra("debugRing");
        try {
          JSONObject json = new JSONObject(debugRing);
          Map<String, String> data = new LinkedHashMap<>();
          Iterator<String> keys = json.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            // getString coerces non-string values, so {"n":5} yields "5".
            data.put(key, json.getString(key));
          }
          IncomingCallNotifier.showIncomingCall(this, data);
        } catch (JSONException e) {
          // Malformed JSON crashes the debuggable build.
          throw new RuntimeException(e);
        }
      }
    }

    if (intent == null) return;
    String callId = intent.getStringExtra("callId");
    // callAction is read only when callId is present; an intent with a callAction but no callId is
    // ignored and keeps its extra.
    String action = callId == null ? null : intent.getStringExtra("callAction");
    if (action == null) return;
    // Consumed so the same intent cannot trigger the action twice.
    intent.removeExtra("callAction");

    // Show over the lock screen and turn the display on for the call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // These run for any action, not only "answer".
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }

    // Any other action value only gets the lock-screen flags above and is otherwise dropped.
    if (action.equals("answer")) {
      IncomingCallNotifier.cancelIncomingCall(this, callId, "answered", false);
      CallkitPlugin.sendEvent("answered", Collections.singletonMap("callId", callId));
    }
  }
}
