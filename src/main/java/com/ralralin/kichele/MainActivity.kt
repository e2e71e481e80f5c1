/*
 * Hosts the engine-based UI and prepares notification channels when it is created. On API 26 and
 * above, it deletes older transaction channels and registers a high-importance transactions
 * channel before handing the activity to the engine setup. Runtime permission results are routed
 * by request code to callbacks stored in public fields, and each callback is used once and then
 * cleared. Destroying the activity clears the static SMS event sink.
 */
package com.ralralin.kichele

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import common.CommonUtils
import engine.EngineActivity
import app.overlay.NotificationHelper
import permissions.PermissionCallback

class MainActivity : EngineActivity() {

  companion object {
    @JvmField
    val defaultValue = 0
  }

  @JvmField
  val logTag = "PesaMirrorNative"

  // SIM / SMS platform channel names.
  val simChannelName = "com.example.pesa_mirror/sim"
  val smsStreamChannelName = "com.example.pesa_mirror/sms_stream"

  /**
   * Distinct request codes let onRequestPermissionsResult tell the three permission flows apart; a
   * result with any other code reaches no callback.
   */
  @JvmField
  val simRequestCode = 1001
  @JvmField
  val smsRequestCode = 1002
  @JvmField
  val notificationRequestCode = 1003

  /** Pending result for SIM permission requests. */
  @JvmField
  var simPermissionCallback: PermissionCallback? = null

  /** Pending result for SMS permission requests. */
  @JvmField
  var smsPermissionCallback: PermissionCallback? = null

  /** Pending result for notification permission requests. */
  @JvmField
  var notificationPermissionCallback: PermissionCallback? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
      // 1. Delete previously created channels.
      try {
        // Failures while deleting are ignored, so the channel below is still created.
        NotificationHelper.deletePesaMirrorTransactionsChannel(manager)
        NotificationHelper.deleteLegacyTransactionsChannel(manager)
      } catch (e: Exception) {
        // Ignored
      }

      // 2. Create the channel, configure its settings, and register it in the system manager.
      val channelId = "kichele_transactions"
      val channelName = "Transactions"
      val importance = android.app.NotificationManager.IMPORTANCE_HIGH

      val channel = android.app.NotificationChannel(channelId, channelName, importance)
      channel.description = "Instant notification shown when an M-Pesa transaction alarm/SMS is received"
      channel.enableVibration(true)
      channel.setShowBadge(true)
      // VISIBILITY_PRIVATE shows the notification on the lock screen with its content hidden.
      channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE)

      manager.createNotificationChannel(channel)
    }

    val listenerDefaultValue = SmsListenerService.defaultValue
    CommonUtils.configureEngine(this)
  }

  override fun onDestroy() {
    Log.d(logTag, "MainActivity onDestroy — clearing eventSink")
    SmsReceiver.eventSink = null
    super.onDestroy()
  }

  // ---------------------------------------------------------------------------
  // Permission result handling
  // ---------------------------------------------------------------------------

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // An empty result array, which Android delivers when the request is cancelled, counts as
    // denied; otherwise every permission must be granted, so one denial out of two gives false.
    val granted = grantResults.isNotEmpty() &&
      grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    when (requestCode) {
      simRequestCode -> {
        // Each callback is invoked at most once and then cleared, so a later duplicate result for
        // the same code finds no callback.
        simPermissionCallback?.onResult(granted)
        simPermissionCallback = null
      }
      smsRequestCode -> {
        smsPermissionCallback?.onResult(granted)
        smsPermissionCallback = null
      }
      notificationRequestCode -> {
        notificationPermissionCallback?.onResult(granted)
        notificationPermissionCallback = null
      }
    }
  }
}
