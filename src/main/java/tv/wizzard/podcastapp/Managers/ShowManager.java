/*
 * Reads and writes rows of the shows table, keyed by dest_id, through the shared ShowDatabase.
 * getShow closes its cursor itself, while getShows and queryMyShows return open cursors that
 * callers must close.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.ContentValues;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;

public class ShowManager {
    private static ShowManager sShowManager;

    public static ShowManager get() {
        if (sShowManager == null) sShowManager = new ShowManager();
        return sShowManager;
    }

    public Show getShow(long destId) {
        ShowDatabase.ShowCursor c = new ShowDatabase.ShowCursor(ShowDatabase.get().getReadableDatabase()
                .query("shows", null, "dest_id = ?", new String[]{Long.toString(destId)}, null, null, null));
        try {
            // Null when no show has that destination, and the cursor is closed either way.
            return c.moveToFirst() ? c.getShow() : null;
        } finally {
            c.close();
        }
    }

    public ShowDatabase.ShowCursor getShows() {
        // Every show, sorted by title.
        return new ShowDatabase.ShowCursor(ShowDatabase.get().getReadableDatabase()
                .query("shows", null, null, null, null, null, "title"));
    }

    /**
     * The shows installed in My Shows whose title contains the filter.
     */
    public ShowDatabase.ShowCursor queryMyShows(String filter) {
        // A negative install_position marks a show that is not installed. Rows come back in
        // install order, and an empty filter becomes %% and matches every non-null title.
        return new ShowDatabase.ShowCursor(ShowDatabase.get().getReadableDatabase().query("shows", null,
                "install_position >= 0 AND title LIKE ?", new String[]{"%" + filter + "%"},
                null, null, "install_position"));
    }

    public void updateShow(Show show) {
        // Overwrites every column from toValues on the row with the show's dest_id, and inserts
        // nothing when no row matches.
        ShowDatabase.get().getWritableDatabase().update("shows", show.toValues(), "dest_id = ?",
                new String[]{Long.toString(show.getDestId())});
    }

    /**
     * Stores a show as the backend sends it, keeping the device's subscription and install place.
     */
    public void saveFromBackend(ContentValues values) {
        ShowDatabase.get().upsert("shows", "dest_id", values);
    }
}
