package tv.wizzard.podcastapp.Managers;

/**
 * Sharing that outlives the screen; nothing is held between screens yet.
 */
public class LibsynShareManager {
    /**
     * Called as an activity stops. Nothing is held, so there is nothing to release.
     */
    public void activityStopping() {
    }
}
