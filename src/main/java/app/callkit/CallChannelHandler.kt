/*
 * Routes Flutter method-channel calls to native Android actions, choosing a group of methods by
 * the route number fixed at construction. Route 0 handles work notification cards, their on/off
 * preference and avatar caching. Route 1 starts and stops ShareService. Any other route drives
 * call audio, the proximity wake lock and CallService. Every handled method answers through result
 * exactly once, and unknown method names get notImplemented. State kept between calls lives
 * outside the handler, in the activity's wakeLock field and the private preference file.
 */
package app.callkit

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager

import com.vallador.mobile.CallService
import com.vallador.mobile.MainActivity
import com.vallador.mobile.ShareService

import downloads.AvatarDownloader

import display.KeepScreenOnRunnable

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import androidx.core.app.NotificationManagerCompat

/**
 * Needed because cacheAvatars casts each list item to Map<String, Any?>, which the runtime cannot
 * check.
 */
@Suppress("UNCHECKED_CAST")
class CallChannelHandler(val activity: MainActivity, val route: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (route) {
            0 -> {
                // Arguments that are not a map become an empty map. Keys are turned into strings
                // so lookups by name work whatever key type the channel delivered. A missing key
                // such as "on" then reads as null.
                val args = (call.arguments as? Map<*, *>)?.mapKeys { it.key.toString() } ?: emptyMap<String, Any?>()
                when (call.method) {
                    "startCall" -> result.success(false)
                    "updateCall" -> result.success(null)
                    "endCall" -> result.success(null)
                    "startWork" -> {
                        WorkNotifications.postWorkNotification(activity, args)
                        result.success(true)
                    }
                    "updateWork" -> {
                        // Updating uses the same posting call as startWork, so both reply true.
                        WorkNotifications.postWorkNotification(activity, args)
                        result.success(true)
                    }
                    "endWork" -> {
                        WorkNotifications.updateWorkCard(activity, args)
                        result.success(null)
                    }
                    "endAll" -> {
                        WorkNotifications.cancelWorkCards(activity)
                        result.success(null)
                    }
                    "shownWork" -> {
                        // Reads the job extra from each active notification tagged "work".
                        // Notifications without that extra are dropped, so Flutter gets an empty
                        // list when no card is shown.
                        val shown = activity.getSystemService(NotificationManager::class.java)
                            .activeNotifications
                            .filter { it.tag == "work" }
                            .mapNotNull { it.notification.extras.getString("vallador.job") }
                        result.success(shown)
                    }
                    "setEnabled" -> {
                        // Only a Boolean true enables the cards. Null, a missing key or the string
                        // "true" all disable them and also cancel any cards already shown.
                        val on = args["on"] == true
                        activity.getSharedPreferences("vallador", Context.MODE_PRIVATE)
                            .edit().putBoolean("work.cards", on).apply()
                        if (!on) WorkNotifications.cancelWorkCards(activity)
                        result.success(null)
                    }
                    "supported" -> {
                        // The preference defaults to true when it was never written, so cards
                        // count as supported until setEnabled turns them off.
                        val enabled = activity.getSharedPreferences("vallador", Context.MODE_PRIVATE)
                            .getBoolean("work.cards", true)
                        // The stored flag is combined with the areNotificationsEnabled result, so
                        // either one being false reports false.
                        result.success(enabled && NotificationManagerCompat.from(activity).areNotificationsEnabled())
                    }
                    "replayTokens" -> result.success(null)
                    // Avatars arrive either as raw bytes or as a URL fetched on a background thread.
                    "cacheAvatars" -> {
                        // A missing or non-list "items" value gives an empty loop. Entries that
                        // are not maps or lack a string name are skipped. An entry carrying both
                        // bytes and a url gets both a save and a download.
                        val list = args["items"] as? List<*> ?: emptyList<Any>()
                        for (it in list) {
                            val item = it as? Map<String, Any?> ?: continue
                            val name = item["name"] as? String ?: continue
                            (item["bytes"] as? ByteArray)?.let { WorkNotifications.saveAvatar(activity, name, it) }
                            (item["url"] as? String)?.let { Thread(AvatarDownloader(activity, name, it, 5)).start() }
                        }
                        // This replies right away, so downloads started above may still be running
                        // when Flutter gets the answer.
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> {
                when (call.method) {
                    "start" -> {
                        // On API 26+ the service is started as a foreground service. An exception
                        // from starting is answered as an error, so Flutter knows no service runs.
                        try {
                            val i = Intent(activity, ShareService::class.java)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(i) else activity.startService(i)
                        } catch (e: Exception) {
                            result.error("share", e.message, null)
                            return
                        }
                        result.success(null)
                    }
                    "stop" -> {
                        activity.stopService(Intent(activity, ShareService::class.java))
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // On this route the arguments are a bare value, not a map. Anything other than
                // Boolean true counts as off.
                val on = call.arguments == true
                when (call.method) {
                    "speaker" -> {
                        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // The mode is set to in-communication before the speaker is toggled. It is
                        // set back to normal only by "proximity" with off.
                        am.mode = AudioManager.MODE_IN_COMMUNICATION
                        @Suppress("DEPRECATION")
                        am.isSpeakerphoneOn = on
                        result.success(null)
                    }
                    "proximity" -> {
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (on) {
                            // The lock is created once and stored on the activity, so later calls
                            // reuse it. The isHeld checks keep acquire and release from being
                            // repeated.
                            if (activity.wakeLock == null) {
                                activity.wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "acme:call")
                            }
                            if (activity.wakeLock?.isHeld == false) activity.wakeLock?.acquire()
                        } else {
                            if (activity.wakeLock?.isHeld == true) activity.wakeLock?.release()
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // Turning proximity off also returns the audio mode to normal, which
                            // undoes the mode that "speaker" set.
                            am.mode = AudioManager.MODE_NORMAL
                        }
                        result.success(null)
                    }
                    "awake" -> {
                        var failure: Exception? = null
                        if (on) {
                            try {
                                val i = Intent(activity, CallService::class.java)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(i) else activity.startService(i)
                            } catch (e: Exception) {
                                failure = e
                            }
                        } else {
                            activity.stopService(Intent(activity, CallService::class.java))
                        }
                        // The same flag is posted to the UI thread for both on and off, after the
                        // service start or stop. A failed start is then answered as an error.
                        activity.runOnUiThread(KeepScreenOnRunnable(on, activity))
                        if (failure == null) result.success(null) else result.error("awake", failure.message, null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
