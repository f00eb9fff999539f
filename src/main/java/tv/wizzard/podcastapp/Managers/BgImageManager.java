/*
 * Keeps one image view and one background URL, and reloads the image whenever either is set, so
 * the two can be set in any order.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * Loads the background image of the screen in front into its image view.
 */
public class BgImageManager {
    private static BgImageManager sBgImageManager;
    private LibsynImageView mImageView;
    private String mBgUrl;

    public static BgImageManager get() {
        if (sBgImageManager == null) sBgImageManager = new BgImageManager();
        return sBgImageManager;
    }

    public void setImageView(LibsynImageView imageView) {
        mImageView = imageView;
        load();
    }

    public void setBgUrl(String url) {
        mBgUrl = url;
        load();
    }

    private void load() {
        // Nothing loads until both are present, and an empty URL leaves the current image as it
        // is.
        if (mImageView != null && !Utils.empty(mBgUrl)) {
            // Requested at 1024 by 1024, showing solid gray while loading or on error.
            mImageView.imageLoadUrl(LibsynApp.getContext(), mBgUrl, 1024, 1024,
                    R.color.solid_gray, R.color.solid_gray);
        }
    }
}
