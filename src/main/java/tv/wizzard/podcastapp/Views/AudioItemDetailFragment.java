package tv.wizzard.podcastapp.Views;

import tv.wizzard.podcastapp.R;

public class AudioItemDetailFragment extends MediaItemDetailFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_audio_detail;
    }

    @Override
    protected String getFragmentTitleText() {
        return "Audio";
    }

    @Override
    protected void onStartScrub() {
    }

    @Override
    protected void onEndScrub() {
    }

    @Override
    protected void playbackStarted() {
    }

    @Override
    protected void playbackStopped() {
    }

    @Override
    protected void playbackInitiated() {
    }
}
