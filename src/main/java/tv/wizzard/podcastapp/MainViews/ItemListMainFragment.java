/*
 * Supplies ListMainFragment with the parts of an episode list. A loader queries the show's items
 * in the background, and an adapter draws the rows. The detail fragment and pager activity open
 * when a row is chosen.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;

import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

/**
 * The episodes of the descriptor's show.
 */
public class ItemListMainFragment extends ListMainFragment {

    @Override
    Loader<Cursor> getCursorLoader() {
        // Items are filtered by the descriptor's dest id.
        return new ItemCursorLoader(getActivity(), mListDescriptor.getDestId());
    }

    @Override
    LibsynCursorAdapter getCursorAdapter(Cursor c) {
        return new LibsynCursorAdapter(getActivity(), c);
    }

    @Override
    protected Class<?> getSecondaryFragment() {
        return ItemDetailFragment.class;
    }

    @Override
    protected Class<?> getSecondaryActivity() {
        return ItemPagerActivity.class;
    }

    /**
     * Static, so the loader holds no reference to the fragment.
     */
    private static class ItemCursorLoader extends AsyncTaskLoader<Cursor> {
        private final long mDestId;

        ItemCursorLoader(Context context, long destId) {
            super(context);
            mDestId = destId;
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = ItemManager.get().queryItems(mDestId);
            // Forces the query to run here, on the background thread; SQLite cursors defer the
            // query until they are first counted or read.
            c.getCount();
            return c;
        }
    }
}
