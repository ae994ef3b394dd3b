package app.callkit;

import B2.l_2;

import C2.o;
import C2.p_2;
import C2.q_2;
import C2.r_2;

import Z.t_2;

import O2.d_2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallador.mobile.MainActivity;

import java.util.ArrayList;
import java.util.Map;

public final class CallkitPlugin implements p_2 {

  public final r_2 channel;
  /**
   * Static so other classes can reach the latest plugin and context; each new plugin replaces
   * both.
   */
  public static volatile CallkitPlugin instance = null;
  public static volatile Context appContext = null;
  public boolean isReady = false;
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public CallkitPlugin(MainActivity context, t_2 messenger) {
    channel = new r_2(messenger, "vallador/callkit");
    // The application context is kept instead of the activity, so this static field does not hold
    // on to the activity.
    appContext = context.getApplicationContext();
    channel.b(this);
    instance = this;
  }

  @Override
  public void onMethodCall(o call, q_2 result) {
    if ("ready".equals(call.a)) {
        isReady = true;
        ((l_2) result).success(null);
        // The queue is copied and then cleared, so the loop sends each queued event once.
        ArrayList arrayList = new ArrayList(IncomingCallNotifier.pendingCalls);
        IncomingCallNotifier.pendingCalls.clear();
        // Deliver the events queued before the Dart side was ready.
        for (Object item : arrayList) {
          d_2 pair = (d_2) item;
          // Each queued pair holds the method name in g and its arguments in h.
          channel.a((String) pair.g, (Map) pair.h, null);
        }
    } else if ("reportEnded".equals(call.a)) {
        Map map = call.b instanceof Map ? (Map) call.b : null;
        Object callId = map == null ? null : map.get("callId");
        String str = callId instanceof String ? (String) callId : null;
        // A missing or unknown call id still answers success and changes nothing.
        if (str == null || !IncomingCallNotifier.incomingCalls.containsKey(str)) {
          ((l_2) result).success(null);
          return;
        }
        Context context = appContext;
        if (context == null) {
          ((l_2) result).success(null);
          return;
        }
        Object obj = map.get("reason");
        // Without a reason the call is cancelled as "ended".
        if (obj == null) {
          obj = "ended";
        }
        IncomingCallNotifier.cancelIncomingCall(context, str, obj.toString(), false);
        ((l_2) result).success(null);
    }else {
      ((l_2) result).success(null);
    }


  }
  
}
