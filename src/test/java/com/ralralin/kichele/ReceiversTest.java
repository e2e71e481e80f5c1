package com.ralralin.kichele;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;

import app.overlay.SmsStore;
import app.overlay.TransactionDetails;
import app.text.StyledText;

import events.EventSink;

import java.util.*;

import messaging.CallCodec;
import messaging.Messenger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSettings;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    static final String PAID = "QWE1234567 Confirmed. Ksh1,250.00 paid to JAVA HOUSE. on 3/12/25 at 1:05 PM.";
    static final long TIME = 1741773930000L; // 2025-03-12T10:05:30Z

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        SmsReceiver.eventSink = null;
        SmsReceiver.pendingSms.clear();
    }

    static List<String> texts(Notification notification, String... keys) {
        List<String> texts = new ArrayList<>();
        for (String key : keys) {
            texts.add(notification.extras.getCharSequence(key).toString());
        }
        return texts;
    }

    static Intent nextStarted(Application app, Class<?> type) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(type.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void onlyMpesaSmsIsStoredJoinedWithItsSimAndTime() {
        Sms.deliver(app, Sms.intent("+254700000000", PAID, TIME));
        Sms.deliver(app, Sms.intent("SAFARICOM", PAID, TIME));
        assertTrue(SmsStore.INSTANCE.takeAll(app).isEmpty());

        String longText = PAID + " New M-PESA balance is Ksh10,000.00. Transaction cost, Ksh0.00. Amount you can transact within the day is 499,000.00.";
        Intent intent = Sms.intent("m-pesa", longText, TIME).putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 3).putExtra("subscription", 2);
        assertEquals(3, ((Object[]) intent.getSerializableExtra("pdus")).length);
        Sms.deliver(app, intent);
        assertEquals(asList(longText, "2025-03-12T10:05:30.000Z", 3, "m-pesa"), new ArrayList<>(SmsStore.INSTANCE.takeAll(app).get(0).values()));
        assertEquals(1, SmsReceiver.pendingSms.size());
    }

    @Test
    public void aStaleSinkFallsBackToTheStore() {
        SmsReceiver.eventSink = new EventSink(new StyledText(new Messenger(), "detached", new CallCodec(), null));
        Sms.deliver(app, Sms.intent("MPESA", PAID, TIME));
        assertNull(SmsReceiver.eventSink);
        assertEquals(1, SmsStore.INSTANCE.takeAll(app).size());
    }

    @Test
    public void transactionalSmsShowsThePopupAndANotificationThatMarkRead() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Sms.deliver(app, Sms.intent("MPESA", "RCV1234567 Confirmed.\nYou have received Ksh500.00 from JOHN  DOE on 3/12/25.", TIME).putExtra("subscription", 2));

        Intent popup = nextStarted(app, FloatingOverlayService.class);
        assertEquals(2, popup.getIntExtra("extra_subscription_id", -1));
        assertNotNull(popup.getStringExtra("extra_arrival_time"));

        NotificationChannel channel = manager.getNotificationChannel("kichele_transactions_shade");
        assertEquals(asList("Instant privacy-preserving transaction alerts", true, true, Notification.VISIBILITY_PRIVATE),
                asList(channel.getDescription(), channel.shouldVibrate(), channel.canShowBadge(), channel.getLockscreenVisibility()));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        String preview = "RCV1234567 Confirmed. You have received Ksh500.00 from JOHN DOE on 3/12/25.";
        assertEquals(preview.replace(" DOE", "  DOE").replace(". You", ".\nYou"), popup.getStringExtra("extra_body"));
        assertEquals(asList("MPESA • Received from JOHN  DOE", preview, preview), texts(notification, Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT));
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        assertEquals("Mark as read", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void markReadNeedsItsActionAndAnId() {
        manager.notify(null, 7, new Notification());
        new NotificationActionReceiver().onReceive(app, new Intent("com.example.kichele.ACTION_MARK_READ"));
        new NotificationActionReceiver().onReceive(app, new Intent("com.example.kichele.OTHER").putExtra("notification_id", 7));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void failedServiceStartFallsBackToThePopupActivity() {
        ShadowSettings.setCanDrawOverlays(true);
        new SmsReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("background start not allowed");
            }
        }, Sms.intent("MPESA", PAID, TIME));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(asList(FloatingOverlayActivity.class.getName(), PAID, "2025-03-12T10:05:30.000Z"),
                asList(started.getComponent().getClassName(), started.getStringExtra("extra_body"), started.getStringExtra("extra_arrival_time_iso")));
    }

    @Test
    public void noPopupOrNotificationWithoutPermissionOrForNonTransactionalText() {
        Sms.deliver(app, Sms.intent("MPESA", PAID, TIME));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String[] skipped = {"Dear Customer, Ksh100.00 bonus. Confirmed.", "Airtime Balance: Ksh20.00.", "Time to grow your Money! Confirmed Ksh50.00",
            "Get MakeUrBundles. Confirmed Ksh50.00", "Last Call Duration 2 min. Confirmed Ksh3.00", "QWE1234567 Confirmed. No amount."};
        for (String body : skipped) {
            Sms.deliver(app, Sms.intent("MPESA", body, TIME));
        }
        assertEquals(1 + skipped.length, SmsStore.INSTANCE.takeAll(app).size());
        assertNull(nextStarted(app, FloatingOverlayService.class));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void parseTransactionReadsSignAmountAndCounterparty() {
        String[][] cases = {
            {"Confirmed. You have received Ksh1,500.50 from JANE W on 3/12/25.", "+", "+ KSH 1,500.50", "Received from JANE W"},
            {PAID, "-", "- KSH 1,250.00", "Paid to JAVA HOUSE"},
            {"Confirmed. Ksh700.00 sent to MARY K on 3/12/25.", "-", "- KSH 700.00", "Sent to MARY K"},
            {"Confirmed. You bought Ksh50.00 of airtime on 3/12/25.", "-", "- KSH 50.00", "Bought Safaricom Airtime"},
            {"Confirmed. Ksh50.00 of airtime", "-", "- KSH 50.00", "Bought Safaricom Airtime"},
            {"Confirmed. Ksh9", "-", "- KSH 9", "M-Pesa Transaction"},
        };
        for (String[] c : cases) {
            TransactionDetails details = SmsReceiver.parseTransaction(c[0]);
            assertArrayEquals(c, new String[] {c[0], details.getSign(), details.getAmount(), details.getDescription()});
        }
    }

    @Test
    public void bootCompletedStartsTheListenerAndNothingElseDoes() {
        Sms.deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(nextStarted(app, SmsListenerService.class));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void listenerServiceRunsInTheForegroundOnItsOwnChannelAndRestarts() {
        manager.createNotificationChannel(new NotificationChannel("pesa_mirror_listener", "Old", NotificationManager.IMPORTANCE_LOW));
        SmsListenerService service = Robolectric.buildService(SmsListenerService.class).create().get();
        assertNull(manager.getNotificationChannel("pesa_mirror_listener"));
        NotificationChannel channel = manager.getNotificationChannel("kichele_service_listener");
        assertEquals(asList(NotificationManager.IMPORTANCE_LOW, false, Notification.VISIBILITY_SECRET),
                asList(channel.getImportance(), channel.canShowBadge(), channel.getLockscreenVisibility()));

        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertEquals(9001, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(asList("Kichele", "Monitoring M-Pesa transactions"), texts(notification, Notification.EXTRA_TITLE, Notification.EXTRA_TEXT));
        assertEquals("kichele_service_listener", notification.getChannelId());

        service.onTaskRemoved(null);
        assertNotNull(nextStarted(app, SmsListenerService.class));
    }
}
