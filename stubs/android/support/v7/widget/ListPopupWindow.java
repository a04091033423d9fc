// Stand-in for the Android support library's ListPopupWindow (not served by any registry here):
// the platform ListPopupWindow already does what the app uses (setAnchorView, setAdapter,
// setOnItemClickListener, show, dismiss).
package android.support.v7.widget;

import android.content.Context;

public class ListPopupWindow extends android.widget.ListPopupWindow {
    public ListPopupWindow(Context context) {
        super(context);
    }
}
