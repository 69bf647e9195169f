package sc.yoahpo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that fades in when it is shown. The visibility itself changes at once, so
 * getVisibility() is right straight after setVisibility.
 */
public class CustomVisibilityTextView extends TextView {
    public CustomVisibilityTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        boolean show = visibility == VISIBLE && getVisibility() != VISIBLE;
        super.setVisibility(visibility);
        if (show) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200);
        }
    }
}
