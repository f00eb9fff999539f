/*
 * Shows database rows in a list whose loader and adapter come from subclasses, and whose layout,
 * menu, refresh and persistence are driven by a list descriptor. On a fresh start, onCreate
 * restores the descriptor, scroll position and last clicked id from preferences keyed by a prefix
 * plus the descriptor's type and destId; after recreation it restores them from the instance-state
 * bundle. onPause writes the same values back, and onSaveInstanceState puts them in the bundle.
 * Each finished load creates or refills the adapter, checkSetListAdapter applies the saved scroll
 * position once, and a posted message then tries to reselect the last item. A database-update
 * broadcast, page changes, hiding and the menu refresh action all reload through reloadList, which
 * does nothing while a drag-sort list is being touched.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Widgets.LibsynDragSortListView;

/**
 * Subclasses supply only the cursor loader and adapter; this class runs the loader callbacks on
 * loader id 0 and reacts to being shown, to show updates and to pager page changes.
 */
public abstract class ListMainFragment
        extends          MainFragment
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        CatalogMainActivity.ShownCallback,
        CatalogMainActivity.showUpdatedCallback,
        ListMainPagerFragment.pageTurned
{
    private static final String TAG = "ListMainFragment";
    /**
     * Preference keys are these prefixes with the descriptor type and destId appended, so type 2
     * and destId 7 gives "list_descriptor27"; the bare prefixes double as instance-state bundle
     * keys.
     */
    public static final String LIST_DESCRIPTOR = "list_descriptor";
    private static final String LIST_LAST_SELECTED = "list_last_selected";
    private static final String LIST_TOP_OFFSET = "top_item_offset";
    private static final String LIST_TOP_INDEX  = "top_item_index";

    protected LibsynCursorAdapter mAdapter;

    /**
     * -1 means there is no pending scroll position; checkSetListAdapter applies it at most once
     * and then resets both fields to -1.
     */
    private int mInitialTopOffset = -1;
    private int mInitialIndex = -1;
    /**
     * Id from getLibsynId of the last clicked element, used to re-check and reselect that row
     * after reloads and restarts; -1 means none.
     */
    private long mLastElem = -1;

    protected Show mShow;
    protected ListView mElemList;
    protected LibsynListDescriptor mListDescriptor;

    private FrameLayout    mEmptyView;
    private TextView       mNoEpisodes;
    private LinearLayout   mLoadingView;

    /**
     * True while a finger is down on a drag-sort list, so reloadList won't restart the loader in
     * the middle of a drag.
     */
    protected boolean mReloadDisabled;

    /**
     * Set when the last selection should be restored, and cleared only when selectItemWithId
     * returns true, so an early attempt is retried after the next load finishes.
     */
    private boolean mRestoreLastSelected = false;

    /**
     * Serializes the descriptor to JSON for preferences and reads it back in onCreate.
     */
    private Gson gson = new GsonBuilder().create();

    private SwipeRefreshLayout                      mRefreshControl;

    // our receiver instance
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is touched only for refreshable descriptors, because the refresh control
            // is enabled only for them and may be absent from the other layout.
            if (mListDescriptor.isRefreshable()) {
                mRefreshControl.setRefreshing(false);
            }
            reloadList();
        }
    };

    /**
     * Turns the adapter's edit mode on or off; does nothing until the first load has created the
     * adapter.
     */
    protected void setEnabled(boolean enabled) {
        if (mAdapter != null) {
            mAdapter.setEditMode(enabled);
        }
    }

    /**
     * Leaving a page ends edit mode and reloads, so the list shows any edits made there.
     */
    public void onPagerPageChanged() {
        setEnabled(false);
        reloadList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding matters, and only once an adapter exists; showing is handled through
        // onFragmentShown.
        if (hidden && mAdapter != null) {
            setEnabled(false);
            reloadList();
        }
    }

    @Override
    protected int getLayoutResId() {
        // Depends on mListDescriptor, so the descriptor must already be set, which onCreate does,
        // before the layout is requested.
        if (mListDescriptor.isRefreshable()) {
            return R.layout.fragment_list;
        } else {
            return R.layout.fragment_list_reorder;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create an instance of the broadcast receiver
        IntentFilter filter = new IntentFilter(LibsynBroadcast.ACTION_DB_UPDATE_COMPLETE);
        // Registered on the application context with a permission, so only senders holding that
        // permission reach it; onDestroy unregisters it, which pairs each onCreate with one
        // unregister.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, filter, LibsynBroadcast.PERM_PRIVATE, null);

        if (savedInstanceState == null) {
            mListDescriptor = getArguments().getParcelable(
                    "tv.wizzard.podcastapp.fragment_user_object");

            // The stored descriptor replaces the argument only when the argument is not in
            // restoring state and some JSON was saved for this type and destId.
            String strObj = Utils.readStringPreference(LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
            if (!mListDescriptor.isRestoring()  && !strObj.equals("")) {
                // The JSON is rebuilt as the concrete class for the type: types 3 and 4 map to
                // their own descriptor classes, types 5 and 6 keep the argument as is, and every
                // other type becomes a ListDescriptor.
                if (mListDescriptor.getType() == 3) {
                    mListDescriptor = gson.fromJson(strObj, AlertsDescriptor.class);
                } else if (mListDescriptor.getType() == 4) {
                    mListDescriptor = gson.fromJson(strObj, PlaylistsDescriptor.class);
                } else if (mListDescriptor.getType() == 5 ||
                           mListDescriptor.getType() == 6) {
                    ; // don't do anything, we want to keep what we got in the descriptor
                } else {
                    // The drawer index is taken from the argument before it is replaced, then
                    // copied onto the restored descriptor, so the stored value never overrides it.
                    int lastIdx = ((ListDescriptor)mListDescriptor).getDrawerSelectedIdx();
                    mListDescriptor = gson.fromJson(strObj, ListDescriptor.class);
                    ((ListDescriptor)mListDescriptor).setDrawerSelectedIdx(lastIdx);
                }
            }

            // Scroll position and last selection use the same type-and-destId suffix as the
            // descriptor, so each list restores its own state.
            mLastElem                = Utils.readLongPreference(LIST_LAST_SELECTED + mListDescriptor.getType() + mListDescriptor.getDestId());
            mInitialTopOffset        = Utils.readIntPreference(LIST_TOP_OFFSET + mListDescriptor.getType() + mListDescriptor.getDestId());
            mInitialIndex            = Utils.readIntPreference(LIST_TOP_INDEX  + mListDescriptor.getType() + mListDescriptor.getDestId());
        } else {
            // After recreation the bundle from onSaveInstanceState wins, and missing values
            // default to 0 rather than -1.
            mListDescriptor   = savedInstanceState.getParcelable(LIST_DESCRIPTOR);
            mLastElem                = savedInstanceState.getLong(LIST_LAST_SELECTED, 0);
            mInitialTopOffset        = savedInstanceState.getInt(LIST_TOP_OFFSET, 0);
            mInitialIndex            = savedInstanceState.getInt(LIST_TOP_INDEX,  0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The arguments are read again on every resume; a descriptor flagged as restoring, which
        // the phone path of selectItemWithId saves, replaces the current one.
        LibsynListDescriptor newDesc = getArguments().getParcelable(
                "tv.wizzard.podcastapp.fragment_user_object");

        if (newDesc.isRestoring()) {
            mListDescriptor = newDesc;
            // Clearing the flag keeps the next resume from restoring again.
            mListDescriptor.setRestoring(false);
            // A carried last-selected id is moved into mLastElem and cleared from the descriptor;
            // then the adapter is reattached to reapply the scroll position and reselect the row.
            if (mListDescriptor.getLastSelectedLibsynId() != -1) {
                mLastElem = mListDescriptor.getLastSelectedLibsynId();
                mListDescriptor.setLastSelectedLibsynId(-1);
                checkSetListAdapter();
                mRestoreLastSelected = true;
                checkSelectLastItem();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // unregister broadcast receiver
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
    }

    /**
     * Subclass hooks: the loader that produces the list cursor, and an adapter built around the
     * first cursor it delivers.
     */
    abstract Loader<Cursor> getCursorLoader();
    abstract LibsynCursorAdapter getCursorAdapter(Cursor c);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mElemList          = (ListView) view.findViewById(R.id.listView1);
        mEmptyView         = (FrameLayout) view.findViewById(R.id.emptyView);
        mNoEpisodes        = (TextView) view.findViewById(R.id.noepisodes);
        mLoadingView       = (LinearLayout) view.findViewById(R.id.loadingView);
        mNoEpisodes.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        // The empty view appears only while the adapter has no rows; onLoadFinished picks which of
        // its two children is visible.
        mElemList.setEmptyView(mEmptyView);

        // Only a drag-sort list reports touch down and up; they bracket the time reloads are
        // blocked.
        if (mElemList instanceof LibsynDragSortListView) {
            ((LibsynDragSortListView) mElemList).setTouchListener(new LibsynDragSortListView.OnTouchListener() {
                @Override
                public void onTouchDown() {
                    mReloadDisabled = true;
                }

                @Override
                public void onTouchUp() {
                    mReloadDisabled = false;

                }
            });
        }

        mRefreshControl = (SwipeRefreshLayout) view.findViewById(R.id.refresh_control);

        // The current layout may have no refresh control, hence the null check.
        if (mRefreshControl != null) {
            if (mListDescriptor.isRefreshable()) {
                mRefreshControl.setEnabled(true);
                mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe asks BackendService to refresh this descriptor's type; the
                        // spinner normally stops when the database-update broadcast arrives.
                        Intent svc = new Intent(getActivity(), BackendService.class);
                        svc.putExtra("tv.wizzard.podcastapp.refresh", true);
                        // destId is sent only when it is above 0 or below -1, so 0 and -1 are
                        // never passed; for example, 5 and -3 are sent.
                        if ((mListDescriptor.getDestId() > 0) ||
                            (mListDescriptor.getDestId() < -1)    ) {
                                svc.putExtra("tv.wizzard.podcastapp.destId", mListDescriptor.getDestId());
                        }
                        svc.putExtra("tv.wizzard.podcastapp.refresh_type", mListDescriptor.getType());
                        getActivity().startService(svc);

                        // if *no* responses within a minute, give up!
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (mListDescriptor.isRefreshable())
                                    mRefreshControl.setRefreshing(false);
                            }
                        }, 60000);
                    }
                });
            } else {
                mRefreshControl.setEnabled(false);
            }
        }

        // On the first creation no adapter exists yet, so this sets a null adapter and
        // onLoadFinished attaches the real one later; if an adapter is kept across view
        // recreation, it is attached again here.
        checkSetListAdapter();

        // Single choice on tablets lets setItemChecked highlight the selected row.
        if (getResources().getBoolean(R.bool.isTablet)) {
            mElemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        extrasBundle = new Bundle();
        // Until an item is clicked, the extras carry element id 0.
        extrasBundle.putSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, 0);

        mElemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // List positions count header views, so with one header a click at position 3 maps
                // to adapter position 2; a position with no object is ignored.
                int mypos = position - mElemList.getHeaderViewsCount();
                extrasBundle = new Bundle();
                BaseDBElem obj = (BaseDBElem) mAdapter.getObjectAtPosition(mypos);
                if (obj == null) {
                    return;
                }

                extrasBundle.putSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID,
                        obj.getLibsynId());
                extrasBundle.putSerializable(ItemDetailFragment.EXTRA_LIST_POSITION,
                        mypos);

                // The descriptor goes along so the detail view knows which list it was opened
                // from.
                extrasBundle.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
                View transitionView = mAdapter.extractTransitionViewFromView(v);
                openSecondaryView(true, transitionView);
                // save off the last selected element so that when we restore the application
                // we can scroll the list to that position if it's currently in the list view
                mLastElem = obj.getLibsynId();
            }
        });

        if (mListDescriptor.hasOptionsMenu()) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }

        // Loader id 0 is the same id that reloadList restarts.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    /**
     * Lets the descriptor's menu ask this fragment to reload or to toggle edit mode.
     */
    public interface OnActionToggledListener {
        void onActionRefresh();
        void onActionEditMode(boolean enabled);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The descriptor builds the menu; its refresh action reloads the list, and its edit action
        // switches the adapter's edit mode.
        mListDescriptor.defineMenu(getActivity(), menu, inflater,
                new OnActionToggledListener() {
                    @Override
                    public void onActionRefresh() {
                        reloadList();
                    }

                    @Override
                    public void onActionEditMode(boolean enabled) {
                        setEnabled(enabled);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The descriptor handles the item, and true is returned for every item, so nothing else
        // gets it.
        mListDescriptor.onOptionsItemSelected(getActivity(), item);
        return true;
    }

    @Override
    public void onFragmentShown() {
        // Asks for the last selection to be restored now; if the list or adapter isn't ready, the
        // flag stays set and onLoadFinished retries.
        mRestoreLastSelected = true;
        checkSelectLastItem();
    }

    private void checkSelectLastItem() {
        if (mRestoreLastSelected) {
            if (selectItemWithId(mLastElem)) {
                mRestoreLastSelected = false;
            }
        }
    }

    /**
     * Returns true once the activity, list and adapter all exist, even if the id isn't in the
     * list; otherwise false, so the caller will retry.
     */
    protected boolean selectItemWithId(long libsynId) {
        boolean result = false;

        if (getActivity() == null) {
            // nothing to do
            return result;
        }

        final boolean isTablet = LibsynApp.getContext().getResources().getBoolean(R.bool.isTablet);
        final int outerOrientation = getResources().getConfiguration().orientation;
        if ((mElemList != null) && (mAdapter != null)) {
            // need to restore the selected episode from our last run (if it's in the list)

            int lastSelectedPos = mAdapter.getPositionWithLibsynId(libsynId);

            if (isTablet && outerOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (lastSelectedPos != -1)
                {
                    // Converts an adapter position to a child index: adapter position 4 with 2
                    // headers is list position 6, and with the first visible row at 3 it is child
                    // 3; a row scrolled above the top gives a negative index and a null view.
                    int realPos = lastSelectedPos + mElemList.getHeaderViewsCount();
                    int visiblePos = realPos - mElemList.getFirstVisiblePosition();
                    View v = null;
                    if (visiblePos >= 0) {
                        v = mElemList.getChildAt(visiblePos);
                    }
                    // The programmatic click goes through onItemClick, which opens the detail view
                    // and records mLastElem.
                    mElemList.performItemClick(v, realPos, mElemList.getAdapter().getItemId(realPos));
                } else if (isTablet) {
                    // remove our side fragment as we have no current entry chosen...
                    removeSecondaryView();
                }
                LibsynApp.setNewBoot(false);
            } else {
                // for phone, than if we select from the list, we'd like to get back to the same spot after
                // the detail view is shown, so save off that information so we can return to the proper
                // spot!
                mListDescriptor.setRestoring(true);
                mListDescriptor.setLastSelectedLibsynId(libsynId);
                // and save descriptor to disk
                Utils.saveStringPreference(gson.toJson(mListDescriptor),
                        LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
            }

            result = true;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before any adapter exists, the values restored earlier are saved again unchanged.
        int index = mInitialIndex;
        int top = mInitialTopOffset;

        if (mAdapter != null) {
            // The view may not be initialized yet.
            index = mElemList.getFirstVisiblePosition();
            View v = mElemList.getChildAt(0);
            // Saves the first row's top edge relative to the padding, for example -30 when it is
            // scrolled 30 px up with no padding, which setSelectionFromTop later reapplies.
            top = (v == null) ? 0 : v.getTop() - mElemList.getPaddingTop();
        }
        outState.putInt(LIST_TOP_OFFSET, top);
        outState.putInt(LIST_TOP_INDEX, index);
        outState.putLong(LIST_LAST_SELECTED, mLastElem);
        outState.putParcelable(LIST_DESCRIPTOR, mListDescriptor);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the same scroll values as onSaveInstanceState, plus the id and descriptor JSON, to
        // preferences, which onCreate reads back on a fresh start.
        int index = mInitialIndex;
        int top = mInitialTopOffset;

        if (mAdapter != null) {
            // The view may not be initialized yet.
            index = mElemList.getFirstVisiblePosition();
            View v = mElemList.getChildAt(0);
            top = (v == null) ? 0 : v.getTop() - mElemList.getPaddingTop();
        }

        Utils.saveIntPreference(top, LIST_TOP_OFFSET + mListDescriptor.getType() + mListDescriptor.getDestId());
        Utils.saveIntPreference(index, LIST_TOP_INDEX + mListDescriptor.getType() + mListDescriptor.getDestId());
        Utils.saveLongPreference(mLastElem, LIST_LAST_SELECTED + mListDescriptor.getType() + mListDescriptor.getDestId());

        Utils.saveStringPreference(gson.toJson(mListDescriptor),
                LIST_DESCRIPTOR + mListDescriptor.getType() + mListDescriptor.getDestId());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        // The first cursor creates the adapter and attaches it, which also applies the pending
        // scroll position; later cursors only refill it.
        if (mAdapter == null) {
            mAdapter = getCursorAdapter(c);
            checkSetListAdapter();
        } else {
            mAdapter.refill(c);
        }

        // Both views sit inside the empty view, so they show only when no rows came back: the
        // no-episodes text for a filtered list, otherwise the loading view.
        if (mListDescriptor.isFiltered()) {
            mNoEpisodes.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        } else {
            mNoEpisodes.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }

        // select the last item once the list has been laid out
        new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    checkSelectLastItem();
                }
            }
        }.sendEmptyMessage(1);
    }

    private void checkSetListAdapter() {
        // Before onCreateView runs there is no list to attach to.
        if (mElemList == null) {
            return;
        }

        // Runs even with a null adapter, which clears the list's adapter.
        mElemList.setAdapter(mAdapter);

        if (mAdapter != null) {
            if (mInitialIndex != -1) {
                mElemList.setSelectionFromTop(mInitialIndex, mInitialTopOffset);
            }

            // Re-checks the last clicked row, so the highlight survives reloads and reattachment.
            int lastSelectedPos = mAdapter.getPositionWithLibsynId(mLastElem);

            if (lastSelectedPos != -1) {
                int realPos = lastSelectedPos + mElemList.getHeaderViewsCount();
                mElemList.setItemChecked(realPos, true);
            }

            // only use this once!
            mInitialIndex = -1;
            mInitialTopOffset = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the list from the adapter, whose cursor the loader is releasing.
        mElemList.setAdapter(null);
    }

    @Override
    public void onShowUpdated(Show show) {
        // remember our show
        mShow = show;

        String log_msg = "onShowUpdated for ";
        if (mListDescriptor != null) {
            log_msg += mListDescriptor.getType();
        } else {
            log_msg += "null";
        }
        Log.i(TAG, log_msg);

        // The activity title becomes the show title only when the app_dest_id string resource is
        // empty.
        if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
            // in multi-podcast, override the titles...
            if (mShow != null) {
                getActivity().setTitle(mShow.getTitle());
            }
        }
    }

    /**
     * Restarts loader 0 and returns true; returns false without reloading while a drag is in
     * progress, so an update arriving mid-drag is not shown until the next reload.
     */
    public boolean reloadList() {
        if (!mReloadDisabled) {
            getLoaderManager().restartLoader(0, null, this);
            return true;
        }
        return false;
    }
}
