// Stand-in for the app-UI engine's text field view (no such engine runs here).
package J;

import android.content.Context;
import android.view.View;

public class s_2 extends View {
    public s_2(Context context) {
        super(context);
    }
}
