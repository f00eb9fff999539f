/*
 * Reads and writes episode rows in the items table through the shared ShowDatabase. Single lookups
 * go through first, which always closes its cursor, while queryItems hands an open cursor to the
 * caller. updateItem announces each write with an ACTION_DB_ITEM_UPDATED broadcast so that screens
 * can refresh.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.ContentValues;
import android.os.Bundle;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/**
 * Episodes in the database; a show's list is newest first.
 */
public class ItemManager {
    private static ItemManager sItemManager;

    public static ItemManager get() {
        if (sItemManager == null) sItemManager = new ItemManager();
        return sItemManager;
    }

    /**
     * Returns the first row, or null when the query matched nothing, and closes the cursor in both
     * cases, even if getItem throws.
     */
    private static Item first(ShowDatabase.ItemCursor c) {
        try {
            return c.moveToFirst() ? c.getItem() : null;
        } finally {
            c.close();
        }
    }

    public Item getItem(long itemId) {
        return first(new ShowDatabase.ItemCursor(ShowDatabase.get().getReadableDatabase().query("items",
                null, "item_id = ?", new String[]{Long.toString(itemId)}, null, null, null)));
    }

    /**
     * Sorted newest first with a limit of 1, so only the latest audio episode of the show is read
     * and video rows are passed over.
     */
    public Item getNewestAudioItem(long destId) {
        return first(new ShowDatabase.ItemCursor(ShowDatabase.get().getReadableDatabase().query("items",
                null, "dest_id = ? AND file_class = 'audio'", new String[]{Long.toString(destId)},
                null, null, "release_date DESC", "1")));
    }

    /**
     * The cursor stays open, so the caller must close it.
     */
    public ShowDatabase.ItemCursor queryItems(long destId) {
        return new ShowDatabase.ItemCursor(ShowDatabase.get().getReadableDatabase().query("items",
                null, "dest_id = ?", new String[]{Long.toString(destId)}, null, null, "release_date DESC"));
    }

    public void updateItem(Item item) {
        ShowDatabase.get().getWritableDatabase().update("items", item.toValues(), "item_id = ?",
                new String[]{Long.toString(item.getItemId())});
        // The broadcast goes out whether or not a row matched the update, and it carries the id
        // under itemId.
        Bundle extras = new Bundle();
        extras.putLong("itemId", item.getItemId());
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast(LibsynBroadcast.ACTION_DB_ITEM_UPDATED, extras);
    }

    /**
     * Stores an episode as the backend sends it; the device's own columns of a known episode
     * (favourite, position, download, new flag) are kept.
     */
    public void saveFromBackend(ContentValues values) {
        ShowDatabase.get().upsert("items", "item_id", values);
    }
}
