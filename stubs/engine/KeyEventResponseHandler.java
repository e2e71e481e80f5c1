// Stand-in for the app-UI engine's key-event answer (no such engine runs here).
package engine;

public interface KeyEventResponseHandler {
    void onKeyEventHandled(boolean handled);
}
