// Stand-in for the app-UI engine's native bridge (no such engine runs here): its log line.
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    public static void log(String message) {
        Log.i("flutter", message);
    }
}
