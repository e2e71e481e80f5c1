/*
 * Shows a floating card over other apps for an M-Pesa SMS passed in the start intent.
 * onStartCommand checks overlay permission and removes any previous card. It then parses the
 * amount and counterparty from the body with regexes, and stops without showing anything when no
 * amount is found. Next it fills category pills from the app's SQLite database, falling back to
 * the built-in CATEGORIES filtered by direction, and attaches the view through WindowManager. The
 * windowManager and overlayView fields hold the current card so removeOverlay, also run from
 * onDestroy, can detach it.
 */
package com.ralralin.kichele

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import java.util.regex.Pattern
import app.overlay.CategoryClickListener
import app.overlay.CategoryItem2
import app.overlay.CategoryToggleListener
import app.overlay.NotificationDisplayData2
import app.overlay.OverlayServiceClickListener

class FloatingOverlayService : Service() {

  /**
   * Both are set in onStartCommand; removeOverlay uses them to detach the card and then clears
   * overlayView.
   */
  var windowManager: WindowManager? = null
  var overlayView: View? = null

  /**
   * Body of the most recent SMS handled by onStartCommand, stored before the card is built.
   */
  @JvmField
  var lastBody: String = ""

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /**
     * Returns the first standalone 10-character run of letters or digits, uppercased;
     * CASE_INSENSITIVE lets lowercase letters match too, so "abc123def0" becomes "ABC123DEF0".
     * Returns null when no such word exists.
     */
    @JvmStatic
    fun extractTransactionCode(body: String): String? {
      val pattern = Pattern.compile("\\b([A-Z0-9]{10})\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
      val matcher = pattern.matcher(body)
      return if (matcher.find()) matcher.group(1)?.uppercase() else null
    }

    /**
     * Built-in categories used when the database is missing, unreadable or returns no rows; the
     * fourth value is the flow (expense, income or neither), which is matched against the
     * transaction direction.
     */
    @JvmField
    val CATEGORIES = listOf(
      CategoryItem2("food_and_drink", "Food & Drink", "\ud83c\udf7d\ufe0f", "expense"),
      CategoryItem2("transport", "Transport", "🚗", "expense"),
      CategoryItem2("shopping", "Shopping", "🛒", "expense"),
      CategoryItem2("bills_and_utilities", "Bills & Utilities", "💡", "expense"),
      CategoryItem2("family_and_friends", "Family & Friends", "👥", "expense"),
      CategoryItem2("airtime_and_data", "Airtime & Data", "📱", "expense"),
      CategoryItem2("health", "Health", "🏥", "expense"),
      CategoryItem2("entertainment", "Entertainment", "🎬", "expense"),
      CategoryItem2("education", "Education", "🎓", "expense"),
      CategoryItem2("rent", "Rent", "🏠", "expense"),
      CategoryItem2("transfers", "Transfers", "🔁", "neither"),
      CategoryItem2("salary", "Salary", "💰", "income"),
      CategoryItem2("gifts_received", "Gifts & Support", "🎁", "income")
    )
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent carries no SMS to show, so the service stops; START_NOT_STICKY tells the
    // system not to recreate it without a new intent.
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }

    // Ensure permission is granted
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // From API 23 drawing over other apps is a user-granted setting; without it the card cannot
      // be shown, so the service stops early.
      if (!android.provider.Settings.canDrawOverlays(this)) {
        android.util.Log.w("FloatingOverlayService", "Cannot draw overlay: permission not granted.")
        stopSelf()
        return START_NOT_STICKY
      }
    }

    val body = intent.getStringExtra("extra_body") ?: ""
    // -1 marks a missing subscription id and becomes null, which later makes the label read as the
    // primary SIM.
    val subId = intent.getIntExtra("extra_subscription_id", -1)
    // Without a supplied arrival time, the current time is used, formatted in US locale, for
    // example 3:07 PM.
    val time = intent.getStringExtra("extra_arrival_time") ?: java.text.SimpleDateFormat("h:mm a", java.util.Locale.US).format(java.util.Date())
    val subscriptionId = if (subId != -1) subId else null

    // Any card from an earlier SMS is detached first, so a new SMS replaces it rather than
    // stacking on top.
    removeOverlay()

    lastBody = body
    windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val inflater = LayoutInflater.from(this)
    overlayView = inflater.inflate(R.layout.floating_mpesa_popup, null)

    // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
    val overlayType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      WindowManager.LayoutParams.TYPE_PHONE
    }

    // FLAG_NOT_FOCUSABLE keeps key input away from the card and lets touches outside it reach the
    // app underneath.
    val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN

    // Calculate layout width dynamically based on device screen width
    val metrics = resources.displayMetrics
    val density = metrics.density
    val screenWidth = metrics.widthPixels
    // Width is 380dp capped at the screen width minus 24dp; at density 2.75 on a 1080px screen,
    // 380dp is 1045px and the cap is 1014px, so the card is 1014px.
    val desiredWidth = (380 * density).toInt() // Standard compact width
    val maxAvailableWidth = screenWidth - (24 * density).toInt()
    val finalWidth = if (desiredWidth < maxAvailableWidth) desiredWidth else maxAvailableWidth

    val params = WindowManager.LayoutParams(
      finalWidth,
      WindowManager.LayoutParams.WRAP_CONTENT,
      overlayType,
      flags,
      PixelFormat.TRANSLUCENT
    )

    // Top-centre, offset 50dp from the top
    params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
    params.y = (50 * density).toInt()

    // Populate views
    val headerTitle = overlayView!!.findViewById<TextView>(R.id.header_title)
    headerTitle.text = "SMS \u2022 $time"

    val btnClose = overlayView!!.findViewById<TextView>(R.id.btn_close_header)
    btnClose.setOnClickListener(OverlayServiceClickListener(this, 0))

    // Parse data
    val amountPattern = Pattern.compile("(?:Ksh|KSH)\\s*([0-9,]+(?:\\.[0-9]{2})?)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    val amountMatcher = amountPattern.matcher(body)
    val amountStr = if (amountMatcher.find()) amountMatcher.group(1) ?: "" else ""

    // Each pattern takes the shortest text after its phrase up to " on", a period or the end, so
    // "paid to SHOP X on the day" gives "SHOP X"; names cannot contain a period.
    val paidToPattern = Pattern.compile("paid to\\s+([^.]+?)(?:\\s+on|\\.|\$)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    val sentToPattern = Pattern.compile("sent to\\s+([^.]+?)(?:\\s+on|\\.|\$)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    val receivedFromPattern = Pattern.compile("received\\s+(?:Ksh|KSH)?[0-9,.]*\\s+from\\s+([^.]+?)(?:\\s+on|\\.|\$)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    // This pattern matches any "to" phrase, and "bought Ksh50.00" too, so it is only reached after
    // the "paid to", "sent to" and airtime checks fail.
    val airtimeToPattern = Pattern.compile("(?:bought|to)\\s+([^.]+?)(?:\\s+on|\\.|\$)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)

    val receivedMatcher = receivedFromPattern.matcher(body)
    val paidToMatcher = paidToPattern.matcher(body)
    val sentToMatcher = sentToPattern.matcher(body)
    val airtimeMatcher = airtimeToPattern.matcher(body)

    // Incoming money is tested first; a match sets the "+" sign, which later picks the green
    // colour and the income categories.
    val display = if (receivedMatcher.find()) {
      val sender = receivedMatcher.group(1)?.trim() ?: ""
      NotificationDisplayData2("+", if (amountStr.isBlank()) "" else "+ Ksh $amountStr", "Received from $sender")
    } else {
      val counterparty = when {
        paidToMatcher.find() -> {
          val recipient = paidToMatcher.group(1)?.trim() ?: ""
          "Paid to $recipient"
        }
        sentToMatcher.find() -> {
          val recipient = sentToMatcher.group(1)?.trim() ?: ""
          "Sent to $recipient"
        }
        // Needs both words anywhere in the body, in any case, and gives a fixed label without
        // reading a recipient.
        body.contains("airtime", ignoreCase = true) && body.contains("bought", ignoreCase = true) -> {
          "Bought Safaricom Airtime"
        }
        airtimeMatcher.find() -> {
          val target = airtimeMatcher.group(1)?.trim() ?: ""
          "Paid to $target"
        }
        else -> "M-Pesa Transaction"
      }
      // Without an amount, the sign and amount text stay empty, which the check below turns into
      // an early stop; the received branch above does the same.
      if (amountStr.isBlank()) {
        NotificationDisplayData2("", "", counterparty)
      } else {
        NotificationDisplayData2("-", "- Ksh $amountStr", counterparty)
      }
    }

    // Hide notification if we fail to extract any valid amount
    if (display.amountFormatted.isEmpty()) {
      stopSelf()
      return START_NOT_STICKY
    }

    // SIM label
    val simLabel = overlayView!!.findViewById<TextView>(R.id.text_sim_label)
    // Shows the raw subscription id, for example "SIM 3"; no mapping to a slot number is done
    // here.
    simLabel.text = if (subscriptionId != null) "\u2022 SIM $subscriptionId" else "\u2022 Primary SIM"

    // Amount
    val amountView = overlayView!!.findViewById<TextView>(R.id.text_amount)
    amountView.text = display.amountFormatted
    // Any sign other than "+", including the empty one, gets the debit colour.
    if (display.directionSign == "+") {
      amountView.setTextColor(Color.parseColor("#00A651")) // Kichele Green
    } else {
      amountView.setTextColor(Color.parseColor("#D35400")) // Reddish/Orange for debit
    }

    // Counterparty
    val counterpartyView = overlayView!!.findViewById<TextView>(R.id.text_counterparty)
    counterpartyView.text = display.counterpartySubtitle

    // Mark as read
    val btnMarkRead = overlayView!!.findViewById<TextView>(R.id.btn_mark_read)
    btnMarkRead.setOnClickListener(OverlayServiceClickListener(this, 1))

    // Category Dropdown
    val dropdownContainer = overlayView!!.findViewById<LinearLayout>(R.id.dropdown_container)
    val listContainer = overlayView!!.findViewById<LinearLayout>(R.id.categories_list_container)
    val categoryAssign = overlayView!!.findViewById<TextView>(R.id.btn_category)

    // Categories matching the transaction direction
    listContainer.removeAllViews()
    // Income cards list income and neither categories; every other card lists expense and neither.
    val flowFilter = when {
      display.directionSign == "+" -> setOf("income", "neither")
      else -> setOf("expense", "neither")
    }
    // Quoted into an SQL list such as 'expense','neither'; the values come only from the two fixed
    // sets above.
    val flowFilterSql = flowFilter.joinToString(",") { "'$it'" }

    var loadedCategories = emptyList<CategoryItem2>()
    try {
      val dbFile = getDatabasePath("pesa_mirror.db")
      // The query runs only if the database file already exists, so openOrCreateDatabase never
      // creates an empty file here.
      if (dbFile.exists()) {
        openOrCreateDatabase("pesa_mirror.db", Context.MODE_PRIVATE, null).use { db ->
          // Most recently used categories first, then by sort_order.
          val query = """
                      SELECT c.id, c.name, c.emoji, c.flow, MAX(t.updated_at) AS last_used
                      FROM category c
                      LEFT JOIN transaction_record t ON t.category_id = c.id AND t.is_deleted = 0
                      WHERE c.is_deleted = 0 AND c.flow IN ($flowFilterSql)
                      GROUP BY c.id
                      ORDER BY (last_used IS NULL) ASC, last_used DESC, c.sort_order ASC
                  """.trimIndent()

          // Columns are read by position in SELECT order. (last_used IS NULL) is 0 for categories
          // with a live transaction, so ASC sorts them before never-used ones.
          db.rawQuery(query, null)?.use { cursor ->
            val list = mutableListOf<CategoryItem2>()
            while (cursor.moveToNext()) {
              val id = cursor.getString(0)
              val name = cursor.getString(1)
              // A null emoji or flow in a row falls back to a default emoji and to expense.
              val emoji = cursor.getString(2) ?: "\ud83c\udff7\ufe0f"
              val flow = cursor.getString(3) ?: "expense"
              list.add(CategoryItem2(id, name, emoji, flow))
            }
            // The list is assigned only after every row is read, so an exception partway leaves
            // loadedCategories empty.
            loadedCategories = list
          }
        }
      }
    } catch (e: Exception) {
      android.util.Log.w("FloatingOverlayService", "Could not load categories from SQLite; using defaults", e)
    }

    // Also covers an existing database that returned no matching rows.
    if (loadedCategories.isEmpty()) {
      // Default populate based on direction
      loadedCategories = CATEGORIES.filter { it.flow in flowFilter }
    }

    for (cat in loadedCategories) {
      val pillView = inflater.inflate(R.layout.item_category_pill, listContainer, false)
      val pillEmoji = pillView.findViewById<TextView>(R.id.text_category_emoji)
      val pillName = pillView.findViewById<TextView>(R.id.text_category_name)

      pillEmoji.text = cat.emoji
      pillName.text = cat.name

      // Each pill gets its own listener holding this service and that pill's category.
      pillView.setOnClickListener(CategoryClickListener(this, cat, 1))
      listContainer.addView(pillView)
    }

    // Toggle dropdown
    categoryAssign.setOnClickListener(CategoryToggleListener(dropdownContainer, categoryAssign, 1))

    // Tap body to launch full app
    val cardBody = overlayView!!.findViewById<View>(R.id.card_body)
    cardBody.setOnClickListener(OverlayServiceClickListener(this, 2))

    // A failed attach is logged and the service stops, rather than staying alive without a card.
    try {
      windowManager?.addView(overlayView, params)
    } catch (e: Exception) {
      android.util.Log.e("FloatingOverlayService", "Failed to add floating view to WindowManager", e)
      stopSelf()
    }

    return START_NOT_STICKY
  }

  override fun onDestroy() {
    removeOverlay()
    super.onDestroy()
  }

  /**
   * Does nothing when no card is held; removal errors are logged and overlayView is cleared either
   * way, so a later call does not retry the same view.
   */
  fun removeOverlay() {
    overlayView?.let {
      try {
        windowManager?.removeView(it)
      } catch (e: Exception) {
        android.util.Log.e("FloatingOverlayService", "Error removing floating view", e)
      }
      overlayView = null
    }
  }
}
