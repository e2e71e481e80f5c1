package com.ralralin.kichele;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SubscriptionManager;

import app.overlay.SmsStore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("pesa_mirror_transactions", "Old", NotificationManager.IMPORTANCE_LOW));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ui = new AppUi(activity);
    }

    private List<Object> sim(String method, Object arguments) {
        return AppUi.call(ui.sim, method, arguments);
    }

    private static List<Object> success(Object value) {
        return Arrays.asList(Arrays.asList("success", value));
    }

    @Test
    public void startCreatesTheChannelAndDestroyStopsTheStream() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(manager.getNotificationChannel("pesa_mirror_transactions"));
        NotificationChannel channel = manager.getNotificationChannel("kichele_transactions");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertTrue(channel.canShowBadge());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());

        assertEquals(success(null), AppUi.call(ui.stream, "listen", null));
        assertNotNull(SmsReceiver.eventSink);
        controller.destroy();
        assertNull(SmsReceiver.eventSink);
    }

    @Test
    public void permissionChecksAnswerTheLiveGrant() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        assertEquals(success(false), sim("hasSmsPermission", null));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_PHONE_STATE);
        assertEquals(success(true), sim("hasSmsPermission", null));
        assertEquals(success(true), sim("hasPhoneStatePermission", null));
        assertEquals(success(false), sim("hasNotificationPermission", null));
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(success(true), sim("hasNotificationPermission", null));
        assertEquals(success(false), sim("hasOverlayPermission", null));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(success(true), sim("hasOverlayPermission", null));
    }

    @Test
    public void permissionRequestsAnswerWhenTheUserDoes() {
        List<Object> sms = sim("requestSmsPermission", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertEquals(Arrays.asList("android.permission.RECEIVE_SMS", "android.permission.READ_SMS"), Arrays.asList(request.requestedPermissions));
        assertTrue(sms.isEmpty());
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, new int[] {0, 0});
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, new int[] {0, 0});
        assertEquals(success(true), sms);

        List<Object> phone = sim("requestPhoneStatePermission", null);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1001, new String[] {"android.permission.READ_PHONE_STATE"}, new int[] {-1});
        assertEquals(success(false), phone);

        List<Object> notification = sim("requestNotificationPermission", null);
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1003, new String[0], new int[0]);
        assertEquals(success(false), notification);

        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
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
        assertEquals(Arrays.asList(Arrays.asList("error", "PERMISSION_DENIED", "READ_PHONE_STATE permission not granted")), sim("getSimSubscriptions", null));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        assertEquals(success(Arrays.asList()), sim("getSimSubscriptions", null));

        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).setCarrierName("Safaricom").setDisplayName("Work").buildSubscriptionInfo()));
        List<?> answer = (List<?>) ((List<?>) sim("getSimSubscriptions", null).get(0)).get(1);
        Map<?, ?> sim = (Map<?, ?>) answer.get(0);
        assertEquals(Arrays.asList("subscriptionId", "slotIndex", "carrierName", "displayName", "msisdn", "iccId", "cardId"), Arrays.asList(sim.keySet().toArray()));
        assertEquals(3, sim.get("subscriptionId"));
        assertEquals(1, sim.get("slotIndex"));
        assertEquals("Safaricom", sim.get("carrierName"));
    }

    /** The SMS provider, with its inbox in SQLite. */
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
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS);
        Robolectric.buildContentProvider(SmsProvider.class).create("sms");

        List<?> rows = (List<?>) ((List<?>) sim("readHistoricalSms", null).get(0)).get(1);
        assertEquals(3, rows.size());
        Map<?, ?> first = (Map<?, ?>) rows.get(0);
        assertEquals("first", first.get("body"));
        assertEquals(1000, ((Number) first.get("dateMillis")).intValue());
        assertEquals("1970-01-01T00:00:01Z", first.get("dateIso"));
        assertEquals("Safaricom", first.get("address"));
        assertNull(first.get("subscriptionId"));
        assertEquals(1, ((Map<?, ?>) rows.get(1)).get("subscriptionId"));

        Map<String, Object> since = Map.of("sinceMillis", 2000);
        List<?> recent = (List<?>) ((List<?>) sim("readHistoricalSms", since).get(0)).get(1);
        assertEquals(Arrays.asList("second", "third"), Arrays.asList(((Map<?, ?>) recent.get(0)).get("body"), ((Map<?, ?>) recent.get(1)).get("body")));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        assertEquals(Arrays.asList(Arrays.asList("notImplemented")), sim("noSuchMethod", null));
        assertEquals(Arrays.asList(Arrays.asList("notImplemented")), AppUi.call(ui.stream, "pause", null));
    }

    @Test
    public void listenSendsTheStoredMessagesOnceThenEachNewOne() {
        Sms.deliver(app, Sms.intent("MPESA", SmsReceiverTest.PAID, SmsReceiverTest.TIME));
        SmsStore.INSTANCE.savePendingMessage(app, null, SmsReceiverTest.PAID, "rent");
        AppUi.call(ui.stream, "listen", null);
        assertEquals(1, ui.events.size());
        assertEquals("rent", ((Map<?, ?>) ui.events.get(0)).get("category"));
        assertTrue(SmsReceiver.pendingSms.isEmpty());
        AppUi.call(ui.stream, "listen", null);
        assertEquals(1, ui.events.size());

        Sms.deliver(app, Sms.intent("MPESA", "new one", SmsReceiverTest.TIME));
        assertEquals("new one", ((Map<?, ?>) ui.events.get(1)).get("body"));

        assertEquals(success(null), AppUi.call(ui.stream, "cancel", null));
        Sms.deliver(app, Sms.intent("MPESA", "later", SmsReceiverTest.TIME));
        assertEquals(2, ui.events.size());
        assertEquals("later", SmsStore.INSTANCE.takeAll(app).get(0).get("body"));
    }
}
