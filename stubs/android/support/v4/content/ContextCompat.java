// Stand-in for the Android support library's ContextCompat (not served by any registry here):
// only getColor, answered by the platform Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    private ContextCompat() {
    }

    /** The color of a color resource, in the context's theme. */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
