package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Hosts the fullscreen video of an episode.
 */
public class VideoFullscreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getActionBar() != null) getActionBar().hide();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    VideoFullscreenFragment.newInstance(getIntent().getLongExtra(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, 0))).commit();
        }
    }
}
