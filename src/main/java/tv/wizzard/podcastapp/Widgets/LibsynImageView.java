package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import tv.wizzard.podcastapp.LibsynApp;

public class LibsynImageView extends ImageView {
    public LibsynImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the image at that url at most w x h, showing the placeholder meanwhile and the error
     * image when it fails.
     */
    public void imageLoadUrl(Context context, String url, int w, int h, int placeholderRes, int errorRes) {
        Glide.with(LibsynApp.getContext())
                .load(url)
                .override(w, h)
                .fitCenter()
                .placeholder(placeholderRes)
                .error(errorRes)
                .into(this);
    }
}
