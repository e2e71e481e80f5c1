/*
 * Handles incoming SMS broadcasts and keeps only messages whose sender looks like M-Pesa. It joins
 * the message parts into one map holding the body, an ISO-8601 UTC arrival time, an optional
 * subscription id and the sender. The map goes to the Flutter event sink when one is set. When the
 * sink is absent or sending throws, the map is saved through SmsStore and also added to the
 * in-memory pendingSms list. Next the notification channel is created if missing. Messages that
 * pass the transactional test then start the floating overlay, trying the service first and the
 * activity as fallback, and post a notification titled from parseTransaction.
 */
package com.ralralin.kichele

import common.CommonUtils
import events.EventSink
import app.overlay.NotificationHelper
import app.overlay.SmsStore
import app.overlay.TransactionDetails
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

class SmsReceiver : BroadcastReceiver() {
    /**
     * State shared by every broadcast and by any other code that reads the sink or the pending
     * list.
     */
    companion object {
        // Flutter event sink, set while the app is open
        @JvmField
        var eventSink: EventSink? = null

        // In-memory pending list fallback
        @JvmField
        val pendingSms = ArrayList<Map<String, Any?>>()

        /**
         * Compared with the sender after it is trimmed and upper-cased, so " mpesa" matches
         * "MPESA".
         */
        @JvmField
        val mpesaSenders = setOf("MPESA", "M-PESA")

        /**
         * Extracts the sign, the amount text and a description of the counterparty from an M-Pesa message.
         */
        @JvmStatic
        fun parseTransaction(body: String): TransactionDetails {
                // Takes the first Ksh figure in the text, with comma groups and an optional
                // two-digit decimal part. For "Ksh1,250.00 sent to" the capture is "1,250.00". If
                // no figure is found, the amount part of both labels stays blank.
                val amountRegex = Regex("(?:Ksh|KSH)\\s*([0-9,]+(?:\\.[0-9]{2})?)", RegexOption.IGNORE_CASE)
                val amount = amountRegex.find(body)?.groupValues?.get(1) ?: ""

                // The capture is lazy and cannot hold a dot, so it ends at the first " on" or ".", or
                // at the end of the text.
                // For "paid to ACME LTD. on ..." it keeps "ACME LTD".
                val paidToRegex = Regex("paid to\\s+([^.]+?)(?:\\s+on|\\.|\$)", RegexOption.IGNORE_CASE)
                // Same shape as the paid-to pattern: a lazy, dot-free capture up to " on", a dot
                // or the end.
                val sentToRegex = Regex("sent to\\s+([^.]+?)(?:\\s+on|\\.|\$)", RegexOption.IGNORE_CASE)
                // Allows an amount written directly against "received". For "received Ksh500.00
                // from ALPHA STORES on 2/3" the capture is "ALPHA STORES".
                val receivedFromRegex = Regex("received\\s+(?:Ksh|KSH)?[0-9,.]*\\s+from\\s+([^.]+?)(?:\\s+on|\\.|\$)", RegexOption.IGNORE_CASE)
                // This is the loosest pattern, because any "to" followed by whitespace starts a
                // match. It is therefore consulted only after every other case below.
                val boughtRegex = Regex("(?:bought|to)\\s+([^.]+?)(?:\\s+on|\\.|\$)", RegexOption.IGNORE_CASE)

                // Incoming money is checked first and returns early with the "+" sign, even when
                // the body also contains "paid to" or "sent to".
                val receivedMatch = receivedFromRegex.find(body)
                if (receivedMatch != null) {
                        val recipient = receivedMatch.groupValues[1].trim()
                        return TransactionDetails(
                                "+",
                                "+ KSH $amount",
                                "Received from $recipient"
                        )
                }

                val paidToMatch = paidToRegex.find(body)
                val sentToMatch = sentToRegex.find(body)
                val boughtMatch = boughtRegex.find(body)

                // Order decides the label. The more specific "paid to" and "sent to" win over the
                // airtime keyword, and that wins over the generic "bought" or "to" match, which
                // would take the amount of "bought Ksh50.00" for a counterparty.
                val description = when {
                        paidToMatch != null -> "Paid to ${paidToMatch.groupValues[1].trim()}"
                        sentToMatch != null -> "Sent to ${sentToMatch.groupValues[1].trim()}"
                        // The airtime label is fixed text and ignores any counterparty in the
                        // message.
                        body.contains("airtime", ignoreCase = true) -> "Bought Safaricom Airtime"
                        boughtMatch != null -> "Paid to ${boughtMatch.groupValues[1].trim()}"
                        else -> "M-Pesa Transaction"
                }
                // Every message that is not a receipt is labelled outgoing with "-", including the
                // generic "M-Pesa Transaction" fallback.
                return TransactionDetails(
                        "-",
                        "- KSH $amount",
                        description
                )
        }
        private const val TAG = "PesaMirrorSmsReceiver"
    }

    /**
     * Broadcasts with any other action fall through and do nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION == intent.action) {
            Log.d(TAG, "SMS_RECEIVED_ACTION received.")

            // Parsing the PDUs can throw on a malformed intent. A failure becomes null and is
            // reported the same way as an empty result.
            val messages: Array<SmsMessage>? = try {
                Telephony.Sms.Intents.getMessagesFromIntent(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to extract messages from intent", e)
                null
            }

            if (messages != null && messages.isNotEmpty()) {
                // The sender and the timestamp come from the first part only. A multipart message
                // is treated as coming from one sender.
                val firstMessage = messages[0]
                val sender = firstMessage.originatingAddress

                Log.d(TAG, "Incoming SMS from sender: $sender")

                // Filter by M-Pesa Senders
                val isMpesa = sender != null && (
                        sender.trim().uppercase() in mpesaSenders ||
                        sender.trim().uppercase().contains("MPESA") ||
                        sender.trim().uppercase().contains("M-PESA")
                )

                if (isMpesa) {
                    // Concatenate message body
                    val bodyBuilder = StringBuilder()
                    // Parts are joined in array order with no separator. Parts whose body is null
                    // are skipped.
                    for (msg in messages) {
                        msg.messageBody?.let { bodyBuilder.append(it) }
                    }
                    val body = bodyBuilder.toString()

                    // Get subscriptionId (SIM slot)
                    val subscriptionId = intent.extras?.let { extras ->
                        extras.getInt("android.telephony.extra.SUBSCRIPTION_INDEX", -1).takeIf { it != -1 }
                            ?: extras.getInt("subscription", -1).takeIf { it != -1 }
                            ?: extras.getInt("subscription_id", -1).takeIf { it != -1 }
                            ?: extras.getInt("sub_id", -1).takeIf { it != -1 }
                            ?: extras.getInt("slot", -1).takeIf { it != -1 }
                            ?: extras.getInt("simSlot", -1).takeIf { it != -1 }
                    }

                    // Construct ISO8601 arrival timestamp
                    val timestampMs = firstMessage.timestampMillis
                    // The 'Z' is literal text, so the UTC zone set on the next line is required.
                    // Without it, local time would be written with a UTC marker.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    // A PDU timestamp of 0 or less is replaced by the current clock. For example,
                    // 1700000000000 formats as "2023-11-14T22:13:20.000Z".
                    val isoTimestamp = sdf.format(Date(if (timestampMs > 0) timestampMs else System.currentTimeMillis()))

                    Log.d(TAG, "M-Pesa SMS captured! SubId: $subscriptionId, ArrivalTime: $isoTimestamp")

                    // subscriptionId is null when no extras bundle exists or when every key
                    // checked above holds -1 or is absent.
                    val sms = mapOf(
                        "body" to body,
                        "arrivalTime" to isoTimestamp,
                        "subscriptionId" to subscriptionId,
                        "sender" to sender
                    )

                    // Deliver to the Flutter event sink if the app is open; otherwise persist to disk
                    // and keep the message in the in-memory pending list.
                    val sink = eventSink
                    // The sink is read once into a local, so the null check and the send use the
                    // same reference.
                    if (sink != null) {
                        try {
                            sink.send(sms)
                            Log.d(TAG, "Delivered SMS to Flutter eventSink (app is open)")
                        } catch (e: Exception) {
                            // Flutter engine is gone; the sink is stale
                            Log.w(TAG, "eventSink is stale (Flutter engine gone), persisting to disk instead", e)
                            // The stale sink is cleared, so later broadcasts go straight to disk
                            // until something sets it again.
                            eventSink = null
                            // The map is both saved to disk and kept in memory, so it can be found
                            // either way.
                            SmsStore.save(context, sms)
                            // pendingSms is a plain ArrayList locked on itself. Any other code
                            // touching it needs the same lock.
                            synchronized(pendingSms) {
                                pendingSms.add(sms)
                            }
                        }
                    } else {
                        Log.d(TAG, "eventSink is null (app closed), persisting SMS to disk")
                        SmsStore.save(context, sms)
                        synchronized(pendingSms) {
                            pendingSms.add(sms)
                        }
                    }

                    // Ensure notification channel exists BEFORE showing overlay
                    if (Build.VERSION.SDK_INT >= 26) {
                        // Notification channels exist only from API 26 on, which is why this block
                        // is version-gated.
                        val notificationManager =
                            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        try {
                            // A failure here is ignored so it cannot stop the channel setup below.
                            NotificationHelper.deleteLegacyTransactionsChannel(notificationManager)
                        } catch (_: Exception) {}
                        // The channel is built only when the lookup returns null. An existing
                        // channel is left as it is.
                        if (NotificationHelper.getShadeChannel(notificationManager) == null) {
                            NotificationHelper.noOpOne()
                            val channel = NotificationHelper.createTransactionAlertChannel()
                            NotificationHelper.setAlertDescription(channel)
                            NotificationHelper.enableVibration(channel)
                            NotificationHelper.showBadge(channel)
                            NotificationHelper.setPrivateLockscreenVisibility(channel)
                            notificationManager.createNotificationChannel(channel)
                            Log.d(TAG, "Notification channel created from SmsReceiver")
                        }
                    }

                    // --- Transactional Check & Native Notification ---
                    val isPromotional = body.startsWith("Last Call Duration", ignoreCase = true) ||
                            body.startsWith("Time to grow your Money", ignoreCase = true) ||
                            body.startsWith("Dear Customer", ignoreCase = true) ||
                            body.contains("MakeUrBundles", ignoreCase = true) ||
                            (body.contains("Airtime Balance:", ignoreCase = true) && !body.contains("Confirmed", ignoreCase = true))

                    // A message counts as transactional only if it is not promotional, contains
                    // "Confirmed" and has a Ksh amount. For example, an "Airtime Balance:" text
                    // without "Confirmed" is filtered out.
                    val isTransactional = !isPromotional && body.contains("Confirmed", ignoreCase = true) &&
                            Pattern.compile("(?:Ksh|KSH)\\s*([0-9,]+(?:\\.[0-9]{2})?)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(body).find()

                    // Returning here skips only the overlay and the notification. The message was
                    // already delivered or stored above.
                    if (!isTransactional) {
                        Log.d(TAG, "SMS is a non-transactional carrier message; skipping overlay and notification.")
                        return
                    }

                    // Show the floating overlay
                    if (Settings.canDrawOverlays(context)) {
                        // Primary path: FloatingOverlayService, which persists across apps and pages
                        var overlayShown = false

                        // overlayShown becomes true only after startService returns. A throw, such
                        // as a refused background service start on newer Android versions, sends
                        // control to the activity fallback.
                        try {
                            val overlayIntent = Intent(context, FloatingOverlayService::class.java)
                            overlayIntent.putExtra("extra_body", body)
                            if (subscriptionId != null) {
                                overlayIntent.putExtra("extra_subscription_id", subscriptionId)
                            }
                            // This is the device's current local clock in 12-hour form, such as
                            // "3:07 PM", not the PDU timestamp used for isoTimestamp.
                            overlayIntent.putExtra("extra_arrival_time", java.text.SimpleDateFormat("h:mm a", java.util.Locale.US).format(java.util.Date()))
                            context.startService(overlayIntent)
                            overlayShown = true
                            Log.d(TAG, "FloatingOverlayService started successfully (persists across apps & pages)")
                        } catch (e: Exception) {
                            Log.w(TAG, "startService failed, falling back to FloatingOverlayActivity", e)
                        }

                        // Fallback: if the service failed, launch FloatingOverlayActivity
                        if (!overlayShown) {
                            try {
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // receiver's context, which is not an activity.
                                val overlayIntent = Intent(context, FloatingOverlayActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    putExtra("extra_body", body)
                                    if (subscriptionId != null) {
                                        putExtra("extra_subscription_id", subscriptionId)
                                    }
                                    putExtra("extra_arrival_time", java.text.SimpleDateFormat("h:mm a", java.util.Locale.US).format(java.util.Date()))
                                    // Only the activity path also receives the ISO arrival time.
                                    putExtra("extra_arrival_time_iso", isoTimestamp)
                                }
                                context.startActivity(overlayIntent)
                                Log.d(TAG, "FloatingOverlayActivity launched successfully")
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to start FloatingOverlayActivity", e)
                            }
                        }

                    } else {
                        // Without the draw-over-apps permission neither overlay path is tried, but
                        // the notification below still is.
                        Log.w(TAG, "Overlay permission not granted, skipping floating overlay")
                    }

                    // The whole notification build sits in one try block, so any failure is only
                    // logged and the receiver returns normally.
                    try {
                        val txDetails = parseTransaction(body)
                        val desc = txDetails.description

                        // The id is the millisecond clock modulo 100000, so it falls between 0 and
                        // 99999. For example, 1712345678901 gives 78901. Ids repeat every 100
                        // seconds.
                        val notificationId = (System.currentTimeMillis() % 100_000).toInt()

                        // Tap opens MainActivity
                        val tapIntent = Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("from_notification", true)
                            putExtra("notification_id", notificationId)
                        }
                        // The notification id doubles as the request code, so pending intents of
                        // different notifications stay apart. FLAG_IMMUTABLE is required on API 31
                        // and above.
                        val tapPendingIntent = PendingIntent.getActivity(
                            context,
                            notificationId,
                            tapIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        // Mark-read action handled by NotificationActionReceiver
                        val dismissIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                            // The action carries the same id as the posted notification, so the
                            // receiver can tell which notification was tapped.
                            action = "com.example.kichele.ACTION_MARK_READ"
                            putExtra("notification_id", notificationId)
                        }
                        val dismissPendingIntent = PendingIntent.getBroadcast(
                            context,
                            notificationId,
                            dismissIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        val preview = CommonUtils.preview(body)
                        // The title falls back to plain "MPESA" when the description is empty, for
                        // example when a counterparty capture trims to nothing.
                        val notificationTitle = if (desc.isNotEmpty()) "MPESA • $desc" else "MPESA"

                        val builder = NotificationCompat.Builder(context, "kichele_transactions_shade")
                        builder.setSmallIcon(R.drawable.ic_notification)
                        builder.setColor(Color.parseColor("#00A651"))
                        builder.setContentTitle(notificationTitle)
                        builder.setContentText(preview)
                        val bigTextStyle = NotificationCompat.BigTextStyle()
                        bigTextStyle.bigText(preview)
                        builder.setStyle(bigTextStyle)
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        // DEFAULT_ALL sets sound, vibration and lights only before API 26. From
                        // API 26 on, the channel's settings govern instead.
                        builder.setDefaults(Notification.DEFAULT_ALL)
                        builder.setAutoCancel(true)
                        builder.setCategory(Notification.CATEGORY_MESSAGE)
                        builder.setContentIntent(tapPendingIntent)
                        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                        // The action has no icon (0) and fires dismissPendingIntent.
                        builder.addAction(0, "Mark as read", dismissPendingIntent)

                        val notification = builder.build()

                        val notificationManagerCompat = NotificationManagerCompat.from(context)
                        // The POST_NOTIFICATIONS runtime permission exists only from API 33. Below
                        // that version the check is bypassed.
                        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS")
                                == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < 33) {
                            // Without the permission on API 33 and above, nothing is posted and
                            // nothing is logged.
                            notificationManagerCompat.notify(null, notificationId, notification)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error showing custom native notification", e)
                    }

                } else {
                    // Messages from other senders are neither stored nor sent to the sink.
                    Log.d(TAG, "Sender '$sender' is not M-Pesa. Discarding without storing.")
                }
            } else {
                // This covers both an empty array and a parsing failure caught above.
                Log.w(TAG, "No SMS messages found in intent.")
            }
        }
    }
}
