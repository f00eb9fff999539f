/*
 * Runs an Android service that owns one MediaPlayer and plays one PlaybackItem at a time, audio or
 * video. Bound clients reach it through MediaBinder, while start intents from alarms and
 * notification actions arrive in onStartCommand and go to the notification helper, whose callbacks
 * call back into play, pause, seekTo and doPlaythrough. mState moves from STOPPED to PREPARING in
 * play, to PLAYING in onPrepared, and back through stopOrPause, and every state query reads it.
 * Stopping releases the player, wifi lock, noisy receiver and audio focus. Completion, errors,
 * focus changes and the sleep timer end in stop or pause, and broadcasts tell the UI what is now
 * playing.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;

import tv.wizzard.podcastapp.Alarm.AlarmDetails;
import tv.wizzard.podcastapp.Alarm.LibsynAlarmManager;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The service itself is the prepared, error and audio-focus listener, so those callbacks share its
 * fields directly.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MediaPlayerService";

    // ACTIONs
    public static final String ACTION_PLAY = "tv.wizzard.podcastapp.PLAY";
    public static final String ACTION_STOP = "tv.wizzard.podcastapp.STOP";
    public static final String ACTION_TOGGLE = "tv.wizzard.podcastapp.TOGGLE";
    public static final String ACTION_SEEKAHEAD = "tv.wizzard.podcastap.SEEKAHEAD";
    public static final String ACTION_SEEKBACK = "tv.wizzard.podcastap.SEEKBACK";
    public static final String ACTION_NEXT = "tv.wizzard.podcastap.NEXT";
    public static final String ACTION_PREV = "tv.wizzard.podcastap.PREV";

    /**
     * Created by each play that obtains audio focus, then released and nulled by stop; pause keeps
     * it, so a paused item can resume without preparing again.
     */
    private MediaPlayer mPlayer;
    private WifiManager.WifiLock mWifiLock;
    private BroadcastReceiver mAudioNoisyReceiver = null;
    /**
     * Kept after stop so the notification, focus regain and repeat can replay it; only
     * removeNowPlaying clears it.
     */
    private PlaybackItem mPlaybackItem;

    /**
     * Written only on the main thread paths shown here; query methods and the delayed runnables
     * all decide from this value rather than from MediaPlayer.isPlaying.
     */
    private int mState = STOPPED;
    /**
     * Mirrors the saved sleep preference and is loaded in onCreate; setSleepSetting compares
     * against it to skip repeated choices.
     */
    private int mSleepSetting;
    /**
     * Seconds left before the sleep timer stops playback, decremented once per timer tick.
     */
    private int mSleepTimeLeft;
    /**
     * Set when focus loss paused a playing item, so the next focus gain calls play again.
     */
    private boolean mResumeOnFocusGain;
    /**
     * Set by startSelf and cleared by the delayed check in stopOrPause before stopSelf.
     */
    private boolean mStartedSelf;
    private PeriodicHandler mSleepTimer;

    private SurfaceView mSurfaceView;
    private PlayerNotificationHelper mNotificationHelper;
    /**
     * Read from an alarm start intent and consumed by the first notification update in play, so
     * only that playback shows the snooze action.
     */
    private boolean mAddSnooze;

    /**
     * Seconds to start at, or -1 for none; play stores it and onPrepared hands it to getStartPos,
     * then resets it.
     */
    private int mStartPositionOverride;
    /**
     * The alarm intent whose wake lock stays held until onPrepared completes it.
     */
    private Intent mWakefulIntent;

    public static final int STOPPED = 0, PREPARING = 1, PLAYING = 2, PAUSED = 3;

    public int getState() { return mState; }
    /**
     * Uses equals on the items, so a separate but equal PlaybackItem instance still reports the
     * live state.
     */
    public int getStateForPlaybackItem(PlaybackItem pbi) {
        if ((mPlaybackItem != null) && (mPlaybackItem.equals(pbi)))
            return getState();
        return STOPPED;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Make sure our notification is gone.
        if (mNotificationHelper != null) {
            mNotificationHelper.removeNotification();
        }
    }

    /**
     * Created once in onCreate; every later use checks it for null in case the factory gave none.
     */
    private void initNotificationHelper() {
        if (mNotificationHelper == null) {
            mNotificationHelper = PlayerNotificationHelperFactory.getNotificationHelper(this, mPlayerNotificationCallbacks);
        }
    }

    private PlayerNotificationHelper.PlayerNotificationCallbacks mPlayerNotificationCallbacks = new PlayerNotificationHelper.PlayerNotificationCallbacks() {
        @Override
        public void stop() {
            pause();
        }

        @Override
        public void play() {
            if (isPlaying()) {
                pause();
            } else {
                MediaPlayerService.this.play(mPlaybackItem);
            }
        }

        @Override
        public void skipToNext() {
            doPlaythrough(true, true);
        }

        @Override
        public void skipToPrevious() {
            doPlaythrough(false, true);
        }

        @Override
        public void seekTo(long position) {
            // The position is cast to int and used as seconds; playback is not started by this
            // seek, so a paused item stays paused.
            MediaPlayerService.this.seekTo((int) position, false);
        }
    };



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Intent is " + intent);
        // The default sticky return of Service can restart it with a null intent, which is why
        // this check exists.
        if (intent != null) {

            String action = intent.getAction();
            if (!Utils.empty(action) && (mNotificationHelper != null)) {
                // Retrieve some play params if available

                Uri uri = intent.getParcelableExtra("libsyn_playbackitem_uri");
                // An alarm start carries the item's fields as extras; the new item is built with
                // type 1, the value sendNowPlayingBroadcast checks to report an audio or video
                // class.
                if (!Utils.empty(uri)) {
                    // What plays now is stopped first, so PLAY starts the new item instead of
                    // pausing the old one.
                    if (isPlaying() || isPreparing() || isPaused()) stop();
                    // Reconstitute PlaybackItem
                    mPlaybackItem = new PlaybackItem(
                            1,
                            uri,
                            intent.getLongExtra("libsyn_playbackitem_itemid", 0),
                            true, // Mark the item live
                            intent.getStringExtra("libsyn_playbackitem_show_title"),
                            intent.getStringExtra("libsyn_playbackitem_item_title"),
                            intent.getStringExtra("libsyn_playbackitem_item_imageurl"),
                            new ListDescriptor(0,
                                    intent.getLongExtra("libsyn_playbackitem_destid", 0)));

                    // Only this alarm path sets the flag; play clears it after the first
                    // notification update.
                    mAddSnooze = intent.getBooleanExtra("libsyn_playback_snooze", false);
                    // An alarm's start holds a wake lock, let go once its playback starts.
                    mWakefulIntent = intent;
                    // Clear to prevent re-keying
                    intent.putExtra("libsyn_playbackitem_uri", (Parcelable) null);
                } else if (intent.getBooleanExtra("libsyn_snooze_invoked", false)) {
                    // Snooze triggered.  Clear and clang.
                    intent.putExtra("libsyn_snooze_invoked", false);

                    // Push the stored alarm time back and re-arm it.
                    AlarmDetails ad = new AlarmDetails();
                    ad.readFromPrefs();
                    ad.setAlarmActive(true);
                    // -1 means no alarm time is stored, in which case nothing is re-armed or
                    // broadcast.
                    if (ad.getTimeOfDay() != -1L) {
                        // Adds 9 to the stored time-of-day value before the alarm is set again
                        // from the same details.
                        ad.setTimeOfDay(ad.getTimeOfDay() + 9);
                        LibsynAlarmManager alarmManager = new LibsynAlarmManager();
                        alarmManager.setAlarm(this, ad);

                        // Force the UI to update.
                        Intent broadcastIntent = new Intent("tv.wizzard.android.podcastapp.ALARM");
                        sendBroadcast(broadcastIntent, LibsynBroadcast.PERM_PRIVATE);
                    }
                }

                // The action is handed on after the item or snooze handling above, so a PLAY
                // action sees the newly built item.
                mNotificationHelper.handleAction(action);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public PlaybackItem getPlaybackItem() { return mPlaybackItem; }
    /**
     * Whole seconds from the player's milliseconds by integer division, e.g. 61999 ms gives 61; 0
     * when there is no player.
     */
    public int getProgress() {
        int rc = 0;

        if (mPlayer != null)
            rc = mPlayer.getCurrentPosition() / 1000;

        return rc;
    }

    public int getDuration() {
        int rc = 0;

        if (mPlayer != null)
            rc = mPlayer.getDuration() / 1000;

        return rc;
    }

    /**
     * Acts only while playing or paused; in any other state the call does nothing, including after
     * stop.
     */
    public void seekTo(int sec, final boolean startPlayback) {
        if (isPlaying() || isPaused()) {
            // A playing seek shows as PREPARING until the seek completes, so the UI can tell the
            // position is moving.
            if (isPlaying())
                mState = PREPARING;

            mPlayer.seekTo(sec * 1000);
            // Each call replaces the previous seek listener, so only the most recent call's
            // startPlayback is applied.
            mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (mState == PREPARING)
                        mState = PLAYING;

                    // For a paused item with startPlayback false the state stays PAUSED and the
                    // player stays paused at the new position.
                    if (startPlayback)
                        mp.start();
                }
            });
        }
    }

    public static boolean getRepeatOn() {
        return Utils.readBooleanPreference("LibsynPlaybackRepeat");
    }

    public static void setRepeat(boolean isRepeat) {
        Utils.saveBooleanPreference(isRepeat, "LibsynPlaybackRepeat");
    }

    public static void setSpeed(MediaSpeed sp) {
        Utils.saveIntPreference(sp.getValue(), "LibsynPlaybackSpeed");

    }

    /**
     * Stored as a MediaSpeed index 0 to 3; the default 1 maps to a rate of 1.0.
     */
    public static MediaSpeed getSpeed() {
        // Defaults to 1x.
        int speedVal = Utils.readIntPreference("LibsynPlaybackSpeed", 1);
        return new MediaSpeed(speedVal);
    }
    public void doPlaythrough(boolean forward, boolean live) {
        // Move to the adjacent item; with none, seek to the end or the start.
        if (mPlaybackItem != null) {
            // The item itself picks the neighbour in the given direction; null means there is
            // none.
            PlaybackItem nextPlaybackItem = mPlaybackItem.getNextPlaybackItem(forward, live);
            if (nextPlaybackItem != null) {
                play(nextPlaybackItem);
                sendPlaythroughBroadcast(nextPlaybackItem.getAssociatedItemId());
            }
            else {
                // With no neighbour, forward seeks to the duration and back seeks to 0; since
                // seekTo works only while playing or paused, after a stop this does nothing.
                if (forward)
                    seekTo(getDuration(), false);
                else
                    seekTo(0, false);
            }
        }
    }

    /**
     * Reads the saved preference on each call, while mSleepSetting holds the in-memory copy.
     */
    public int getSleepSetting() {
        return Utils.readIntPreference("LibsynSleepSetting");
    }

    /**
     * -1 signals no sleep timer is running, as distinct from 0 seconds left.
     */
    public int getSleepSecondsRemaining() {
        int rc;
        if (mSleepTimer == null)
            rc = -1;
        else
            rc = mSleepTimeLeft;

        return rc;
    }

    /**
     * Settings 1 to 6 give 5, 10, 15, 30, 45 and 60 minutes; 7 ends at the end of the current
     * item; 0 turns the timer off.
     */
    public void setSleepSetting(int sleepSetting) {
        // Only do something if the setting is different.
        if (mSleepSetting != sleepSetting) {
            mSleepSetting = sleepSetting;
            Utils.saveIntPreference(sleepSetting, "LibsynSleepSetting");
            switch (sleepSetting) {
                case 0:
                    // Off
                    stopSleepTimer();
                    return;
                case 1:
                    mSleepTimeLeft = 300;
                    break;
                case 2:
                    mSleepTimeLeft = 600;
                    break;
                case 3:
                    mSleepTimeLeft = 900;
                    break;
                case 4:
                    mSleepTimeLeft = 1800;
                    break;
                case 5:
                    mSleepTimeLeft = 2700;
                    break;
                case 6:
                    mSleepTimeLeft = 3600;
                    break;
                case 7:
                    // Just let the timer end the episode.
                    break;
                default:
                    // Unrecognized setting.
                    stopSleepTimer();
                    break;
            }

            // Any running timer is stopped before a new one is built, so two timers never count
            // down together.
            if (mSleepTimer != null) {
                stopSleepTimer();
            }

            // Each tick either follows the item or counts down one second, then stops playback
            // when time runs out.
            mSleepTimer = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    if (mSleepSetting == 7) {
                        // We need to peg the time remaining at the time remaining on the current item.
                        int timeRemaining = getDuration() - getProgress();
                        if (timeRemaining > 0)
                            mSleepTimeLeft = timeRemaining;
                    }
                    else {
                        // Example: setting 1 starts at 300, so about 300 one-second ticks later
                        // the count reaches 0 and playback stops.
                        if (mSleepTimeLeft > 0)
                            --mSleepTimeLeft;
                    }

                    // Tests the saved preference rather than mSleepSetting, so a setting already
                    // saved as 0 does not stop playback.
                    if ((mSleepTimeLeft <= 0) && (getSleepSetting() != 0)) {
                        stop();
                        // The setting is reset as well, so the same setting can be chosen again.
                        mSleepSetting = 0;
                        Utils.saveIntPreference(0, "LibsynSleepSetting");
                        stopSleepTimer();
                    }
                }
            });
            // Ticks every 1000 ms, which is why the count is kept in seconds.
            mSleepTimer.startUpdates(1000);
        }
    }

    private void stopSleepTimer() {
        if (mSleepTimer != null) {
            mSleepTimer.stopUpdates();
            mSleepTimer = null;
        }
    }

    /**
     * Clears only when the given view is the registered one, so tearing down an old view does not
     * detach a newer one.
     */
    public void clearSurfaceView(SurfaceView sv) {
        if (mSurfaceView == sv)
            setSurfaceView(null);
    }

    public void setSurfaceView(SurfaceView sv) {

        // Keeps sv unless it has a surface and that surface is invalid; a null sv, holder or
        // surface is kept as given.
        mSurfaceView = (sv == null || sv.getHolder() == null || sv.getHolder().getSurface() == null ||
                sv.getHolder().getSurface().isValid()) ? sv : null;
        if (mPlayer == null)
            return;

        if (mSurfaceView == null) {
            mPlayer.setDisplay(null);
        } else {
            // The display is attached only while playing or preparing; otherwise the view is just
            // recorded, and play attaches it to the next player.
            if (isPlaying() || isPreparing()) {
                mPlayer.setDisplay(mSurfaceView.getHolder());
                setVideoSize();
            }
        }
    }

    /**
     * Fits the video inside the parent view while keeping its aspect ratio; needs a view, a player
     * and a parent.
     */
    private void setVideoSize() {
        if (mSurfaceView == null)
            return;
        if (mPlayer == null)
            return;

        View parentView = (View) mSurfaceView.getParent();
        if (parentView == null)
            return;

        // Try to maintain appropriate aspect ratio...
        float aspectRatio = (float)mPlayer.getVideoWidth() / (float)mPlayer.getVideoHeight();
        int actualWidth = parentView.getWidth();
        int actualHeight = parentView.getHeight();
        float visibleRatio = (float)actualWidth/(float)actualHeight;

        int oldHeight = 0, newHeight = 0;
        int oldWidth = 0, newWidth = 0;

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        oldHeight = lp.height;
        oldWidth = lp.width;
        // Example: 1920x1080 video in a 1080x1920 parent gives 1.78 > 0.56, so width 1080 and
        // height 1080/1.78, about 607; in a 2000x1000 parent, 1.78 < 2 gives width 1777 and height
        // 1000.
        if (aspectRatio > visibleRatio) {
            lp.width = actualWidth;
            lp.height = (int)(lp.width / aspectRatio);
        }
        else {
            lp.width = (int) (aspectRatio * actualHeight);
            lp.height = actualHeight;

        }
        newHeight = lp.height;
        newWidth = lp.width;

        // Layout params are set only on a real change, so repeated calls do not request another
        // layout.
        if ((oldHeight != newHeight) || (oldWidth != newWidth))
            mSurfaceView.setLayoutParams(lp);
    }

    /**
     * Bound clients call the service's public methods directly through the instance this returns.
     */
    public class MediaBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final IBinder mBinder = new MediaBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        onBind(intent);
    }


    /**
     * Shared by pause and stop; a pause request with no player falls through to the full stop
     * path.
     */
    private void stopOrPause(boolean pause) {
        if (pause && (mPlayer != null)) {
            mState = PAUSED;
            mPlayer.pause();
        }
        else {
            mState = STOPPED;
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }

            clearPlayerLocks();
            // Stopping releases the player, so the becoming-noisy receiver and audio focus are
            // given up here and taken again by the next play(); pausing keeps them.
            unregisterAudioNoisy();
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }

        if (mNotificationHelper != null) {
            // Either way the notification now shows the play action, with no snooze.
            mNotificationHelper.updatePlaybackNotification(MediaPlayerService.ACTION_PLAY, mPlaybackItem, false);
        }
        if (mPlaybackItem != null)
            mPlaybackItem.playbackStopped();

        // While self-started, a check runs after 15 minutes and shuts the service down if nothing
        // is playing by then.
        if (mStartedSelf) {
            // Ensure the service is destroyed if OS keeps service alive.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when it runs, because playback may have started meanwhile.
                    if (mStartedSelf && !isPlaying()) {
                        mStartedSelf = false;
                        // Cancel the notification.
                        if (mNotificationHelper != null) {
                            mNotificationHelper.removeNotification();
                        }
                        stopSelf();
                    }
                }
            }, 15 * 60 * 1000);
        }
    }

    public void pause() {
        stopOrPause(true);
    }
    public void stop() {
        stopOrPause(false);
    }

    public boolean isPlaying(PlaybackItem item) {
        // Reading mPlaybackItem is safe here only because isPlaying() is tested first and a
        // playing state always has an item set by play.
        return isPlaying() && mPlaybackItem.equals(item);
    }

    public boolean isPlayingOrPaused(PlaybackItem item) {
        return (isPlaying() || isPaused()) && mPlaybackItem.equals(item);
    }

    public boolean isPreparing(PlaybackItem item) {
        return isPreparing() && mPlaybackItem.equals(item);
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    public boolean isPaused() {
        return mState == PAUSED;
    }

    public boolean isPreparing() {
        return mState == PREPARING;
    }

    public void play(PlaybackItem pbi) {
        // -1 means no start position override, so getStartPos decides where to begin.
        play(pbi, -1);
    }

    public void play(PlaybackItem item, int startPositionOverride) {

        // Local files play offline; for any other item with no network the user is told and
        // nothing changes.
        if (!Utils.isNetworkAvailable(this) && (item != null) && !item.isLocalFile()) {
            // Notify the user.
            Bundle broadcastBundle = new Bundle();
            broadcastBundle.putString("title", "Offline");
            broadcastBundle.putString("message", "Unable to play.  Device is Offline");
            LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
            broadcast.sendBroadcast(LibsynBroadcast.ACTION_SYSTEM_MESSAGE, broadcastBundle);

            return;
        }

        // If something is playing or paused, we need to stop it.
        boolean playingConflictingItem = true;
        // Compares by reference, not equals: only the very same object resumes or is left alone,
        // and an equal copy restarts from preparation.
        if (isPlaying() && (mPlaybackItem == item))
            playingConflictingItem = false;
        else if (isPaused() && (mPlaybackItem == item)) {
            // Reactivate this item.
            mState = PLAYING;
            // Resumes the kept player without preparing again; focus and the noisy receiver were
            // kept by pause.
            mPlayer.start();
            mPlaybackItem.playbackStarted(this);
            mNotificationHelper.updatePlaybackNotification(ACTION_STOP, mPlaybackItem, mAddSnooze);
            playingConflictingItem = false;
        }

        if (!playingConflictingItem)
            return;

        // Stored before stop so onPrepared of the new player can read it; stop does not touch it.
        mStartPositionOverride = startPositionOverride;

        if (isPlaying() || isPreparing() || isPaused()) {
            stop();
        }

        try {
            // Without focus the method returns after the stop above, leaving the state STOPPED.
            if (!requestAudioFocus())
                return;

            // Start playing new item.
            mPlaybackItem = item;
            mPlayer = new MediaPlayer();
            // Needs mPlayer and mPlaybackItem already set, as it reads both.
            setPlayerLocks();
            registerAudioNoisy();

            if (mSurfaceView != null) {
                try {
                    // The new player draws on the registered view; onPrepared sizes it.
                    mPlayer.setDisplay(mSurfaceView.getHolder());
                } catch (Exception ignore) {
                }
            }

            // Music stream, matching the stream used for the focus request.
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);

            final Uri uri = mPlaybackItem.getUri();

            if (mPlaybackItem.isLocalFile()) {
                // Uri holds the rest of the path.
                File file = new File(uri.getPath());
                // The player is given the file descriptor instead of the URI. Closing the stream
                // right after setDataSource relies on MediaPlayer having taken its own reference
                // to the descriptor; it is closed when setDataSource throws too.
                FileInputStream istream = new FileInputStream(file);
                try {
                    mPlayer.setDataSource(istream.getFD());
                } finally {
                    istream.close();
                }
            }
            else {
                mPlayer.setDataSource(this, uri);
            }

            // Returns at once; the player later calls onPrepared, or onError if preparation fails.
            mPlayer.prepareAsync(); // might take long! (for buffering, etc)
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Stops first, releasing the player, so any replay below builds a fresh one.
                    stop();

                    // Sleep setting 7 ends with this item, so the setting is cleared and nothing
                    // further plays.
                    if (getSleepSetting() == 7) {
                        mSleepSetting = 0;
                        Utils.saveIntPreference(0, "LibsynSleepSetting");
                        stopSleepTimer();
                    } else if (getRepeatOn()) {
                        // Repeat restarts the same item at position 0 instead of its saved start
                        // position.
                        play(mPlaybackItem, 0);
                    } else {
                        // Check to see if continuous play is requested.
                        if (Utils.readBooleanPreference("libsynContinuousPlayback"))
                            doPlaythrough(Utils.readBooleanPreference("libsynPlayTopToBottom"), false);
                    }
                }
            });

            // Starting the service keeps it alive after clients unbind, and arms the delayed
            // self-stop in stopOrPause.
            startSelf();

            mState = PREPARING;
            mNotificationHelper.updatePlaybackNotification(ACTION_STOP, mPlaybackItem, mAddSnooze);
            mAddSnooze = false;

            if (mNotificationHelper != null) {
                // Audio items get the playback notification; video items have it removed.
                if ((mPlaybackItem != null) && mPlaybackItem.isAudio()) {
                    mNotificationHelper.showNotification();
                } else {
                    mNotificationHelper.removeNotification();
                }
            }

        } catch (Exception ignore) {
            // Any failure while setting up is reported like a player error, with codes 0 and 0.
            onError(null, 0, 0);
        }
    }

    /**
     * The partial wake lock belongs to the player and goes with it on release; a wifi lock is
     * taken only when streaming.
     */
    private void setPlayerLocks() {

        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        if (!mPlaybackItem.isLocalFile()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
            mWifiLock.acquire();
        }
    }

    private void clearPlayerLocks() {

        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mState = PLAYING;
        sendNowPlayingBroadcast();

        int duration = mp.getDuration() / 1000;
        // The item works out the start second from the override and the duration in seconds.
        int startPos = mPlaybackItem.getStartPos(mStartPositionOverride, duration);
        mStartPositionOverride = -1;

        // Playback speed can be set only on API 23 and later; older devices play at normal speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            float playbackSpeed = MediaPlayerService.getSpeed().getSpeedRate();
            mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(playbackSpeed));
        }

        mPlaybackItem.playbackStarted(this);
        setVideoSize();
        // Seeking first starts playback only from the seek-complete listener, so audio does not
        // begin at the old position.
        if (startPos > 0) {
            boolean startPlayback = true;
            seekTo(startPos, startPlayback);
        }
        else {
            mp.start();
        }
        // Lets go of the alarm's wake lock only now that playback has begun.
        WakefulBroadcastReceiver.completeWakefulIntent(mWakefulIntent);
        mWakefulIntent = null;
    }

    public void updateSpeed() {
        // Applies a changed speed preference to the current player; without a player the next
        // onPrepared applies it.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mPlayer != null)) {
            float playbackSpeed = MediaPlayerService.getSpeed().getSpeedRate();
            mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(playbackSpeed));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initNotificationHelper();
        // Loads the saved sleep setting so setSleepSetting can tell a real change.
        mSleepSetting = getSleepSetting();
        IntentFilter filter = new IntentFilter(LibsynBroadcast.ACTION_SKIP_CHANGED);

        // Only senders holding the private permission can deliver skip changes.
        registerReceiver(mOnSkipChanged, filter,
                LibsynBroadcast.PERM_PRIVATE, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undone before stop because stop can post notification updates this receiver would
        // otherwise trigger.
        unregisterReceiver(mOnSkipChanged);

        stop();

        if (mNotificationHelper != null) {
            mNotificationHelper.removeNotification();
            mNotificationHelper.release();
        }
        stopSleepTimer();

        // Clears the item and broadcasts a now-playing class of none.
        removeNowPlaying();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();

        Bundle broadcastBundle = new Bundle();
        broadcastBundle.putString("title", "Playback Error");
        broadcastBundle.putString("message", "Error playing \"" +
                ((mPlaybackItem != null) ? mPlaybackItem.getText() : "Unknown") +
                "\" [ERR" + what + " " + extra + "]");

        LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
        broadcast.sendBroadcast(LibsynBroadcast.ACTION_SYSTEM_MESSAGE, broadcastBundle);

        // Returning true stops MediaPlayer from also calling the completion listener for this
        // error.
        return true; // indicates that we "handled" the error
    }

    private void startSelf() {
        Intent mpService = new Intent(this, MediaPlayerService.class);
        startService(mpService);
        mStartedSelf = true;
    }

    private boolean requestAudioFocus() {
        AudioManager aman = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Succeeds only when focus is granted at once; delayed or refused grants count as failure.
        return aman.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                try {
                    if (mPlayer != null)
                        mPlayer.setVolume(1.0f, 1.0f);
                    // Resumes only when a focus loss paused a playing item; the player's own state
                    // is not rechecked.
                    if (mResumeOnFocusGain && (mPlaybackItem != null)) {
                        // Resume playback
                        play(mPlaybackItem);
                    }
                    Log.i(TAG, "Audio focus gained");

                } catch (Exception ignore) {
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time. Pause, and stop if focus doesn't return.
                try {
                    // Checks the player itself, so an item still PREPARING is stopped, not paused.
                    if (!Utils.empty(mPlayer) && mPlayer.isPlaying()) {
                        pause();
                        mResumeOnFocusGain = true;

                        // If we don't hear back in 30 seconds, kill it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Stops only if still paused after 30 seconds, since a regain or
                                // user action may have resumed it.
                                if (isPaused()) {
                                    stop();
                                    mResumeOnFocusGain = false;
                                }
                            }
                        }, 30000);
                    } else {
                        stop();
                        mResumeOnFocusGain = false;
                    }

                } catch (Exception ignore) {
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time. Stop playback but remember to start up again.
                try {
                    if (!Utils.empty(mPlayer) && mPlayer.isPlaying()) {
                        pause();
                        mResumeOnFocusGain = true;
                    } else {
                        stop();
                        mResumeOnFocusGain = false;
                    }
                    Log.i(TAG, "Audio focus lost");


                } catch (Exception ignore) {
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                try {
                    // Lowers the volume to half instead of pausing; the next focus gain restores
                    // full volume.
                    mPlayer.setVolume(0.5f, 0.5f);
                    mResumeOnFocusGain = false;
                } catch (Exception ignore) {
                }
                break;
        }
    }

    // Handle unplugged headset
    private void registerAudioNoisy() {
        // Registered once per playback; stop unregisters it, so the field is null whenever nothing
        // is loaded.
        if (mAudioNoisyReceiver == null) {
            mAudioNoisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        // Losing the headset stops playback fully rather than pausing.
                        stop();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mAudioNoisyReceiver, filter);
        }
    }

    private void unregisterAudioNoisy() {
        if (mAudioNoisyReceiver != null) {
            unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiver = null;
        }
    }

    private void sendPlaythroughBroadcast(long associatedItemId) {
        // Ids of 0 or below mean no associated item, and no broadcast is sent.
        if (associatedItemId > 0) {
            Bundle broadcastBundle = new Bundle();
            broadcastBundle.putLong("playthroughItemId", associatedItemId);
            LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
            broadcast.sendBroadcast(LibsynBroadcast.ACTION_PLAYTHROUGH, broadcastBundle);
        }
    }

    private void removeNowPlaying() {
        mPlaybackItem = null;
        sendNowPlayingBroadcast();
    }

    /**
     * Saves the now-playing class in preferences and broadcasts it; only type 1 items report audio
     * or video, and anything else reports none.
     */
    private void sendNowPlayingBroadcast() {

        Bundle broadcastBundle = new Bundle();
        if ((mPlaybackItem != null) && (mPlaybackItem.getType() == 1)) {
            if (mPlaybackItem.isAudio()) {
                Utils.saveStringPreference("audio", "nowPlayingFileClass");
                broadcastBundle.putString("fileClass", "audio");

            } else {
                Utils.saveStringPreference("video", "nowPlayingFileClass");
                broadcastBundle.putString("fileClass", "video");
            }
        } else {
            Utils.saveStringPreference("none", "nowPlayingFileClass");
            broadcastBundle.putString("fileClass", "none");
        }
        LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
        broadcast.sendBroadcast(LibsynBroadcast.ACTION_NOW_PLAYING, broadcastBundle);
    }

    /**
     * Rebuilds the notification on skip changes; while playing it keeps the snooze flag, otherwise
     * it shows the play action.
     */
    private BroadcastReceiver mOnSkipChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mNotificationHelper != null) {
                if (isPlaying()) {
                    mNotificationHelper.updatePlaybackNotification(ACTION_STOP, mPlaybackItem, mAddSnooze);
                } else {
                    mNotificationHelper.updatePlaybackNotification(ACTION_PLAY, mPlaybackItem, false);
                }
            }
        }
    };

    /**
     * Wraps a saved speed index 0 to 3; out-of-range values read as 1.0 and an empty label.
     */
    public static class MediaSpeed {
        private int _value;
        MediaSpeed(int value) {
            _value = value;
        }

        public int getValue() { return _value; }

        /**
         * Cycles 0, 1, 2, 3 and back to 0, so 3 (2x) toggles to 0 (0.5x).
         */
        public void toggle() {
            ++_value;
            if (_value > 3)
                _value = 0;
        }

        public String getSpeedText() {
            switch (_value) {
                case 0: return "Speed 0.5x";
                case 1: return "Speed 1x";
                case 2: return "Speed 1.5x";
                case 3: return "Speed 2x";
                default: return "";
            }
        }

        public float getSpeedRate() {
            switch (_value) {
                case 0: return 0.5f;
                case 1: return 1.0f;
                case 2: return 1.5f;
                case 3: return 2.0f;
                default: return 1.0f;
            }
        }
    }
}
