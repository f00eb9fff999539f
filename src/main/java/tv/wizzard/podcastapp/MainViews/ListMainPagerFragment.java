package tv.wizzard.podcastapp.MainViews;

/**
 * A pager of lists; its pages hear when they are turned to.
 */
public abstract class ListMainPagerFragment extends MainFragment {
    /**
     * For pages that react when the pager turns to them.
     */
    public interface pageTurned {
        void onPagerPageChanged();
    }
}
