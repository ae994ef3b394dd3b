package com.vallador.mobile;

import app.callkit.IncomingCallNotifier;
import app.callkit.TokenResultTask;
import app.callkit.WorkNotifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashMap;
import java.util.Map;

import notifications.ChannelHolder;

/**
 * Entry point for FCM pushes: "call" shows the incoming-call notification,
 * "call_end" cancels it, "work_card" posts or ends a work notification.
 * Refreshed tokens are handed to the current ChannelHolder, if any.
 */
public final class ValladorMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String type = data.get("type");
    if (type == null) return;

    switch (type) {
      case "call":
        IncomingCallNotifier.showIncomingCall(getApplicationContext(), data);
        break;
      case "call_end": {
        String callId = data.get("callId");
        if (callId != null) {
          String reason = data.get("reason");
          IncomingCallNotifier.cancelIncomingCall(getApplicationContext(), callId, reason == null ? "ended" : reason, true);
        }
        break;
      }
      case "work_card":
        if ("end".equals(data.get("event"))) {
          WorkNotifications.updateWorkCard(getApplicationContext(), data);
        } else {
          // Updates are posted with alert "1", everything else with "0".
          Map<String, String> record = new LinkedHashMap<>(data);
          record.put("alert", "update".equals(data.get("event")) ? "1" : "0");
          WorkNotifications.postWorkNotification(getApplicationContext(), record);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onNewToken(String token) {
    ChannelHolder holder = ChannelHolder.instance;
    if (holder == null) return;
    // Delivered on the UI thread of the holder's activity.
    TokenResultTask task = new TokenResultTask(holder, token, 1);
    holder.activity.runOnUiThread(() -> task.invoke());
  }
}
