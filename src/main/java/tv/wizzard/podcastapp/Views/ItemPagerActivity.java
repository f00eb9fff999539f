package tv.wizzard.podcastapp.Views;

import android.app.Fragment;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * The episodes of a list, one page each, starting at the tapped one; a horizontal swipe turns to
 * the neighbour.
 */
public class ItemPagerActivity extends LibsynActionBarActivity {
    private static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.podcastapp.list_descriptor";

    private LibsynListDescriptor mListDescriptor;
    private int mPosition;
    private boolean mSwipeEnabled = true;
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListDescriptor = getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);
        mPosition = savedInstanceState != null ? savedInstanceState.getInt(ItemDetailFragment.EXTRA_LIST_POSITION)
                : ((Integer) getIntent().getSerializableExtra(ItemDetailFragment.EXTRA_LIST_POSITION));
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) <= 2 * Math.abs(vy)) return false;
                return showPage(mPosition + (vx < 0 ? 1 : -1));
            }
        });
        if (savedInstanceState == null) showPage(mPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ItemDetailFragment.EXTRA_LIST_POSITION, mPosition);
    }

    private boolean showPage(int position) {
        ShowDatabase.ItemCursor c = ItemManager.get().queryItems(mListDescriptor.getDestId());
        try {
            if (!c.moveToPosition(position)) return false;
            Fragment page = ItemDetailFragment.newInstance(c.getItem().getItemId());
            page.getArguments().putSerializable(ItemDetailFragment.EXTRA_LIST_POSITION, position);
            page.getArguments().putParcelable(EXTRA_LIST_DESCRIPTOR, mListDescriptor);
            getFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
            mPosition = position;
            return true;
        } finally {
            c.close();
        }
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mSwipeEnabled && mGestureDetector.onTouchEvent(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }
}
