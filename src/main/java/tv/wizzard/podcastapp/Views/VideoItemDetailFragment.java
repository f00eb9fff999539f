package tv.wizzard.podcastapp.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.R;

/**
 * A video episode: it plays on this screen's surface; a tap on the video opens it fullscreen.
 */
public class VideoItemDetailFragment extends MediaItemDetailFragment {
    protected SurfaceView mSurfaceView;
    /** True while the video is, or is on its way to, fullscreen: leaving this screen then keeps it playing. */
    protected boolean mFullscreenTransition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mSurfaceView = (SurfaceView) v.findViewById(R.id.videoSurface);
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFullscreenTransition = true;
                Intent i = new Intent(getActivity(), VideoFullscreenActivity.class);
                i.putExtra(EXTRA_LIST_ELEMENT_ID, mItem.getItemId());
                startActivity(i);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back in front after fullscreen: leaving this screen pauses again. The fullscreen screen keeps its flag.
        mFullscreenTransition = this instanceof VideoFullscreenFragment;
        if (isPlaying()) mMediaPlayerService.setSurfaceView(mSurfaceView);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayerService != null) {
            if (!mFullscreenTransition && isPlaying()) mMediaPlayerService.pause();
            mMediaPlayerService.clearSurfaceView(mSurfaceView);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_video_detail;
    }

    @Override
    protected String getFragmentTitleText() {
        return "Video";
    }

    @Override
    protected void onStartScrub() {
    }

    @Override
    protected void onEndScrub() {
    }

    @Override
    protected void playbackStarted() {
        mMediaPlayerService.setSurfaceView(mSurfaceView);
    }

    @Override
    protected void playbackStopped() {
    }

    @Override
    protected void playbackInitiated() {
        mMediaPlayerService.setSurfaceView(mSurfaceView);
    }
}
