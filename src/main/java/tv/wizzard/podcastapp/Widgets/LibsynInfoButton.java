package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A checkable button whose callback decides whether a click changes its state.
 */
public class LibsynInfoButton extends Button implements View.OnClickListener {
    public interface CheckChangedCallback {
        boolean allowCheckChange(boolean checked);
    }

    private CheckChangedCallback mCallback;
    private boolean mChecked;

    public LibsynInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setCheckChangedCallback(CheckChangedCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View view) {
        if (mCallback == null || mCallback.allowCheckChange(!mChecked)) {
            mChecked = !mChecked;
            setSelected(mChecked);
        }
    }
}
