package tv.wizzard.podcastapp.Widgets;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
}
