// Stand-in for Kotlin's internal match result (not public API): one find of a Matcher.
package regex;

import java.util.regex.Matcher;

import strings.MatchGroups;

public final class RegexMatch {
    private final Matcher matcher;
    private final CharSequence input;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    public MatchGroups getGroups() {
        return new MatchGroups(matcher, input);
    }
}
