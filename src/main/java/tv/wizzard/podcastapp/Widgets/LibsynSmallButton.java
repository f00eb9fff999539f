package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A small image button that shows itself inverted while what it opened is in front.
 */
public class LibsynSmallButton extends ImageButton {
    private static final ColorMatrix INVERT = new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});

    public LibsynSmallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void invert() {
        setColorFilter(new ColorMatrixColorFilter(INVERT));
    }

    public void restoreBitmap() {
        clearColorFilter();
    }
}
