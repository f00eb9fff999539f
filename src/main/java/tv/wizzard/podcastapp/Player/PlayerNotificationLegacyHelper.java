/*
 * Drives the playback notification through NotificationCompat, with lock-screen and media-button
 * control through a RemoteControlClient and a media button receiver registered with AudioManager.
 * buildNotification records the title, the text and the current playback state in mAction.
 * registerRemoteControlClient later reads these for metadata and play state, and handleAction uses
 * mAction to resolve a toggle. The client is registered when the base class shows the notification
 * and unregistered when it hides or removes it, and handleAction acts only while it is registered.
 * An image URL leaves the builder pending for updateNotificationBitmap, which also keeps the
 * bitmap for lock-screen artwork.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class PlayerNotificationLegacyHelper extends PlayerNotificationHelper {
    private static final String TAG = "PlayerNotificationLegacyHelper";
    /**
     * Last loaded image, used as artwork when the client registers; cleared when a build brings a
     * new image URL, kept when a build has none.
     */
    private Bitmap mBitmap;
    /**
     * Non-null exactly while registered, and used as the registration flag; mRemoteControlClient
     * is set and cleared together with it.
     */
    private ComponentName mEventReceiver = null;
    private RemoteControlClient mRemoteControlClient = null;
    private NotificationCompat.Builder mNotificationBuilder;
    private String mTitle;
    private String mText;
    /**
     * Playback state, the inverse of the button's action: ACTION_PLAY while playing, ACTION_STOP
     * while paused.
     */
    private String mAction;

    public PlayerNotificationLegacyHelper(MediaPlayerService service,
                                          PlayerNotificationCallbacks callback) {
        super(service, callback);
    }

    @Override
    protected Notification buildNotification(PendingIntent launchIntent, String action, long id,
                                             String title, String text, String imageUrl, boolean
                                                     allowSnooze) {
        mText = text;
        mTitle = title;
        // For example, a pause button (action ACTION_STOP) means the player is running, so mAction
        // becomes ACTION_PLAY.
        mAction = toggleAction(action);
        Log.i(TAG, "!!! 1 !!! Setting action to " + mAction);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService);
        notificationBuilder.setContentIntent(launchIntent)
                .setSmallIcon(R.drawable.ic_icon_audio).setContentTitle(title)
                .setContentText(text);
        NotificationCompat.Action nextAction = generateNextAction(action);
        NotificationCompat.Action prevAction = generatePrevAction(action);
        // Skip buttons exist only when action is ACTION_STOP; snooze, when allowed, always comes
        // last.
        if (nextAction != null && prevAction != null) {
            notificationBuilder.addAction(prevAction);
            notificationBuilder.addAction(generateAction(action));
            notificationBuilder.addAction(nextAction);
        } else {
            notificationBuilder.addAction(generateAction(action));
        }
        if (allowSnooze) {
            notificationBuilder.addAction(generateSnoozeAction());
        }
        // Ongoing while playing, dismissible while paused; other actions keep the builder's
        // default.
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
            notificationBuilder.setOngoing(false);
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            notificationBuilder.setOngoing(true);
        }
        mNotificationBuilder = null;
        if (!Utils.empty(imageUrl)) {
            // Cleared so that the next registration, before the new image loads, uses the launcher
            // icon instead of the previous item's artwork.
            mBitmap = null;
            mNotificationBuilder = notificationBuilder;
            loadBitmap(imageUrl);
        }
        return notificationBuilder.build();
    }

    private NotificationCompat.Action generateSnoozeAction() {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_STOP);
        intent.putExtra("libsyn_snooze_invoked", true);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 2, intent, 0);
        return new NotificationCompat.Action.Builder(R.drawable.ic_alarm_snooze, "Snooze",
                pendingIntent).build();
    }


    private NotificationCompat.Action generateAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);
        NotificationCompat.Action notAction = null;
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
            notAction = new NotificationCompat.Action.Builder(R.drawable.ic_media_play, "Play",
                    pendingIntent).build();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            notAction = new NotificationCompat.Action.Builder(R.drawable.ic_media_pause, "Pause",
                    pendingIntent).build();
        }
        return notAction;
    }

    /**
     * Here "Next" and "Previous" send ACTION_NEXT and ACTION_PREV, which handleAction turns into
     * skip callbacks. Both exist only when action is ACTION_STOP.
     */
    private NotificationCompat.Action generateNextAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_NEXT);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);
        NotificationCompat.Action notAction = null;
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            notAction = new NotificationCompat.Action.Builder(SkipManager.get().getAheadImageResource(), "Next",
                    pendingIntent).build();
        }
        return notAction;
    }

    private NotificationCompat.Action generatePrevAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_PREV);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);
        NotificationCompat.Action notAction = null;
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            notAction = new NotificationCompat.Action.Builder(SkipManager.get().getBackImageResource(), "Previous",
                    pendingIntent).build();
        }
        return notAction;
    }

    /**
     * Dropping the client also makes handleAction ignore further actions until the notification is
     * shown again.
     */
    @Override
    protected void notificationCancelled() {
        unregisterRemoteControlClient();
    }

    /**
     * Only the base class's showNotification calls this, so updatePlaybackNotification alone never
     * registers the client.
     */
    @Override
    protected void notificationShown() {
        registerRemoteControlClient();
    }

    /**
     * A toggle resolves against mAction: while playing (mAction ACTION_PLAY) it becomes
     * ACTION_STOP and pauses, and while paused it plays. Every action is ignored while no client
     * is registered. Play and stop set the client's play state before calling back; next and
     * previous only call back.
     */
    @Override
    protected void handleAction(String action) {
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_TOGGLE)) {
            action = toggleAction(mAction);
        }
        if (mRemoteControlClient != null) {
            if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                mCallback.play();
            } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                mCallback.stop();
            } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_NEXT)) {
                mCallback.skipToNext();
            } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PREV)) {
                mCallback.skipToPrevious();
            }
        }
    }

    /**
     * Same contract as the session helper's version, but the bitmap is stored in mBitmap instead
     * of being pushed as metadata, so an already registered client keeps its earlier artwork until
     * it registers again.
     */
    @Override
    protected Notification updateNotificationBitmap(Bitmap bitmap) {
        Notification notification = null;
        if (!Utils.empty(mNotificationBuilder)) {
            if (bitmap != null) {
                mNotificationBuilder.setLargeIcon(bitmap);
                notification = mNotificationBuilder.build();
                mBitmap = bitmap;
            }
            mNotificationBuilder = null;
        }
        return notification;
    }

    /**
     * Runs only when not already registered, so the metadata and play state are a snapshot of the
     * values at that moment, and later builds don't refresh them. Only play/pause is advertised as
     * a transport control.
     */
    private void registerRemoteControlClient() {
        if (mEventReceiver == null) {
            mEventReceiver = new ComponentName(mService.getPackageName(),
                    LegacyMediaButtonReceiver.class.getName());
            AudioManager audioManager = (AudioManager) mService
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(mEventReceiver);
            // Media button presses are sent as a broadcast to LegacyMediaButtonReceiver through
            // its explicit component.
            Intent eventReceiverIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            eventReceiverIntent.setComponent(mEventReceiver);
            PendingIntent mediaPendingEvent =
                    PendingIntent.getBroadcast(mService.getApplicationContext(), 0,
                            eventReceiverIntent, 0);
            mRemoteControlClient = new RemoteControlClient(mediaPendingEvent);
            mRemoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient
                    .editMetadata(true);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mText);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mTitle);
            if (mBitmap != null) {
                metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        mBitmap);
            } else {
                metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        BitmapFactory.decodeResource(LibsynApp.getContext().getResources(),
                                R.drawable.ic_launcher));
            }
            metadataEditor.apply();
            // mAction is set by buildNotification, so a client registered before any build would
            // have no state to read here.
            if (mAction.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            } else if (mAction.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
            audioManager.registerRemoteControlClient(mRemoteControlClient);
        }
    }

    /**
     * Clearing both fields lets the next show register afresh.
     */
    private void unregisterRemoteControlClient() {
        if (mEventReceiver != null) {
            AudioManager audioManager = (AudioManager) mService
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(mEventReceiver);
            audioManager.unregisterRemoteControlClient(mRemoteControlClient);
            mEventReceiver = null;
            mRemoteControlClient = null;
        }
    }

    /**
     * ACTION_STOP (in any case) gives ACTION_PLAY; any other value, null included, gives
     * ACTION_STOP.
     */
    private String toggleAction(String action) {
        return MediaPlayerService.ACTION_STOP.equalsIgnoreCase(action) ?
                MediaPlayerService.ACTION_PLAY :
                MediaPlayerService.ACTION_STOP;
    }
}
