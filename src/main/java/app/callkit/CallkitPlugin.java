/*
 * Bridges call events between native code and Dart over "vallador/callkit". The constructor stores
 * the application context and itself in static fields, so static code such as sendEvent can reach
 * the plugin. sendEvent posts an event to Dart once Dart has called "ready". Until then it queues
 * the event in IncomingCallNotifier.pendingCalls, and the "ready" handler drains that queue.
 * "reportEnded" cancels a known incoming call through IncomingCallNotifier.
 */
package app.callkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallador.mobile.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Map;

public final class CallkitPlugin implements MethodChannel.MethodCallHandler {

  public final MethodChannel channel;
  /**
   * Static and volatile, so sendEvent sees the most recently constructed plugin from any thread;
   * it stays null until one is built.
   */
  public static volatile CallkitPlugin instance = null;
  public static volatile Context appContext = null;
  /**
   * Set only by the "ready" call and never reset.
   */
  public boolean isReady = false;
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public CallkitPlugin(MainActivity context, BinaryMessenger messenger) {
    channel = new MethodChannel(messenger, "vallador/callkit");
    appContext = context.getApplicationContext();
    channel.setMethodCallHandler(this);
    instance = this;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // isReady is set before draining, so later sendEvent calls go straight to the channel. The
    // queue is copied before it is cleared, and the loop walks that snapshot.
    if ("ready".equals(call.method)) {
        isReady = true;
        result.success(null);
        ArrayList<Pair<String, Object>> queued = new ArrayList<>(IncomingCallNotifier.pendingCalls);
        IncomingCallNotifier.pendingCalls.clear();
        // Deliver the events queued before the Dart side was ready.
        for (Pair<String, Object> pair : queued) {
          // Each queued pair holds the method name first and its arguments second.
          channel.invokeMethod(pair.getFirst(), pair.getSecond(), null);
        }
    } else if ("reportEnded".equals(call.method)) {
        // Any of these cases replies success and does nothing: arguments that are not a map, a
        // callId that is not a String, or an id missing from incomingCalls.
        Map map = call.arguments instanceof Map ? (Map) call.arguments : null;
        Object callIdValue = map == null ? null : map.get("callId");
        String callId = callIdValue instanceof String ? (String) callIdValue : null;
        if (callId == null || !IncomingCallNotifier.incomingCalls.containsKey(callId)) {
          result.success(null);
          return;
        }
        Context context = appContext;
        if (context == null) {
          result.success(null);
          return;
        }
        // A missing reason becomes "ended"; any other value is passed as its toString, so a number
        // 3 becomes "3".
        Object reason = map.get("reason");
        if (reason == null) {
          reason = "ended";
        }
        IncomingCallNotifier.cancelIncomingCall(context, callId, reason.toString(), false);
        result.success(null);
    } else {
      // Unknown methods also reply success(null) rather than notImplemented.
      result.success(null);
    }
  }

  /**
   * Sends an event to Dart on vallador/callkit once Dart has said "ready"; before that the event
   * waits in IncomingCallNotifier.pendingCalls and "ready" sends it.
   */
  public static void sendEvent(String method, Object arguments) {
    CallkitPlugin plugin = instance;
    if (plugin != null && plugin.isReady) {
      // Posted to the main looper, so the channel is invoked on the main thread whichever thread
      // called sendEvent.
      mainHandler.post(() -> plugin.channel.invokeMethod(method, arguments, null));
    } else {
      // Also taken when no plugin has been constructed yet.
      IncomingCallNotifier.pendingCalls.add(new Pair<>(method, arguments));
    }
  }
}
