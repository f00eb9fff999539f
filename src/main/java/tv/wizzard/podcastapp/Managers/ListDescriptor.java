/*
 * Concrete descriptor that adds the selected drawer index, which is 0 until set and is appended to
 * the parcel after the base fields.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;

public class ListDescriptor extends LibsynListDescriptor {
    private int mDrawerSelectedIdx;

    public ListDescriptor(int type, long destId) {
        super(type, destId);
    }

    protected ListDescriptor(Parcel in) {
        super(in);
        // Read last because writeToParcel writes it after the base fields.
        mDrawerSelectedIdx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mDrawerSelectedIdx);
    }

    public int getDrawerSelectedIdx() {
        return mDrawerSelectedIdx;
    }

    public void setDrawerSelectedIdx(int idx) {
        mDrawerSelectedIdx = idx;
    }

    /**
     * CREATOR is what lets the platform rebuild a ListDescriptor from a parcel, for example from
     * an intent extra.
     */
    public static final Creator<ListDescriptor> CREATOR = new Creator<ListDescriptor>() {
        public ListDescriptor createFromParcel(Parcel in) {
            return new ListDescriptor(in);
        }

        public ListDescriptor[] newArray(int size) {
            return new ListDescriptor[size];
        }
    };
}
