/*
 * Gives fixed skip settings from a lazily created shared instance: 30 seconds in both directions
 * and a drawable for each button.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.R;

/**
 * The skip back and ahead intervals, in seconds, and their button images.
 */
public class SkipManager {
    private static SkipManager sSkipManager;

    public static SkipManager get() {
        if (sSkipManager == null) sSkipManager = new SkipManager();
        return sSkipManager;
    }

    /**
     * Both intervals are constants, so changing one means changing the code here.
     */
    public int getAheadInterval() {
        return 30;
    }

    public int getBackInterval() {
        return 30;
    }

    public int getAheadImageResource() {
        return R.drawable.ic_skip_ahead;
    }

    public int getBackImageResource() {
        return R.drawable.ic_skip_back;
    }
}
