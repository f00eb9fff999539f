/*
 * Stand-in for the Android support library's VelocityTrackerCompat (not served by any registry
 * here), for the SlidingUpPanelLayout aar: each call goes to the framework VelocityTracker.
 */
package android.support.v4.view;

import android.view.VelocityTracker;

public class VelocityTrackerCompat {
    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getXVelocity(pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getYVelocity(pointerId);
    }
}
