package com.ralralin.kichele;

import util.CommonUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Any other action is ignored, so the listener starts only after the system reports boot
        // completion.
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            Log.d("PesaMirrorBootReceiver", "Device reboot completed. Starting SmsListenerService.");
            // Reading this static field initialises SmsListenerService.
            int status = SmsListenerService.defaultValue;
            CommonUtils.startSmsListener(context);
        }
    }
}
