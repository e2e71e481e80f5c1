// Stand-in for the app-UI engine's method-call handler (no such engine runs here).
package messaging;

import app.text.NotificationStyle;

import results.ResultCallback;

public interface CallHandler {
    void onMethodCall(NotificationStyle call, ResultCallback result);
}
