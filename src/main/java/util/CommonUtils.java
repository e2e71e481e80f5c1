package util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.coroutine.context.EmptyContext;
import app.coroutine.context.FoldOperation;
import app.overlay.NotificationHelper;

import com.ralralin.kichele.SmsListenerService;

import java.io.Closeable;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

/** Starts the listener and backs the context elements' plus and minusKey. */
public abstract class CommonUtils {
    /** Starts SmsListenerService in the foreground from API 26, as onTaskRemoved does. */
    public static void startSmsListener(Context context) {
        Intent intent = new Intent(context, SmsListenerService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.startForegroundIntent(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static CoroutineContext plus(CoroutineContext left, CoroutineContext context) {
        if (context == EmptyContext.EMPTY) {
            return left;
        }
        return (CoroutineContext) context.fold(left, new FoldOperation(1));
    }

    public static CoroutineContext minusKey(Element element, Key key) {
        return Intrinsics.areEqual(element.getKey(), key) ? EmptyContext.EMPTY : element;
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
