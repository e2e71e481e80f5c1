/*
 * Keeps a service in the foreground behind a silent, minimal ongoing notification. On API 26 and
 * above, onCreate replaces an older listener channel with a low-importance, lock-screen-hidden
 * one. onStartCommand posts the notification on that channel and promotes the service to
 * foreground. onTaskRemoved asks for the service to be started again when the app's task is
 * removed.
 */
package com.ralralin.kichele

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import app.overlay.NotificationHelper

class SmsListenerService : Service() {

  companion object {
    @JvmField
    val defaultValue = 0
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()

    // Remove the legacy listener channel and configure the current listener channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      try {
        NotificationHelper.deletePesaMirrorListenerChannel(manager)
      } catch (e: Exception) {
        // Ignored
      }

      // This id must match the one passed to NotificationCompat.Builder in onStartCommand; on API
      // 26 and above, a notification posted to a channel that does not exist is not shown.
      val channelId = "kichele_service_listener"
      val channelName = "Kichele Service"
      val importance = NotificationManager.IMPORTANCE_LOW

      val channel = NotificationChannel(channelId, channelName, importance)
      channel.description = "Keeps the passive M-Pesa message monitor active in background"
      channel.setShowBadge(false)
      channel.lockscreenVisibility = Notification.VISIBILITY_SECRET

      manager.createNotificationChannel(channel)
    }
  }

  override fun onDestroy() {
    Log.d("SmsListenerService", "SmsListenerService destroyed")
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notificationIntent = Intent(this, MainActivity::class.java)
    notificationIntent.flags =
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    // Tapping the notification opens MainActivity and clears activities above an existing
    // instance; FLAG_IMMUTABLE is required when targeting API 31 and above.
    val contentPendingIntent = PendingIntent.getActivity(
      this,
      0,
      notificationIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val notification = NotificationCompat.Builder(this, "kichele_service_listener")
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(Color.parseColor("#00A651"))
      .setContentTitle("Kichele")
      .setContentText("Monitoring M-Pesa transactions")
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setOngoing(true)
      .setSilent(true)
      .setContentIntent(contentPendingIntent)
      .setVisibility(NotificationCompat.VISIBILITY_SECRET)
      .build()

    // The fixed id means each start replaces the same notification instead of adding another.
    startForeground(9001, notification)
    Log.d("SmsListenerService", "SmsListenerService running in foreground")

    // Return START_STICKY so the OS recreates the service if it's killed
    return START_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    Log.d("SmsListenerService", "Task removed, scheduling service restart")
    val restartServiceIntent = Intent(applicationContext, SmsListenerService::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From API 26 background apps are restricted from calling startService, so the restart goes
      // through the helper; older versions start the service directly.
      NotificationHelper.startForegroundIntent(applicationContext, restartServiceIntent)
    } else {
      applicationContext.startService(restartServiceIntent)
    }
    super.onTaskRemoved(rootIntent)
  }
}
