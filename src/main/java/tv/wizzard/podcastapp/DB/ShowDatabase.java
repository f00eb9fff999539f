/*
 * Holds the one SQLiteOpenHelper for podcast.db and creates both tables on first open. It also
 * offers a keyed upsert and cursor wrappers that turn the current row into a Show or an Item.
 * Shows are unique by dest_id and items by item_id, and items link to their show through dest_id.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.wizzard.podcastapp.LibsynApp;

/**
 * The app's database: the shows and their episodes.
 */
public class ShowDatabase extends SQLiteOpenHelper {
    private static ShowDatabase sDatabase;

    /**
     * Synchronized so two threads can't each create a helper. It uses the app context, so
     * LibsynApp.onCreate must have run first.
     */
    public static synchronized ShowDatabase get() {
        if (sDatabase == null) sDatabase = new ShowDatabase(LibsynApp.getContext());
        return sDatabase;
    }

    private ShowDatabase(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising the version alone won't change the
        // tables.
        super(context, "podcast.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // install_position defaults to -1, the not-installed mark.
        db.execSQL("CREATE TABLE shows (_id INTEGER PRIMARY KEY AUTOINCREMENT, dest_id INTEGER UNIQUE, "
                + "show_id INTEGER, title TEXT, url TEXT, bg_url TEXT, website TEXT, has_alerts INTEGER, "
                + "sns_subscription_arn TEXT, install_position INTEGER DEFAULT -1)");
        // For inserted rows that leave these columns out, star and last_played start at 0 and
        // is_new at 1.
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER UNIQUE, "
                + "dest_id INTEGER, title TEXT, file_class TEXT, url TEXT, thumb TEXT, comment_url TEXT, "
                + "bonus TEXT, pdf TEXT, wallpaper TEXT, permalink TEXT, body TEXT, released TEXT, "
                + "release_date INTEGER, duration INTEGER, premium INTEGER, downloaded TEXT, "
                + "star INTEGER DEFAULT 0, last_played INTEGER DEFAULT 0, is_new INTEGER DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Updates the row whose key column matches the values', or inserts it when there is none; the
     * columns the values leave out keep what they hold.
     */
    public void upsert(String table, String key, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // Example: values with item_id 42 update the row whose item_id is 42. If no row matches,
        // update returns 0 and the values are inserted as a new row.
        if (db.update(table, values, key + " = ?", new String[]{values.getAsString(key)}) == 0) {
            db.insert(table, null, values);
        }
    }

    public static class ShowCursor extends CursorWrapper {
        public ShowCursor(Cursor cursor) {
            super(cursor);
        }

        public Show getShow() {
            // Returns null instead of throwing when the cursor is not on a row, e.g. an empty
            // result before moveToFirst.
            if (isBeforeFirst() || isAfterLast()) return null;
            return new Show(this);
        }
    }

    public static class ItemCursor extends CursorWrapper {
        public ItemCursor(Cursor cursor) {
            super(cursor);
        }

        public Item getItem() {
            if (isBeforeFirst() || isAfterLast()) return null;
            return new Item(this);
        }
    }
}
