// Stand-in for the app-UI engine's method-call result (no such engine runs here). A deferred
// permission answer is a success.
package results;

import permissions.PermissionCallback;

public interface ResultCallback extends PermissionCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();

    @Override
    default void onResult(boolean granted) {
        success(granted);
    }
}
