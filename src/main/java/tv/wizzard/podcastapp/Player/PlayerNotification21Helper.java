/*
 * Drives the playback notification and a MediaSession on Lollipop and later. The constructor opens
 * one session and a controller bound to its token. handleAction turns service action strings into
 * transport-control calls on that controller, and those calls return through the session callback
 * to the shared PlayerNotificationCallbacks, so notification buttons and system media controls
 * reach the player by the same route. buildNotification pushes playback state and metadata to the
 * session and returns a MediaStyle notification. When an image URL is given, it leaves its builder
 * pending so that updateNotificationBitmap can rebuild the notification with the loaded image.
 */
package tv.wizzard.podcastapp.Player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Log;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlayerNotification21Helper extends PlayerNotificationHelper {
    private static final String TAG = "PlayerNotification21Helper";
    /** Play, pause, previous, next and seek. */
    private static final long ACTIONS = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_SEEK_TO;
    /**
     * Owned by this helper: every playback state and metadata update goes here, and release()
     * frees it.
     */
    private MediaSession mSession = null;
    /**
     * Bound to this helper's own session token, so its transport controls end up in the callback
     * set in the constructor.
     */
    private MediaController mController = null;
    /**
     * Builder waiting for an image load; null when none is pending, and cleared by
     * updateNotificationBitmap after a single use.
     */
    private Notification.Builder mNotificationBuilder;
    /**
     * Last title and text from buildNotification, kept so metadata can be rebuilt when an image
     * arrives; the text goes under the session's title key and the title under the album key.
     */
    private String mTitle;
    private String mText;

    public PlayerNotification21Helper(MediaPlayerService service,
                                      PlayerNotificationCallbacks callbacks) {
        super(service, callbacks);
        // The session is created and activated once here and stays active for the helper's whole
        // lifetime, until release. Notification cancel and show events do not touch it.
        mSession = new MediaSession(mService.getApplicationContext(), "simple player session");
        mController = new MediaController(mService.getApplicationContext(),
                mSession.getSessionToken());
        // Each transport command ends in the matching PlayerNotificationCallbacks call; a pause
        // request maps to stop(), which is also where the notification's pause button lands
        // through handleAction.
        mSession.setCallback(new MediaSession.Callback() {
                                 @Override
                                 public void onPause() {
                                     super.onPause();
                                     Log.i(TAG, "onPause");
                                     mCallback.stop();
                                 }

                                 @Override
                                 public void onPlay() {
                                     super.onPlay();
                                     Log.e("MediaPlayerService", "onPlay");
                                     mCallback.play();
                                 }

                                 @Override
                                 public void onSkipToNext() {
                                     super.onSkipToNext();
                                     Log.e("MediaPlayerService", "onSkipToNext");
                                     mCallback.skipToNext();
                                 }

                                 @Override
                                 public void onSkipToPrevious() {
                                     super.onSkipToPrevious();
                                     mCallback.skipToPrevious();
                                 }

                                 @Override
                                 public void onSeekTo(long pos) {
                                     super.onSeekTo(pos);
                                     // The session speaks milliseconds, the player seconds.
                                     mCallback.seekTo(pos / 1000);
                                 }
                             }
        );
        // Lets the session take media button and transport control events into the callback above.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession
                .FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        // Sets the allowed actions as a bitmask before any metadata exists. No playback position
        // or state is given here; each build gives them.
        mSession.setPlaybackState(new PlaybackState.Builder().setActions(ACTIONS).build());
    }

    @Override
    public void release() {
        // Any build after this would call setPlaybackState and setMetadata on the released
        // session.
        mSession.release();
    }

    @Override
    protected void notificationCancelled() {
    }

    @Override
    protected void notificationShown() {
    }

    /**
     * Goes through the controller instead of calling mCallback directly, so notification buttons
     * take the same path as system commands. Stop becomes a pause request and so mCallback.stop();
     * play and toggle both become play requests; next and previous become skips. Matching ignores
     * case, and any other action does nothing.
     */
    @Override
    protected void handleAction(String action) {
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            mController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)
                || action.equalsIgnoreCase(MediaPlayerService.ACTION_TOGGLE)) {
            mController.getTransportControls().play();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_NEXT)) {
            mController.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PREV)) {
            mController.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_SEEKAHEAD)) {
            // The target is the current progress plus the skip interval in milliseconds, for
            // example (60 + 30) * 1000 = 90000. The sum is passed on unclamped.
            mController.getTransportControls().seekTo((mService.getProgress() + SkipManager.get().getAheadInterval()) * 1000L);
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_SEEKBACK)) {
            // The target is the current progress minus the back interval in milliseconds, for
            // example (5 - 15) * 1000 = -10000. No lower bound is applied here.
            mController.getTransportControls().seekTo((mService.getProgress() - SkipManager.get().getBackInterval()) * 1000L);
        }
    }

    /**
     * The action argument names what the main button will do. ACTION_STOP means the player is
     * running: a pause button, skip buttons, an ongoing notification and state PLAYING.
     * ACTION_PLAY means paused: a lone play button, a dismissible notification and state PAUSED.
     * Any action other than ACTION_STOP also gives PAUSED.
     */
    @Override
    protected Notification buildNotification(PendingIntent launchIntent, String action, long id,
                                             String title,
                                             String text, String imageUrl, boolean allowSnooze) {
        mText = text;
        mTitle = title;
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        // The field is only set further down, and only when an image load will later need it.
        Notification.Builder notificationBuilder;
        // From Android O a builder has to name a channel; the channel with this id has to be
        // created elsewhere before the notification can appear.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(mService, "tv.wizzard.android.podcastapp.service3");
        } else {
            notificationBuilder = new Notification.Builder(mService);
        }
        notificationBuilder.setContentIntent(launchIntent)
                .setSmallIcon(R.drawable.ic_icon_audio).setContentTitle(title)
                .setStyle(mediaStyle)
                .setContentText(text);
        // While playing, the notification can't be swiped away; while paused, the user may dismiss
        // it. Other actions keep the builder's default.
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
            notificationBuilder.setOngoing(false);
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            notificationBuilder.setOngoing(true);
        }
        // The system controls show the same state, at the player's position and speed.
        mSession.setPlaybackState(new PlaybackState.Builder().setActions(ACTIONS)
                .setState(action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP) ? PlaybackState.STATE_PLAYING
                        : PlaybackState.STATE_PAUSED, mService.getProgress() * 1000L,
                        MediaPlayerService.getSpeed().getSpeedRate()).build());
        // Both skip buttons exist only when action is ACTION_STOP, so this check chooses between
        // the playing layout and the paused one.
        Notification.Action nextAction = generateNextAction(action);
        Notification.Action prevAction = generatePrevAction(action);
        if (nextAction != null && prevAction != null) {
            notificationBuilder.addAction(prevAction);
            notificationBuilder.addAction(generateAction(action));
            notificationBuilder.addAction(nextAction);

            // Compact-view indices follow the addAction order: 0 previous, 1 play/pause, 2 next.
            // Snooze is added later, so it appears only in the expanded view.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
        } else {
            notificationBuilder.addAction(generateAction(action));

            // Index 0 is the single play or pause button.
            mediaStyle.setShowActionsInCompactView(0);
        }
        if (allowSnooze) {
            notificationBuilder.addAction(generateSnoozeAction());
        }

        // Cleared first so that an image arriving late for an earlier build finds no builder when
        // this build has no image.
        mNotificationBuilder = null;
        if (!Utils.empty(imageUrl)) {
            mNotificationBuilder = notificationBuilder;
            // The loaded image comes back through updateNotificationBitmap, which uses the builder
            // stored just above.
            loadBitmap(imageUrl);
        }
        // Session metadata is set only when text exists. The launcher icon fills both the large
        // icon and the session artwork until a loaded image replaces them.
        if (mText != null) {
            Bitmap icon = BitmapFactory.decodeResource(LibsynApp.getContext().getResources(),
                    R.drawable.ic_launcher);
            notificationBuilder.setLargeIcon(icon);
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, mText)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, mTitle)
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, icon)
                    .build();
            mSession.setMetadata(metadata);
        }
        return notificationBuilder.build();

    }

    @Override
    protected Notification updateNotificationBitmap(Bitmap bitmap) {
        Notification notification = null;
        if (!Utils.empty(mNotificationBuilder)) {
            if (bitmap != null) {
                mNotificationBuilder.setLargeIcon(bitmap);
                notification = mNotificationBuilder.build();
                if (mText != null) {
                    MediaMetadata metadata = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE, mText)
                            .putString(MediaMetadata.METADATA_KEY_ALBUM, mTitle)
                            .putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap)
                            .build();
                    mSession.setMetadata(metadata);
                }
            }
            mNotificationBuilder = null;
        }
        return notification;
    }

    /**
     * Snooze sends ACTION_STOP plus the libsyn_snooze_invoked extra. Its intent matches the pause
     * button's except for extras, so request code 2 is what keeps the two PendingIntents apart;
     * with a shared code and flags 0, the system would return one PendingIntent for both.
     */
    private Notification.Action generateSnoozeAction() {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_STOP);
        intent.putExtra("libsyn_snooze_invoked", true);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 2,
                intent, 0);
        return new Notification.Action.Builder(R.drawable.ic_alarm_snooze, "Snooze",
                pendingIntent).build();
    }

    /**
     * Returns null for any action other than play or stop. The intent carries the action itself,
     * so the button asks the service for exactly what it shows.
     */
    private Notification.Action generateAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);
        Notification.Action notAction = null;
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_PLAY)) {
            notAction = new Notification.Action.Builder(R.drawable.ic_media_play, "Play",
                    pendingIntent).build();
        } else if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            notAction = new Notification.Action.Builder(R.drawable.ic_media_pause, "Pause",
                    pendingIntent).build();
        }
        return notAction;
    }

    /**
     * In this helper the "Next" button sends ACTION_SEEKAHEAD, which handleAction turns into a
     * forward seek by the skip interval, and its icon comes from SkipManager. It exists only when
     * action is ACTION_STOP and is null otherwise. Request code 1 is shared, but the distinct
     * action keeps this PendingIntent separate.
     */
    private Notification.Action generateNextAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_SEEKAHEAD);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);
        Notification.Action notAction = null;
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            notAction = new Notification.Action.Builder(SkipManager.get().getAheadImageResource(), "Next",
                    pendingIntent).build();
        }
        return notAction;
    }

    /**
     * Mirror of generateNextAction: "Previous" sends ACTION_SEEKBACK and seeks back by the back
     * interval, and it exists only while playing.
     */
    private Notification.Action generatePrevAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(MediaPlayerService.ACTION_SEEKBACK);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);
        Notification.Action notAction = null;
        if (action.equalsIgnoreCase(MediaPlayerService.ACTION_STOP)) {
            notAction = new Notification.Action.Builder(SkipManager.get().getBackImageResource(), "Previous",
                    pendingIntent).build();
        }
        return notAction;
    }

}
