package com.ralralin.kichele;

import util.CommonUtils;

import kotlin.collections.CollectionsKt;

import app.overlay.CategoryClickListener;
import app.overlay.CategoryItem;
import app.overlay.CategoryToggleListener;
import app.overlay.NotificationDisplayData;
import app.overlay.OverlayActivityClickListener;
import app.overlay.OverlayWindowFlags;
import app.overlay.TextConcat;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

/**
 * Popup that sums up one incoming SMS: signed and coloured amount, a counterparty line, SIM and
 * arrival time, plus a category picker. It closes itself when no amount can be shown.
 */
public final class FloatingOverlayActivity extends Activity {
    /**
     * Fallback categories, used when the database file is missing, unreadable or yields no rows.
     */
    public static final List<CategoryItem> DEFAULT_CATEGORIES = CollectionsKt.listOf(new CategoryItem[]{new CategoryItem("food_and_drink", "Food & Drink", "🍽️"), new CategoryItem("transport", "Transport", "🚗"), new CategoryItem("shopping", "Shopping", "🛒"), new CategoryItem("bills_and_utilities", "Bills & Utilities", "💡"), new CategoryItem("family_and_friends", "Family & Friends", "👥"), new CategoryItem("airtime_and_data", "Airtime & Data", "📱"), new CategoryItem("health", "Health", "🏥"), new CategoryItem("entertainment", "Entertainment", "🎬"), new CategoryItem("education", "Education", "🎓"), new CategoryItem("rent", "Rent", "🏠"), new CategoryItem("transfers", "Transfers", "🔁"), new CategoryItem("salary", "Salary", "💰"), new CategoryItem("gifts_received", "Gifts & Support", "🎁")});
    public String arrivalIso;
    public String body = "";

    // Returns the first 10-character alphanumeric code in the text, upper-cased, or null.
    public static String extractTransactionCode(String text) {
        // The match ignores case, so lower-case codes also match, hence the
        // upper-casing. Word boundaries stop a 10-character slice being taken from a longer
        // alphanumeric run.
        Pattern codePattern = Pattern.compile("\\b([A-Z0-9]{10})\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = codePattern.matcher(text);
        MatchResult codeMatch;
        if (!matcher.find(0)) {
            codeMatch = null;
        } else {
            codeMatch = matcher.toMatchResult();
        }
        if (codeMatch != null) {
            String code = codeMatch.group(1);
            if (code != null) {
                return code.toUpperCase(Locale.ROOT);
            }
        }
        return null;
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        TextView textView;
        String amountDigits;
        String sign;
        String amountText;
        String direction;
        String bodySnippet;
        super.onCreate(bundle);
        // Show-when-locked and turn-screen-on exist as Activity calls only from API 27; older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= 27) {
            OverlayWindowFlags.enableShowWhenLocked(this);
            OverlayWindowFlags.enableTurnScreenOn(this);
        }
        setContentView(R.layout.floating_mpesa_popup);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        boolean capToScreen = true;
        float density = displayMetrics.density;
        int widthPixels = displayMetrics.widthPixels;
        // Width is 380dp capped to screen width minus a 24dp margin. For example, at density 2 on
        // a 720px screen, 760 exceeds 672, so 672 is used.
        int popupWidth = (int) (380 * density);
        int availableWidth = widthPixels - ((int) (24 * density));
        Window window = getWindow();
        if (popupWidth < availableWidth) {
            capToScreen = false;
        }
        if (capToScreen) {
            popupWidth = availableWidth;
        }
        // The height wraps the content, and the popup sits at the top, centred, 50dp
        // below the top edge.
        window.setLayout(popupWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.y = (int) (50 * density);
        window.setAttributes(attributes);
        // The window draws no background of its own around the layout.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        String stringExtra = getIntent().getStringExtra("extra_body");
        if (stringExtra == null) {
            stringExtra = "";
        }
        this.body = stringExtra;
        // -1 means no subscription id was passed; it selects the "Primary SIM" label below.
        int intExtra = getIntent().getIntExtra("extra_subscription_id", -1);
        String arrivalTime = getIntent().getStringExtra("extra_arrival_time");
        if (arrivalTime == null) {
            // Without a passed time the popup shows the current time in US format, such as "3:07
            // PM".
            arrivalTime = new SimpleDateFormat("h:mm a", Locale.US).format(new Date());
            Intrinsics.checkNotNullExpressionValue(arrivalTime, "format(...)");
        }
        this.arrivalIso = getIntent().getStringExtra("extra_arrival_time_iso");
        String smsBody = this.body;
        ((TextView) findViewById(R.id.header_title)).setText("SMS • ".concat(arrivalTime));
        ((TextView) findViewById(R.id.btn_close_header)).setOnClickListener(new OverlayActivityClickListener(this, 0));
        // Captures the first amount after the currency prefix, with commas and optional two
        // decimals; "Ksh 1,250.00" gives "1,250.00". No match leaves the digits empty.
        Pattern amountPattern = Pattern.compile("(?:Ksh|KSH)\\s*([0-9,]+(?:\\.[0-9]{2})?)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Intrinsics.checkNotNullExpressionValue(amountPattern, "compile(...)");
        Intrinsics.checkNotNullParameter(smsBody, "input");
        Matcher matcher = amountPattern.matcher(smsBody);
        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
        MatchResult amountMatch;
        if (!matcher.find(0)) {
            amountMatch = null;
        } else {
            amountMatch = matcher.toMatchResult();
        }
        if (amountMatch == null || (amountDigits = amountMatch.group(1)) == null) {
            amountDigits = "";
        }
        Pattern paidToPattern = Pattern.compile("paid to\\s+([^.]+?)(?:\\s+on|\\.|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Intrinsics.checkNotNullExpressionValue(paidToPattern, "compile(...)");
        Pattern sentToPattern = Pattern.compile("sent to\\s+([^.]+?)(?:\\s+on|\\.|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Intrinsics.checkNotNullExpressionValue(sentToPattern, "compile(...)");
        Pattern receivedPattern = Pattern.compile("received\\s+(?:Ksh|KSH)?[0-9,.]*\\s+from\\s+([^.]+?)(?:\\s+on|\\.|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Intrinsics.checkNotNullExpressionValue(receivedPattern, "compile(...)");
        // This pattern matches any "to", so it is tried only after the paid-to and sent-to
        // patterns and the airtime check.
        Pattern boughtPattern = Pattern.compile("(?:bought|to)\\s+([^.]+?)(?:\\s+on|\\.|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Intrinsics.checkNotNullExpressionValue(boughtPattern, "compile(...)");
        Matcher receivedMatcher = receivedPattern.matcher(smsBody);
        Intrinsics.checkNotNullExpressionValue(receivedMatcher, "matcher(...)");
        MatchResult receivedMatch;
        if (!receivedMatcher.find(0)) {
            receivedMatch = null;
        } else {
            receivedMatch = receivedMatcher.toMatchResult();
        }
        // A received match wins over all the outgoing patterns and marks the amount with "+";
        // without digits the amount is empty.
        if (receivedMatch != null) {
            direction = "+";
            sign = direction;
            amountText = StringsKt.isBlank(amountDigits) ? "" : "+ Ksh ".concat(amountDigits);
            bodySnippet = TextConcat.concat("Received from ", StringsKt.trim(receivedMatch.group(1)).toString());
        } else {
            Matcher paidToMatcher = paidToPattern.matcher(smsBody);
            Intrinsics.checkNotNullExpressionValue(paidToMatcher, "matcher(...)");
            MatchResult paidToMatch;
            if (!paidToMatcher.find(0)) {
                paidToMatch = null;
            } else {
                paidToMatch = paidToMatcher.toMatchResult();
            }
            Matcher sentToMatcher = sentToPattern.matcher(smsBody);
            Intrinsics.checkNotNullExpressionValue(sentToMatcher, "matcher(...)");
            MatchResult sentToMatch;
            if (!sentToMatcher.find(0)) {
                sentToMatch = null;
            } else {
                sentToMatch = sentToMatcher.toMatchResult();
            }
            Matcher boughtMatcher = boughtPattern.matcher(smsBody);
            Intrinsics.checkNotNullExpressionValue(boughtMatcher, "matcher(...)");
            MatchResult boughtMatch;
            if (!boughtMatcher.find(0)) {
                boughtMatch = null;
            } else {
                boughtMatch = boughtMatcher.toMatchResult();
            }
            if (paidToMatch != null) {
                bodySnippet = TextConcat.concat("Paid to ", StringsKt.trim(paidToMatch.group(1)).toString());
            } else if (sentToMatch != null) {
                bodySnippet = TextConcat.concat("Sent to ", StringsKt.trim(sentToMatch.group(1)).toString());
            } else if (StringsKt.contains(smsBody, "airtime", true) && StringsKt.contains(smsBody, "bought", true)) {
                // Checked before the bought pattern, which would take the amount of "bought
                // Ksh50.00" for a counterparty; both words must appear, in any letter case.
                bodySnippet = "Bought Safaricom Airtime";
            } else if (boughtMatch != null) {
                bodySnippet = TextConcat.concat("Paid to ", StringsKt.trim(boughtMatch.group(1)).toString());
            } else {
                bodySnippet = "M-Pesa Transaction";
            }
            // Without digits the outgoing path sets both amount and sign to empty strings.
            if (StringsKt.isBlank(amountDigits)) {
                amountText = "";
                direction = amountText;
            } else {
                direction = "-";
                amountText = "- Ksh ".concat(amountDigits);
            }
            sign = direction;
        }
        NotificationDisplayData notificationDisplayData = new NotificationDisplayData(sign, amountText, bodySnippet);
        String displayedAmount = notificationDisplayData.amountFormatted;
        // With nothing worth showing, the activity closes before any view is filled.
        if (displayedAmount.length() == 0) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.text_sim_label)).setText(intExtra != -1 ? "• SIM " + intExtra : "• Primary SIM");
        TextView amountView = (TextView) findViewById(R.id.text_amount);
        amountView.setText(displayedAmount);
        // Only "+" gets green; "-" and an empty sign both get orange.
        if (notificationDisplayData.directionSign.equals("+")) {
            textView = amountView;
            textView.setTextColor(Color.parseColor("#00A651"));
        } else {
            textView = amountView;
            textView.setTextColor(Color.parseColor("#D35400"));
        }
        ((TextView) findViewById(R.id.text_counterparty)).setText(notificationDisplayData.counterpartySubtitle);
        ((TextView) findViewById(R.id.btn_mark_read)).setOnClickListener(new OverlayActivityClickListener(this, 1));
        LinearLayout dropdownContainer = (LinearLayout) findViewById(R.id.dropdown_container);
        LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categories_list_container);
        TextView btnCategory = (TextView) findViewById(R.id.btn_category);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Cleared first so only the rows built below appear in the list.
        categoriesContainer.removeAllViews();
        List<CategoryItem> list = DEFAULT_CATEGORIES;
        try {
            File databasePath = getDatabasePath("pesa_mirror.db");
            // Checked first so openOrCreateDatabase never creates an empty database file just to
            // read categories.
            if (databasePath.exists()) {
                SQLiteDatabase database = openOrCreateDatabase("pesa_mirror.db", 0, null);
                List<CategoryItem> loadedCategories = new ArrayList<>();
                try {
                    Cursor cursor = database.rawQuery("SELECT id, name, emoji FROM category WHERE is_deleted = 0 ORDER BY sort_order ASC", null);
                    Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
                    try {
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(0);
                            String name = cursor.getString(1);
                            String emoji = cursor.getString(2);
                            // A NULL column throws here; the outer catch then logs it and the
                            // defaults stay in use.
                            Intrinsics.checkNotNull(id);
                            Intrinsics.checkNotNull(name);
                            Intrinsics.checkNotNull(emoji);
                            loadedCategories.add(new CategoryItem(id, name, emoji));
                        }
                    } catch (Throwable t) {
                        CommonUtils.closeFinally(cursor, t);
                        throw t;
                    }
                    cursor.close();
                } finally {
                    database.close();
                }
                // An empty table keeps the defaults rather than showing no categories.
                if (!loadedCategories.isEmpty()) {
                    list = loadedCategories;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing table, leaves the default categories in place.
            Log.w("FloatingOverlayActivity", "Could not load categories from SQLite", e);
        }
        int size = list.size();
        int index = 0;
        while (index < size) {
            final CategoryItem categoryItem = list.get(index);
            View itemView = inflater.inflate(R.layout.item_category_dropdown, categoriesContainer, false);
            TextView emojiView = (TextView) itemView.findViewById(R.id.text_category_emoji);
            TextView nameView = (TextView) itemView.findViewById(R.id.text_category_name);
            emojiView.setText(categoryItem.emoji);
            nameView.setText(categoryItem.name);
            itemView.setOnClickListener(new CategoryClickListener(this, categoryItem, 0));
            categoriesContainer.addView(itemView);
            index++;
        }
        btnCategory.setOnClickListener(new CategoryToggleListener(dropdownContainer, btnCategory, 0));
        findViewById(R.id.card_body).setOnClickListener(new OverlayActivityClickListener(this, 2));
    }
}
