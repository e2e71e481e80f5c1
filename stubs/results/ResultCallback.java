// Stand-in for the app-UI engine's method-call result (no such engine runs here): d success,
// a error, b not implemented. A deferred permission answer is a success.
package results;

import permissions.PermissionCallback;

public interface ResultCallback extends PermissionCallback {
    void d(Object result);

    void a(String code, String message, Object details);

    void b();

    @Override
    default void onResult(boolean granted) {
        d(granted);
    }
}
