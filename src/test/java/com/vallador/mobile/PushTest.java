/*
 * Checks the push channel from the Dart side. A permission request answers true or false, and a
 * token is sent once when it is granted. A failed token task sends its error message. A new token
 * from the messaging service reaches Dart only while the channel holder exists. A work card tap
 * sends its link, and pushes without a known type show nothing. Each test launches the app first,
 * then drives it and reads back what was sent on a channel.
 */
package com.vallador.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.callkit.TokenResultTask;

import com.google.android.gms.tasks.Tasks;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;
import java.util.Collections;

import notifications.ChannelHolder;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
  private static final String PUSH = "vallador/push";
  private static final String[] PERMISSION = {Manifest.permission.POST_NOTIFICATIONS};

  private void assertTokenSent() {
    assertEquals(1, sent(PUSH).size());
    // The token part must be at least 16 word characters; the stub messaging client makes 24
    // random bytes, which give 48 hex characters.
    assertTrue(sent(PUSH).get(0).matches("token \\{token=\\w{16,}, bundleId=com.vallador.mobile, environment=production}"));
  }

  @Test
  public void grantedPermissionAnswersTrueAndSendsTheToken() {
    shadowOf(app).grantPermissions(PERMISSION);
    launch();
    assertEquals(true, call(PUSH, "requestPermission", null).value);
    assertTokenSent();
  }

  @Test
  public void askingForThePermission() {
    launch();
    DartExecutor.Reply reply = dart().invokeMethod(PUSH, "requestPermission", null);
    // Without the permission, the answer waits for the system's permission result, so the reply is
    // still unanswered here.
    assertFalse(reply.answered);
    assertEquals(4207, shadowOf(activity).getLastRequestedPermission().requestCode);
    // The result is fed back under the same request code that the activity asked with; the grant
    // completes the reply and sends the token.
    activity.onRequestPermissionsResult(4207, PERMISSION, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(true, reply.value);
    assertTokenSent();

    reply = dart().invokeMethod(PUSH, "requestPermission", null);
    activity.onRequestPermissionsResult(4207, PERMISSION, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(false, reply.value);
    // A denial answers false and sends no second token, so the count stays at 1.
    assertEquals(1, sent(PUSH).size());
  }

  @Test
  public void failedTokenTaskSendsItsMessage() {
    launch();
    // An exception with a message sends "failed" and that message; one without a message sends
    // "failed no token".
    new TokenResultTask(ChannelHolder.instance, Tasks.forException(new Exception("SERVICE_NOT_AVAILABLE")), 0).invoke();
    new TokenResultTask(ChannelHolder.instance, Tasks.forException(new Exception()), 0).invoke();
    assertEquals(Arrays.asList("failed SERVICE_NOT_AVAILABLE", "failed no token"), sent(PUSH));
  }

  @Test
  public void newTokenReachesTheCurrentHolder() {
    launch();
    Robolectric.setupService(ValladorMessagingService.class).onNewToken("t2");
    assertEquals(Collections.singletonList("token {token=t2, bundleId=com.vallador.mobile, environment=production}"), sent(PUSH));
    controller.pause().stop().destroy();
    // Destroying the activity clears the holder, so the later token t3 is dropped and the count
    // stays at 1.
    assertNull(ChannelHolder.instance);
    Robolectric.setupService(ValladorMessagingService.class).onNewToken("t3");
    assertEquals(1, sent(PUSH).size());
  }

  @Test
  public void workCardTapReachesDart() {
    launch();
    call("vallador/live", "startWork", map("id", "w1"));
    Intent tap = shadowOf(notifications().getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
    controller.newIntent(tap);
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("link", "/work/w2"));
    // Only the card's own content intent sends "tapped"; a plain launch intent that carries a link
    // extra sends nothing.
    assertEquals(Collections.singletonList("tapped {kind=live_activity, link=/work/w1}"), sent(PUSH));
  }

  @Test
  public void pushWithoutAKnownTypeDoesNothing() {
    launch();
    call("vallador/callkit", "ready", null);
    push("callId", "c1", "agentName", "Ann");
    // A push with no type, or with an unknown type, shows no notification and sends nothing on the
    // callkit channel, even after Dart said ready.
    push("type", "chat", "callId", "c1");
    assertEquals(0, notifications().getActiveNotifications().length);
    assertTrue(sent("vallador/callkit").isEmpty());
  }
}
