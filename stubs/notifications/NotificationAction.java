// Stand-in for androidx.core's notification action (not served under this name): the mark-read action.
package notifications;

import android.app.PendingIntent;

public final class NotificationAction {
    public static final String TITLE = "Mark as read";

    public final PendingIntent intent;

    public NotificationAction(PendingIntent intent) {
        this.intent = intent;
    }
}
