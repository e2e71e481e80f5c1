// Stand-in for the app-UI engine's key-event answer (no such engine runs here).
package J;

public interface A_2 {
    void a(boolean handled);
}
