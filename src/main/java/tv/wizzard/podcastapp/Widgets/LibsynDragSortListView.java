package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose owner hears when a finger goes down on it and comes up again.
 */
public class LibsynDragSortListView extends ListView {
    public interface OnTouchListener {
        void onTouchDown();

        void onTouchUp();
    }

    private OnTouchListener mTouchListener;

    public LibsynDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchListener != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) mTouchListener.onTouchDown();
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mTouchListener.onTouchUp();
        }
        return super.dispatchTouchEvent(ev);
    }
}
