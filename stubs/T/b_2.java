// Stand-in for the app-UI engine's message reply (no such engine runs here).
package T;

public interface b_2 {
    void n(Object message);
}
