package downloads;

import android.content.Context;

import app.callkit.WorkNotifications;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an employee's avatar from url and saves it with WorkNotifications.saveAvatar. Runs on
 * its own thread; a failed download saves nothing and throws nothing out of the thread.
 */
public final class AvatarDownloader implements Runnable {
  public final Context context;
  public final String name;
  public final String url;
  // Tag passed by the caller; it does not change the download.
  public final int kind;

  public AvatarDownloader(Context context, String name, String url, int kind) {
    this.context = context;
    this.name = name;
    this.url = url;
    this.kind = kind;
  }

  @Override
  public void run() {
    try (InputStream in = new URL(url).openStream()) {
      WorkNotifications.saveAvatar(context, name, in.readAllBytes());
    } catch (Exception ignored) {
      // The card keeps its initial until a later download succeeds.
    }
  }
}
