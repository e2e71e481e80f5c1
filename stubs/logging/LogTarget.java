// Stand-in for the app-UI engine's log target (no such engine runs here).
package logging;

public interface LogTarget {
}
