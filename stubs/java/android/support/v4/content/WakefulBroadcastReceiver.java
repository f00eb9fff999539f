/*
 * Stand-in for the Android support library's WakefulBroadcastReceiver (not served by any registry
 * here): a plain BroadcastReceiver base.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
