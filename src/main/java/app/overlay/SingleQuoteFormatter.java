package app.overlay;

import com.ralralin.kichele.FloatingOverlayService;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps the string in single quotes, for example abc becomes 'abc'.
 */
public final class SingleQuoteFormatter implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        String it = (String) obj;
        List<CategoryItem2> list = FloatingOverlayService.CATEGORIES;
        // Throws on null input. Quotes inside the string are not escaped.
        Intrinsics.checkNotNullParameter(it, "it");
        return "'" + it + '\'';
    }
}
