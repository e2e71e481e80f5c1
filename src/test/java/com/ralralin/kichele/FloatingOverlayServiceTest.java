package com.ralralin.kichele;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.overlay.SmsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingOverlayServiceTest {
    static final String PAID = SmsReceiverTest.PAID;
    static final String RECEIVED = "RCV1234567 Confirmed. You have received Ksh500.00 from JOHN DOE on 3/12/25.";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private Intent intent(String body, Integer sim) {
        Intent intent = new Intent(app, FloatingOverlayService.class).putExtra("extra_body", body).putExtra("extra_arrival_time", "1:05 PM");
        if (sim != null) {
            intent.putExtra("extra_subscription_id", sim);
        }
        return intent;
    }

    private FloatingOverlayService start(String body, Integer sim) {
        return Robolectric.buildService(FloatingOverlayService.class, intent(body, sim)).create().startCommand(0, 1).get();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> categoryNames(View root) {
        ViewGroup list = root.findViewById(R.id.categories_list_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.text_category_name));
        }
        return names;
    }

    /** 380dp wide capped to the screen less 24dp, 50dp below the top. */
    static void assertTopCentre(WindowManager.LayoutParams params) {
        android.util.DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertEquals(Math.min((int) (380 * metrics.density), metrics.widthPixels - (int) (24 * metrics.density)), params.width);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals((int) (50 * metrics.density), params.y);
    }

    @Test
    public void showsThePopupWindowAtTheTopCentre() {
        start(PAID, 2);
        assertEquals(1, windows().size());
        View popup = windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        assertTopCentre(params);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals("SMS • 1:05 PM", text(popup, R.id.header_title));
        assertEquals("• SIM 2", text(popup, R.id.text_sim_label));
        assertEquals("- Ksh 1,250.00", text(popup, R.id.text_amount));
        assertEquals(Color.parseColor("#D35400"), ((TextView) popup.findViewById(R.id.text_amount)).getCurrentTextColor());
        assertEquals("Paid to JAVA HOUSE", text(popup, R.id.text_counterparty));
    }

    @Test
    public void receivedIsGreenAndANewMessageReplacesThePopup() {
        start(PAID, null).onStartCommand(intent(RECEIVED, null), 0, 2);
        assertEquals(1, windows().size());
        View popup = windows().get(0);
        assertEquals("• Primary SIM", text(popup, R.id.text_sim_label));
        assertEquals("+ Ksh 500.00", text(popup, R.id.text_amount));
        assertEquals(Color.parseColor("#00A651"), ((TextView) popup.findViewById(R.id.text_amount)).getCurrentTextColor());
        assertEquals("Received from JOHN DOE", text(popup, R.id.text_counterparty));
        assertEquals(Arrays.asList("Transfers", "Salary", "Gifts & Support"), categoryNames(popup));
    }

    @Test
    public void stopsWithoutAnAmountAnIntentOrThePermission() {
        FloatingOverlayService noAmount = start("ABC1234567 Confirmed. Paid to NOBODY.", null);
        assertTrue(shadowOf(noAmount).isStoppedBySelf());
        assertTrue(windows().isEmpty());

        FloatingOverlayService noIntent = Robolectric.buildService(FloatingOverlayService.class).create().get();
        noIntent.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(noIntent).isStoppedBySelf());

        ShadowSettings.setCanDrawOverlays(false);
        FloatingOverlayService denied = start(PAID, null);
        assertTrue(shadowOf(denied).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void categoriesComeFromSqliteByFlowMostRecentlyUsedFirst() {
        PesaDb.create(app, true,
                "INSERT INTO category VALUES ('a', 'Alpha', NULL, 'expense', 1, 0), ('b', 'Beta', 'B', 'expense', 2, 0),"
                        + " ('c', 'Gamma', 'C', 'neither', 3, 0), ('d', 'Delta', 'D', 'income', 0, 0), ('e', 'Gone', 'E', 'expense', 0, 1)",
                "INSERT INTO transaction_record (id, category_id, updated_at, is_deleted) VALUES"
                        + " (1, 'b', '2025-01-01', 0), (2, 'c', '2025-01-02', 0), (3, 'a', '2025-02-01', 1)");
        View popup = start(PAID, null).getOverlayView();
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), categoryNames(popup));
        ViewGroup list = popup.findViewById(R.id.categories_list_container);
        assertEquals("🏷️", text(list.getChildAt(2), R.id.text_category_emoji));
    }

    @Test
    public void builtInCategoriesWhenSqliteHasNone() {
        PesaDb.create(app, false);
        List<String> expense = Arrays.asList("Food & Drink", "Transport", "Shopping", "Bills & Utilities", "Family & Friends",
                "Airtime & Data", "Health", "Entertainment", "Education", "Rent", "Transfers");
        assertEquals(expense, categoryNames(start(PAID, null).getOverlayView()));
        PesaDb.file(app).delete();
        PesaDb.create(app, true);
        assertEquals(expense, categoryNames(start(PAID, null).getOverlayView()));
    }

    @Test
    public void closeRemovesThePopupAndStops() {
        FloatingOverlayService service = start(PAID, null);
        windows().get(0).findViewById(R.id.btn_close_header).performClick();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void markReadUpdatesTheRecordsByCodeAndByBody() {
        PesaDb.create(app, true,
                "INSERT INTO raw_message VALUES (10, '" + PAID + "')",
                "INSERT INTO transaction_record (id, transaction_code, raw_message_id) VALUES (1, 'QWE1234567', NULL), (2, 'OTHER00000', 10), (3, 'OTHER11111', 11)");
        FloatingOverlayService service = start(PAID, null);
        windows().get(0).findViewById(R.id.btn_mark_read).performClick();
        assertTrue(PesaDb.record(app, 1).matches("null\\|1\\|\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z\\|.*Z"));
        assertTrue(PesaDb.record(app, 2).startsWith("null|1|"));
        assertEquals("null|0|null|null", PesaDb.record(app, 3));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pickingACategoryWritesItByCodeFirstThenByBody() {
        String shop = "XYZ9876543 Confirmed. Ksh20.00 paid to SHOP.";
        PesaDb.create(app, true,
                "INSERT INTO raw_message VALUES (10, '" + PAID + "'), (11, '" + shop + "')",
                "INSERT INTO transaction_record (id, transaction_code, raw_message_id) VALUES (1, 'QWE1234567', NULL), (2, 'OTHER00000', 10), (3, 'OTHER11111', 11)");
        FloatingOverlayService service = start(PAID, null);
        ViewGroup list = windows().get(0).findViewById(R.id.categories_list_container);
        list.getChildAt(1).performClick();
        assertTrue(PesaDb.record(app, 1).startsWith("transport|1|"));
        assertEquals("null|0|null|null", PesaDb.record(app, 2));
        assertEquals("Categorized as 🚗 Transport", ShadowToast.getTextOfLatestToast());
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());

        start(shop, null);
        ((ViewGroup) windows().get(0).findViewById(R.id.categories_list_container)).getChildAt(0).performClick();
        assertTrue(PesaDb.record(app, 3).startsWith("food_and_drink|1|"));
        assertTrue(SmsStore.INSTANCE.takeAll(app).isEmpty());
    }

    @Test
    public void categoryWithNoMatchingRowGoesToThePendingStore() {
        SmsStore.INSTANCE.save(app, Map.of("body", PAID, "arrivalTime", "2025-03-12T10:05:30.000Z"));
        start(PAID, null);
        ((ViewGroup) windows().get(0).findViewById(R.id.categories_list_container)).getChildAt(0).performClick();
        Map<String, Object> stored = SmsStore.INSTANCE.takeAll(app).get(0);
        assertEquals("food_and_drink", stored.get("category"));
        assertEquals("2025-03-12T10:05:30.000Z", stored.get("arrivalTime"));

        start(RECEIVED, null);
        ((ViewGroup) windows().get(0).findViewById(R.id.categories_list_container)).getChildAt(1).performClick();
        stored = SmsStore.INSTANCE.takeAll(app).get(0);
        assertEquals(RECEIVED, stored.get("body"));
        assertEquals("salary", stored.get("category"));
        assertNull(stored.get("arrivalTime"));
    }

    @Test
    public void categorizeTogglesTheListAndTheCardOpensTheApp() {
        FloatingOverlayService service = start(PAID, null);
        View popup = windows().get(0);
        View dropdown = popup.findViewById(R.id.dropdown_container);
        assertEquals(View.GONE, dropdown.getVisibility());
        popup.findViewById(R.id.btn_category).performClick();
        assertEquals(View.VISIBLE, dropdown.getVisibility());
        assertEquals("🏷️ Categorize ▴", text(popup, R.id.btn_category));
        popup.findViewById(R.id.btn_category).performClick();
        assertEquals(View.GONE, dropdown.getVisibility());
        assertEquals("🏷️ Categorize ▾", text(popup, R.id.btn_category));

        popup.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(opened.getBooleanExtra("from_popup", false));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
