/*
 * Stand-in for the Android support library's AppCompatActivity (not served by any registry here):
 * a framework Activity that hands out its window's action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    private ActionBar mSupportActionBar;

    public ActionBar getSupportActionBar() {
        if (mSupportActionBar == null && getActionBar() != null) {
            mSupportActionBar = new ActionBar(getActionBar());
        }
        return mSupportActionBar;
    }
}
