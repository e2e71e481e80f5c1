package com.ralralin.kichele;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SubscriptionManager;

import app.overlay.SmsStore;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import static java.util.Arrays.asList;
import static com.ralralin.kichele.AppUi.success;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AppUi ui;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SmsReceiver.eventSink = null;
        SmsReceiver.pendingSms.clear();
        app.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("pesa_mirror_transactions", "Old", 2));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ui = new AppUi(activity);
    }

    private List<Object> sim(String method, Object arguments) {
        return AppUi.call(ui.sim, method, arguments);
    }

    private List<?> rows(String method, Object arguments) {
        return (List<?>) ((List<?>) sim(method, arguments).get(0)).get(1);
    }

    @Test
    public void startCreatesTheChannelStartsTheListenerAndAnswersBothChannels() {
        assertEquals(SmsListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNull(manager.getNotificationChannel("pesa_mirror_transactions"));
        NotificationChannel channel = manager.getNotificationChannel("kichele_transactions");
        assertEquals(asList(NotificationManager.IMPORTANCE_HIGH, true, true, Notification.VISIBILITY_PRIVATE),
                asList(channel.getImportance(), channel.shouldVibrate(), channel.canShowBadge(), channel.getLockscreenVisibility()));

        assertEquals(success(null), AppUi.call(ui.stream, "listen", null));
        assertNotNull(SmsReceiver.eventSink);
        controller.destroy();
        assertNull(SmsReceiver.eventSink);
    }

    @Test
    public void permissionChecksAnswerTheLiveGrant() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        assertEquals(success(false), sim("hasSmsPermission", null));
        assertEquals(success(false), sim("hasNotificationPermission", null));
        assertEquals(success(false), sim("hasOverlayPermission", null));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        for (String method : new String[] {"hasSmsPermission", "hasPhoneStatePermission", "hasNotificationPermission", "hasOverlayPermission"}) {
            assertEquals(success(true), sim(method, null));
        }
    }

    @Test
    public void permissionRequestsAnswerWhenTheUserDoes() {
        Object[][] cases = {{"requestSmsPermission", 1002, new int[] {0, 0}, true}, {"requestPhoneStatePermission", 1001, new int[] {-1}, false},
            {"requestNotificationPermission", 1003, new int[0], false}};
        for (Object[] c : cases) {
            List<Object> answers = sim((String) c[0], null);
            assertTrue(answers.isEmpty());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(c[1], request.requestCode);
            int[] results = (int[]) c[2];
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, Arrays.copyOf(request.requestedPermissions, results.length))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[] {0});
            assertEquals(success(c[3]), answers);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(success(true), sim("requestPhoneStatePermission", null));
    }

    @Test
    public void settingsScreensOpenForThisPackage() {
        for (String method : new String[] {"requestOverlayPermission", "openOverlaySettings", "openAppSettings"}) {
            assertEquals(success(true), sim(method, null));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(method.equals("openAppSettings") ? "android.settings.APPLICATION_DETAILS_SETTINGS" : "android.settings.action.MANAGE_OVERLAY_PERMISSION", opened.getAction());
            assertEquals("package:com.ralralin.kichele", opened.getData().toString());
        }
    }

    @Test
    public void simSubscriptionsNeedThePhoneStatePermission() {
        assertEquals(asList(asList("error", "PERMISSION_DENIED", "READ_PHONE_STATE permission not granted")), sim("getSimSubscriptions", null));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(success(asList()), sim("getSimSubscriptions", null));

        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(asList(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).setCarrierName("Safaricom").buildSubscriptionInfo()));
        Map<?, ?> sim = (Map<?, ?>) rows("getSimSubscriptions", null).get(0);
        assertEquals(7, sim.size());
        assertEquals(asList(3, 1, "Safaricom"), asList(sim.get("subscriptionId"), sim.get("slotIndex"), sim.get("carrierName")));
    }

    public static final class SmsProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE inbox (address TEXT, body TEXT, date INTEGER, sub_id INTEGER)");
            db.execSQL("INSERT INTO inbox VALUES ('MPESA', 'second', 2000, 1), ('+254700000000', 'other', 1500, 1),"
                    + " ('Safaricom', 'first', 1000, NULL), ('40404', 'third', 3000, 2)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("inbox", projection, selection, args, null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void historicalSmsAreTheMpesaInboxRowsOldestFirst() {
        assertEquals("PERMISSION_DENIED", ((List<?>) sim("readHistoricalSms", null).get(0)).get(1));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Robolectric.buildContentProvider(SmsProvider.class).create("sms");

        List<?> rows = rows("readHistoricalSms", null);
        assertEquals(3, rows.size());
        Map<?, ?> first = (Map<?, ?>) rows.get(0);
        assertEquals(asList("first", 1000, "1970-01-01T00:00:01Z", "Safaricom", null), asList(first.values().toArray()));
        assertEquals(1, ((Map<?, ?>) rows.get(1)).get("subscriptionId"));
        assertEquals("third", ((Map<?, ?>) rows("readHistoricalSms", Map.of("sinceMillis", 2500)).get(0)).get("body"));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        assertEquals(asList(asList("notImplemented")), sim("noSuchMethod", null));
        assertEquals(asList(asList("notImplemented")), AppUi.call(ui.stream, "pause", null));
    }

    @Test
    public void listenSendsTheStoredMessagesOnceThenEachNewOne() {
        Sms.deliver(app, Sms.intent("MPESA", ReceiversTest.PAID, ReceiversTest.TIME));
        SmsStore.INSTANCE.savePendingMessage(app, null, ReceiversTest.PAID, "rent");
        AppUi.call(ui.stream, "listen", null);
        AppUi.call(ui.stream, "listen", null);
        assertEquals(1, ui.events.size());
        assertEquals("rent", ((Map<?, ?>) ui.events.get(0)).get("category"));
        assertTrue(SmsReceiver.pendingSms.isEmpty());

        Sms.deliver(app, Sms.intent("MPESA", "new one", ReceiversTest.TIME));
        assertEquals("new one", ((Map<?, ?>) ui.events.get(1)).get("body"));
        assertEquals(success(null), AppUi.call(ui.stream, "cancel", null));
        Sms.deliver(app, Sms.intent("MPESA", "later", ReceiversTest.TIME));
        assertEquals(2, ui.events.size());
        assertEquals("later", SmsStore.INSTANCE.takeAll(app).get(0).get("body"));
    }
}
