/*
 * Stand-in for Google Play services' InstanceID (not served by any registry here): it hands out a
 * registration token that is unique to this install and stays the same across starts.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "/" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPrefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
