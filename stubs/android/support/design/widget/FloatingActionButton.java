// Stand-in for the Android support design library's FloatingActionButton (not served by any
// registry here): a plain ImageButton, inflatable from XML layouts.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Only ImageButton behaviour: design-library attributes such as fabSize take no effect here.
 */
public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
