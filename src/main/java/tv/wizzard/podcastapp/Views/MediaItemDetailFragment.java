/*
 * Wraps the shown item in a PlaybackItem on creation and, once the view exists, connects a
 * combined play/scrub button plus skip-back, skip-ahead, previous and next buttons to the
 * MediaPlayerService. Each of these handlers ends in updateDynamicWidgets, and updateDisplay and
 * serviceBound call it as well. It reads progress and duration, redraws the play button only when
 * the service's state for this item changes, and greys previous/next when not playing. Subclasses
 * receive hooks for scrub start and end and for playback initiated, started and stopped. Two
 * receivers registered in onCreate and removed in onDestroy refresh the playback URI after a
 * database update and the skip icons after a skip-setting change.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

/**
 * Subclasses supply the layout and the five hooks; the hooks are called from the scrub and click
 * listeners and from state changes detected in updateDynamicWidgets.
 */
abstract public class MediaItemDetailFragment extends ItemDetailFragment {

    private static final String TAG = MediaItemDetailFragment.class.getSimpleName();

    // Playback support
    protected PlaybackItem mPlaybackItem;
    /**
     * May be absent from a layout; most uses check for null before touching it.
     */
    protected LibsynPlayButton mPlayButton;
    protected ImageButton mBack30;
    protected ImageButton mForward30;
    protected ImageButton mMediaNext;
    protected ImageButton mMediaPrev;
    /**
     * Fades the play button in on resume and out on pause; stays null when the layout has no play
     * button, and a subclass may clear it to turn the fading off.
     */
    protected FadeAnimator mPlayButtonAnimator;

    // Scrubbing and last known playback state
    protected boolean mScrubbing;
    /**
     * Last state drawn on the play button; updateDynamicWidgets redraws only when the service
     * reports a value different from this, starting from -1.
     */
    int mPreviousState = -1;

    /**
     * Called when a drag on the play button's scrubber begins, after mScrubbing has been set.
     */
    abstract protected void onStartScrub();
    /**
     * Called when the drag ends, before any seek is sent to the service.
     */
    abstract protected void onEndScrub();
    /**
     * Called from updateDynamicWidgets only on a change into PLAYING.
     */
    abstract protected void playbackStarted();
    /**
     * Called from updateDynamicWidgets only on a change into STOPPED or PAUSED.
     */
    abstract protected void playbackStopped();
    /**
     * Called when the play button is clicked while not playing, before the URI is reset and play
     * is requested.
     */
    abstract protected void playbackInitiated();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mItem and mShow are read after super.onCreate; if either is null no PlaybackItem is
        // made, and the click handlers then return early.
        super.onCreate(savedInstanceState);

        // If playable, make playback item
        if (getArguments() != null) {
            // The id must be present in the arguments as a Long, because the cast unboxes it.
            long elementId = (long) getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
            ListDescriptor listDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.list_descriptor");

            // If we are playable, create the playback item
            if ((mItem != null) && (mShow != null)) {
                // Type 1 is used here; the click handler chooses the bonus URI only for type 2,
                // and onMediaPlayerConnected matches on type as well as id. The audio flag is true
                // only when the file class equals "audio" exactly.
                mPlaybackItem = new PlaybackItem(1,
                                                mItem.getPlaybackUri(),
                                                elementId,
                                                mItem.getFileClass().equals("audio"),
                                                mShow.getTitle(),
                                                mItem.getTitle(),
                                                mItem.getThumb(),
                                                listDescriptor);
            }
        } else {
            mPlaybackItem = null;
        }

        // Register for broadcasts
        IntentFilter onDbInitComplete = new IntentFilter(LibsynBroadcast.ACTION_DB_UPDATE_COMPLETE);
        // Both receivers require the app's private permission of the sender and stay registered on
        // the activity until onDestroy.
        getActivity().registerReceiver(mOnDbUpdateCompleteNotification, onDbInitComplete, LibsynBroadcast.PERM_PRIVATE, null);
        IntentFilter onSkipChanged = new IntentFilter(LibsynBroadcast.ACTION_SKIP_CHANGED);
        getActivity().registerReceiver(mOnSkipChanged, onSkipChanged, LibsynBroadcast.PERM_PRIVATE, null);
    }

    @Override
    public void onMediaPlayerConnected(MediaPlayerService service) {
        super.onMediaPlayerConnected(service);

        // We may req. a new item
        if (mMediaPlayerService != null) {
            // When the service already holds an item with the same associated id and type, its
            // instance replaces the one from onCreate, so later progress and state queries use the
            // live item; otherwise the local item is kept.
            PlaybackItem newItem = mMediaPlayerService.getPlaybackItem();
            if (((newItem != null) &&
                 (mPlaybackItem != null) &&
                 (mPlaybackItem.getAssociatedItemId() == newItem.getAssociatedItemId()))
                && (mPlaybackItem.getType() == newItem.getType())) {

                // We want to use the MediaPlayerService's item because it is more up to date
                mPlaybackItem = mMediaPlayerService.getPlaybackItem();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister intent from upstream.
        getActivity().unregisterReceiver(mOnDbUpdateCompleteNotification);
        // Matches the two registrations made in onCreate on the same activity.
        getActivity().unregisterReceiver(mOnSkipChanged);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fade-in is posted 500 ms later on this thread's looper; the check inside is needed
        // because the animator is null without a play button or after a subclass clears it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
             public void run() {
                 if (mPlayButtonAnimator != null) {
                     mPlayButtonAnimator.fadeIn();
                 }
            }
         }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Starts invisible and is shown only by the animator's fadeIn from onResume.
        mPlayButton = (LibsynPlayButton) rootView.findViewById(R.id.playImageButton);
        if (mPlayButton != null) {
            mPlayButton.setVisibility(View.INVISIBLE);
            mPlayButtonAnimator = new FadeAnimator(LibsynApp.getContext(), mPlayButton);
        }
        // Each of these four buttons may be missing from a layout, so a listener is attached only
        // when the view is found.
        mBack30 = (ImageButton) rootView.findViewById(R.id.mediaBack30);
        mForward30 = (ImageButton) rootView.findViewById(R.id.mediaForward30);
        mMediaPrev = (ImageButton) rootView.findViewById(R.id.mediaPrev);
        mMediaNext = (ImageButton) rootView.findViewById(R.id.mediaNext);


        if (mPlayButton != null) {
            mPlayButton.setOnPlayButtonChangeListener(new LibsynPlayButton.OnPlayButtonChangeListener() {
                @Override
                public void onTouchDown(LibsynPlayButton button) {
                    // While a finger is on the play button, swiping in an enclosing
                    // ItemPagerActivity is turned off so a scrub drag does not change pages;
                    // onTouchUp turns it back on.
                    Object parent = FragmentUtils.getParent(MediaItemDetailFragment.this, null);
                    if (parent instanceof ItemPagerActivity) {
                        ItemPagerActivity pagerActivity = (ItemPagerActivity) parent;
                        pagerActivity.setSwipeEnabled(false);
                    }
                }

                @Override
                public void onTouchUp(LibsynPlayButton button) {
                    // Renable swiping.
                    Object parent = FragmentUtils.getParent(MediaItemDetailFragment.this, null);
                    if (parent instanceof ItemPagerActivity) {
                        ItemPagerActivity pagerActivity = (ItemPagerActivity) parent;
                        pagerActivity.setSwipeEnabled(true);
                    }
                }

                @Override
                public void onProgressChanged(LibsynPlayButton button, int progress, boolean fromTouch) {
                    // Every progress change is stored as the item's last-played position, which
                    // getCurrentProgress returns while scrubbing or when not playing.
                    if (mItem != null) {
                        mItem.setLastPlayed(progress);
                    }
                    updateDynamicWidgets();
                }

                @Override
                public void onStartTrackingTouch(LibsynPlayButton button) {
                    // While true, getCurrentProgress ignores the service's position, so refreshes
                    // during the drag don't pull the scrubber back.
                    mScrubbing = true;
                    onStartScrub();
                }

                @Override
                public void onStopTrackingTouch(LibsynPlayButton button) {
                    mScrubbing = false;
                    onEndScrub();

                    // When not playing, no seek is sent; the dragged position stays on the
                    // scrubber and is passed to play on the next click.
                    if (isPlaying()) {
                        mMediaPlayerService.seekTo(mPlayButton.getProgress(), false);
                    }
                }
            });

            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing happens without a show, a bound service or a playback item.
                    if (mShow == null) {
                        return;
                    }

                    if ((mMediaPlayerService == null) || (mPlaybackItem == null)) {
                        return;
                    }

                    if (isPlaying()) {
                        mMediaPlayerService.pause();
                    } else {
                        playbackInitiated();

                        // Set URI
                        if (mItem != null) {
                            // Type 2 takes the bonus URI and every other type the regular one.
                            if (mPlaybackItem.getType() == 2) {
                                mPlaybackItem.setUri(mItem.getBonusPlaybackUri());
                            } else {
                                mPlaybackItem.setUri(mItem.getPlaybackUri());
                            }
                        }

                        // Play starts from the scrubber's position, so a position chosen while
                        // stopped is kept.
                        mMediaPlayerService.play(mPlaybackItem, mPlayButton.getProgress());
                    }
                    updateDynamicWidgets();
                }
            });
        }

        if (mBack30 != null) {
            // The icon comes from SkipManager here and from mOnSkipChanged after a setting change;
            // the interval is read again on each click.
            mBack30.setImageResource( SkipManager.get().getBackImageResource());
            mBack30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mShow == null) {
                        return;
                    }

                    if (mMediaPlayerService == null) {
                        return;
                    }

                    // Example: at 100 with a back interval of 30 the new position is 70; at 20 the
                    // result -10 is clamped to 0.
                    int progress = getCurrentProgress();
                    progress -= SkipManager.get().getBackInterval();
                    if (progress < 0) {
                        progress = 0;
                    }

                    // mScrubbing is held true only around the update so the refresh reads the
                    // item's stored position rather than the service's not yet sought one.
                    mScrubbing = true;
                    mPlayButton.setProgress(progress);
                    updateDynamicWidgets();
                    mScrubbing = false;

                    // The seek is sent only when the service is playing or paused on this item;
                    // otherwise only the displayed position changes.
                    if (mMediaPlayerService != null) {
						if (mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
	                        mMediaPlayerService.seekTo(mPlayButton.getProgress(), false);
						}
                    }
                }
            });
        }
        if (mForward30 != null) {
            mForward30.setImageResource( SkipManager.get().getAheadImageResource());
            mForward30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mShow == null) {
                        return;
                    }

                    if (mMediaPlayerService == null) {
                        return;
                    }

                    // Example: at 100 with an ahead interval of 30 and a duration of 120, the
                    // result 130 is clamped to 120.
                    int progress = getCurrentProgress();
                    int duration = getCurrentDuration();
                    progress += SkipManager.get().getAheadInterval();
                    if (progress > duration) {
                        progress = duration;
                    }

                    // Same short scrubbing window as the back button, followed by a seek if this
                    // item is playing or paused.
                    mScrubbing = true;
                    mPlayButton.setProgress(progress);
                    updateDynamicWidgets();
                    mScrubbing = false;

                    if (mMediaPlayerService != null) {
						if (mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
	                        mMediaPlayerService.seekTo(mPlayButton.getProgress(), false);
						}
                    }
                }
            });
        }

        if (mMediaPrev != null) {
            mMediaPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMediaPlayerService == null) {
                        return;
                    }

                    // Previous and next act only while this item is playing; doPlaythrough gets
                    // false from this button and true from the next button as its first argument.
                    if (isPlaying()) {
                        mMediaPlayerService.doPlaythrough(false, false);
                    }
                }
            });
        }
        if (mMediaNext != null) {
            mMediaNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMediaPlayerService == null) {
                        return;
                    }

                    if (isPlaying()) {
                        mMediaPlayerService.doPlaythrough(true, false);
                    }
                }
            });
        }

        // Draws the initial state before the view is returned.
        updateDisplay();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayButtonAnimator != null) {
            mPlayButtonAnimator.fadeOut();
        }
    }

    /**
     * Both checks concern this fragment's PlaybackItem and report false while no service is bound.
     */
    protected boolean isPlaying() {
        if (mMediaPlayerService != null) {
            return mMediaPlayerService.isPlaying(mPlaybackItem);
        }
        return false;
    }
    protected boolean isPreparing() {
        if (mMediaPlayerService != null) {
            return mMediaPlayerService.isPreparing(mPlaybackItem);
        }
        return false;
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        // If there is no show, bail.
        if ((mShow == null) || (mPlaybackItem == null)) {
            return;
        }

        // Update controls
        int progress = getCurrentProgress();
        int duration = getCurrentDuration();

        // Update scrubbers
        if (mPlayButton != null) {
            // The scrubber's range is the item's duration, and its position follows the service
            // while playing and the stored position otherwise.
            mPlayButton.setMax(duration);
            mPlayButton.setProgress(progress);
        }

        // Update play button
        if ((mPlayButton != null) && (mMediaPlayerService != null)) {
            // A locked item shows the lock icon and disables the button whatever the playback
            // state.
            if ((mItem != null) && (mItem.locked())) {
                // Item is locked
                mPlayButton.setImageResource(R.drawable.ic_premium_lock);
                mPlayButton.setEnabled(false);
            } else {
                mPlayButton.setEnabled(true);
                // States handled: playing, stopped and paused, preparing; anything else is
                // recorded without redrawing.
                int state = mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem);

                // New state
                if (state != mPreviousState) {
                    // Images, scrub permission and hooks change only on a state transition, so
                    // each hook fires once per change rather than on every refresh.
                    switch (state) {
                        case MediaPlayerService.PLAYING:
                            // Playing
                            mPlayButton.setImageResource(R.drawable.ic_pause_hires);
                            mPlayButton.setScrubEnabled(true);
                            playbackStarted();
                            break;
                        case MediaPlayerService.STOPPED:
                        case MediaPlayerService.PAUSED:
                            // Stopped
                            mPlayButton.setImageResource(R.drawable.ic_play);
                            mPlayButton.setScrubEnabled(false);
                            playbackStopped();
                            break;
                        case MediaPlayerService.PREPARING:
                            // Preparing
                            if (!(mPlayButton.getDrawable() instanceof AnimationDrawable)) {
                                AnimationDrawable loadingImage = (AnimationDrawable) LibsynApp.getContext().getResources().getDrawable(R.drawable.spinner);
                                mPlayButton.setImageDrawable(loadingImage);
                                mPlayButton.setScrubEnabled(false);
                                loadingImage.start();
                            }
                            break;
                        default:
                            // Ignore
                            break;
                    }
                    // Recorded for every state, including ignored ones, so that a later known
                    // state counts as a change.
                    mPreviousState = state;
                }
            }
        }

        // Update prev and next
        if (mMediaPrev != null) {
            // Drawn black while this item plays and gray otherwise, matching the click handlers,
            // which act only while playing.
            if (isPlaying()) {
                mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.black));
            } else {
                mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
            }
        }
        if (mMediaNext != null) {
            if (isPlaying()) {
                mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.black));
            } else {
                mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
            }
        }
    }

    @Override
    protected void updateDisplay() {
        super.updateDisplay();

        if (mShow != null) {
            updateDynamicWidgets();
        }
    }

    @Override
    protected void serviceBound() {
        super.serviceBound();
        // A newly bound service can report progress and state, so the widgets are refreshed at
        // once.
        updateDynamicWidgets();
    }

    /**
     * Returns 0 without an item; the scrubber maximum and the skip-ahead clamp both use this
     * value.
     */
    protected int getCurrentDuration() {
        if (mItem == null) {
            return 0;
        }

        return mItem.getDuration();
    }

    protected int getCurrentProgress() {
        if (mItem == null) {
            return 0;
        }

        // The service's position is used only when not scrubbing and this item is playing;
        // otherwise the item's last-played value, which the scrubber listener keeps up to date, so
        // a drag to 70 during playback returns 70 from the item.
        return ((mScrubbing == false) && (mMediaPlayerService != null) && (isPlaying() == true)) ? mMediaPlayerService.getProgress() : mItem.getLastPlayed();
    }

    /**
     * The URI is copied from the item's regular playback URI; for type 2 the click handler sets
     * the bonus URI again before playing.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Need item & playback item
            if ((mItem == null) || (mPlaybackItem == null)) {
                return;
            }

            // Refresh the playback URI.
            mPlaybackItem.setUri(mItem.getPlaybackUri());
        }
    };

    /**
     * Keeps the skip icons in step with SkipManager for as long as the fragment is registered.
     */
    private BroadcastReceiver mOnSkipChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Update skip icons; layouts without them, and views not yet made, have none.
            if (mBack30 != null) mBack30.setImageResource(SkipManager.get().getBackImageResource());
            if (mForward30 != null) mForward30.setImageResource(SkipManager.get().getAheadImageResource());
        }
    };


}
