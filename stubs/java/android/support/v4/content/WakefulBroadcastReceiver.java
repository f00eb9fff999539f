/*
 * Stand-in for the Android support library's WakefulBroadcastReceiver (not served by any registry
 * here): a BroadcastReceiver base that starts a service under a partial wake lock, which the
 * service releases with completeWakefulIntent.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    /** A lock the service never completes is let go after this long. */
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;
    private static final SparseArray<PowerManager.WakeLock> sLocks = new SparseArray<>();
    private static int sNextId = 1;

    public static void startWakefulService(Context context, Intent intent) {
        synchronized (sLocks) {
            int id = sNextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName service = context.startService(intent);
            if (service == null) return;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wake:" + service.flattenToShortString());
            lock.setReferenceCounted(false);
            lock.acquire(WAKE_LOCK_TIMEOUT_MS);
            sLocks.put(id, lock);
        }
    }

    /** Releases the lock that startWakefulService took for this intent, if it holds one. */
    public static void completeWakefulIntent(Intent intent) {
        int id = intent == null ? 0 : intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (sLocks) {
            PowerManager.WakeLock lock = sLocks.get(id);
            if (lock == null) return;
            lock.release();
            sLocks.remove(id);
        }
    }
}
