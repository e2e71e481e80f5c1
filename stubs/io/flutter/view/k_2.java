// Stand-in for the app-UI engine's text attribute (no such engine runs here): a range and its type.
package io.flutter.view;

public class k_2 {
    public enum Type { SPELL_OUT, LOCALE }

    public int a;
    public int b;
    public Type c;
}
