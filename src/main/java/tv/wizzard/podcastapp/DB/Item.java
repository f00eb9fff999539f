/*
 * Wraps one row of the items table as a map of column values. Typed getters read the map and turn
 * missing numbers into 0, and toValues turns it back into values for writing. Setters change only
 * the in-memory copy; FavoritesManager, for one, then saves it through ItemManager.updateItem.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * An episode. Durations and positions are in seconds.
 */
public class Item extends BaseDBElem {
    /**
     * Keyed by column name: integer columns hold Long, and all other columns hold String or null.
     */
    private final ContentValues mValues = new ContentValues();

    /**
     * Copies the cursor's current row, so the cursor must already be positioned on a row.
     */
    Item(Cursor c) {
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Columns that are not integers (text, null, float) go in as strings.
            if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) mValues.put(c.getColumnName(i), c.getLong(i));
            else mValues.put(c.getColumnName(i), c.getString(i));
        }
        // Dropping the row id keeps toValues from writing a primary key, so the values suit an
        // upsert keyed on item_id.
        mValues.remove("_id");
    }

    public ContentValues toValues() {
        // Returns a copy, so callers can change it without touching this item.
        return new ContentValues(mValues);
    }

    private String str(String key) {
        return mValues.getAsString(key);
    }

    private long num(String key) {
        Long l = mValues.getAsLong(key);
        // A missing or null column reads as 0.
        return l == null ? 0 : l;
    }

    @Override
    public long getLibsynId() {
        return getItemId();
    }

    public long getItemId() {
        return num("item_id");
    }

    public long getDestId() {
        return num("dest_id");
    }

    public String getTitle() {
        return str("title");
    }

    /**
     * "audio", "video", "pdf"; anything else is text.
     */
    public String getFileClass() {
        // A missing or empty class falls back to "text".
        return Utils.empty(str("file_class")) ? "text" : str("file_class");
    }

    /**
     * The downloaded file when there is one, else the remote media.
     */
    public Uri getPlaybackUri() {
        // A local path wins: with downloaded set, the file URI is returned even if url is also
        // set. With neither set, the result is null.
        if (!Utils.empty(getDownloaded())) return Uri.fromFile(new File(getDownloaded()));
        return Utils.empty(str("url")) ? null : Uri.parse(str("url"));
    }

    public String getUrl() {
        return str("url");
    }

    public Uri getBonusPlaybackUri() {
        return Utils.empty(getBonus()) ? null : Uri.parse(getBonus());
    }

    public String getThumb() {
        return str("thumb");
    }

    public String getCommentUrl() {
        return str("comment_url");
    }

    public String getBonus() {
        return str("bonus");
    }

    public String getPdf() {
        return str("pdf");
    }

    public String getWallpaper() {
        return str("wallpaper");
    }

    public String getPermalink() {
        return str("permalink");
    }

    public String getDownloaded() {
        return str("downloaded");
    }

    public void setDownloaded(String path) {
        mValues.put("downloaded", path);
    }

    public boolean isStar() {
        return num("star") != 0;
    }

    public void setStar(boolean star) {
        mValues.put("star", star ? 1 : 0);
    }

    public String getBodyDirty() {
        return str("body");
    }

    public String getReleased() {
        return str("released");
    }

    public int getDuration() {
        // Narrowed from the stored long.
        return (int) num("duration");
    }

    public int getLastPlayed() {
        return (int) num("last_played");
    }

    public void setLastPlayed(int seconds) {
        mValues.put("last_played", seconds);
    }

    public void setIsNew(boolean isNew) {
        mValues.put("is_new", isNew ? 1 : 0);
    }

    /**
     * A premium episode stays locked unless the logged-in account has premium access.
     */
    public boolean locked() {
        // Example: premium 1 with a logged-in account lacking premium is locked, and premium 0 is
        // never locked.
        return num("premium") != 0 && !(LoginFragment.isLoggedIn() && LoginFragment.hasPremium());
    }
}
