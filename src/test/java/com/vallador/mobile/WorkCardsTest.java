/*
 * Drives the live channel's work cards from Dart and by push, then reads the posted notifications
 * back. It checks text, subtext, colour, progress, timeouts, flags, actions, tap link and the
 * avatar drawn as the large icon. Cards are found by the "work" tag and an id that card()
 * recomputes from the job id. A few tests call WorkNotifications directly to check how it
 * normalizes phases and reads arguments.
 */
package com.vallador.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;

import app.callkit.WorkNotifications;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

// Real pixels, so that the avatar's crop and the initial's circle can be read back.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkCardsTest extends AppTest {
  private static final String LIVE = "vallador/live";

  private Notification card(String id) {
    for (StatusBarNotification n : notifications().getActiveNotifications()) {
      // The id is 7300 plus the low 12 bits of the job id's hash, so it falls between 7300 and
      // 11395; for "w1" the hash is 119*31+49 = 3738, giving 11038. No match gives null.
      if ("work".equals(n.getTag()) && n.getId() == 7300 + (id.hashCode() & 0xFFF)) return n.getNotification();
    }
    return null;
  }

  private static String text(Notification n, String key) {
    CharSequence s = n.extras.getCharSequence(key);
    return s == null ? null : s.toString();
  }

  private Bitmap largeIcon(String id) {
    // Assumes the card exists and its large icon loads as a BitmapDrawable; either failing throws
    // rather than returning null.
    return ((android.graphics.drawable.BitmapDrawable) card(id).getLargeIcon().loadDrawable(app)).getBitmap();
  }

  private static byte[] png(int width, int height, int color) {
    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument has no effect and each pixel decodes back to the
    // given colour.
    b.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test
  public void startWorkPostsACardThatUpdateReplaces() {
    launch();
    assertEquals(true, call(LIVE, "startWork", map("id", "w1", "employee", "Ann Lee", "title", "Quarterly report",
        "step", "Reading", "done", 12, "total", 10, "startedAt", 1000L)).value);
    Notification n = card("w1");
    assertEquals("Quarterly report", text(n, Notification.EXTRA_TITLE));
    assertEquals("Reading", text(n, Notification.EXTRA_TEXT));
    assertEquals("Working for you", text(n, Notification.EXTRA_SUB_TEXT));
    assertEquals(0xFF3977FF, n.color);
    assertEquals(10, n.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(10, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    assertEquals(1000L, n.when);
    // A working card times out after two hours.
    assertEquals(2 * 60 * 60_000L, n.getTimeoutAfter());
    assertNotNull(n.getLargeIcon());
    assertEquals("/work/w1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("link"));
    assertNull(n.actions);

    assertEquals(true, call(LIVE, "updateWork", map("jobId", "w1", "phase", "waiting", "needsYou", "3",
        "action", "Approve")).value);
    // The update replaces the card under the same tag and id instead of adding a second one.
    assertEquals(1, notifications().getActiveNotifications().length);
    n = card("w1");
    assertEquals("3 things need you", text(n, Notification.EXTRA_TEXT));
    assertEquals("3 need you", text(n, Notification.EXTRA_SUB_TEXT));
    assertEquals(0xFFFFB900, n.color);
    assertEquals("Approve", n.actions[0].title.toString());
  }

  @Test
  public void endWorkClosesOrCancelsTheCard() {
    launch();
    call(LIVE, "startWork", map("id", "w1"));
    call(LIVE, "endWork", map("id", "w1", "phase", "done"));
    Notification n = card("w1");
    assertEquals("Finished", text(n, Notification.EXTRA_TEXT));
    assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
    // Once done, the card is no longer ongoing and times out after 20 minutes.
    assertEquals(20 * 60_000L, n.getTimeoutAfter());
    call(LIVE, "endWork", map("id", "w1", "phase", "done", "hide", true));
    // hide true cancels the card instead of leaving the finished one.
    assertNull(card("w1"));
    call(LIVE, "startWork", map("id", "w2"));
    call(LIVE, "endWork", map("id", "w2", "phase", "working"));
    // Ending in a phase that is not final, here working, cancels the card.
    assertNull(card("w2"));
  }

  @Test
  public void endAllCancelsOnlyWorkCardsAndShownWorkListsThem() {
    // The debugRing extra shows a call notification, which endAll must leave in place; that is the
    // one notification counted below.
    launch(new android.content.Intent().putExtra("debugRing", "{\"callId\":\"c1\",\"agentName\":\"Ann\"}"));
    call(LIVE, "startWork", map("id", "w1"));
    call(LIVE, "startWork", map("id", "w2"));
    List<?> shown = (List<?>) call(LIVE, "shownWork", null).value;
    // shownWork's order is not assumed; the ids are sorted before comparing.
    assertEquals(Arrays.asList("w1", "w2"), new ArrayList<>(new java.util.TreeSet<Object>(shown)));
    call(LIVE, "endAll", null);
    assertEquals(1, notifications().getActiveNotifications().length);
    assertEquals(Collections.emptyList(), call(LIVE, "shownWork", null).value);
  }

  @Test
  public void setEnabledAndSupported() {
    launch();
    call(LIVE, "startWork", map("id", "w1"));
    assertEquals(true, call(LIVE, "supported", null).value);
    // The string "true" is not taken as on: the card is removed and supported turns false until a
    // boolean true arrives.
    call(LIVE, "setEnabled", map("on", "true"));
    assertNull(card("w1"));
    assertEquals(false, call(LIVE, "supported", null).value);
    // While disabled, startWork posts no card.
    call(LIVE, "startWork", map("id", "w1"));
    assertNull(card("w1"));
    call(LIVE, "setEnabled", map("on", true));
    assertEquals(true, call(LIVE, "supported", null).value);
    shadowOf(notifications()).setNotificationsEnabled(false);
    // Notifications turned off for the app also make supported false.
    assertEquals(false, call(LIVE, "supported", null).value);
  }

  @Test
  public void cacheAvatarsFromBytesAndUrl() throws Exception {
    launch();
    call(LIVE, "startWork", map("id", "w0", "employee", "Cy"));
    Bitmap initial = largeIcon("w0");
    // With no cached avatar, the initial is drawn on a filled circle in the same colour as the
    // working card. At mid-height, a sixteenth of the width in from the left already lies inside
    // that circle.
    assertEquals(0xFF3977FF, initial.getPixel(initial.getWidth() / 16, initial.getHeight() / 2));

    File source = new File(app.getCacheDir(), "bo.png");
    try (FileOutputStream out = new FileOutputStream(source)) {
      out.write(png(100, 60, Color.GREEN));
    }
    // One avatar comes from bytes, one from a file URL, and one from a URL whose file does not
    // exist.
    call(LIVE, "cacheAvatars", map("items", Arrays.asList(
        map("name", "Ann Lee", "bytes", png(200, 100, Color.RED)),
        map("name", "Bo", "url", source.toURI().toString()),
        map("name", "Di", "url", new File(app.getCacheDir(), "missing.png").toURI().toString()))));
    Bitmap saved = BitmapFactory.decodeFile(WorkNotifications.INSTANCE.avatarFile(app, "Ann Lee").getPath());
    assertEquals(160, saved.getWidth());
    // The 200 by 100 source is saved as a 160 by 160 square.
    assertEquals(160, saved.getHeight());
    File bo = WorkNotifications.INSTANCE.avatarFile(app, "Bo");
    // URL avatars are saved in the background, so the test polls for up to 100 times 20 ms, about
    // two seconds.
    for (int i = 0; i < 100 && !bo.exists(); i++) Thread.sleep(20);
    assertTrue(bo.exists());
    Thread.sleep(100); // the missing file's download has failed by now
    assertFalse(WorkNotifications.INSTANCE.avatarFile(app, "Di").exists());

    call(LIVE, "startWork", map("id", "w1", "employee", "Ann Lee"));
    Bitmap icon = largeIcon("w1");
    assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    // The centre comes from the red avatar and the corner is transparent, which shows the avatar
    // was cut to a circle.
    assertEquals(0, Color.alpha(icon.getPixel(1, 1)));
  }

  @Test
  public void callMethodsAnswerAsWritten() {
    launch();
    // startCall answers false, the other call methods answer null, and an unknown method is not
    // implemented.
    assertEquals(false, call(LIVE, "startCall", map()).value);
    for (String m : new String[] {"updateCall", "endCall", "replayTokens"}) {
      assertNull(call(LIVE, m, map()).value);
    }
    assertTrue(call(LIVE, "bogus", null).notImplemented);
  }

  @Test
  public void workCardPushesStartReAlertAndEnd() {
    launch();
    push("type", "work_card", "event", "start", "id", "w1", "phase", "working");
    // A start push alerts only once. An update that needs the user clears that flag so the card
    // alerts again, and needsYou "1" gives the singular line.
    assertNotEquals(0, card("w1").flags & Notification.FLAG_ONLY_ALERT_ONCE);
    push("type", "work_card", "event", "update", "id", "w1", "phase", "waiting", "needsYou", "1");
    assertEquals(0, card("w1").flags & Notification.FLAG_ONLY_ALERT_ONCE);
    assertEquals("One thing needs you", text(card("w1"), Notification.EXTRA_TEXT));
    push("type", "work_card", "event", "end", "id", "w1", "phase", "failed");
    assertEquals("It could not finish", text(card("w1"), Notification.EXTRA_TEXT));
  }

  @Test
  public void phaseRules() {
    WorkNotifications w = WorkNotifications.INSTANCE;
    // "stuck" becomes blocked whatever needsYou is, and waiting becomes needs_you only when
    // needsYou is above 0.
    assertEquals("blocked", w.normalizePhase(0, "stuck"));
    assertEquals("needs_you", w.normalizePhase(2, "waiting"));
    assertEquals("waiting", w.normalizePhase(0, "waiting"));
    assertEquals("working", w.normalizePhase(5, "working"));
    // Each case posts a card whose id equals its phase. An empty step shows the phase's default
    // line, while a nonempty step, as for cancelled and stuck, replaces it.
    String[][] expected = {
      // phase, step, line, label
      {"blocked", "", "It needs a decision from you", "Blocked"},
      {"failed", "", "It could not finish", "Failed"},
      {"done", "", "Finished", "Finished"},
      {"cancelled", "Stopped", "Stopped", "Stopped"},
      {"waiting", "", "Waiting", "Waiting"},
      {"working", "", "Working", "Working for you"},
      {"stuck", "Pick one", "Pick one", "Blocked"},
    };
    launch();
    for (String[] e : expected) {
      w.postWorkNotification(app, map("id", e[0], "phase", e[0], "step", e[1]));
      Notification n = card(e[0]);
      assertEquals(e[0], e[2], text(n, Notification.EXTRA_TEXT));
      assertEquals(e[0], e[3], text(n, Notification.EXTRA_SUB_TEXT));
    }
    // Cancelled cards are not ongoing, while working ones are.
    assertEquals(0, card("cancelled").flags & Notification.FLAG_ONGOING_EVENT);
    assertNotEquals(0, card("working").flags & Notification.FLAG_ONGOING_EVENT);
  }

  @Test
  public void progressAndReadRules() {
    launch();
    call(LIVE, "startWork", map("id", "w1", "done", "-4", "total", 10.9));
    // done "-4" shows as 0 and total 10.9 is cut to 10.
    assertEquals(0, card("w1").extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(10, card("w1").extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    call(LIVE, "startWork", map("id", "w2", "done", 3));
    // done without a total gives an indeterminate bar.
    assertTrue(card("w2").extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    WorkNotifications w = WorkNotifications.INSTANCE;
    // readInt cuts a double down (3.7 gives 3), gives 0 for a string that is not a whole number
    // such as "3.5", and gives 0 for a missing key.
    assertEquals(3, w.readInt("n", map("n", 3.7)));
    assertEquals(0, w.readInt("n", map("n", "3.5")));
    assertEquals(0, w.readInt("n", map()));
    assertEquals("", w.readString("id", map("id", 7)));
    call(LIVE, "startWork", map("id", 7));
    // The numeric id 7 reads as an empty string, so no third card is posted; only w1 and w2
    // remain.
    assertEquals(2, notifications().getActiveNotifications().length);
  }
}
