package com.ralralin.kichele;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.*;
import android.widget.TextView;

import app.overlay.SmsStore;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import static java.util.Arrays.asList;
import static com.ralralin.kichele.R.id.*;
import static com.ralralin.kichele.ReceiversTest.PAID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    static final String RECEIVED = "RCV1234567 Confirmed. You have received Ksh500.00 from JOHN DOE on 3/12/25.";
    static final String AIRTIME = "QWE1234567 Confirmed. You bought Ksh50.00 of airtime on 3/12/25.";
    static final String ISO = "2025-03-12T10:05:30.000Z";
    static final String READ = "null\\|1\\|20.*Z\\|20.*Z";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private Intent intent(Class<?> type, String body, int sim) {
        return new Intent(app, type).putExtra("extra_body", body).putExtra("extra_arrival_time", "1:05 PM")
                .putExtra("extra_arrival_time_iso", ISO).putExtra("extra_subscription_id", sim);
    }

    private FloatingOverlayService start(String body, int sim) {
        return Robolectric.buildService(FloatingOverlayService.class, intent(FloatingOverlayService.class, body, sim)).create().startCommand(0, 1).get();
    }

    private View popup(String body) {
        return start(body, -1).getOverlayView();
    }

    private FloatingOverlayActivity open(String body) {
        return Robolectric.buildActivity(FloatingOverlayActivity.class, intent(FloatingOverlayActivity.class, body, -1)).setup().get();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> names(View root) {
        ViewGroup list = root.findViewById(categories_list_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), text_category_name));
        }
        return names;
    }

    private static void pick(View root, int index) {
        ((ViewGroup) root.findViewById(categories_list_container)).getChildAt(index).performClick();
    }

    private void assertPopup(View root, WindowManager.LayoutParams window, String sim, String amount, String colour, String counterparty) {
        assertEquals(asList("SMS • 1:05 PM", sim, amount, counterparty),
                asList(text(root, header_title), text(root, text_sim_label), text(root, text_amount), text(root, text_counterparty)));
        assertEquals(Color.parseColor(colour), ((TextView) root.findViewById(text_amount)).getCurrentTextColor());
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(Math.min((int) (380 * density), app.getResources().getDisplayMetrics().widthPixels - (int) (24 * density)), window.width);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, window.gravity);
        assertEquals((int) (50 * density), window.y);
    }

    private static void assertToggleAndCard(View root, ShadowContextWrapper context) {
        root.findViewById(btn_category).performClick();
        assertEquals(View.VISIBLE, root.findViewById(dropdown_container).getVisibility());
        assertEquals("🏷️ Categorize ▴", text(root, btn_category));
        root.findViewById(btn_category).performClick();
        assertEquals(View.GONE, root.findViewById(dropdown_container).getVisibility());
        assertEquals("🏷️ Categorize ▾", text(root, btn_category));
        root.performClick();
        Intent opened = context.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && opened.getBooleanExtra("from_popup", false));
    }

    @Test
    public void servicePopupShowsTheTransactionAndANewOneReplacesIt() {
        FloatingOverlayService service = start(PAID, 2);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.type);
        assertPopup(windows().get(0), window, "• SIM 2", "- Ksh 1,250.00", "#D35400", "Paid to JAVA HOUSE");

        service.onStartCommand(intent(FloatingOverlayService.class, RECEIVED, -1), 0, 2);
        assertEquals(1, windows().size());
        assertPopup(windows().get(0), window, "• Primary SIM", "+ Ksh 500.00", "#00A651", "Received from JOHN DOE");
        assertEquals(asList("Transfers", "Salary", "Gifts & Support"), names(windows().get(0)));
        assertEquals("Bought Safaricom Airtime", text(popup(AIRTIME), text_counterparty));
    }

    @Test
    public void serviceStopsWithoutAnAmountAnIntentOrThePermission() {
        assertTrue(shadowOf(start("QWE1234567 Confirmed. Paid to NOBODY.", -1)).isStoppedBySelf());
        FloatingOverlayService noIntent = Robolectric.buildService(FloatingOverlayService.class).create().get();
        noIntent.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(noIntent).isStoppedBySelf());
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(shadowOf(start(PAID, -1)).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void serviceCategoriesComeFromSqliteByFlowMostRecentlyUsedFirst() {
        PesaDb.create(app, false);
        assertEquals(11, names(popup(PAID)).size());
        PesaDb.create(app, true);
        assertEquals("Transfers", names(popup(PAID)).get(10));
        PesaDb.create(app, true,
                "INSERT INTO category VALUES ('a', 'Alpha', NULL, 'expense', 1, 0), ('b', 'Beta', 'B', 'expense', 2, 0),"
                        + " ('c', 'Gamma', 'C', 'neither', 3, 0), ('d', 'Delta', 'D', 'income', 0, 0), ('e', 'Gone', 'E', 'expense', 0, 1)",
                "INSERT INTO transaction_record (id, category_id, updated_at, is_deleted) VALUES (1, 'b', '2025-01-01', 0), (2, 'c', '2025-01-02', 0), (3, 'a', '2025-02-01', 1)");
        View popup = popup(PAID);
        assertEquals(asList("Gamma", "Beta", "Alpha"), names(popup));
        assertEquals("🏷️", text(((ViewGroup) popup.findViewById(categories_list_container)).getChildAt(2), text_category_emoji));
    }

    @Test
    public void serviceButtonsWriteSqliteOrThePendingStoreAndClose() {
        String shop = "XYZ9876543 Confirmed. Ksh20.00 paid to SHOP.";
        PesaDb.create(app, true, "INSERT INTO raw_message VALUES (10, '" + PAID + "'), (11, '" + shop + "')",
                "INSERT INTO transaction_record (id, transaction_code, raw_message_id) VALUES (1, 'QWE1234567', 0), (2, 'B', 10), (3, 'C', 11), (4, 'D', 12)");
        FloatingOverlayService service = start(PAID, -1);
        service.getOverlayView().findViewById(btn_mark_read).performClick();
        assertTrue(PesaDb.record(app, 1).matches(READ) && PesaDb.record(app, 2).matches(READ));
        assertEquals("null|0|null|null", PesaDb.record(app, 4));
        assertTrue(windows().isEmpty() && shadowOf(service).isStoppedBySelf());

        service = start(PAID, -1);
        pick(service.getOverlayView(), 1);
        assertTrue(PesaDb.record(app, 1).startsWith("transport|1|") && PesaDb.record(app, 2).startsWith("null|"));
        assertEquals("Categorized as 🚗 Transport", ShadowToast.getTextOfLatestToast());
        assertTrue(windows().isEmpty() && shadowOf(service).isStoppedBySelf());
        pick(popup(shop), 0);
        assertTrue(PesaDb.record(app, 3).startsWith("food_and_drink|1|"));
        assertTrue(SmsStore.INSTANCE.takeAll(app).isEmpty());

        SmsStore.INSTANCE.save(app, Map.of("body", PAID, "arrivalTime", ISO));
        app.getDatabasePath("pesa_mirror.db").delete();
        pick(popup(PAID), 0);
        Map<String, Object> stored = SmsStore.INSTANCE.takeAll(app).get(0);
        assertEquals(asList(ISO, "food_and_drink"), asList(stored.get("arrivalTime"), stored.get("category")));

        service = start(PAID, -1);
        service.getOverlayView().findViewById(btn_close_header).performClick();
        assertTrue(windows().isEmpty() && shadowOf(service).isStoppedBySelf());
        service = start(PAID, -1);
        assertToggleAndCard(service.getOverlayView(), shadowOf(app));
        assertTrue(windows().isEmpty() && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void activityShowsTheTransactionAndItsCategories() {
        FloatingOverlayActivity activity = open(PAID);
        assertPopup(activity.findViewById(card_body), activity.getWindow().getAttributes(), "• Primary SIM", "- Ksh 1,250.00", "#D35400", "Paid to JAVA HOUSE");
        activity = open(RECEIVED);
        assertEquals(Color.parseColor("#00A651"), ((TextView) activity.findViewById(text_amount)).getCurrentTextColor());
        assertFalse(activity.isFinishing());
        assertTrue(open("QWE1234567 Confirmed. Paid to NOBODY.").isFinishing());
        assertEquals("Bought Safaricom Airtime", text(open(AIRTIME).findViewById(card_body), text_counterparty));

        PesaDb.create(app, true, "INSERT INTO category VALUES ('a', 'Alpha', 'A', 'expense', 2, 0), ('b', 'Beta', 'B', 'income', 1, 0), ('c', 'Gone', 'C', 'expense', 0, 1)");
        assertEquals(asList("Beta", "Alpha"), names(open(PAID).findViewById(card_body)));
        PesaDb.create(app, false);
        assertEquals(13, names(open(PAID).findViewById(card_body)).size());
    }

    @Test
    public void activityButtonsWriteSqliteOrThePendingStoreAndClose() {
        FloatingOverlayActivity activity = open(PAID);
        activity.findViewById(btn_close_header).performClick();
        assertTrue(activity.isFinishing());
        activity = open(PAID);
        pick(activity.findViewById(card_body), 2);
        assertEquals(asList(PAID, ISO, "shopping"), new ArrayList<>(SmsStore.INSTANCE.takeAll(app).get(0).values()));
        assertEquals("Categorized as 🛒 Shopping", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        activity = open(PAID);
        assertToggleAndCard(activity.findViewById(card_body), shadowOf(activity));
        assertTrue(activity.isFinishing());

        PesaDb.create(app, true, "INSERT INTO category VALUES ('rent', 'Rent', 'R', 'expense', 1, 0)", "INSERT INTO raw_message VALUES (10, '" + PAID + "')",
                "INSERT INTO transaction_record (id, transaction_code, raw_message_id) VALUES (1, 'QWE1234567', 0), (2, 'B', 10)");
        activity = open(PAID);
        activity.findViewById(btn_mark_read).performClick();
        assertTrue(PesaDb.record(app, 1).matches(READ) && PesaDb.record(app, 2).matches(READ));
        assertTrue(activity.isFinishing());
        pick(open("QWE1234567 Confirmed. Ksh5.00 paid to X.").findViewById(card_body), 0);
        assertTrue(PesaDb.record(app, 1).startsWith("rent|1|"));
    }
}
