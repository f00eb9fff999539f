/*
 * Stand-in for the Android support library's FragmentActivity type (not served by any registry
 * here). The app never uses it: it is here only so that Glide 3's with(...) overloads resolve at
 * compile time.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the support FragmentActivity.
 */
public class FragmentActivity extends Activity {
}
