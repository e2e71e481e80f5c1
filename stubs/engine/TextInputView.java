// Stand-in for the app-UI engine's text field view (no such engine runs here).
package engine;

import android.content.Context;
import android.view.View;

public class TextInputView extends View {
    public TextInputView(Context context) {
        super(context);
    }
}
