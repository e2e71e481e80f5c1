package app.overlay;

import com.ralralin.kichele.FloatingOverlayActivity;

/** Lock-screen window helpers for the overlay activity. */
public abstract class OverlayWindowFlags {
    /**
     * Lets the overlay appear above the lock screen.
     */
    public static void enableShowWhenLocked(FloatingOverlayActivity activity) {
        activity.setShowWhenLocked(true);
    }

    /**
     * Turns the screen on when the activity is shown.
     */
    public static void enableTurnScreenOn(FloatingOverlayActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
