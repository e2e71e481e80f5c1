package app.overlay;

import android.content.Intent;
import android.view.View;

import com.ralralin.kichele.FloatingOverlayActivity;
import com.ralralin.kichele.MainActivity;

import java.util.List;

/**
 * Kind 0 closes the overlay, kind 1 marks the transaction read and closes it, and any other kind
 * opens MainActivity.
 */
public final class OverlayActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final FloatingOverlayActivity activity;

    public OverlayActivityClickListener(FloatingOverlayActivity floatingOverlayActivity, int kind) {
        this.kind = kind;
        this.activity = floatingOverlayActivity;
    }

    @Override
    public final void onClick(View v) {

        switch (kind) {
            case 0:
                List<CategoryItem> list = FloatingOverlayActivity.DEFAULT_CATEGORIES;
                activity.finish();
                return;
            case 1:
                String txCode = FloatingOverlayActivity.extractTransactionCode(activity.body);
                try {
                    java.io.File dbFile = activity.getDatabasePath("pesa_mirror.db");
                    // Checked first because openOrCreateDatabase would otherwise create an empty
                    // database file.
                    if (dbFile.exists()) {
                        android.database.sqlite.SQLiteDatabase db = activity.openOrCreateDatabase("pesa_mirror.db",
                                0, null);
                        java.text.DateFormat isoFormat = new java.text.SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
                        // Timestamps are written in UTC with milliseconds and a literal Z suffix.
                        isoFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                        String now = isoFormat.format(new java.util.Date());

                        android.content.ContentValues values = new android.content.ContentValues();
                        values.put("is_read", 1);
                        values.put("read_at", now);
                        values.put("updated_at", now);

                        // Both updates run independently; the body match is not a fallback here.
                        // Rows found by both are updated twice with the same values.
                        if (txCode != null) {
                            db.update("transaction_record", values, "transaction_code = ?",
                                    new String[] { txCode });
                        }

                        // An empty body skips matching by raw message.
                        if (activity.body.length() > 0) {
                            db.update("transaction_record", values,
                                    "raw_message_id IN (SELECT id FROM raw_message WHERE body = ?)",
                                    new String[] { activity.body });
                        }

                        db.close();
                    }
                } catch (Exception e) {
                    // Any failure is only logged; the activity still finishes.
                    android.util.Log.e("FloatingOverlayActivity", "Error marking transaction as read in SQLite",
                            e);
                }
                activity.finish();
                return;
            default:
                List<CategoryItem> list2 = FloatingOverlayActivity.DEFAULT_CATEGORIES;
                Intent intent = new Intent(activity, MainActivity.class);
                // These flags bring an existing MainActivity forward instead of stacking a new
                // one.
                intent.setFlags(
                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                android.content.Intent.FLAG_ACTIVITY_NEW_TASK |
                                android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("from_popup", true);
                activity.startActivity(intent);
                activity.finish();
                return;
        }
    }
}
