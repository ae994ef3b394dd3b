/*
 * Launches MainActivity, drives the call and share channels as Dart would through call(), then
 * inspects the Android state that results: the services that were started and stopped and their
 * foreground notifications, the AudioManager mode and speakerphone, the activity's wake lock and
 * its keep-screen-on window flag. Service checks go through runStartedService, which takes the
 * next intent the app asked Android to start and runs it, so what they verify is what the app
 * actually requested.
 */
package com.vallador.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

public class CallControlsTest extends AppTest {
  private static final String CALL = "vallador/call";
  private static final String SHARE = "vallador/share";

  /** Runs the service that the app asked Android to start, and returns its foreground notification. */
  private Notification runStartedService(Class<? extends Service> type, int serviceType) {
    // Each call takes the next recorded start request, so start requests are checked in the order
    // they were made.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), started.getComponent().getClassName());
    // The service is created and then given one start command, as Android would do with the
    // recorded intent.
    Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    ShadowService shadow = shadowOf(service);
    // A service that stopped itself during start would not stay in the foreground, so the test
    // fails early on that.
    assertFalse(shadow.isStoppedBySelf());
    // The bits must match exactly; the call service has to declare phone-call and microphone
    // together.
    assertEquals(serviceType, service.getForegroundServiceType());
    Notification n = shadow.getLastForegroundNotification();
    // A tap on the ongoing notification must lead back to MainActivity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    // The channel must be low importance, so the ongoing notification does not make a sound.
    assertEquals(NotificationManager.IMPORTANCE_LOW,
        app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getImportance());
    return n;
  }

  private AudioManager audio() {
    return app.getSystemService(AudioManager.class);
  }

  private boolean keepsScreenOn() {
    // Bitwise test of the single flag among all the window flags.
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void shareRunsShareServiceInTheForeground() {
    launch();
    // call() idles the main looper, so the start request is recorded before runStartedService
    // reads it.
    call(SHARE, "start", null);
    Notification n = runStartedService(ShareService.class, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    assertEquals("vallador_screen_share", n.getChannelId());
    assertEquals("Sharing your screen", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    call(SHARE, "stop", null);
    // "stop" has to produce a stop request aimed at ShareService.
    assertEquals(ShareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void speakerSetsCommunicationModeAndSpeakerphone() {
    launch();
    call(CALL, "speaker", true);
    // Turning the speaker on also switches the audio mode to communication.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
    assertTrue(audio().isSpeakerphoneOn());
    call(CALL, "speaker", false);
    assertFalse(audio().isSpeakerphoneOn());
  }

  @Test
  public void proximityHoldsOneWakeLockUntilOffOrDestroy() {
    launch();
    // The speaker is turned on first so that the MODE_NORMAL check after proximity is off shows
    // that turning proximity off resets the mode.
    call(CALL, "speaker", true);
    call(CALL, "proximity", true);
    PowerManager.WakeLock lock = activity.wakeLock;
    assertTrue(lock.isHeld());
    call(CALL, "proximity", true);
    // A second "on" reuses the held lock, and the latest lock the system created is still that
    // one, so no second lock was made.
    assertSame(lock, activity.wakeLock);
    assertSame(lock, ShadowPowerManager.getLatestWakeLock());
    call(CALL, "proximity", false);
    assertFalse(lock.isHeld());
    assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    call(CALL, "proximity", true);
    // Destroying the activity while the lock is held releases it.
    controller.pause().stop().destroy();
    assertFalse(lock.isHeld());
  }

  @Test
  public void awakeRunsCallServiceAndKeepsTheScreenOn() {
    launch();
    call(CALL, "awake", true);
    // The extra idle runs anything the first pass posted, so the window flag is settled before it
    // is read.
    idle();
    assertTrue(keepsScreenOn());
    Notification n = runStartedService(CallService.class,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    assertEquals("vallador_call_active", n.getChannelId());
    assertEquals("Vallador call in progress", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    call(CALL, "awake", false);
    idle();
    assertFalse(keepsScreenOn());
    assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void onlyBooleanTrueIsOnAndUnknownMethodsAreNotImplemented() {
    launch();
    call(CALL, "awake", true);
    // Only a Boolean true counts as on; the string "true" counts as off and undoes the previous
    // call.
    call(CALL, "awake", "true");
    assertFalse(keepsScreenOn());
    call(CALL, "speaker", true);
    // Likewise the integer 1 turns the speaker off.
    call(CALL, "speaker", 1);
    assertFalse(audio().isSpeakerphoneOn());
    // Unknown methods on either channel are answered notImplemented.
    assertTrue(call(CALL, "mute", true).notImplemented);
    assertTrue(call(SHARE, "pause", null).notImplemented);
  }
}
