// Stand-in for the app-UI engine's text attribute (no such engine runs here): a range and its type.
package io.flutter.view;

public class StringAttribute {
    public enum Type { SPELL_OUT, LOCALE }

    public int start;
    public int end;
    public Type type;
}
