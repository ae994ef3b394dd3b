/*
 * Tests the incoming-call path from push to Dart. ring() feeds a "call" data message to the
 * messaging service; the tests then check the call notification, vibration and
 * IncomingCallNotifier.incomingCalls, and read through sent() what reached Dart on
 * vallador/callkit. Incoming calls are held back until Dart calls "ready" and are sent once; rings
 * after that go straight through. Other tests cover duplicate and expired rings, call_end pushes,
 * the ring timeout, the Decline and Answer actions, reportEnded and the debugRing extra, using
 * idleMainLooper to move time forward.
 */
package com.vallador.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Vibrator;

import app.callkit.IncomingCallNotifier;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class IncomingCallTest extends AppTest {
  private static final String CALLKIT = "vallador/callkit";

  /**
   * Every ring uses the same agent and title and has no expiresAt, so the default timeout applies.
   */
  private void ring(String callId) {
    push("type", "call", "callId", callId, "agentName", "Ann", "title", "Support call");
  }

  private Notification shown(String callId) {
    // Each call's notification is looked up by the id derived from its callId.
    return shadowOf(notifications()).getNotification(IncomingCallNotifier.INSTANCE.notificationId(callId));
  }

  private boolean vibrating() {
    return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
  }

  @Test
  public void callPushRingsAndReachesDartOnceReady() {
    launch();
    ring("c1");
    Notification n = shown("c1");
    assertEquals(Notification.CATEGORY_CALL, n.category);
    assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Support call", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNotNull(n.fullScreenIntent);
    // Two actions: Decline at index 0 and Answer at index 1, as later tests use them.
    assertEquals(2, n.actions.length);
    assertEquals("vallador_calls", n.getChannelId());
    assertTrue(vibrating());
    // Before "ready", nothing has been sent to Dart.
    assertTrue(sent(CALLKIT).isEmpty());

    call(CALLKIT, "ready", null);
    assertEquals(1, sent(CALLKIT).size());
    // The arguments start with the push data in the order it arrived.
    assertTrue(sent(CALLKIT).get(0).startsWith("incoming {type=call, callId=c1"));
    // A second "ready" does not resend calls that were already delivered.
    call(CALLKIT, "ready", null);
    assertEquals(1, sent(CALLKIT).size());

    ring("c2");
    // Once Dart is ready, a new ring is delivered immediately.
    assertEquals(2, sent(CALLKIT).size());
  }

  @Test
  public void repeatedAndExpiredRingsShowNothingNew() {
    launch();
    ring("c1");
    // The repeated callId and the ring whose expiresAt lies 5 s in the past add nothing, so only
    // c1 is shown and tracked.
    ring("c1");
    push("type", "call", "callId", "old", "agentName", "Bo",
        "expiresAt", Instant.now().minusSeconds(5).toString());
    assertEquals(1, shadowOf(notifications()).size());
    assertEquals(Collections.singleton("c1"), IncomingCallNotifier.incomingCalls.keySet());
    call(CALLKIT, "ready", null);
    assertEquals(1, sent(CALLKIT).size());
  }

  @Test
  public void emptyAgentNameRingsUnderTheFallbackName() {
    launch();
    push("type", "call", "callId", "c1", "agentName", "");
    // An empty agent name is shown as "Acme", and the call still vibrates.
    assertEquals("Acme", shown("c1").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue(vibrating());
    // 46 seconds passes the 45-second default, so the call is dropped.
    ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
    assertTrue(IncomingCallNotifier.incomingCalls.isEmpty());
  }

  @Test
  public void callEndPushStopsRingAndSoundOnlyWhenNoneRings() {
    launch();
    call(CALLKIT, "ready", null);
    ring("c1");
    ring("c2");
    // Ending c1 leaves c2 ringing, so one notification and the vibration remain.
    push("type", "call_end", "callId", "c1", "reason", "answered_elsewhere");
    assertEquals(1, shadowOf(notifications()).size());
    assertTrue(vibrating());
    push("type", "call_end", "callId", "c2");
    assertEquals(0, shadowOf(notifications()).size());
    assertFalse(vibrating());
    // Entries 0 and 1 are the two incoming messages; a call_end without a reason is reported as
    // "ended".
    assertEquals(Arrays.asList("ringEnded {callId=c1, reason=answered_elsewhere}", "ringEnded {callId=c2, reason=ended}"),
        sent(CALLKIT).subList(2, 4));
  }

  @Test
  public void ringTimesOutAtExpiresAtOr45Seconds() {
    launch();
    call(CALLKIT, "ready", null);
    // c1 expires in 10 s and c2 uses the 45 s default: after 11 s only c2 is left, and after 35
    // more seconds (46 in all) none is.
    push("type", "call", "callId", "c1", "agentName", "Ann", "expiresAt", Instant.now().plusSeconds(10).toString());
    ring("c2");
    ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    assertEquals(Collections.singleton("c2"), IncomingCallNotifier.incomingCalls.keySet());
    ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
    assertTrue(IncomingCallNotifier.incomingCalls.isEmpty());
    assertEquals(0, shadowOf(notifications()).size());
    assertEquals(Arrays.asList("ringEnded {callId=c1, reason=timeout}", "ringEnded {callId=c2, reason=timeout}"),
        sent(CALLKIT).subList(2, 4));
  }

  @Test
  public void declineActionEndsTheCallUnanswered() throws Exception {
    launch();
    call(CALLKIT, "ready", null);
    ring("c1");
    Notification n = shown("c1");
    Notification.Action decline = n.actions[0];
    assertEquals("Decline", decline.title.toString());
    Intent sentIntent = shadowOf(decline.actionIntent).getSavedIntent();
    // The Decline intent is handed straight to the receiver, as the system would deliver it.
    new CallActionReceiver().onReceive(app, sentIntent);
    idle();
    assertEquals(0, shadowOf(notifications()).size());
    // Entry 0 is the incoming message; declining reports the call as ended and not answered.
    assertEquals("ended {callId=c1, answered=false}", sent(CALLKIT).get(1));
  }

  @Test
  public void answerActionAtLaunchAndAsNewIntent() {
    // The rings arrive before the activity exists, as when the app is not running.
    ring("c1");
    ring("c2");
    Notification n = shown("c1");
    // Launching with the Answer intent shows the activity over the lock screen and turns the
    // screen on.
    launch(shadowOf(n.actions[1].actionIntent).getSavedIntent());
    assertTrue(shadowOf(activity).getShowWhenLocked());
    assertTrue(shadowOf(activity).getTurnScreenOn());
    call(CALLKIT, "ready", null);
    Notification n2 = shown("c2");
    // The second Answer reaches the already running activity as a new intent.
    controller.newIntent(shadowOf(n2.actions[1].actionIntent).getSavedIntent());
    assertEquals(0, shadowOf(notifications()).size());
    // Entries 0 and 1 are the two incoming calls delivered at "ready"; both answers follow and
    // every notification is cleared.
    assertEquals(Arrays.asList("answered {callId=c1}", "answered {callId=c2}"), sent(CALLKIT).subList(2, 4));
  }

  @Test
  public void reportEndedCancelsKnownCallsOnly() {
    launch();
    call(CALLKIT, "ready", null);
    ring("c1");
    // An unknown callId gets null and changes nothing, and a call without arguments is still
    // answered.
    assertNull(call(CALLKIT, "reportEnded", map("callId", "other")).value);
    assertTrue(call(CALLKIT, "reportEnded", null).answered);
    assertEquals(1, shadowOf(notifications()).size());
    call(CALLKIT, "reportEnded", map("callId", "c1", "reason", "hungUp"));
    assertEquals(0, shadowOf(notifications()).size());
    assertTrue(IncomingCallNotifier.incomingCalls.isEmpty());
    // Only the incoming message was sent, so reportEnded ends the ring without reporting it back
    // to Dart.
    assertEquals(1, sent(CALLKIT).size());
  }

  @Test
  public void debugRingAtLaunchAndAsNewIntent() {
    // The debugRing extra carries the call as JSON and rings without a push, both at launch and as
    // a new intent.
    launch(new Intent().putExtra("debugRing", "{\"callId\":\"d1\",\"agentName\":\"Ann\"}"));
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("debugRing", "{\"callId\":\"d2\",\"agentName\":\"Bo\"}"));
    assertEquals(2, shadowOf(notifications()).size());
    assertEquals("Bo", shown("d2")
        .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }
}
