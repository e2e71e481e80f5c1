// Stand-in for the app-UI engine's locale text attribute (no such engine runs here).
package io.flutter.view;

public class LocaleStringAttribute extends StringAttribute {
    /** The locale's language tag. */
    public String locale;
}
