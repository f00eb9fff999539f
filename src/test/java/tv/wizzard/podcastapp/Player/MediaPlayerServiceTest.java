/*
 * Robolectric tests for the media player service and the receivers and helper that feed it. setUp
 * stores the sample data from a backend stub, makes every media source report a 10000 ms duration,
 * and keeps the service instance from AndroidSystem.media(). Tests start the service with intents
 * carrying the playback extras, run the started services, then read its state, progress, playback
 * item, notification and the session state the media session shadow records. Advancing the main
 * looper's clock stands in for playback time, driving completion, sleep timers and scheduled
 * player errors. Alarm and snooze tests also check wake locks, volume and the rescheduled alarm.
 */
package tv.wizzard.podcastapp.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

import stubs.BackendStub;
import tv.wizzard.podcastapp.Alarm.LibsynAlarmReceiver;
import tv.wizzard.podcastapp.AndroidSystem;
import tv.wizzard.podcastapp.AndroidSystem.MediaSessionShadow;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Views.ItemDetailActivity;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private BackendStub mBackend;
    private Application mApp;
    private MediaPlayerService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mBackend = AndroidSystem.backend(AndroidSystem.copyOfSampleData());
        AndroidSystem.runStartedServices();
        // 10000 is the duration in ms and 0 the preparation delay, so prepare finishes at once.
        // Tests that need more room set a one-hour duration again.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        mService = AndroidSystem.media();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * A null item sends only the action. Otherwise the intent carries the extras the service
     * builds its playback item from, and the command is handled before this returns.
     */
    private void send(String action, Item item) throws Exception {
        Intent i = new Intent(mApp, MediaPlayerService.class).setAction(action);
        if (item != null) {
            i.putExtra("libsyn_playbackitem_uri", item.getPlaybackUri());
            i.putExtra("libsyn_playbackitem_itemid", item.getItemId());
            i.putExtra("libsyn_playbackitem_show_title", "The Sample Show");
            i.putExtra("libsyn_playbackitem_item_title", item.getTitle());
            i.putExtra("libsyn_playbackitem_item_imageurl", item.getThumb());
            i.putExtra("libsyn_playbackitem_destid", item.getDestId());
        }
        mApp.startService(i);
        AndroidSystem.runStartedServices();
    }

    private void play(long itemId) throws Exception {
        send(MediaPlayerService.ACTION_PLAY, ItemManager.get().getItem(itemId));
    }

    /**
     * System message broadcasts in send order; tests read their title and message extras.
     */
    private List<Intent> messages() {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("tv.wizzard.podcastapp.SYSTEM_MESSAGE")).toList();
    }

    @Test
    public void playIntentPreparesPlaysAndPostsTheNotification() throws Exception {
        // A play with no item leaves the service stopped.
        send(MediaPlayerService.ACTION_PLAY, null);
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        play(1001);
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        assertEquals(1001, mService.getPlaybackItem().getAssociatedItemId());
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.integer.libsyn_playback_notification_id);
        assertEquals("The Sample Show", n.extras.getString(Notification.EXTRA_TITLE));
        // While playing, the notification has three actions, with Pause in the middle.
        assertEquals(3, n.actions.length);
        assertEquals("Previous", n.actions[0].title);
        assertEquals("Pause", n.actions[1].title);
        assertEquals("Next", n.actions[2].title);
        // The content intent holds a back stack with the catalog first and the detail intent
        // second. The detail is built into a real activity to show it opens episode 1001.
        Intent[] backStack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(CatalogMainActivity.class.getName(), backStack[0].getComponent().getClassName());
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, backStack[1]).setup().get();
        assertEquals("Episode 4: Listening In", ((TextView) detail.findViewById(R.id.itemTitle)).getText().toString());
    }

    @Test
    public void stopPausesToggleResumesAndSavedPositionIsResumed() throws Exception {
        Item item = ItemManager.get().getItem(1001);
        // lastPlayed is in seconds: 4 gives a progress of 4 after play, and the paused session
        // reports 4000 ms.
        item.setLastPlayed(4);
        ItemManager.get().updateItem(item);
        play(1001);
        assertEquals(4, mService.getProgress());
        assertEquals(PlaybackState.STATE_PLAYING, MediaSessionShadow.sState.getState());
        // Masking with ACTION_SEEK_TO checks that seeking is among the session's allowed actions.
        assertEquals(PlaybackState.ACTION_SEEK_TO, MediaSessionShadow.sState.getActions() & PlaybackState.ACTION_SEEK_TO);
        send(MediaPlayerService.ACTION_STOP, null);
        assertEquals(MediaPlayerService.PAUSED, mService.getState());
        assertEquals(PlaybackState.STATE_PAUSED, MediaSessionShadow.sState.getState());
        assertEquals(4000, MediaSessionShadow.sState.getPosition());
        send(MediaPlayerService.ACTION_TOGGLE, null);
        assertEquals(MediaPlayerService.PLAYING, mService.getState());

        // Destroying the service must release the session, which clears the recorded callback.
        mService.onDestroy();
        assertNull("the session is released", MediaSessionShadow.sCallback);
    }

    @Test
    public void notificationSkipActionsSeekAheadAndBack() throws Exception {
        // With a one-hour duration: ahead moves 0 to 30; back from 30 gives 0; 40 s of play then
        // back gives 40 - 30 = 10. onSeekTo takes ms, so 60000 lands at 60.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        play(1001);
        send(MediaPlayerService.ACTION_SEEKAHEAD, null);
        assertEquals(30, mService.getProgress());
        send(MediaPlayerService.ACTION_SEEKBACK, null);
        assertEquals(0, mService.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        send(MediaPlayerService.ACTION_SEEKBACK, null);
        assertEquals(10, mService.getProgress());
        MediaSessionShadow.sCallback.onSeekTo(60000);
        AndroidSystem.idle();
        assertEquals(60, mService.getProgress());
    }

    @Test
    public void sleepSettingOneStopsAfterFiveMinutes() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        play(1001);
        // Sleep setting 1 stops playback after 300 s: still playing at 299, stopped by 301, and
        // the setting resets to 0. The second round shows the timer can be armed again after a new
        // play.
        mService.setSleepSetting(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals(0, mService.getSleepSetting());

        play(1001);
        mService.setSleepSetting(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
    }

    @Test
    public void videoStartedWithARegisteredSurfaceDrawsOnIt() throws Exception {
        AndroidSystem.MediaPlayerShadow[] player = new AndroidSystem.MediaPlayerShadow[1];
        // The one-element array lets the create listener hand back the shadow of the player the
        // service builds; its mDisplay records the holder the service gave it.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = (AndroidSystem.MediaPlayerShadow) shadow);
        SurfaceView surface = new SurfaceView(mApp);
        mService.setSurfaceView(surface);
        // Item 1002 is the video episode.
        play(1002);
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        assertEquals(surface.getHolder(), player[0].mDisplay);
    }

    @Test
    public void completionRepeatsOrContinuesWithTheNextEpisode() throws Exception {
        MediaPlayerService.setRepeat(true);
        play(1001);
        // 11 s passes the 10 s duration. With repeat on, the same item starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        assertEquals(1001, mService.getPlaybackItem().getAssociatedItemId());

        MediaPlayerService.setRepeat(false);
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        Utils.saveBooleanPreference(true, "libsynPlayTopToBottom");
        // With repeat off and both the continuous and top-to-bottom preferences on, the next
        // completion moves on to item 1002.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1002, mService.getPlaybackItem().getAssociatedItemId());
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
    }

    @Test
    public void audioFocusLossPausesGainResumesNoisyStops() throws Exception {
        play(1001);
        // A transient loss pauses and regaining focus resumes.
        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(MediaPlayerService.PAUSED, mService.getState());
        mService.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        // The noisy broadcast stops playback outright rather than pausing it.
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AndroidSystem.idle();
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
    }

    @Test
    public void offlineAndPlayerErrorsSendSystemMessages() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back. With no active network, play stays
        // stopped and sends an Offline message.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        play(1001);
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals("Offline", messages().get(0).getStringExtra("title"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The player reports error what 1, extra 2 at 1000 ms. Two seconds of looper time pass
        // that point, and the second message names the episode with both codes.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            info.scheduleErrorAtOffset(1000, 1, 2);
            return info;
        });
        play(1001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals("Error playing \"Episode 4: Listening In\" [ERR1 2]", messages().get(1).getStringExtra("message"));
    }

    @Test
    public void mediaButtonPlayPauseTogglesTheService() throws Exception {
        play(1001);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The receiver is called directly with a play-pause key down. It must start the service
        // with TOGGLE, which peek checks without consuming it, so the next run still handles it
        // and pauses.
        new LegacyMediaButtonReceiver().onReceive(mApp, button);
        assertEquals(MediaPlayerService.ACTION_TOGGLE, shadowOf(mApp).peekNextStartedService().getAction());
        AndroidSystem.runStartedServices();
        assertEquals(MediaPlayerService.PAUSED, mService.getState());
    }

    @Test
    public void alarmSetsTheVolumeAndPlaysTheNewestAudioEpisode() throws Exception {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Episode 0 with destination 4242 selects the newest audio episode, 1001. Volume 50
        // becomes max / 2 by integer division, and snooze adds a fourth notification action.
        Intent alarm = new Intent(mApp, LibsynAlarmReceiver.class)
                .putExtra("libsyn_alarm_episode", 0L).putExtra("libsyn_alarm_destination", 4242L)
                .putExtra("libsyn_alarm_volume", 50).putExtra("libsyn_alarm_snooze", true);
        new LibsynAlarmReceiver().onReceive(mApp, alarm);
        PowerManager.WakeLock awake = ShadowPowerManager.getLatestWakeLock();
        // The wake lock must be held from receipt until playback starts.
        assertTrue("the alarm keeps the device awake", awake != null && awake.isHeld());
        AndroidSystem.runStartedServices();
        assertFalse("let go once playback starts", awake.isHeld());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1001, mService.getPlaybackItem().getAssociatedItemId());
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.integer.libsyn_playback_notification_id);
        assertEquals("Snooze", n.actions[3].title);

        // An alarm without a destination still plays its episode, in place of the one playing.
        new LibsynAlarmReceiver().onReceive(mApp, new Intent(mApp, LibsynAlarmReceiver.class)
                .putExtra("libsyn_alarm_episode", 1002L));
        AndroidSystem.runStartedServices();
        assertEquals(1002, mService.getPlaybackItem().getAssociatedItemId());
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
    }

    @Test
    public void legacyHelperTogglesAgainstAStopActionBuiltAtRunTime() throws Exception {
        play(1001);
        boolean[] stopped = new boolean[1];
        // Only stop is recorded, so the assertion shows which callback the toggle reached.
        PlayerNotificationLegacyHelper legacy = new PlayerNotificationLegacyHelper(mService,
                new PlayerNotificationHelper.PlayerNotificationCallbacks() {
                    public void stop() { stopped[0] = true; }
                    public void play() { }
                    public void skipToPrevious() { }
                    public void skipToNext() { }
                    public void seekTo(long to) { }
                });
        // StringBuilder makes a new String object equal to, but not the same as, the literal.
        // Toggling while playing must still reach the stop callback.
        String stop = new StringBuilder("tv.wizzard.podcastapp.").append("STOP").toString();
        legacy.updatePlaybackNotification(stop, mService.getPlaybackItem(), false);
        legacy.showNotification();
        legacy.handleAction(MediaPlayerService.ACTION_TOGGLE);
        assertTrue("playing, so TOGGLE pauses", stopped[0]);
    }

    @Test
    public void snoozeRearmsTheAlarmNineMinutesLater() throws Exception {
        // The time of day is kept in minutes since midnight: 7 * 60 is 07:00. A stop flagged as
        // snooze stores 429, schedules the next alarm at 07:09 and pauses rather than stops.
        Utils.saveLongPreference(7 * 60, "LibsynAlarmTimeOfDay");
        play(1001);
        Intent snooze = new Intent(mApp, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_STOP)
                .putExtra("libsyn_snooze_invoked", true);
        mApp.startService(snooze);
        AndroidSystem.runStartedServices();
        assertEquals(7 * 60 + 9, Utils.readLongPreference("LibsynAlarmTimeOfDay"));
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        java.util.Calendar when = java.util.Calendar.getInstance();
        when.setTimeInMillis(shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        assertEquals(7, when.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(9, when.get(java.util.Calendar.MINUTE));
        assertEquals(MediaPlayerService.PAUSED, mService.getState());
    }
}
