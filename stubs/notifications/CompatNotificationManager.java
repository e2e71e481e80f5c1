// Stand-in for androidx.core's NotificationManagerCompat (not served under this name): the platform manager,
// and a queue of side-channel entries, which no listener reads here.
package notifications;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CompatNotificationManager {
    public static final List<SideChannelEntry> SIDE_CHANNEL = new ArrayList<>();

    public final NotificationManager notificationManager;

    public CompatNotificationManager(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void enqueue(SideChannelEntry entry) {
        synchronized (SIDE_CHANNEL) {
            SIDE_CHANNEL.add(entry);
        }
    }
}
