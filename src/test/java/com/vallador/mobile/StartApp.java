/*
 * Launches the main activity from the package's own launch intent and lets its looper run. It then
 * prints the component, each channel with a native handler in registration order, and each active
 * notification. For each notification it shows the channel, title, text and category, whether a
 * full-screen intent is set, and the action titles.
 */
package com.vallador.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, under Robolectric, and prints the channels it
 * registered and the notifications it shows. Outside the default test run; README says how to run
 * it, with -DdebugRing='{"callId":"c1","agentName":"Ann"}' to ring a call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    String debugRing = System.getProperty("debugRing");
    // An empty or absent property leaves the intent without the debugRing extra, so no call rings.
    if (debugRing != null && !debugRing.isEmpty()) launch.putExtra("debugRing", debugRing);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // Runs work posted to the main looper during setup, so that its channels and notifications are
    // in place before they are read.
    shadowOf(activity.getMainLooper()).idle();

    System.out.println("Started " + launch.getComponent().flattenToShortString());
    System.out.println("Channels:");
    for (String channel : activity.getFlutterEngine().getDartExecutor().channels()) {
      System.out.println("  " + channel);
    }
    StatusBarNotification[] shown = app.getSystemService(NotificationManager.class).getActiveNotifications();
    System.out.println("Notifications: " + shown.length);
    for (StatusBarNotification s : shown) {
      Notification n = s.getNotification();
      StringBuilder actions = new StringBuilder();
      // actions is null on a notification that has none, so the loop then runs over an empty array
      // and prints nothing after "actions:".
      for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
        // Puts ", " before every title but the first.
        actions.append(actions.length() == 0 ? "" : ", ").append(a.title);
      }
      System.out.println("  [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
          + " (category " + n.category + ", full screen " + (n.fullScreenIntent != null)
          + ", actions: " + actions + ")");
    }
  }
}
