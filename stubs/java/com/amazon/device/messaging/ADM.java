/*
 * Stand-in for Amazon Device Messaging (not served by any registry here): registering makes a
 * registration id that is unique to this install and stays the same across starts.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    private final SharedPreferences mPrefs;

    public ADM(Context context) {
        mPrefs = context.getSharedPreferences("adm", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return mPrefs.getString("registration_id", null);
    }

    public void startRegister() {
        if (getRegistrationId() == null) {
            mPrefs.edit().putString("registration_id", UUID.randomUUID().toString()).commit();
        }
    }
}
