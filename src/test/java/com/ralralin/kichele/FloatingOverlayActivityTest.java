package com.ralralin.kichele;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.overlay.SmsStore;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.ralralin.kichele.FloatingOverlayServiceTest.PAID;
import static com.ralralin.kichele.FloatingOverlayServiceTest.RECEIVED;
import static com.ralralin.kichele.FloatingOverlayServiceTest.categoryNames;
import static com.ralralin.kichele.FloatingOverlayServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingOverlayActivityTest {
    private static final String ISO = "2025-03-12T10:05:30.000Z";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private FloatingOverlayActivity open(String body, Integer sim) {
        Intent intent = new Intent(app, FloatingOverlayActivity.class).putExtra("extra_body", body)
                .putExtra("extra_arrival_time", "1:05 PM").putExtra("extra_arrival_time_iso", ISO);
        if (sim != null) {
            intent.putExtra("extra_subscription_id", sim);
        }
        return Robolectric.buildActivity(FloatingOverlayActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTransactionAtTheTopCentre() {
        FloatingOverlayActivity activity = open(PAID, 1);
        View popup = activity.findViewById(R.id.card_body);
        assertEquals("SMS • 1:05 PM", text(popup, R.id.header_title));
        assertEquals("• SIM 1", text(popup, R.id.text_sim_label));
        assertEquals("- Ksh 1,250.00", text(popup, R.id.text_amount));
        assertEquals(Color.parseColor("#D35400"), ((TextView) popup.findViewById(R.id.text_amount)).getCurrentTextColor());
        assertEquals("Paid to JAVA HOUSE", text(popup, R.id.text_counterparty));
        assertEquals(13, categoryNames(popup).size());
        FloatingOverlayServiceTest.assertTopCentre(activity.getWindow().getAttributes());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void receivedIsGreenAndNoAmountCloses() {
        FloatingOverlayActivity activity = open(RECEIVED, null);
        assertEquals("• Primary SIM", ((TextView) activity.findViewById(R.id.text_sim_label)).getText().toString());
        assertEquals("+ Ksh 500.00", ((TextView) activity.findViewById(R.id.text_amount)).getText().toString());
        assertEquals(Color.parseColor("#00A651"), ((TextView) activity.findViewById(R.id.text_amount)).getCurrentTextColor());
        assertTrue(open("ABC1234567 Confirmed. Paid to NOBODY.", null).isFinishing());
    }

    @Test
    public void categoriesComeFromSqliteBySortOrder() {
        PesaDb.create(app, true, "INSERT INTO category VALUES ('a', 'Alpha', 'A', 'expense', 2, 0), ('b', 'Beta', 'B', 'income', 1, 0), ('c', 'Gone', 'C', 'expense', 0, 1)");
        assertEquals(Arrays.asList("Beta", "Alpha"), categoryNames(open(PAID, null).findViewById(R.id.card_body)));
        PesaDb.file(app).delete();
        PesaDb.create(app, false);
        assertEquals(13, categoryNames(open(PAID, null).findViewById(R.id.card_body)).size());
    }

    @Test
    public void closeAndMarkReadFinish() {
        FloatingOverlayActivity closed = open(PAID, null);
        closed.findViewById(R.id.btn_close_header).performClick();
        assertTrue(closed.isFinishing());

        PesaDb.create(app, true,
                "INSERT INTO raw_message VALUES (10, '" + PAID + "')",
                "INSERT INTO transaction_record (id, transaction_code, raw_message_id) VALUES (1, 'QWE1234567', NULL), (2, 'OTHER00000', 10), (3, 'OTHER11111', 11)");
        FloatingOverlayActivity read = open(PAID, null);
        read.findViewById(R.id.btn_mark_read).performClick();
        assertTrue(PesaDb.record(app, 1).startsWith("null|1|"));
        assertTrue(PesaDb.record(app, 2).startsWith("null|1|"));
        assertEquals("null|0|null|null", PesaDb.record(app, 3));
        assertTrue(read.isFinishing());
    }

    @Test
    public void categoryGoesToSqliteOrToThePendingStoreWithTheArrivalTime() {
        FloatingOverlayActivity pending = open(PAID, null);
        ((ViewGroup) pending.findViewById(R.id.categories_list_container)).getChildAt(2).performClick();
        Map<String, Object> stored = SmsStore.INSTANCE.takeAll(app).get(0);
        assertEquals(PAID, stored.get("body"));
        assertEquals(ISO, stored.get("arrivalTime"));
        assertEquals("shopping", stored.get("category"));
        assertEquals("Categorized as 🛒 Shopping", ShadowToast.getTextOfLatestToast());
        assertTrue(pending.isFinishing());

        PesaDb.create(app, true,
                "INSERT INTO category VALUES ('rent', 'Rent', 'R', 'expense', 1, 0)",
                "INSERT INTO raw_message VALUES (10, '" + PAID + "')",
                "INSERT INTO transaction_record (id, transaction_code, raw_message_id) VALUES (2, 'OTHER00000', 10)");
        FloatingOverlayActivity saved = open(PAID, null);
        ((ViewGroup) saved.findViewById(R.id.categories_list_container)).getChildAt(0).performClick();
        assertTrue(PesaDb.record(app, 2).startsWith("rent|1|"));
        assertTrue(SmsStore.INSTANCE.takeAll(app).isEmpty());
    }

    @Test
    public void categorizeTogglesTheListAndTheCardOpensTheApp() {
        FloatingOverlayActivity activity = open(PAID, null);
        View dropdown = activity.findViewById(R.id.dropdown_container);
        activity.findViewById(R.id.btn_category).performClick();
        assertEquals(View.VISIBLE, dropdown.getVisibility());
        assertEquals("🏷️ Categorize ▴", text(activity.findViewById(R.id.card_body), R.id.btn_category));
        activity.findViewById(R.id.btn_category).performClick();
        assertEquals(View.GONE, dropdown.getVisibility());

        activity.findViewById(R.id.card_body).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(opened.getBooleanExtra("from_popup", false));
        assertTrue(activity.isFinishing());
    }
}
