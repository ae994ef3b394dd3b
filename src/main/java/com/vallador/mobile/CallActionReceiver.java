package com.vallador.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.callkit.CallkitPlugin;
import app.callkit.IncomingCallNotifier;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles the "Decline" action of the incoming-call notification: marks the
 * call as declined and reports it as ended without being answered.
 */
public final class CallActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String callId = intent.getStringExtra("callId");
    if (callId == null) return;

    IncomingCallNotifier.cancelIncomingCall(context, callId, "declined", false);
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("callId", callId);
    payload.put("answered", false);
    CallkitPlugin.sendEvent("ended", payload);
  }
}
