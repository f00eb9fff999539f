/*
 * Shared base for the playback notification. updatePlaybackNotification turns a PlaybackItem into
 * a notification through the subclass's buildNotification, posts it under one fixed id, and puts
 * the service in the foreground only while it plays or prepares. The last built notification and a
 * hide flag are shared state: while hidden, notifications are still built and stored but not
 * posted, and showNotification reposts the latest one. loadBitmap fetches artwork with Glide and
 * posts whatever updateNotificationBitmap rebuilds. Subclasses supply building, image rebuilding,
 * button handling and hooks for show and cancel.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SimpleTarget;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.R;

public abstract class PlayerNotificationHelper {
    private static final String TAG = "PlayerNotificationHelper";
    protected MediaPlayerService mService = null;
    protected final PlayerNotificationCallbacks mCallback;
    /**
     * Last built notification; kept on hide so showNotification can repost it, and dropped on
     * remove.
     */
    private Notification mNotification;
    private BaseTarget loadTarget;
    /**
     * Set by hideNotification and cleared only by a showNotification that finds a stored
     * notification; while it is true, nothing is posted.
     */
    private Boolean mNotificationHidden = false;

    public PlayerNotificationHelper(MediaPlayerService service,
                                    PlayerNotificationCallbacks callback) {
        mCallback = callback;
        mService = service;
    }

    /**
     * A null item does nothing. An item with id 0, or one whose back stack can't be built, removes
     * the notification instead. An Exception from any step is logged and not rethrown.
     */
    public void updatePlaybackNotification(String action, PlaybackItem playItem,
                                           boolean allowSnooze) {

        if (playItem == null) {
            return;
        }
        try {
            long id = playItem.getAssociatedItemId();
            String title = playItem.getTitle();
            String text = playItem.getText();
            String imageUrl = playItem.getStringImageUrl();
            if (id == 0) {
                removeNotification();
                return;
            }
            ListDescriptor listDescriptor = playItem.getListDescriptor();
            TaskStackBuilder taskStackBuilder = RestoreViewManager.get()
                    .buildBackStackFromList(listDescriptor, id);
            // if we can't successfully build a back stack then let's not show the notification
            if (taskStackBuilder == null) {
                removeNotification();
                return;
            }
            // FLAG_UPDATE_CURRENT refreshes an existing launch PendingIntent's extras, so a tap
            // opens the back stack of the latest item.
            PendingIntent launchIntent = taskStackBuilder
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification = buildNotification(launchIntent, action,
                    id, title, text, imageUrl, allowSnooze);
            if (!mNotificationHidden && mNotification != null) {
                NotificationManager notificationManager = (NotificationManager) mService
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The resource id R.integer.libsyn_playback_notification_id serves as the
                // notification id everywhere, so each notify replaces the single playback
                // notification.
                notificationManager.notify(R.integer.libsyn_playback_notification_id,
                        mNotification);
                // stopForeground(false) drops foreground status but leaves the posted notification
                // in place.
                if (mService.isPlaying() || mService.isPreparing()) {
                    mService.startForeground(R.integer.libsyn_playback_notification_id,
                            mNotification);
                } else {
                    mService.stopForeground(false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    protected abstract Notification updateNotificationBitmap(Bitmap bitmap);

    protected abstract Notification buildNotification(PendingIntent launchIntent, String action,
                                                      long id,
                                                      String title,
                                                      String text, String imageUrl,
                                                      boolean allowSnooze);

    /**
     * Requests the image at 100x100 pixels. On success, the subclass rebuilds from its pending
     * builder, and the result is stored and posted unless hidden, with foreground state left
     * untouched. On failure, the subclass just drops its pending builder.
     */
    protected void loadBitmap(String url) {
        Glide.with(LibsynApp.getContext())
                .load(url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        mNotification = updateNotificationBitmap(resource);
                        if (!mNotificationHidden && mNotification != null) {
                            NotificationManager notificationManager = (NotificationManager) mService
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(R.integer.libsyn_playback_notification_id,
                                    mNotification);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        updateNotificationBitmap(null);
                    }
                });
    }

    /**
     * Unlike hideNotification, this drops the stored notification, so showNotification has nothing
     * to repost; the hide flag is left as it is.
     */
    public void removeNotification() {
        mService.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) mService
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.integer.libsyn_playback_notification_id);
        mNotification = null;
        notificationCancelled();
    }

    /**
     * Keeps mNotification so a later showNotification can put it back.
     */
    public void hideNotification() {
        mService.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) mService
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.integer.libsyn_playback_notification_id);
        mNotificationHidden = true;
        notificationCancelled();
    }

    /**
     * With no stored notification, this does nothing and the hide flag stays set.
     */
    public void showNotification() {
        if (mNotification != null) {
            NotificationManager notificationManager = (NotificationManager) mService
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.integer.libsyn_playback_notification_id, mNotification);
            mNotificationHidden = false;
            if (mService.isPlaying() || mService.isPreparing()) {
                mService.startForeground(R.integer.libsyn_playback_notification_id,
                        mNotification);
            } else {
                mService.stopForeground(false);
            }
            notificationShown();
        }
    }

    protected abstract void notificationCancelled();

    /** Called when the service is destroyed: lets go of what the helper holds for its lifetime. */
    public void release() {
    }

    protected abstract void notificationShown();

    protected abstract void handleAction(String action);

    /**
     * Player operations the helpers call back into. seekTo takes seconds, since the session helper
     * divides its millisecond position by 1000, and pause requests arrive as stop().
     */
    public interface PlayerNotificationCallbacks {
        void stop();

        void play();

        void skipToPrevious();

        void skipToNext();

        void seekTo(long to);
    }
}
