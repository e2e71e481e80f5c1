// Stand-in for the app-UI engine's host activity (no such engine runs here): it holds the
// engine's messenger and draws no UI of its own.
package engine;

import android.app.Activity;

import messaging.Messenger;

public class EngineActivity extends Activity {
    /** The app's end; the app UI attaches with new Messenger(messenger). */
    public final Messenger messenger = new Messenger();
}
