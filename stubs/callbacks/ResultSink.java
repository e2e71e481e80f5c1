// Stand-in for the app-UI engine's result sink (no such engine runs here).
package callbacks;

public interface ResultSink {
    void onError(Object details, String message);

    void onSuccess(Object result);
}
