/*
 * Base for the list descriptors. It holds the type, the destination and the last selected row, and
 * writes them to a Parcel in a fixed order that the Parcel constructor reads back. It also offers
 * the Refresh menu for refreshable lists. Subclasses append their own fields after these four.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import tv.wizzard.podcastapp.MainViews.ListMainFragment;

/**
 * What a list shows: its type (0: a show's episodes, 3: alerts, 4: playlists) and destination. It
 * travels as a Parcelable and is kept in the preferences as JSON.
 */
public abstract class LibsynListDescriptor implements Parcelable {
    private static final int MENU_REFRESH = 1;

    private int mType;
    private long mDestId;
    /**
     * -1 means that no row has been selected yet.
     */
    private long mLastSelectedLibsynId = -1;
    /**
     * These two are transient, so serializers that honour the keyword skip them. The restoring
     * flag still travels in the parcel, but the menu listener never does.
     */
    private transient boolean mRestoring;
    private transient ListMainFragment.OnActionToggledListener mMenuListener;

    protected LibsynListDescriptor(int type, long destId) {
        mType = type;
        mDestId = destId;
    }

    protected LibsynListDescriptor(Parcel in) {
        mType = in.readInt();
        mDestId = in.readLong();
        mLastSelectedLibsynId = in.readLong();
        // Reads must follow the exact order of writeToParcel, and a subclass reads its extra
        // fields only after this constructor returns.
        mRestoring = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeLong(mDestId);
        dest.writeLong(mLastSelectedLibsynId);
        dest.writeInt(mRestoring ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return mType;
    }

    public long getDestId() {
        return mDestId;
    }

    public boolean isRefreshable() {
        return mType == 0;
    }

    public boolean isFiltered() {
        return false;
    }

    public boolean isRestoring() {
        return mRestoring;
    }

    public void setRestoring(boolean restoring) {
        mRestoring = restoring;
    }

    public long getLastSelectedLibsynId() {
        return mLastSelectedLibsynId;
    }

    public void setLastSelectedLibsynId(long id) {
        mLastSelectedLibsynId = id;
    }

    public boolean hasOptionsMenu() {
        return isRefreshable();
    }

    public void defineMenu(Activity activity, Menu menu, MenuInflater inflater,
                           ListMainFragment.OnActionToggledListener listener) {
        // Kept so that onOptionsItemSelected can reach the list. After unparcelling it is null
        // until defineMenu runs again, and until then Refresh does nothing.
        mMenuListener = listener;
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh");
    }

    public void onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == MENU_REFRESH && mMenuListener != null) {
            mMenuListener.onActionRefresh();
        }
    }
}
