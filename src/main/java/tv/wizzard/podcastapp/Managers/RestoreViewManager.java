/*
 * Produces a TaskStackBuilder whose first intent opens the catalog on the list descriptor and
 * whose second opens the episode's detail screen, so that Back from the detail returns to that
 * list.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Views.ItemDetailActivity;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;

/**
 * Builds the screens that the playback notification reopens: the catalog, then the episode.
 */
public class RestoreViewManager {
    private static RestoreViewManager sRestoreViewManager;

    public static RestoreViewManager get() {
        if (sRestoreViewManager == null) sRestoreViewManager = new RestoreViewManager();
        return sRestoreViewManager;
    }

    public TaskStackBuilder buildBackStackFromList(ListDescriptor listDescriptor, long itemId) {
        // Returns null and builds nothing when there is no descriptor or the episode is no longer
        // in the database.
        if (listDescriptor == null || ItemManager.get().getItem(itemId) == null) return null;
        Intent catalog = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
        catalog.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, listDescriptor);
        Intent detail = new Intent(LibsynApp.getContext(), ItemDetailActivity.class);
        detail.putExtra(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, itemId);
        // The detail screen gets the descriptor under this literal key as well as the episode id.
        detail.putExtra("tv.wizzard.podcastapp.list_descriptor", listDescriptor);
        return TaskStackBuilder.create(LibsynApp.getContext()).addNextIntent(catalog).addNextIntent(detail);
    }
}
