package com.ralralin.kichele;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsTheListenerAndAnswersTheSimChannel() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("kichele_transactions"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmsListenerService.class.getName(), started.getComponent().getClassName());
        AppUi ui = new AppUi(activity);
        assertEquals(Arrays.asList(Arrays.asList("success", false)), AppUi.call(ui.sim, "hasSmsPermission", null));
    }
}
