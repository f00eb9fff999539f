/*
 * Stand-in for the Android support library's SwipeRefreshLayout (not served by any registry here):
 * a layout that calls its listener when its list, scrolled to the top, is pulled down, and shows a
 * spinner while refreshing.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private final ProgressBar mSpinner;
    private float mDownY = -1;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpinner = new ProgressBar(context);
        mSpinner.setVisibility(GONE);
        addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mSpinner.setVisibility(refreshing ? VISIBLE : GONE);
        mSpinner.bringToFront();
    }

    private boolean isRefreshing() {
        return mSpinner.getVisibility() == VISIBLE;
    }

    private boolean listAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mSpinner) return !getChildAt(i).canScrollVertically(-1);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isEnabled() && !isRefreshing()) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownY = listAtTop() ? ev.getY() : -1;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDownY >= 0
                    && ev.getY() - mDownY > 8 * ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                mDownY = -1;
                setRefreshing(true);
                if (mListener != null) mListener.onRefresh();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
