// Stand-in for androidx.core's ContextCompat and ActivityCompat helpers (not served under this name).
package a;

import android.app.Activity;
import android.content.Context;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public abstract class a_2 {
    public static int j(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void G(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void k(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
