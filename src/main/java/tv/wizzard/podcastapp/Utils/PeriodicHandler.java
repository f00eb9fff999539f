/*
 * Repeats a callback by reposting one Runnable on a Handler bound to the constructing thread's
 * looper. The first call comes one interval after startUpdates.
 */
package tv.wizzard.podcastapp.Utils;

import android.os.Handler;

/**
 * Calls back on the main looper every given number of milliseconds until stopped.
 */
public class PeriodicHandler {
    public interface PeriodicCallbacks {
        void onPeriodicUpdate();
    }

    private final PeriodicCallbacks mCallbacks;
    private final Handler mHandler = new Handler();
    private int mInterval;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Reposting before the callback lets a callback that calls stopUpdates remove the tick
            // that was just posted.
            mHandler.postDelayed(this, mInterval);
            mCallbacks.onPeriodicUpdate();
        }
    };

    public PeriodicHandler(PeriodicCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void startUpdates(int ms) {
        // Clearing first keeps a second start from running two chains of ticks.
        stopUpdates();
        mInterval = ms;
        mHandler.postDelayed(mTick, ms);
    }

    public void stopUpdates() {
        mHandler.removeCallbacks(mTick);
    }
}
