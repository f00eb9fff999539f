package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.os.Bundle;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;

/**
 * One episode on its own, as the playback notification reopens it.
 */
public class ItemDetailActivity extends LibsynActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Fragment detail = ItemDetailFragment.newInstance(getIntent().getLongExtra(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, 0));
        if (detail == null) {
            finish();
            return;
        }
        detail.getArguments().putParcelable("tv.wizzard.podcastapp.list_descriptor",
                getIntent().getParcelableExtra("tv.wizzard.podcastapp.list_descriptor"));
        getFragmentManager().beginTransaction().add(android.R.id.content, detail).commit();
    }
}
