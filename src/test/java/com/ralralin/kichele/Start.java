package com.ralralin.kichele;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric and hands it one SMS, as Android and a user would:
 * mvn test -Dtest=Start -Dsms='...' [-Dsender=MPESA]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        String text = System.getProperty("sms", "");
        String sender = System.getProperty("sender", "MPESA");
        Application app = RuntimeEnvironment.getApplication();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AppUi ui = new AppUi(activity);
        System.out.println("listen: " + AppUi.call(ui.stream, "listen", null));

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        System.out.println("SMS from " + sender + ": " + text);
        Sms.deliver(app, Sms.intent(sender, text, System.currentTimeMillis()));
        for (Object event : ui.events) {
            System.out.println("event: " + event);
        }

        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (FloatingOverlayService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(FloatingOverlayService.class, started).create().startCommand(0, 1);
            }
        }
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            View popup = window.findViewById(R.id.card_body);
            if (popup == null) {
                continue;
            }
            System.out.println("popup:");
            print(popup, "  ");
        }

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView) {
            if (view.isShown() || view.getId() == R.id.text_category_name) {
                System.out.println(indent + ((TextView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
