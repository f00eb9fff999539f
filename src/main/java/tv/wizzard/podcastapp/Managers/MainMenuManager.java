/*
 * Looks up per-position section strings in three parallel resource arrays, reading the array again
 * on every call.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.res.Resources;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Titles, superscripts and title images of the app's sections, from the resources; "" when a
 * section has none.
 */
public class MainMenuManager {
    private static MainMenuManager sMainMenuManager;

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static MainMenuManager get() {
        if (sMainMenuManager == null) sMainMenuManager = new MainMenuManager();
        return sMainMenuManager;
    }

    private String entry(int arrayId, int position) {
        Resources res = LibsynApp.getContext().getResources();
        String[] entries = res.getStringArray(arrayId);
        // A negative or too large position gives "" rather than an exception. With three entries,
        // positions 0 to 2 return entries and position 3 returns "".
        return position >= 0 && position < entries.length ? entries[position] : "";
    }

    public String getTitleForPosition(int position) {
        return entry(R.array.menu_titles, position);
    }

    public String getSuperscriptForPosition(int position) {
        return entry(R.array.menu_superscripts, position);
    }

    public String getMenuImageForPosition(int position) {
        return entry(R.array.menu_images, position);
    }
}
