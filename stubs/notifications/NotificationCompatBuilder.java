// Stand-in for androidx.core's notification builder internals (not served under this name): public fields
// that SmsReceiver fills, built into a platform Notification.
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import app.text.NotificationStyle;

import java.util.ArrayList;

public final class NotificationCompatBuilder {
    private static final int MAX_TEXT_LENGTH = 5120;

    private final Context context;
    private final String channelId;
    private NotificationStyle style;

    /** Carries the icon, defaults and flags that the caller sets. */
    public Notification notification = new Notification();
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public String category;
    public PendingIntent contentIntent;
    public int visibility;
    public ArrayList<NotificationAction> actions = new ArrayList<>();

    public NotificationCompatBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitText(CharSequence text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    public void setStyle(NotificationStyle style) {
        this.style = style;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setColor(color)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setCategory(category)
                .setContentIntent(contentIntent)
                .setVisibility(visibility)
                .setDefaults(notification.defaults);
        if (style != null && style.bigText != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        for (NotificationAction action : actions) {
            builder.addAction(new Notification.Action.Builder(null, NotificationAction.TITLE, action.intent).build());
        }
        Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}
