// Stand-in for Kotlin's internal group values of a match (not public API).
package strings;

import java.util.regex.Matcher;

public final class MatchGroups {
    private final Matcher matcher;
    private final CharSequence input;

    public MatchGroups(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    /** The group's text, or "" where the group matched nothing. */
    public Object get(int index) {
        int start = matcher.start(index);
        return start < 0 ? "" : input.subSequence(start, matcher.end(index)).toString();
    }
}
