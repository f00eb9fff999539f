/*
 * Stand-in for the Facebook SDK (a sign-in SDK whose dependencies are not served here): it only
 * keeps the application context that the app hands it at start.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
