package app.overlay;

import android.content.ContextWrapper;
import android.view.View;
import android.widget.Toast;

import com.ralralin.kichele.FloatingOverlayActivity;
import com.ralralin.kichele.FloatingOverlayService;

import java.util.List;

/**
 * Kind 0 handles a tap from the activity and any other kind from the service. Both try SQLite
 * first and fall back to the pending store.
 */
public final class CategoryClickListener implements View.OnClickListener {
    public final int kind;
    public final ContextWrapper contextWrapper;
    public final Object category;

    public CategoryClickListener(ContextWrapper contextWrapper, Object category, int kind) {
        this.kind = kind;
        this.contextWrapper = contextWrapper;
        this.category = category;
    }

    @Override
    public final void onClick(View v) {
        SmsStore smsStore = SmsStore.INSTANCE;
        switch (kind) {
            case 0:
                FloatingOverlayActivity floatingOverlayActivity = (FloatingOverlayActivity) contextWrapper;
                CategoryItem categoryItem = (CategoryItem) category;
                List<CategoryItem> list = FloatingOverlayActivity.DEFAULT_CATEGORIES;
                String key = categoryItem.key;
                String name = categoryItem.name;
                String emoji = categoryItem.emoji;
                String code = FloatingOverlayActivity.extractTransactionCode(floatingOverlayActivity.body);
                boolean saved = false;
                try {
                    java.io.File dbFile = floatingOverlayActivity.getDatabasePath("pesa_mirror.db");
                    // A missing database is not created; the category then goes to the pending
                    // store.
                    if (dbFile.exists()) {
                        android.database.sqlite.SQLiteDatabase db = floatingOverlayActivity.openOrCreateDatabase("pesa_mirror.db",
                                0, null);
                        int rowsUpdated = 0;

                        java.text.DateFormat isoFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                java.util.Locale.US);
                        isoFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                        String now = isoFormat.format(new java.util.Date());

                        android.content.ContentValues values = new android.content.ContentValues();
                        values.put("category_id", key);
                        values.put("is_read", 1);
                        values.put("read_at", now);
                        values.put("updated_at", now);

                        if (code != null) {
                            rowsUpdated = db.update("transaction_record", values, "transaction_code = ?",
                                    new String[] { code });
                        }

                        // The body match runs only when the transaction code matched no rows or
                        // was absent.
                        if (rowsUpdated == 0 && floatingOverlayActivity.body.length() > 0) {
                            rowsUpdated = db.update("transaction_record", values,
                                    "raw_message_id IN (SELECT id FROM raw_message WHERE body = ?)",
                                    new String[] { floatingOverlayActivity.body });
                        }

                        db.close();

                        // Only a positive row count counts as saved. A missing database, no
                        // matching row, or an exception all lead to the pending store.
                        if (rowsUpdated > 0) {
                            saved = true;
                            android.util.Log.d("FloatingOverlayActivity", "Category '" + key
                                    + "' saved directly to SQLite for " + code + " (rows updated: "
                                    + rowsUpdated + ")");
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("FloatingOverlayActivity", "Error updating category in SQLite", e);
                }
                if (!saved) {
                    // The activity passes its arrival time along with the pending message.
                    smsStore.savePendingMessage(floatingOverlayActivity, floatingOverlayActivity.arrivalIso, floatingOverlayActivity.body, key);
                    android.util.Log.d("FloatingOverlayActivity", "Category '" + key + "' saved to PendingSmsStore for pending message");
                }
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(floatingOverlayActivity, "Categorized as " + emoji + " " + name, 0).show();
                floatingOverlayActivity.finish();
                return;
            default:
                FloatingOverlayService floatingOverlayService = (FloatingOverlayService) contextWrapper;
                CategoryItem2 categoryItem2 = (CategoryItem2) category;
                List<CategoryItem2> list2 = FloatingOverlayService.CATEGORIES;
                String key2 = categoryItem2.key;
                String name2 = categoryItem2.name;
                String emoji2 = categoryItem2.emoji;
                String code2 = FloatingOverlayService.extractTransactionCode(floatingOverlayService.lastBody);
                boolean savedByService = false;
                try {
                    java.io.File dbFile = floatingOverlayService.getDatabasePath("pesa_mirror.db");
                    if (dbFile.exists()) {
                        android.database.sqlite.SQLiteDatabase db = floatingOverlayService.openOrCreateDatabase("pesa_mirror.db",
                                0, null);
                        int rowsUpdated = 0;

                        java.text.DateFormat isoFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                java.util.Locale.US);
                        isoFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                        String now = isoFormat.format(new java.util.Date());

                        android.content.ContentValues values = new android.content.ContentValues();
                        values.put("category_id", key2);
                        values.put("is_read", 1);
                        values.put("read_at", now);
                        values.put("updated_at", now);

                        if (code2 != null) {
                            rowsUpdated = db.update("transaction_record", values, "transaction_code = ?",
                                    new String[] { code2 });
                        }

                        // Same fallback order as the activity branch: code first, then body only
                        // if nothing matched.
                        if (rowsUpdated == 0 && floatingOverlayService.lastBody.length() > 0) {
                            rowsUpdated = db.update("transaction_record", values,
                                    "raw_message_id IN (SELECT id FROM raw_message WHERE body = ?)",
                                    new String[] { floatingOverlayService.lastBody });
                        }

                        db.close();

                        if (rowsUpdated > 0) {
                            savedByService = true;
                            android.util.Log.d("FloatingOverlayService", "Category '" + key2
                                    + "' saved directly to SQLite for " + code2 + " (rows: " + rowsUpdated
                                    + ")");
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("FloatingOverlayService", "Error updating category in SQLite", e);
                }
                if (!savedByService) {
                    // The service has no arrival time, so null is stored with the pending message.
                    smsStore.savePendingMessage(floatingOverlayService, null, floatingOverlayService.lastBody, key2);
                    android.util.Log.d("FloatingOverlayService", "Category '" + key2 + "' saved to PendingSmsStore for pending message");
                }
                Toast.makeText(floatingOverlayService, "Categorized as " + emoji2 + " " + name2, 0).show();
                // The overlay view is removed before the service stops itself.
                floatingOverlayService.removeOverlay();
                floatingOverlayService.stopSelf();
                return;
        }
    }
}
