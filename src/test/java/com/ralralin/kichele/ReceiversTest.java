package com.ralralin.kichele;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SmsReceiver.eventSink = null;
    }

    @Test
    public void markReadActionCancelsItsNotification() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Sms.deliver(app, Sms.intent("MPESA", SmsReceiverTest.PAID, SmsReceiverTest.TIME));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        notification.actions[0].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void markReadWithoutAnIdOrWithAnotherActionCancelsNothing() {
        Notification notification = new Notification();
        manager.notify(null, 7, notification);
        Intent noId = new Intent("com.example.kichele.ACTION_MARK_READ").setClass(app, NotificationActionReceiver.class);
        Intent otherAction = new Intent("com.example.kichele.OTHER").setClass(app, NotificationActionReceiver.class).putExtra("notification_id", 7);
        new NotificationActionReceiver().onReceive(app, noId);
        new NotificationActionReceiver().onReceive(app, otherAction);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void bootCompletedStartsTheListenerAndNothingElseDoes() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SmsListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
