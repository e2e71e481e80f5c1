package com.ralralin.kichele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsListenerServiceTest {
    @Test
    public void runsInTheForegroundOnItsOwnChannelAndRestartsWhenTheTaskGoes() {
        ServiceController<SmsListenerService> controller = Robolectric.buildService(SmsListenerService.class);
        SmsListenerService service = controller.get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("pesa_mirror_listener", "Old", NotificationManager.IMPORTANCE_LOW));
        controller.create();

        assertNull(manager.getNotificationChannel("pesa_mirror_listener"));
        NotificationChannel channel = manager.getNotificationChannel("kichele_service_listener");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        assertEquals(Notification.VISIBILITY_SECRET, channel.getLockscreenVisibility());

        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertEquals(9001, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Kichele", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Monitoring M-Pesa transactions", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("kichele_service_listener", notification.getChannelId());

        service.onTaskRemoved(null);
        Intent restart = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmsListenerService.class.getName(), restart.getComponent().getClassName());
    }
}
