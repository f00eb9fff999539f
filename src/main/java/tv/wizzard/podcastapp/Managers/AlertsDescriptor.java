/*
 * Parcelable list descriptor for a show's alerts, created with type 3 and the show's dest id.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;

public class AlertsDescriptor extends LibsynListDescriptor {
    public AlertsDescriptor(long destId) {
        super(3, destId);
    }

    protected AlertsDescriptor(Parcel in) {
        super(in);
    }

    /**
     * CREATOR lets a parcel rebuild this subclass instead of the base descriptor.
     */
    public static final Creator<AlertsDescriptor> CREATOR = new Creator<AlertsDescriptor>() {
        public AlertsDescriptor createFromParcel(Parcel in) {
            return new AlertsDescriptor(in);
        }

        public AlertsDescriptor[] newArray(int size) {
            return new AlertsDescriptor[size];
        }
    };
}
