package app.coroutine.context;

import util.CommonUtils;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * An element is itself a one-entry context: lookups, removal and folding all treat it as holding
 * only itself under its own key.
 */
public abstract class AbstractContextElement implements Element {
    public final Key key;

    public AbstractContextElement(Key key) {
        this.key = key;
    }

    @Override // coroutine.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return CommonUtils.plus(this, coroutineContext);
    }

    @Override // coroutine.Element
    public final Key getKey() {
        return this.key;
    }

    @Override // coroutine.Element, coroutine.CoroutineContext
    public Element get(Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (Intrinsics.areEqual(getKey(), key)) {
            return this;
        }
        return null;
    }

    @Override // coroutine.CoroutineContext
    public CoroutineContext minusKey(Key key) {
        return CommonUtils.minusKey(this, key);
    }

    @Override // coroutine.CoroutineContext
    public final Object fold(Object initial, Function2 foldFunction) {
        // Folding visits only this element, so the function runs exactly once.
        return foldFunction.invoke(initial, this);
    }
}
