/*
 * Immutable holder for the catalog app's background image URL and alert flag, built by
 * ApplicationManager from the stored show.
 */
package tv.wizzard.podcastapp.DB;

/**
 * The catalog app's own record.
 */
public class Application {
    private final String mBgUrl;
    private final boolean mHasAlerts;

    public Application(String bgUrl, boolean hasAlerts) {
        mBgUrl = bgUrl;
        mHasAlerts = hasAlerts;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public boolean hasAlerts() {
        return mHasAlerts;
    }
}
