package timers;

import android.content.Context;

import app.callkit.IncomingCallNotifier;

/** The ring timeout: cancels a call that nobody answered and tells Dart it timed out. */
public final class CallTimeoutTask implements Runnable {
  // Tag passed by the caller; it does not change what the task does.
  public final int kind;
  public final Context context;
  public final String callId;

  public CallTimeoutTask(int kind, Context context, String callId) {
    this.kind = kind;
    this.context = context;
    this.callId = callId;
  }

  @Override
  public void run() {
    IncomingCallNotifier.cancelIncomingCall(context, callId, "timeout", true);
  }
}
