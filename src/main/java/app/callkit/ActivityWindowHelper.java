/*
 * Static helpers that make the given activity wake the screen and appear above the lock screen.
 */
package app.callkit;

import com.vallador.mobile.MainActivity;

public abstract class ActivityWindowHelper {

  public static void turnScreenOn(MainActivity activity) {
    activity.setTurnScreenOn(true);
  }

  public static void showWhenLocked(MainActivity activity) {
    activity.setShowWhenLocked(true);
  }
}
