/*
 * Stand-in for the Android support library's ViewCompat (not served by any registry here), for the
 * SlidingUpPanelLayout aar: each call goes to the framework View.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static boolean canScrollHorizontally(View view, int direction) {
        return view.canScrollHorizontally(direction);
    }

    public static boolean canScrollVertically(View view, int direction) {
        return view.canScrollVertically(direction);
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
