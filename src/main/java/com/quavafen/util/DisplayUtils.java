/*
 * Screen helpers: the navigation bar height from the platform's dimension resource, hiding the
 * soft keyboard for the focused view, and converting dp to pixels.
 */
package com.quavafen.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Height of the system navigation bar in pixels, 0 when the system has no such dimension.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // Looks up the platform's dimen by name; getIdentifier returns 0 when the system has no
        // such resource.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Hides the keyboard of the view that has the focus; does nothing without a focused view.
     */
    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The focused view's window token names the window whose keyboard is closed; flag
                // 0 sets no extra hide conditions.
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    public static int dip2px(float dp) {
        // Uses the system display metrics, so no context is needed. Example: 10dp at density 2.75
        // is 27.5, which rounds to 28.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
