/*
 * Posts, refreshes and cancels Android notifications for work items, plus the avatar images used
 * as their large icons. updateWorkCard resolves the item's id and phase, then either cancels the
 * card or passes a merged copy of the payload to postWorkNotification. postWorkNotification checks
 * the preference and permission gates, makes sure the channel exists, derives text, colour and
 * timeouts, and builds the card with the platform builder on the newest SDK or with
 * NotificationCompat otherwise. Both methods address a card by the tag "work" and the id 7300 plus
 * the low 12 bits of the item id's hash, so a cancel hits the card that was posted. saveAvatar
 * writes files that loadAvatarBitmap reads back, and both find the file through avatarFile.
 */
package app.callkit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.vallador.mobile.MainActivity
import com.vallador.mobile.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Holds no mutable state; every call works only from its arguments and the system
 * NotificationManager.
 */
object WorkNotifications {

    // Auto-dismiss timeouts for terminal phases; phases without an entry are not shown by updateWorkCard.
    val PHASE_TIMEOUTS = mapOf(
        "failed" to 10 * 60_000L,
        "blocked" to 10 * 60_000L,
        "done" to 20 * 60_000L,
        "cancelled" to 1 * 60_000L,
    )

    /**
     * Create-or-refresh by work id; cancels the card when hide is set or the
     * phase has no entry in PHASE_TIMEOUTS.
     */
    @JvmStatic
    fun updateWorkCard(ctx: Context, d: Map<String, Any?>) {
        // readString returns "" both when id is absent and when it is not a String, so either case
        // falls back to jobId.
        val id = readString("id", d).ifEmpty { readString("jobId", d) }
        if (id.isEmpty()) return
        val nm = ctx.getSystemService(NotificationManager::class.java)

        val needsYou = readInt("needsYou", d)
        // With no phase given, the default here is "done", unlike "working" in
        // postWorkNotification, so such a payload shows as a finished card.
        val rawPhase = readString("phase", d).ifEmpty { "done" }
        val phase = normalizePhase(needsYou, rawPhase)
        // Only Boolean true or the string "1" hides the card; "true" or 1 as a number leaves it
        // visible.
        val hiddenFlag = d["hide"] == true || d["hide"] == "1"
        val hidden = hiddenFlag || PHASE_TIMEOUTS[phase] == null

        if (hidden) {
            // 7300 plus (hash and 0xFFF) always falls in 7300..11395, even for negative hashes.
            // Two ids whose hashes share the low 12 bits map to the same card.
            nm.cancel("work", 7300 + (id.hashCode() and 0xFFF))
            return
        }

        // The caller's map is copied, not modified. Writing back the resolved id and normalized
        // phase means normalizePhase, run again downstream, leaves them unchanged, e.g. "blocked"
        // stays "blocked".
        val merged: MutableMap<String, Any?> = LinkedHashMap(d)
        merged.putAll(mapOf("id" to id, "phase" to phase))
        postWorkNotification(ctx, merged)
    }

    /** Cancel all live work cards. */
    fun cancelWorkCards(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // activeNotifications lists this app's own notifications; filtering on the tag leaves
        // cards with other tags alone.
        for (n in nm.activeNotifications) {
            if (n.tag == "work") nm.cancel("work", n.id)
        }
    }

    /** normalizePhase: "stuck" becomes "blocked"; "waiting" with a positive
     *  needsYou count becomes "needs_you".
     */
    fun normalizePhase(needsYou: Int, rawPhase: String): String {
        // Examples: ("waiting", needsYou 2) gives "needs_you"; ("waiting", 0) stays "waiting";
        // ("stuck", 3) gives "blocked", because the needsYou check applies only to "waiting".
        val phase = if (rawPhase == "stuck") "blocked" else rawPhase
        if (phase == "waiting" && needsYou > 0) return "needs_you"
        return phase
    }

    /**
     * Any unlisted phase, "working" included, gets the generic label.
     */
    fun phaseLabel(phase: String): String = when (phase) {
        "needs_you" -> "Needs you"
        "waiting" -> "Waiting"
        "blocked" -> "Blocked"
        "done" -> "Finished"
        "failed" -> "Failed"
        "cancelled" -> "Stopped"
        else -> "Working for you"
    }

    @JvmStatic
    fun postWorkNotification(ctx: Context, d: Map<String, Any?>) {
        // When the preference is off or notifications are disabled, the update is dropped and any
        // card already shown is not cancelled.
        if (!ctx.getSharedPreferences("vallador", Context.MODE_PRIVATE)
                .getBoolean("work.cards", true)) return
        if (!ctx.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) return
        val id = readString("id", d).ifEmpty { readString("jobId", d) }
        if (id.isEmpty()) return

        // The channel is created only when absent. Below the O check there are no channels, so
        // this step is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel("vallador_work") == null) {
                val ch = NotificationChannel("vallador_work", "Work", NotificationManager.IMPORTANCE_DEFAULT)
                nm.createNotificationChannel(ch)
            }
        }

        val needsYou = readInt("needsYou", d)
        val rawPhase = readString("phase", d).ifEmpty { "working" }
        val phase = normalizePhase(needsYou, rawPhase)
        // Every terminal phase counts as done. Such cards can be swiped away, cancel when tapped,
        // and take their timeout from PHASE_TIMEOUTS.
        val done = phase == "done" || phase == "blocked" || phase == "failed" || phase == "cancelled"
        val employee = readString("employee", d).ifEmpty { "Vallador" }
        val title = readString("title", d)
        val rawStep = readString("step", d)
        val lineField = readString("line", d)
        // A non-empty "line" wins over "step". For "cancelled", a step equal to "Stopped" becomes
        // empty, so the text falls back to phaseLabel, which already says "Stopped". With
        // needs_you and no step, a needsYou of 3 gives "3 things need you".
        val step = if (lineField.isNotEmpty()) lineField else rawStep

        // Per-phase line; empty steps fall back to a default wording.
        val line = when (phase) {
            "blocked" -> if (step.isEmpty()) "It needs a decision from you" else step
            "failed" -> if (step.isEmpty()) "It could not finish" else step
            "done" -> if (step.isEmpty()) "Finished" else step
            "cancelled" -> if (step == "Stopped") "" else step
            "needs_you" -> step.ifEmpty { if (needsYou == 1) "One thing needs you" else "${maxOf(needsYou, 1)} things need you" }
            "waiting" -> step.ifEmpty { "Waiting" }
            else -> step.ifEmpty { "Working" }
        }

        // Progress is read from the key "done", which is separate from the local done flag above.
        val progress = readInt("done", d)
        val total = readInt("total", d)
        // Accepts a number or a numeric string. Otherwise the current time is used, so the
        // chronometer restarts at each refresh that omits startedAt.
        val startedAt = when (val v = d["startedAt"]) {
            is Number -> v.toLong()
            else -> readString("startedAt", d).toLongOrNull() ?: System.currentTimeMillis()
        }

        val actionLabel = readString("action", d).ifEmpty { "Open" }

        val color = when (phase) {
            "needs_you" -> 0xFFFFB900.toInt()
            "waiting" -> 0xFFA78BFA.toInt()
            "blocked" -> 0xFFFF8A3D.toInt()
            "done" -> 0xFF00D492.toInt()
            "failed" -> 0xFFFF6467.toInt()
            "cancelled" -> 0xFF9EA1AD.toInt()
            else -> 0xFF3977FF.toInt()
        }

        // Tapping the card opens this work item in the app.
        val tap = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("vallador_card", "1")
            putExtra("kind", "live_activity")
            putExtra("link", "/work/$id")
        }
        // Uses the same formula as updateWorkCard. It is also the PendingIntent request code, so
        // with FLAG_UPDATE_CURRENT a refresh replaces the earlier intent's extras for this card.
        val stable = 7300 + (id.hashCode() and 0xFFF)
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pi = PendingIntent.getActivity(ctx, stable, tap, piFlags)

        // needs_you with needsYou 3 shows "3 need you"; with 1 it shows the label "Needs you".
        val subText = if (needsYou > 1 && phase == "needs_you") "$needsYou need you" else phaseLabel(phase)
        val bigText = "$employee: ${if (line.isEmpty()) phaseLabel(phase) else line}"

        val promotedTtl = PHASE_TIMEOUTS[phase] ?: 1 * 60_000L
        // Terminal phases expire after their table entry, e.g. "done" after 20 minutes. Every
        // other phase gets two hours, so the one-minute fallback is used only by non-terminal
        // phases and is then discarded.
        val timeoutMs = if (done) promotedTtl else 2 * 60 * 60_000L

        val nm = ctx.getSystemService(NotificationManager::class.java)

        // The newest-SDK branch uses the platform builder for ProgressStyle, short critical text
        // and promoted-ongoing extras. All other devices take the compat branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            val icon = Icon.createWithResource(ctx, R.drawable.notification_icon)
            val b = Notification.Builder(ctx, "vallador_work")
                .setSmallIcon(icon)
                .setLargeIcon(loadAvatarBitmap(ctx, employee))
                .setContentTitle(if (title.isNotEmpty()) title else employee)
                .setContentText(if (line.isEmpty()) phaseLabel(phase) else line)
                .setSubText(subText)
                .setContentIntent(pi)
                .setOngoing(!done)
                .setAutoCancel(done)
                .setOnlyAlertOnce(true) // needs_you with alert=1 re-alerts, see below
                .setShowWhen(true)
                .setWhen(startedAt)
                .setUsesChronometer(phase == "working" || phase == "waiting")
                .setColor(color)
                .setTimeoutAfter(timeoutMs)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .addExtras(Bundle().apply { putString("vallador.job", id) })

            when (phase) {
                // Progress bar: determinate when a total is known, otherwise indeterminate.
                "working" -> {
                    val style = Notification.ProgressStyle()
                    if (total > 0) {
                        style.setProgressSegments(listOf(Notification.ProgressStyle.Segment(total).setColor(color)))
                        // Progress is clamped into the segment, e.g. done 12 with total 10 fills
                        // the bar at 10.
                        style.setProgress(progress.coerceIn(0, total))
                    } else {
                        style.setProgressIndeterminate(true)
                    }
                    b.setStyle(style)
                    b.setShortCriticalText(if (total > 0) "$progress/$total" else "Working")
                }
                "waiting", "needs_you" -> b.setShortCriticalText(phaseLabel(phase))
            }
            // Promotion is requested only while the card is ongoing. Terminal cards drop it on
            // their next post.
            if (!done) {
                b.addExtras(Bundle().apply { putBoolean("android.requestPromotedOngoing", true) })
            }
            if (phase == "needs_you") {
                b.addAction(Notification.Action.Builder(null, actionLabel, pi).build())
            }
            // This undoes the earlier setOnlyAlertOnce(true), so an update with alert "1" sounds
            // again even though the card already exists.
            if (phase == "needs_you" && readString("alert", d) == "1") b.setOnlyAlertOnce(false)
            nm.notify("work", stable, b.build())
        } else {
            val b = NotificationCompat.Builder(ctx, "vallador_work")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(loadAvatarBitmap(ctx, employee))
                .setContentTitle(if (title.isNotEmpty()) title else employee)
                .setContentText(if (line.isEmpty()) phaseLabel(phase) else line)
                .setSubText(subText)
                .setContentIntent(pi)
                .setOngoing(!done)
                .setAutoCancel(done)
                .setOnlyAlertOnce(phase != "needs_you" || readString("alert", d) != "1")
                .setShowWhen(phase == "working" || phase == "waiting")
                .setWhen(startedAt)
                .setUsesChronometer(phase == "working" || phase == "waiting")
                .setColor(color)
                .setTimeoutAfter(timeoutMs)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .addExtras(Bundle().apply { putString("vallador.job", id) })
                .setPriority(if (phase == "needs_you") NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_LOW)
            if (phase == "working") {
                // With no total, max and progress are 0 and the bar is indeterminate. With a
                // total, progress is clamped as in the platform branch.
                b.setProgress(
                    if (total > 0) total else 0,
                    if (total > 0) progress.coerceIn(0, total) else 0,
                    total <= 0
                )
            }
            // The action button fires the same PendingIntent as tapping the card.
            if (phase == "needs_you") b.addAction(0, actionLabel, pi)
            // The expanded text is prefixed with the employee, e.g. "Vallador: Working".
            b.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            nm.notify("work", stable, b.build())
        }
    }

    fun avatarFile(ctx: Context, employee: String): File {
        // Every non-alphanumeric character becomes '_' after lowercasing, e.g. "Team Lead 2" gives
        // "team_lead_2.png". Names differing only in case or punctuation share one file.
        val safe = employee.lowercase()
            .map { if (it.isLetterOrDigit()) it else '_' }
            .joinToString("") + ".png"
        return File(File(ctx.filesDir, "avatars"), safe)
    }

    // Stores the avatar scaled to 160x160 as PNG; undecodable bytes are ignored.
    @JvmStatic
    @Throws(IOException::class)
    fun saveAvatar(ctx: Context, employee: String, bytes: ByteArray) {
        // When the bytes cannot be decoded, the method returns before touching the file, so any
        // existing avatar stays.
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        val f = avatarFile(ctx, employee)
        f.parentFile?.mkdirs()
        // Non-square images are stretched, not cropped, to the 160x160 square.
        val scaled = Bitmap.createScaledBitmap(src, 160, 160, true)
        FileOutputStream(f).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Badge = the saved avatar when we have it, else an initial on a blue circle.
    fun loadAvatarBitmap(ctx: Context, employee: String): Bitmap {
        val f = avatarFile(ctx, employee)
        // A missing or undecodable file falls through to the letter badge below.
        if (f.exists()) {
            val src = BitmapFactory.decodeFile(f.path)
            if (src != null) {
                // Crop to a centred circle so any aspect ratio reads correctly.
                val s = minOf(src.width, src.height)
                val out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
                val c = Canvas(out)
                val p = Paint(Paint.ANTI_ALIAS_FLAG)
                // The oval drawn first acts as a mask. With SRC_IN, bitmap pixels survive only
                // where the oval was painted.
                c.drawOval(RectF(0f, 0f, s.toFloat(), s.toFloat()), p)
                p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                // For a 200x120 source, s is 120, sx is 40 and sy is 0, so the middle 120x120 is
                // kept.
                val sx = (src.width - s) / 2
                val sy = (src.height - s) / 2
                c.drawBitmap(
                    src,
                    Rect(sx, sy, sx + s, sy + s),
                    Rect(0, 0, s, s),
                    p,
                )
                return out
            }
        }
        val size = 160
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val cx = size / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3977FF.toInt() }
        c.drawCircle(cx, cx, cx, p)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); textSize = size * 0.5f
            textAlign = Paint.Align.CENTER; isFakeBoldText = true
        }
        // A blank name gives "U"; for other names the first character is uppercased.
        val letter = employee.trim().firstOrNull()?.uppercase() ?: "U"
        // Shifting the baseline by half of ascent plus descent centres the glyph vertically on cx.
        val y = cx - (tp.descent() + tp.ascent()) / 2f
        c.drawText(letter, cx, y, tp)
        return out
    }

    /**
     * Non-String values read as "", so a numeric id counts as missing.
     */
    fun readString(key: String, d: Map<String, Any?>): String = (d[key] as? String) ?: ""

    /**
     * Numbers are truncated, e.g. 2.7 gives 2. A string that is not an integer, such as "3.5",
     * gives 0.
     */
    fun readInt(key: String, d: Map<String, Any?>): Int = when (val v = d[key]) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull() ?: 0
        else -> 0
    }
}
