/*
 * Descriptor for the playlists list, always of type 4, so it is not refreshable and offers no
 * options menu. It adds no fields to the base parcel.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;

public class PlaylistsDescriptor extends LibsynListDescriptor {
    public PlaylistsDescriptor(long destId) {
        super(4, destId);
    }

    protected PlaylistsDescriptor(Parcel in) {
        super(in);
    }

    public static final Creator<PlaylistsDescriptor> CREATOR = new Creator<PlaylistsDescriptor>() {
        public PlaylistsDescriptor createFromParcel(Parcel in) {
            return new PlaylistsDescriptor(in);
        }

        public PlaylistsDescriptor[] newArray(int size) {
            return new PlaylistsDescriptor[size];
        }
    };
}
