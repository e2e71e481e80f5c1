package com.ralralin.kichele;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import app.overlay.SmsStore;
import app.overlay.TransactionDetails;
import app.text.StyledText;

import events.EventSink;

import java.util.List;
import java.util.Map;

import messaging.CallCodec;
import messaging.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    static final String PAID = "QWE1234567 Confirmed. Ksh1,250.00 paid to JAVA HOUSE. on 3/12/25 at 1:05 PM.";
    static final long TIME = 1741773930000L; // 2025-03-12T10:05:30Z

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SmsReceiver.eventSink = null;
        SmsReceiver.pendingSms.clear();
    }

    private Intent nextStarted(Class<?> type) {
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent().getClassName().equals(type.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void mpesaSmsWithNoListenerIsStoredWithItsSimAndTime() {
        Intent intent = Sms.intent("M-PESA", PAID, TIME);
        intent.putExtra("subscription", 2);
        intent.putExtra("slot", 5);
        Sms.deliver(app, intent);

        List<Map<String, Object>> stored = SmsStore.INSTANCE.takeAll(app);
        assertEquals(1, stored.size());
        assertEquals(PAID, stored.get(0).get("body"));
        assertEquals("2025-03-12T10:05:30.000Z", stored.get(0).get("arrivalTime"));
        assertEquals(2, stored.get(0).get("subscriptionId"));
        assertEquals("M-PESA", stored.get(0).get("sender"));
        assertEquals(1, SmsReceiver.pendingSms.size());
    }

    @Test
    public void senderRuleAndMultipartJoin() {
        Sms.deliver(app, Sms.intent("+254700000000", PAID, TIME));
        Sms.deliver(app, Sms.intent("SAFARICOM", PAID, TIME));
        assertTrue(SmsStore.INSTANCE.takeAll(app).isEmpty());
        assertTrue(SmsReceiver.pendingSms.isEmpty());

        String longText = PAID + " New M-PESA balance is Ksh10,000.00. Transaction cost, Ksh0.00. Amount you can transact within the day is 499,000.00.";
        Intent intent = Sms.intent("mpesa", longText, TIME);
        assertEquals(3, ((Object[]) intent.getSerializableExtra("pdus")).length);
        intent.putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 3);
        intent.putExtra("subscription", 2);
        Sms.deliver(app, intent);
        Map<String, Object> stored = SmsStore.INSTANCE.takeAll(app).get(0);
        assertEquals(longText, stored.get("body"));
        assertEquals(3, stored.get("subscriptionId"));
    }

    @Test
    public void listenerGetsTheSmsAndAStaleSinkFallsBackToTheStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppUi ui = new AppUi(activity);
        AppUi.call(ui.stream, "listen", null);
        Sms.deliver(app, Sms.intent("MPESA", PAID, TIME));
        assertEquals(1, ui.events.size());
        assertEquals(PAID, ((Map<?, ?>) ui.events.get(0)).get("body"));
        assertTrue(SmsStore.INSTANCE.takeAll(app).isEmpty());

        SmsReceiver.eventSink = new EventSink(new StyledText(new Messenger(), "detached", new CallCodec(), null));
        Sms.deliver(app, Sms.intent("MPESA", PAID, TIME));
        assertNull(SmsReceiver.eventSink);
        assertEquals(1, SmsStore.INSTANCE.takeAll(app).size());
        assertEquals(1, SmsReceiver.pendingSms.size());
    }

    @Test
    public void transactionalSmsStartsThePopupServiceAndPostsTheNotification() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = Sms.intent("MPESA", "RCV1234567 Confirmed.\nYou have received Ksh500.00 from JOHN  DOE 0712345678 on 3/12/25.", TIME);
        intent.putExtra("subscription", 2);
        Sms.deliver(app, intent);

        Intent popup = nextStarted(FloatingOverlayService.class);
        assertTrue(popup.getStringExtra("extra_body").startsWith("RCV1234567"));
        assertEquals(2, popup.getIntExtra("extra_subscription_id", -1));
        assertTrue(popup.getStringExtra("extra_arrival_time").matches("\\d{1,2}:\\d{2} [AP]M"));

        NotificationChannel channel = manager.getNotificationChannel("kichele_transactions_shade");
        assertEquals("Instant privacy-preserving transaction alerts", channel.getDescription());
        assertTrue(channel.shouldVibrate());
        assertTrue(channel.canShowBadge());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        String preview = "RCV1234567 Confirmed. You have received Ksh500.00 from JOHN DOE 0712345678 on 3/12/25.";
        assertEquals("MPESA • Received from JOHN  DOE 0712345678", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(preview, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(preview, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        assertEquals("Mark as read", notification.actions[0].title.toString());
    }

    @Test
    public void failedServiceStartFallsBackToThePopupActivity() {
        ShadowSettings.setCanDrawOverlays(true);
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("background start not allowed");
            }
        };
        new SmsReceiver().onReceive(refusing, Sms.intent("MPESA", PAID, TIME));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingOverlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PAID, started.getStringExtra("extra_body"));
        assertEquals("2025-03-12T10:05:30.000Z", started.getStringExtra("extra_arrival_time_iso"));
    }

    @Test
    public void noPopupOrNotificationWithoutPermissionOrForNonTransactionalText() {
        Sms.deliver(app, Sms.intent("MPESA", PAID, TIME));
        assertNull(nextStarted(FloatingOverlayService.class));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(1, SmsStore.INSTANCE.takeAll(app).size());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        String[] skipped = {
            "Dear Customer, Ksh100.00 bonus awaits. Confirmed.",
            "Airtime Balance: Ksh20.00. Buy bundles today.",
            "Time to grow your Money! Confirmed Ksh50.00",
            "Get MakeUrBundles now. Confirmed Ksh50.00",
            "Last Call Duration 2 min. Confirmed Ksh3.00",
            "QWE1234567 Confirmed. You have no amount here.",
        };
        for (String body : skipped) {
            Sms.deliver(app, Sms.intent("MPESA", body, TIME));
        }
        assertEquals(skipped.length, SmsStore.INSTANCE.takeAll(app).size());
        assertNull(nextStarted(FloatingOverlayService.class));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void parseTransactionReadsSignAmountAndCounterparty() {
        String[][] cases = {
            {"ABC1234567 Confirmed. You have received Ksh1,500.50 from JANE W 0722000000 on 3/12/25.", "+", "+ KSH 1,500.50", "Received from JANE W 0722000000"},
            {PAID, "-", "- KSH 1,250.00", "Paid to JAVA HOUSE"},
            {"ABC1234567 Confirmed. Ksh700.00 sent to MARY K 0733000000 on 3/12/25.", "-", "- KSH 700.00", "Sent to MARY K 0733000000"},
            {"ABC1234567 Confirmed. You bought Ksh50.00 of airtime on 3/12/25.", "-", "- KSH 50.00", "Paid to Ksh50"},
            {"ABC1234567 Confirmed. Ksh50.00 of airtime", "-", "- KSH 50.00", "Bought Safaricom Airtime"},
            {"Confirmed. Ksh9", "-", "- KSH 9", "M-Pesa Transaction"},
        };
        for (String[] c : cases) {
            TransactionDetails details = SmsReceiver.parseTransaction(c[0]);
            assertEquals(c[0], c[1], details.getSign());
            assertEquals(c[0], c[2], details.getAmount());
            assertEquals(c[0], c[3], details.getDescription());
        }
    }
}
