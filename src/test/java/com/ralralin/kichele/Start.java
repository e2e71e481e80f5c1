package com.ralralin.kichele;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app and hands it one SMS, as Android and a user would: mvn test -Dtest=Start -Dsms='...' [-Dsender=MPESA] */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        String sender = System.getProperty("sender", "MPESA");
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AppUi ui = new AppUi(Robolectric.buildActivity(MainActivity.class, launcher).setup().get());
        AppUi.call(ui.stream, "listen", null);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        Sms.deliver(app, Sms.intent(sender, System.getProperty("sms", ""), System.currentTimeMillis()));
        ui.events.forEach(event -> System.out.println("event: " + event));
        for (Intent started; (started = ReceiversTest.nextStarted(app, FloatingOverlayService.class)) != null; ) {
            Robolectric.buildService(FloatingOverlayService.class, started).create().startCommand(0, 1);
        }
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (window.findViewById(R.id.card_body) != null) {
                System.out.println("popup:");
                print(window);
            }
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** The popup's shown lines and every category name. */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.isShown() || view.getId() == R.id.text_category_name) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }
}
