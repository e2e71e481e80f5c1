package com.ralralin.kichele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationActionReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Any other action is ignored.
        if (Intrinsics.areEqual(intent.getAction(), "com.example.kichele.ACTION_MARK_READ")) {
            int intExtra = intent.getIntExtra("notification_id", -1);
            // -1 is the default when the extra is absent, and then nothing is cancelled. A null
            // tag matches only notifications posted without a tag.
            if (intExtra != -1) {
                NotificationManagerCompat.from(context).cancel(null, intExtra);
            }
        }
    }
}
