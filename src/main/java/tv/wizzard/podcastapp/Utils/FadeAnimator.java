/*
 * Runs 300 ms alpha animations on one view and switches its visibility around them.
 */
package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.view.View;

/**
 * Fades a view in (visible) or out (invisible).
 */
public class FadeAnimator {
    private final View mView;

    public FadeAnimator(Context context, View view) {
        mView = view;
    }

    public void fadeIn() {
        // Cancelling first stops a running fade-out. Its end action runs only when an animation
        // ends normally, so it never hides the view.
        mView.animate().cancel();
        mView.setVisibility(View.VISIBLE);
        mView.animate().alpha(1f).setDuration(300).start();
    }

    public void fadeOut() {
        mView.animate().cancel();
        mView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                mView.setVisibility(View.INVISIBLE);
            }
        }).start();
    }
}
