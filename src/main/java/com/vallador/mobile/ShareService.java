package com.vallador.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that shows an ongoing "Sharing your screen" notification
 * while the screen is being shared. Uses its own channel, separate from
 * CallService. Tapping it returns to MainActivity.
 */
public final class ShareService extends Service {
  static final String CHANNEL_ID = "vallador_screen_share";
  private static final int NOTIFICATION_ID = 7998;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager mgr = getSystemService(NotificationManager.class);
      mgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen sharing", NotificationManager.IMPORTANCE_LOW));
    }

    Intent contentIntent = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(
        this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Sharing your screen")
        .setContentText("Tap to return to the meeting")
        .setOngoing(true)
        .setContentIntent(pi)
        .build();

    // If going to the foreground fails, stop instead of running without a notification.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
    } catch (Exception ignored) {
      stopSelf();
    }

    return START_NOT_STICKY;
  }
}
