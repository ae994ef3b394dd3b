package display;

import android.view.WindowManager;

import com.vallador.mobile.MainActivity;

/** The UI-thread half of "awake": keeps the screen on during a call, or lets it go again. */
public final class KeepScreenOnRunnable implements Runnable {
  public final boolean on;
  public final MainActivity activity;

  public KeepScreenOnRunnable(boolean on, MainActivity activity) {
    this.on = on;
    this.activity = activity;
  }

  @Override
  public void run() {
    if (on) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }
}
