package app.overlay;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralralin.kichele.FloatingOverlayActivity;
import com.ralralin.kichele.FloatingOverlayService;

import java.util.List;

/**
 * Both kinds behave the same: each tap flips the category list between VISIBLE (0) and GONE (8).
 */
public final class CategoryToggleListener implements View.OnClickListener {
    public final int kind;
    public final LinearLayout linearLayout;
    public final TextView textView;

    public CategoryToggleListener(LinearLayout linearLayout, TextView textView, int kind) {
        this.kind = kind;
        this.linearLayout = linearLayout;
        this.textView = textView;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                List<CategoryItem> list = FloatingOverlayActivity.DEFAULT_CATEGORIES;
                // GONE also frees the layout space, unlike INVISIBLE.
                if (linearLayout.getVisibility() == 0) {
                    linearLayout.setVisibility(8);
                    // The label text differs between the two states so it matches the list's
                    // visibility.
                    textView.setText("\ud83c\udff7\ufe0f Categorize \u25be");
                    return;
                } else {
                    linearLayout.setVisibility(0);
                    textView.setText("\ud83c\udff7\ufe0f Categorize \u25b4");
                    return;
                }
            default:
                List<CategoryItem2> list2 = FloatingOverlayService.CATEGORIES;
                if (linearLayout.getVisibility() == 0) {
                    linearLayout.setVisibility(8);
                    textView.setText("\ud83c\udff7\ufe0f Categorize \u25be");
                    return;
                } else {
                    linearLayout.setVisibility(0);
                    textView.setText("\ud83c\udff7\ufe0f Categorize \u25b4");
                    return;
                }
        }
    }
}
