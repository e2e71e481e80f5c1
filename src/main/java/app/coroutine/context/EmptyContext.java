package app.coroutine.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Identity for merging: adding to it returns the other context, and folding returns the initial
 * value unchanged.
 */
public final class EmptyContext implements CoroutineContext, Serializable {
    /**
     * FoldOperation tests for emptiness with ==, so this shared instance must be used, not new
     * ones.
     */
    public static final EmptyContext EMPTY = new EmptyContext();

    @Override // java.lang.Object
    public final int hashCode() {
        return 0;
    }

    @Override // coroutine.CoroutineContext
    public final Object fold(Object initial, Function2 operation) {
        return initial;
    }

    @Override // coroutine.CoroutineContext
    public final Element get(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override // coroutine.CoroutineContext
    public final CoroutineContext minusKey(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override // coroutine.CoroutineContext
    public final CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
