// Stand-in for the app-UI engine's pending permission answer (no such engine runs here).
package permissions;

public interface PermissionCallback {
    void onResult(boolean granted);
}
