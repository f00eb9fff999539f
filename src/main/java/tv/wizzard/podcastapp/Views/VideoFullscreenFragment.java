/*
 * Runs video fullscreen on top of the video detail fragment, adding an overlay with a restore
 * button, elapsed and remaining times and a seek bar. A click on the video surface fades the
 * overlay in, and any refresh that finds playback running more than 5000 ms after the last click
 * fades it out. The seek bar and the inherited play button are kept in step through
 * updateDynamicWidgets. The restore button, or a playthrough broadcast naming a different item,
 * finishes the activity.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class VideoFullscreenFragment extends VideoItemDetailFragment {

    // Time of the last touch on the video surface.
    private long mTouchTime;

    // Overlay fader.
    private FadeAnimator mOverlayAnimator;
    private ImageButton mRestoreButton;
    private LinearLayout mVideoOverlay;
    private TextView mElapsed;
    private TextView mRemaining;
    private SeekBar mSeekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mark as fullscreen transition
        mFullscreenTransition = true;

        // Watch for interruption
        IntentFilter onPlaythroughIntent = new IntentFilter(LibsynBroadcast.ACTION_PLAYTHROUGH);
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, onPlaythroughIntent, LibsynBroadcast.PERM_PRIVATE, null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Overlay & animator
        mVideoOverlay = (LinearLayout) view.findViewById(R.id.video_overlay);
        mOverlayAnimator = new FadeAnimator(getActivity(), mVideoOverlay);

        // No other animator with this implementation.
        mPlayButtonAnimator = null;

        // Disable progress drawing
        mPlayButton.disableProgressDrawing();
        // Shown at once because the base class leaves it invisible for an animator that is now
        // null.
        mPlayButton.setVisibility(View.VISIBLE);

        // Set visibility
        mOverlayAnimator.fadeOut();

        // Touch listener for fade-in
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click restarts the 5000 ms window before updateDynamicWidgets may hide the
                // overlay again.
                mOverlayAnimator.fadeIn();
                mTouchTime = System.currentTimeMillis();
            }
        });

        // Click listener for restore button
        mRestoreButton = (ImageButton) view.findViewById(R.id.restoreButton);
        mRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAfterTransition exists from Lollipop on; older versions simply finish.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAfterTransition();
                } else {
                    getActivity().finish();
                }
            }
        });

        // Controls
        mElapsed = (TextView)view.findViewById(R.id.fullscreenElapsed);
        mRemaining = (TextView)view.findViewById(R.id.fullscreenRemaining);
        mSeekBar = (SeekBar)view.findViewById(R.id.fullscreenSeekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek bar moves are copied into the play button so both controls show the same
                // position.
                mPlayButton.setProgress(progress);
                updateDynamicWidgets();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Unlike the play button's drag, no scrub hooks run here; only mScrubbing is set,
                // so refreshes during the drag read the item's position.
                mScrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mScrubbing = false;

                if (mMediaPlayerService != null) {
                    if (mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                        mMediaPlayerService.seekTo(mSeekBar.getProgress(), false);
                    }
                }
            }
        });

        // Starts the 5000 ms overlay window from view creation.
        mTouchTime = System.currentTimeMillis();
        return view;
    }


    /**
     * Returns null for item id 0, so callers must check; the id goes under the key that the base
     * onCreate reads back.
     */
    public static VideoFullscreenFragment newInstance(long itemId) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_LIST_ELEMENT_ID, itemId);

        if (itemId == 0) {
            return null;
        }

        VideoFullscreenFragment fragment = new VideoFullscreenFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        // Kill overlay if we should.
        if ((isPlaying() == true) && (System.currentTimeMillis() - mTouchTime > 5000)) {
            mOverlayAnimator.fadeOut();
        }

        // Example: duration 120 and progress 130 give -10 remaining, clamped to 0;
        // DateUtils.formatElapsedTime takes seconds, so 75 is shown as 1:15.
        int progress = getCurrentProgress();
        int remaining = getCurrentDuration() - progress;
        if (remaining < 0) {
            remaining = 0;
        }

        // Text
        if (mElapsed != null) {
            mElapsed.setText(DateUtils.formatElapsedTime(progress));
        }
        if (mRemaining != null) {
            mRemaining.setText(DateUtils.formatElapsedTime(remaining));
        }

        // Update seek bar
        if (mSeekBar != null) {
            // When the value changes, setProgress fires the listener with fromUser false, which
            // sets the play button again and runs another refresh.
            mSeekBar.setMax(getCurrentDuration());
            mSeekBar.setProgress(progress);
        }

    }

    @Override
    protected int getLayoutResId() {
        // The layout must contain the overlay, restore button, elapsed and remaining times and
        // seek bar, since onCreateView uses some of them without null checks.
        return R.layout.fragment_fullscreen_video;
    }

    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0; any id different from the shown item's, including 0,
            // closes the screen.
            long nextItem = intent.getLongExtra("playthroughItemId", 0);

            // If we have a different item, finish.
            if (mItem.getItemId() != nextItem) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAfterTransition();
                } else {
                    getActivity().finish();
                }
            }
        }
    };
}
