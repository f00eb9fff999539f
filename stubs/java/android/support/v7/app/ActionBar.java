/*
 * Stand-in for the Android support library's v7 ActionBar (not served by any registry here): it
 * works on the window's framework android.app.ActionBar.
 */
package android.support.v7.app;

import android.view.View;

public class ActionBar {
    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        mBar.setDisplayShowCustomEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        mBar.setDisplayShowTitleEnabled(enabled);
    }

    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }

    public View getCustomView() {
        return mBar.getCustomView();
    }
}
