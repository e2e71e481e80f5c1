// Stand-in for androidx.core's side-channel task (not served under this name): one notification to hand on.
package notifications;

import android.app.Notification;

public final class SideChannelEntry {
    public final String packageName;
    public final int id;
    public final Notification notification;

    public SideChannelEntry(String packageName, int id, Notification notification) {
        this.packageName = packageName;
        this.id = id;
        this.notification = notification;
    }
}
