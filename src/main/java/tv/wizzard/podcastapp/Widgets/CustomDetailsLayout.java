package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The image header of a detail screen: it shrinks to the requested height as the page scrolls,
 * but never below its minimum height nor above its natural height.
 */
public class CustomDetailsLayout extends FrameLayout {
    private int mRequestedHeight = -1;

    public CustomDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestedHeight(int height) {
        mRequestedHeight = height;
    }

    public int getMinLayoutHeight() {
        return (int) (64 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mRequestedHeight >= 0 && mRequestedHeight < getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredWidth(), Math.max(getMinLayoutHeight(), mRequestedHeight));
        }
    }
}
