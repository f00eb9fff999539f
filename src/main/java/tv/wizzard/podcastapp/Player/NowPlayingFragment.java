/*
 * Draws the current playback item of the inherited media player service, and draws it again on
 * each ACTION_NOW_PLAYING broadcast and each button press. The receiver lives from onCreate to
 * onDestroy, longer than the views made in onCreateView, so updateDynamicWidgets has to cope with
 * missing views and a missing service.
 */
package tv.wizzard.podcastapp.Player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * The slide-up panel: what plays, with play/pause; expanded it shows the episode's image too.
 */
public class NowPlayingFragment extends LibsynMediaFragment {

    public interface OnNowPlayingCancelledListener {
        void onNowPlayingCancelled();
    }

    private TextView mTitle;
    private TextView mText;
    private ImageButton mPlayButton;
    private LibsynImageView mImage;

    private final BroadcastReceiver mOnNowPlaying = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener is optional. An activity that does not implement it is skipped, but the
            // widgets are still redrawn.
            if ("none".equals(intent.getStringExtra("fileClass"))
                    && getActivity() instanceof OnNowPlayingCancelledListener) {
                ((OnNowPlayingCancelledListener) getActivity()).onNowPlayingCancelled();
            }
            updateDynamicWidgets();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with PERM_PRIVATE, so only senders holding that permission reach it.
        // onDestroy must unregister it, or the application context keeps this fragment alive.
        LibsynApp.getContext().registerReceiver(mOnNowPlaying,
                new IntentFilter(LibsynBroadcast.ACTION_NOW_PLAYING), LibsynBroadcast.PERM_PRIVATE, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnNowPlaying);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_now_playing, container, false);
        mTitle = (TextView) v.findViewById(R.id.nowPlayingTitle);
        mText = (TextView) v.findViewById(R.id.nowPlayingText);
        mImage = (LibsynImageView) v.findViewById(R.id.nowPlayingImage);
        mPlayButton = (ImageButton) v.findViewById(R.id.nowPlayingButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no service bound or nothing loaded, the press is ignored.
                if (mMediaPlayerService == null || mMediaPlayerService.getPlaybackItem() == null) return;
                if (mMediaPlayerService.isPlaying()) mMediaPlayerService.pause();
                else mMediaPlayerService.play(mMediaPlayerService.getPlaybackItem());
                updateDynamicWidgets();
            }
        });
        updateDynamicWidgets();
        return v;
    }

    public void expanded() {
        PlaybackItem item = mMediaPlayerService == null ? null : mMediaPlayerService.getPlaybackItem();
        // Made visible even when there is no image to load, in which case it keeps whatever it
        // showed before.
        mImage.setVisibility(View.VISIBLE);
        if (item != null && !Utils.empty(item.getStringImageUrl())) {
            // Requested at 500 by 500, with the launcher icon passed for both drawable arguments.
            mImage.imageLoadUrl(getActivity(), item.getStringImageUrl(), 500, 500,
                    R.drawable.ic_launcher, R.drawable.ic_launcher);
        }
    }

    public void collapsed() {
        // GONE rather than INVISIBLE, so the collapsed panel gives up the image's space.
        mImage.setVisibility(View.GONE);
    }

    @Override
    protected void updateDynamicWidgets() {
        // A broadcast can come before onCreateView has set the views, and then there is nothing to
        // draw.
        if (mTitle == null) return;
        PlaybackItem item = mMediaPlayerService == null ? null : mMediaPlayerService.getPlaybackItem();
        // mTitle shows the episode title from getText and mText the show title from getTitle. With
        // no item, the first reads Not playing and the second is empty.
        mTitle.setText(item == null ? "Not playing" : item.getText());
        mText.setText(item == null ? "" : item.getTitle());
        mPlayButton.setImageResource(mMediaPlayerService != null && mMediaPlayerService.isPlaying()
                ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
    }
}
