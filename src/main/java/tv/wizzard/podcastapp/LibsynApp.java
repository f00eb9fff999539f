/*
 * Runs once per process, before any screen. It stores the application context for static access
 * and initializes the Facebook SDK. It creates the notification channel on API 26 and later,
 * starts BackendService with the app's dest id, and starts push setup through SNSManager.
 * ShowDatabase and others rely on getContext being set here.
 */
package tv.wizzard.podcastapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.FacebookSdk;

import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Network.BackendService;

/**
 * Application object: keeps the app context, sets up the playback notification channel, starts the
 * first load of the show from the backend and the push registration.
 */
public class LibsynApp extends Application {
    /**
     * Null until onCreate runs.
     */
    private static Context sContext;
    private static boolean sNewBoot = true;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Amazon Device Messaging exists on Amazon devices only.
     */
    public static boolean isADMAvailable() {
        // Decided by the manufacturer name, compared case-insensitively.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isScreenshotting() {
        return false;
    }

    public static void setNewBoot(boolean newBoot) {
        sNewBoot = newBoot;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        FacebookSdk.sdkInitialize(sContext);

        // Notification channels exist only from API 26, and IMPORTANCE_LOW shows notifications
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("tv.wizzard.android.podcastapp.service3",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Intent svc = new Intent(this, BackendService.class);
        // The dest id resource must parse as a long.
        svc.putExtra("tv.wizzard.podcastapp.destId", Long.parseLong(getString(R.string.app_dest_id)));
        startService(svc);

        SNSManager.get().doInit(this);
    }
}
