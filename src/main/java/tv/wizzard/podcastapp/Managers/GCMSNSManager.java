/*
 * Registers this device for push through Amazon SNS on GCM. doInit gets a token, stores it through
 * the base class and then calls registerWithSNS, which works from the ARN prefix built here.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Push through Google Cloud Messaging.
 */
public class GCMSNSManager extends SNSManager {
    @Override
    public String getPlatformArn() {
        return "arn:aws:sns:" + LibsynApp.getContext().getString(R.string.amazon_sns_region) + ":"
                + LibsynApp.getContext().getString(R.string.amazon_account_num) + ":app/GCM/";
    }

    @Override
    public void doInit(Context c) {
        try {
            // getToken blocks on the network. A failure here or in registerWithSNS is only logged,
            // and the device is left unregistered.
            setRegistrationToken(InstanceID.getInstance(c).getToken(c.getString(R.string.gcm_sender_id), "GCM"));
            registerWithSNS();
        } catch (Exception e) {
            Log.i("GCMSNSManager", "Exception " + e.getLocalizedMessage());
        }
    }
}
