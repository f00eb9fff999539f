/*
 * Drives the episode detail screens through real activities under Robolectric, against a
 * BackendStub serving a sample-data folder and a media player service whose player reports a 30
 * minute duration. Most tests open ItemPagerActivity at a list position, with descriptor (0,
 * 4242), and idle the main looper so the page binds. They then click its buttons and check three
 * things: the ItemManager record, the icons taken from drawable resource ids, and the intents each
 * screen starts. The backend, services and player must be set up in setUp in that order, because
 * opening a page already reads items and reaches the service.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import stubs.BackendStub;
import tv.wizzard.podcastapp.AndroidSystem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {
    /**
     * The folder the backend serves. The share test rewrites backend.json inside it and then
     * reloads.
     */
    private Path mData;
    private BackendStub mBackend;
    private MediaPlayerService mService;

    @Before
    public void setUp() throws Exception {
        mData = AndroidSystem.copyOfSampleData();
        mBackend = AndroidSystem.backend(mData);
        AndroidSystem.runStartedServices();
        // Every data source reports 1800000 ms (30 minutes) with no preparation delay. This must
        // be set before media() so that the service's player sees it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1800000, 0));
        mService = AndroidSystem.media();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The pager as the list opens it, at that row. */
    private ItemPagerActivity open(int position) throws Exception {
        // For tests that only need the activity. Tests that drive its lifecycle keep the
        // controller from pagerAt instead.
        return pagerAt(position).get();
    }

    /**
     * The element id extra is 0 and the page is chosen by position alone. The idle lets the
     * fragment load its item before the caller looks at views.
     */
    private ActivityController<ItemPagerActivity> pagerAt(int position) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemPagerActivity.class);
        i.putExtra("tv.wizzard.podcastapp.list_element_id", 0L);
        i.putExtra("tv.wizzard.podcastapp.list_position", position);
        i.putExtra("tv.wizzard.podcastapp.list_descriptor", new ListDescriptor(0, 4242));
        ActivityController<ItemPagerActivity> pager = Robolectric.buildActivity(ItemPagerActivity.class, i).setup();
        AndroidSystem.idle();
        return pager;
    }

    /**
     * The shown detail page is the fragment placed in the content container, so its class tells
     * which detail kind was chosen.
     */
    private static Fragment page(Activity a) {
        return a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id the drawable was built from through its shadow. Icon state such as
     * starred, downloaded or paused is checked this way.
     */
    private static int imageRes(Activity a, int id) {
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachFileClassShowsItsDetailAndASwipeTurnsToTheNeighbour() throws Exception {
        // Both arrays are indexed by list position. Position 3 is skipped by the loop because it
        // is the locked premium episode that LoginTest covers.
        Class<?>[] expected = {AudioItemDetailFragment.class, VideoItemDetailFragment.class,
                PdfItemDetailFragment.class, null, TextItemDetailFragment.class};
        String[] titles = {"Episode 4: Listening In", "Episode 3: On Camera", "Episode 2: Show Notes", null, "Welcome"};
        for (int p : new int[]{0, 1, 2, 4}) {
            ItemPagerActivity pager = open(p);
            assertEquals(expected[p], page(pager).getClass());
            assertEquals(titles[p], text(pager, R.id.itemTitle));
        }
        ItemPagerActivity pager = open(0);
        assertEquals("Episode 4: Listening In", text(pager, R.id.itemTitle));
        assertEquals("Dec 10, 2026", text(pager, R.id.textView));
        assertEquals("The fourth episode.", text(pager, R.id.itemDescription).trim());
        // The touches start at x=400, move to 250 and lift at 50, a 350 pixel leftward drag in 40
        // ms. That drag turns from position 0 to the next page, position 1.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 305, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 310, 0));
        AndroidSystem.idle();
        assertEquals("Episode 3: On Camera", text(pager, R.id.itemTitle));
    }

    @Test
    public void detailMadeAnewAfterItsEpisodeIsGoneOpensWithoutIt() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class)
                .putExtra(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, 1001L);
        ActivityController<ItemDetailActivity> detail = Robolectric.buildActivity(ItemDetailActivity.class, i).setup();
        // The row is deleted after the first build. The recreated activity must then cope with a
        // missing item: it still makes an audio page, with an empty title.
        ShowDatabase.get().getWritableDatabase().delete("items", "item_id = ?", new String[]{"1001"});
        ItemDetailActivity again = detail.recreate().get();
        AndroidSystem.idle();
        assertTrue(page(again) instanceof AudioItemDetailFragment);
        assertEquals("", text(again, R.id.itemTitle));
    }

    @Test
    public void favouriteTogglesAndPersistsUnstarringAsksFirst() throws Exception {
        ItemPagerActivity pager = open(0);
        // Starring takes one click and is written at once. Unstarring at 223 first shows a dialog,
        // and only its positive button clears the star.
        pager.findViewById(R.id.favoriteButton).performClick();
        AndroidSystem.idle();
        assertTrue(ItemManager.get().getItem(1001).isStar());
        assertEquals(R.drawable.ic_star_filled, imageRes(pager, R.id.favoriteButton));
        pager.findViewById(R.id.favoriteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidSystem.idle();
        assertFalse(ItemManager.get().getItem(1001).isStar());
    }

    @Test
    public void commentAndBonusOpenTheirScreens() throws Exception {
        ItemPagerActivity pager = open(0);
        // The comment intent's data URL is the backend's localhost:8089 comments path plus the
        // item id 1001, and the episode title goes along as an extra.
        pager.findViewById(R.id.commentButton).performClick();
        Intent comment = shadowOf(pager).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("http://localhost:8089/comments/1001", comment.getDataString());
        assertEquals("Episode 4: Listening In", comment.getStringExtra("comment_title"));
        pager.findViewById(R.id.bonusButton).performClick();
        // The bonus screen is built from the intent the pager started. Its content's first child
        // is one button per bonus, and clicking it starts a viewer for that bonus's media URL.
        BonusActivity bonus = Robolectric.buildActivity(BonusActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) bonus.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Bonus", ((Button) content.getChildAt(0)).getText().toString());
        content.getChildAt(0).performClick();
        assertEquals("http://localhost:8089/media/bonus4.mp3", shadowOf(bonus).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadSavesTheMediaAndTheEpisodePlaysFromTheFile() throws Exception {
        ItemPagerActivity pager = open(0);
        pager.findViewById(R.id.downloadButton).performClick();
        // Downloading runs off the click, so the test polls for the stored path. The saved file
        // must hold 1024 bytes.
        AndroidSystem.waitFor(() -> ItemManager.get().getItem(1001).getDownloaded() != null);
        File file = new File(ItemManager.get().getItem(1001).getDownloaded());
        assertEquals(1024, file.length());
        // The icon can change after the record does, so it is polled for separately.
        AndroidSystem.waitFor(() -> imageRes(pager, R.id.downloadButton) == R.drawable.ic_downloaded);
        pager.findViewById(R.id.playImageButton).performClick();
        AndroidSystem.idle();
        // After the download, playback must come from the local file rather than the URL.
        assertTrue(mService.getPlaybackItem().isLocalFile());
        assertEquals(MediaPlayerService.PLAYING, mService.getState());

        // A second click on the download button deletes the file and clears the stored path.
        pager.findViewById(R.id.downloadButton).performClick();
        AndroidSystem.idle();
        assertFalse(file.exists());
        assertEquals(null, ItemManager.get().getItem(1001).getDownloaded());
    }

    /**
     * The share button starts a chooser. The actual send intent sits inside it as EXTRA_INTENT,
     * and its EXTRA_TEXT is the shared message.
     */
    private String shareText(int position) throws Exception {
        ItemPagerActivity pager = open(position);
        pager.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTitleWithPermalinkOrWebsiteAndCutsLongTitles() throws Exception {
        // Position 0 has its own permalink (/4). Position 1 has none, so its message falls back to
        // the show's website.
        assertEquals("Check out \"Episode 4: Listening In\" via web: http://localhost/sample-show/4", shareText(0));
        assertEquals("Check out \"Episode 3: On Camera\" via web: http://localhost/sample-show", shareText(1));
        // The episode title in backend.json is made longer. The backend service is then started
        // and run again so the app reloads the changed title before the next share.
        Path file = mData.resolve("backend.json");
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("Episode 4: Listening In", "Episode 4: A Very Long Title That Goes On And On Forever")
                .getBytes(StandardCharsets.UTF_8));
        AndroidSystem.runStartedServices();
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                tv.wizzard.podcastapp.Network.BackendService.class));
        AndroidSystem.runStartedServices();
        // The 56 character title keeps its first 46 characters, ending after "And ", and then gets
        // "...".
        assertEquals("Check out \"Episode 4: A Very Long Title That Goes On And ...\" via web: http://localhost/sample-show/4",
                shareText(0));
    }

    @Test
    public void playButtonPlaysThisEpisodeShowsPauseAndSkipBackClampsAtZero() throws Exception {
        Item item = ItemManager.get().getItem(1001);
        // Saved before the page opens, so the play button starts at progress 20.
        item.setLastPlayed(20);
        ItemManager.get().updateItem(item);
        ItemPagerActivity pager = open(0);
        LibsynPlayButton play = pager.findViewById(R.id.playImageButton);
        assertEquals(20, play.getProgress());
        play.performClick();
        // Advancing the main looper one second lets the player prepare and start before state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1001, mService.getPlaybackItem().getAssociatedItemId());
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        assertEquals(R.drawable.ic_pause_hires, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Skipping back 30 from progress 20 would give -10. The result must clamp to 0, both on
        // the button and in the service.
        pager.findViewById(R.id.mediaBack30).performClick();
        AndroidSystem.idle();
        assertEquals(0, play.getProgress());
        assertEquals(0, mService.getProgress());
    }

    @Test
    public void fullscreenVideoOverlayFadesSeekBarSeeksRestoreKeepsPlayingAndPlaythroughCloses() throws Exception {
        // Position 1 is the video episode. The controller is kept so the detail can be paused,
        // stopped and restarted the way Android does around the fullscreen screen.
        ActivityController<ItemPagerActivity> detail = pagerAt(1);
        ItemPagerActivity pager = detail.get();
        pager.findViewById(R.id.playImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        pager.findViewById(R.id.videoSurface).performClick();
        Intent i = shadowOf(pager).getNextStartedActivity();
        // The covered detail is paused and stopped, yet playback must go on.
        detail.pause().stop();
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        ActivityController<VideoFullscreenActivity> fullscreen = Robolectric.buildActivity(VideoFullscreenActivity.class, i).setup();
        VideoFullscreenActivity activity = fullscreen.get();
        new LibsynBroadcast(activity).sendBroadcast(LibsynBroadcast.ACTION_SKIP_CHANGED);
        AndroidSystem.idle();
        View overlay = activity.findViewById(R.id.video_overlay);
        // Tapping the surface shows the overlay. The test then waits past five seconds of real
        // time and also advances the looper, after which the overlay must be hidden.
        activity.findViewById(R.id.videoSurface).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Thread.sleep(5100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        SeekBar seek = activity.findViewById(R.id.fullscreenSeekBar);
        assertEquals(600, seek.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // setProgress alone does not count as a user drag, so start and stop tracking are called
        // around it. The stop call is what seeks the service.
        drag.onStartTrackingTouch(seek);
        seek.setProgress(300);
        drag.onStopTrackingTouch(seek);
        AndroidSystem.idle();
        assertEquals(300, mService.getProgress());
        // The seek bar counts seconds up to 600. At 300, the remaining time is 600 - 300 = 300
        // seconds, shown as 05:00.
        assertEquals("05:00", text(activity, R.id.fullscreenRemaining));

        activity.findViewById(R.id.restoreButton).performClick();
        assertTrue(activity.isFinishing());
        // The calls follow Android's order on return: fullscreen pauses, the detail restarts and
        // resumes, then fullscreen stops and is destroyed. Playback must survive the handover, but
        // pausing the detail afterwards pauses it.
        fullscreen.pause();
        detail.restart().resume();
        fullscreen.stop().destroy();
        AndroidSystem.idle();
        assertEquals(MediaPlayerService.PLAYING, mService.getState());
        detail.pause();
        assertEquals(MediaPlayerService.PAUSED, mService.getState());

        activity = Robolectric.buildActivity(VideoFullscreenActivity.class, i).setup().get();
        // Ending playback through doPlaythrough must close a fullscreen screen that is still open.
        mService.doPlaythrough(false, false);
        AndroidSystem.idle();
        assertTrue(activity.isFinishing());
    }
}
