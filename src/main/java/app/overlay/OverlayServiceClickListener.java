package app.overlay;

import android.content.Intent;
import android.view.View;

import com.ralralin.kichele.FloatingOverlayService;
import com.ralralin.kichele.MainActivity;

import java.util.List;

/**
 * Kind 0 dismisses, kind 1 marks the transaction read and dismisses, and any other kind opens
 * MainActivity. Every path stops the service.
 */
public final class OverlayServiceClickListener implements View.OnClickListener {
    public final int kind;
    public final FloatingOverlayService service;

    public OverlayServiceClickListener(FloatingOverlayService floatingOverlayService, int kind) {
        this.kind = kind;
        this.service = floatingOverlayService;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {

        switch (kind) {
            case 0:
                List<CategoryItem2> list = FloatingOverlayService.CATEGORIES;
                service.removeOverlay();
                service.stopSelf();
                return;
            case 1:
                String txCode = FloatingOverlayService.extractTransactionCode(service.lastBody);
                try {
                    java.io.File dbFile = service.getDatabasePath("pesa_mirror.db");
                    // Checked first so openOrCreateDatabase does not create an empty database.
                    if (dbFile.exists()) {
                        android.database.sqlite.SQLiteDatabase db = service.openOrCreateDatabase("pesa_mirror.db",
                                0, null);
                        java.text.DateFormat isoFormat = new java.text.SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
                        isoFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                        String now = isoFormat.format(new java.util.Date());

                        android.content.ContentValues values = new android.content.ContentValues();
                        values.put("is_read", 1);
                        values.put("read_at", now);
                        values.put("updated_at", now);

                        // The code match and the body match both run; the second is not a
                        // fallback.
                        if (txCode != null) {
                            db.update("transaction_record", values, "transaction_code = ?",
                                    new String[] { txCode });
                        }

                        // An empty body skips matching by raw message.
                        if (service.lastBody.length() > 0) {
                            db.update("transaction_record", values,
                                    "raw_message_id IN (SELECT id FROM raw_message WHERE body = ?)",
                                    new String[] { service.lastBody });
                        }

                        db.close();
                    }
                } catch (Exception e) {
                    // Errors are only logged; the overlay is still removed and the service
                    // stopped.
                    android.util.Log.e("FloatingOverlayService", "Error marking transaction as read in SQLite", e);
                }
                service.removeOverlay();
                service.stopSelf();
                return;
            default:
                List<CategoryItem2> list2 = FloatingOverlayService.CATEGORIES;
                // The overlay is removed before the activity launch so it does not cover
                // MainActivity.
                service.removeOverlay();
                Intent intent = new Intent(service, MainActivity.class);
                // NEW_TASK is needed to start an activity from a Service context.
                intent.setFlags(
                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                android.content.Intent.FLAG_ACTIVITY_NEW_TASK |
                                android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("from_popup", true);
                service.startActivity(intent);
                service.stopSelf();
                return;
        }
    }
}
