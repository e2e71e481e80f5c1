// Stand-in for the app-UI engine's locale text attribute (no such engine runs here).
package io.flutter.view;

public class i_2 extends k_2 {
    /** The locale's language tag. */
    public String d;
}
