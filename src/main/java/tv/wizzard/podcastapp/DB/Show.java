/*
 * Represents one show row, either read from a cursor or built from backend fields, and written
 * back with toValues. installShow adds the show to the user's list by giving it the next install
 * position and saving through ShowManager. hasMultipleMediaTypes queries the items table directly.
 */
package tv.wizzard.podcastapp.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import tv.wizzard.podcastapp.Managers.ShowManager;

public class Show extends BaseDBElem {
    private long mDestId;
    private long mShowId;
    private String mTitle;
    private String mUrl;
    private String mBgUrl;
    private String mWebsite;
    private boolean mHasAlerts;
    private String mSNSSubscriptionArn;
    /**
     * -1 means not installed. Installed shows hold 0 or more, in the order they were installed.
     */
    private int mInstallPosition = -1;

    public Show(long destId, long showId, String title, String url, String bgUrl, String website,
                boolean hasAlerts) {
        mDestId = destId;
        mShowId = showId;
        mTitle = title;
        mUrl = url;
        mBgUrl = bgUrl;
        mWebsite = website;
        mHasAlerts = hasAlerts;
    }

    /**
     * Reads the current row of a cursor over the shows table; every listed column must exist, or
     * getColumnIndexOrThrow throws.
     */
    Show(Cursor c) {
        this(c.getLong(c.getColumnIndexOrThrow("dest_id")), c.getLong(c.getColumnIndexOrThrow("show_id")),
                c.getString(c.getColumnIndexOrThrow("title")), c.getString(c.getColumnIndexOrThrow("url")),
                c.getString(c.getColumnIndexOrThrow("bg_url")), c.getString(c.getColumnIndexOrThrow("website")),
                c.getInt(c.getColumnIndexOrThrow("has_alerts")) != 0);
        // These two columns are not constructor parameters, so they are read after the delegated
        // constructor.
        mSNSSubscriptionArn = c.getString(c.getColumnIndexOrThrow("sns_subscription_arn"));
        mInstallPosition = c.getInt(c.getColumnIndexOrThrow("install_position"));
    }

    /**
     * Omits _id, so the values can go through an upsert keyed on dest_id.
     */
    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("dest_id", mDestId);
        v.put("show_id", mShowId);
        v.put("title", mTitle);
        v.put("url", mUrl);
        v.put("bg_url", mBgUrl);
        v.put("website", mWebsite);
        v.put("has_alerts", mHasAlerts ? 1 : 0);
        v.put("sns_subscription_arn", mSNSSubscriptionArn);
        v.put("install_position", mInstallPosition);
        return v;
    }

    @Override
    public long getLibsynId() {
        // The dest id serves as the show's libsyn id.
        return mDestId;
    }

    public long getDestId() {
        return mDestId;
    }

    public long getShowId() {
        return mShowId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public boolean hasAlerts() {
        return mHasAlerts;
    }

    public String getSNSSubscriptionArn() {
        return mSNSSubscriptionArn;
    }

    public void setSNSSubscriptionArn(String arn) {
        mSNSSubscriptionArn = arn;
    }

    public int getInstallPosition() {
        return mInstallPosition;
    }

    /**
     * Adds the show to My Shows, after those already there.
     */
    public void installShow(Activity activity) {
        // A show that is already installed keeps its position.
        if (mInstallPosition >= 0) return;
        // Takes the position after the highest one. With 0, 1 and 2 installed this gives 3. With
        // none installed, rows hold -1, so MAX is -1 and the result is 0; an empty table gives
        // NULL, which COALESCE turns into -1, also giving 0.
        mInstallPosition = (int) DatabaseUtils.longForQuery(ShowDatabase.get().getReadableDatabase(),
                "SELECT COALESCE(MAX(install_position), -1) + 1 FROM shows", null);
        ShowManager.get().updateShow(this);
    }

    public boolean hasMultipleMediaTypes() {
        // COUNT(DISTINCT) skips NULL file classes, so episodes with no class don't count as a
        // type. Two distinct classes give true.
        return DatabaseUtils.longForQuery(ShowDatabase.get().getReadableDatabase(),
                "SELECT COUNT(DISTINCT file_class) FROM items WHERE dest_id = ?",
                new String[]{Long.toString(mDestId)}) > 1;
    }
}
