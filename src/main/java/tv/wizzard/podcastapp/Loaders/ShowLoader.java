/*
 * Loads a show by dest id through ShowManager on a background thread, for a loader-based screen.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowManager;

/**
 * Loads one show from the database off the main thread.
 */
public class ShowLoader extends AsyncTaskLoader<Show> {
    private final long mDestId;

    public ShowLoader(Context context, long destId) {
        super(context);
        mDestId = destId;
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh load each time loading starts, because no result is cached.
        forceLoad();
    }

    @Override
    public Show loadInBackground() {
        return ShowManager.get().getShow(mDestId);
    }
}
