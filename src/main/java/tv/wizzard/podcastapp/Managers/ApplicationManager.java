/*
 * Gets the catalog app's Application record from the show stored under the catalog id resource.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The catalog app's own record: the show stored under the catalog id; none without one.
 */
public class ApplicationManager {
    private static ApplicationManager sApplicationManager;

    public static ApplicationManager get() {
        if (sApplicationManager == null) sApplicationManager = new ApplicationManager();
        return sApplicationManager;
    }

    public Application getApplication() {
        String catalogId = LibsynApp.getContext().getString(R.string.app_catalog_id);
        // An empty catalog id resource means there is no catalog record.
        if (Utils.empty(catalogId)) return null;
        // A non-numeric id makes parseLong throw, and a show not yet in the database gives null.
        Show show = ShowManager.get().getShow(Long.parseLong(catalogId));
        return show == null ? null : new Application(show.getBgUrl(), show.hasAlerts());
    }
}
