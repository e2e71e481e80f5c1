package app.overlay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;

import engine.TextInputView;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

/**
 * Static wrappers for notification channel setup. Lookups and deletes go by channel id, so these
 * ids must match wherever notifications are posted.
 */
public abstract class NotificationHelper {
    public static NotificationChannel createTransactionAlertChannel() {
        // Importance 3 is IMPORTANCE_DEFAULT. Channel settings only take effect if they are
        // applied before the channel is registered; after that the user's choices win.
        return new NotificationChannel("kichele_transactions_shade", "M-Pesa Transaction Alerts", 3);
    }

    public static void setAlertDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Instant privacy-preserving transaction alerts");
    }

    public static void showBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(true);
    }

    public static void setPrivateLockscreenVisibility(NotificationChannel notificationChannel) {
        // 0 is VISIBILITY_PRIVATE: the lock screen shows the notification but hides its content.
        notificationChannel.setLockscreenVisibility(0);
    }

    public static void hideBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void setSecretLockscreenVisibility(NotificationChannel notificationChannel) {
        // -1 is VISIBILITY_SECRET: nothing is shown on the lock screen.
        notificationChannel.setLockscreenVisibility(-1);
    }

    public static void enableVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }

    public static NotificationChannel getShadeChannel(NotificationManager notificationManager) {
        // Uses the same id as createTransactionAlertChannel. Returns null if that channel was
        // never registered.
        return notificationManager.getNotificationChannel("kichele_transactions_shade");
    }

    public static void deleteLegacyTransactionsChannel(NotificationManager notificationManager) {
        // Removes older channel ids so only the current channels stay in system settings.
        notificationManager.deleteNotificationChannel("kichele_transactions");
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void startForegroundIntent(Context context, Intent intent) {
        // The started service must call startForeground within a few seconds, or the system stops
        // the app.
        context.startForegroundService(intent);
    }

    public static NotificationChannel createServiceListenerChannel() {
        // Importance 1 is IMPORTANCE_MIN, which keeps the persistent monitoring notification out
        // of the status bar.
        return new NotificationChannel("kichele_service_listener", "Transaction Monitoring", 1);
    }

    public static void setMonitorDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Keeps Kichele ready to capture M-Pesa transactions");
    }

    public static String formatIsoInstant(TemporalAccessor temporalAccessor) {
        // Needs a value carrying epoch seconds, such as Instant. Output is UTC with a Z suffix;
        // for example, epoch 0 gives 1970-01-01T00:00:00Z.
        return DateTimeFormatter.ISO_INSTANT.format(temporalAccessor);
    }

    public static void noOpOne() {
    }

    public static void deletePesaMirrorTransactionsChannel(NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel("pesa_mirror_transactions");
    }

    public static void deletePesaMirrorListenerChannel(NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel("pesa_mirror_listener");
    }

    public static void noOpTwo() {
    }

    public static Locale.LanguageRange newLanguageRange(String tag) {
        return new Locale.LanguageRange(tag);
    }

    public static void makeAutofillImportant(TextInputView textInputView) {
        // 1 is IMPORTANT_FOR_AUTOFILL_YES.
        textInputView.setImportantForAutofill(1);
    }
}
