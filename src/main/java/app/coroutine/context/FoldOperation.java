package app.coroutine.context;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 joins elements as text; any other value merges an element into a context.
 */
public final class FoldOperation implements Function2 {
    public final int kind;

    public FoldOperation(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object accumulated, Object item) {
        switch (this.kind) {
            case 0:
                String acc = (String) accumulated;
                Element element = (Element) item;
                Intrinsics.checkNotNullParameter(acc, "acc");
                // For example, "" with A gives "A", and adding B then gives "A, B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            default:
                CoroutineContext accContext = (CoroutineContext) accumulated;
                Element added = (Element) item;
                Intrinsics.checkNotNullParameter(accContext, "acc");
                // Removing the same key first makes the new element replace an old one.
                CoroutineContext remaining = accContext.minusKey(added.getKey());
                EmptyContext emptyContext = EmptyContext.EMPTY;
                if (remaining == emptyContext) {
                    return added;
                }
                // An interceptor is always re-wrapped as the outer first argument.
                ContinuationInterceptor.Key interceptorKey = ContinuationInterceptor.Key;
                ContinuationInterceptor interceptor = (ContinuationInterceptor) remaining.get(interceptorKey);
                if (interceptor == null) {
                    return new CombinedContext(added, remaining);
                }
                CoroutineContext rest = remaining.minusKey(interceptorKey);
                return rest == emptyContext ? new CombinedContext(interceptor, added) : new CombinedContext(interceptor, new CombinedContext(added, rest));
        }
    }
}
