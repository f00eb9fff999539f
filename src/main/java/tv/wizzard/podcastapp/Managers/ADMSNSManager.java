/*
 * SNSManager variant for Amazon devices. It builds the SNS platform ARN for ADM from the region
 * and account resources, then registers the ADM registration id with SNS.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;

import com.amazon.device.messaging.ADM;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Push through Amazon Device Messaging.
 */
public class ADMSNSManager extends SNSManager {
    @Override
    public String getPlatformArn() {
        return "arn:aws:sns:" + LibsynApp.getContext().getString(R.string.amazon_sns_region) + ":"
                + LibsynApp.getContext().getString(R.string.amazon_account_num) + ":app/ADM/";
    }

    @Override
    public void doInit(Context c) {
        ADM adm = new ADM(c);
        // startRegister only begins registration, so the id read next is whatever ADM holds at
        // that moment.
        if (adm.getRegistrationId() == null) adm.startRegister();
        setRegistrationToken(adm.getRegistrationId());
        registerWithSNS();
    }
}
