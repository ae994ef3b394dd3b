/*
 * Shows a ringing call as a high-priority notification with ringtone and vibration, and tears all
 * of it down on cancel or timeout. showIncomingCall stores the call in incomingCalls, posts the
 * notification and starts sound only if none is playing. It then schedules a CallTimeoutTask on
 * the main looper and sends an "incoming" event. cancelIncomingCall undoes these steps for one
 * callId and stops sound only once no call remains. The maps and the ringtone are shared object
 * state used by both functions.
 */
package app.callkit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import com.vallador.mobile.CallActionReceiver
import com.vallador.mobile.MainActivity
import com.vallador.mobile.R

import timers.CallTimeoutTask

import java.time.Instant
import java.util.HashMap

/// Produces (and silences) the full-screen incoming-call alert.
object IncomingCallNotifier {
    /// callId -> data of the calls that are currently ringing.
    @JvmField
    val incomingCalls = HashMap<String, Map<String, Any?>>()
    /**
     * Maps each callId to its scheduled timeout runnable, kept so cancel can remove it from
     * mainHandler.
     */
    val timeouts = HashMap<String, Runnable>()
    /**
     * Timeouts are posted here, so they run on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One ringtone serves every ringing call and is cleared when the last one ends.
     */
    var ringtone: Ringtone? = null
    @JvmField
    val pendingCalls = ArrayList<Pair<String, Any?>>()

    /**
     * Keeps the low 16 bits of the hash, so ids fall in 7000..72535. For example, hash 0x12345
     * gives 0x2345, which is 9029, so the id is 16029. Different callIds can map to the same id.
     */
    fun notificationId(callId: String) = 7000 + (callId.hashCode() and 0xFFFF)

    /**
     * The intents differ only in extras. Each caller therefore passes its own requestCode, so
     * FLAG_UPDATE_CURRENT does not make one action overwrite another's extras.
     */
    fun buildPendingIntent(context: Context, action: String, callId: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("callAction", action)
            putExtra("callId", callId)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    @JvmStatic
    fun showIncomingCall(context: Context, data: Map<String, Any?>) {
        // A missing callId returns silently. A callId that is already ringing returns before
        // anything is re-posted or re-timed.
        val callId = data["callId"] as String? ?: return
        if (incomingCalls.containsKey(callId)) return // already ringing

        // A missing or unparsable expiresAt falls back to 45 seconds from now. An expiresAt 10 s
        // ahead gives about 10000 ms. A past one gives 0 or less and returns before the call is
        // stored.
        val expiresAtMillis = try {
            Instant.parse(data["expiresAt"] as CharSequence).toEpochMilli()
        } catch (_: Throwable) {
            null
        }
        val timeoutMillis = (expiresAtMillis ?: System.currentTimeMillis() + 45_000) - System.currentTimeMillis()
        if (timeoutMillis <= 0) return // already expired

        // The call is stored before notifying, so a repeat for the same callId is ignored from
        // here on.
        incomingCalls[callId] = data

        // The channel is created only on API 26+ and only when the lookup returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager.getNotificationChannel("vallador_calls") == null) {
                val channel = NotificationChannel("vallador_calls", "Incoming calls", NotificationManager.IMPORTANCE_HIGH)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.setSound(null, null)
                channel.enableVibration(false)
                manager.createNotificationChannel(channel)
            }
        }

        // A missing or empty agentName falls back to fixed text, as the caller needs a name.
        val callerName = (data["agentName"] as String?)?.takeIf { !it.isEmpty() } ?: "Acme"

        val builder = NotificationCompat.Builder(context, "vallador_calls")

        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setContentTitle(callerName)
        // A missing or blank title falls back to fixed text.
        builder.setContentText((data["title"] as String?)?.takeIf { !it.isBlank() } ?: "is calling you")
        builder.setCategory(Notification.CATEGORY_CALL)
        builder.setPriority(Notification.PRIORITY_MAX)
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setTimeoutAfter(timeoutMillis)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.setContentIntent(buildPendingIntent(context, "open", callId, notificationId(callId)))
        // Both tap targets carry the "open" action but use request codes id and id+1, so they stay
        // separate PendingIntents.
        builder.setFullScreenIntent(buildPendingIntent(context, "open", callId, notificationId(callId) + 1), true)

        val caller = Person.Builder().apply {
            setName(callerName)
            setIcon(null)
            setUri(null)
            setKey(null)
            setBot(false)
            setImportant(true)
        }.build()

        // Decline goes to CallActionReceiver with request code id+2 and carries only the callId.
        // Answer opens the activity with id+3.
        val declineIntent = PendingIntent.getBroadcast(
            context,
            notificationId(callId) + 2,
            Intent(context, CallActionReceiver::class.java).putExtra("callId", callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val answerIntent = buildPendingIntent(context, "answer", callId, notificationId(callId) + 3)
        val style = NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent)
        builder.setStyle(style)

        val notification = builder.build()
        context.getSystemService(NotificationManager::class.java).notify(notificationId(callId), notification)

        // Sound and vibration start only when no ringtone is playing, so a second concurrent call
        // does not restart them. Looping is set only on API 28+.
        if (ringtone?.isPlaying != true) {
            try {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                val rt = RingtoneManager.getRingtone(context, uri)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    rt.isLooping = true
                }
                rt.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                rt.play()
                ringtone = rt
            } catch (_: Throwable) {}

            try {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // The pattern is a 0 ms delay, 800 ms on and 700 ms off. On the older path, repeat
                // index 0 loops from the start until cancelled.
                val pattern = longArrayOf(0, 800, 700)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(pattern, 0)
                }
            } catch (_: Throwable) {}
        }

        // Fires after the remaining timeoutMillis. Storing it lets cancel remove it from the
        // handler.
        val timeoutRunnable = CallTimeoutTask(15, context, callId)
        timeouts[callId] = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        // Flutter receives the original data map unchanged.
        CallkitPlugin.sendEvent("incoming", data)
    }

    @JvmStatic
    fun cancelIncomingCall(context: Context, callId: String, reason: String, notifyFlutter: Boolean) {
        // The pending timeout is removed first, so it cannot fire for a call that was already
        // cancelled.
        timeouts.remove(callId)?.let { mainHandler.removeCallbacks(it) }

        // hadEntry is false for an unknown or already-cancelled callId, though the notification
        // cancel below still runs.
        val hadEntry = incomingCalls.remove(callId) != null

        context.getSystemService(NotificationManager::class.java).cancel(notificationId(callId))

        // Sound stops only when the last ringing call is gone.
        if (incomingCalls.isEmpty()) {
            try {
                ringtone?.stop()
            } catch (_: Throwable) {}
            ringtone = null

            try {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.cancel()
            } catch (_: Throwable) {}
        }

        // The event is sent only when a call was actually ringing and the caller asks for it, so
        // repeated cancels emit it once.
        if (hadEntry && notifyFlutter) {
            CallkitPlugin.sendEvent("ringEnded", mapOf("callId" to callId, "reason" to reason))
        }
    }
}
