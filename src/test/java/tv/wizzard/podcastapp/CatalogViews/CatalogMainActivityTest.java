/*
 * Robolectric tests that drive the catalog screen against a backend stub. Each test builds the
 * launcher and takes the intent it started. It then runs the started services and builds the
 * catalog activity from that intent. Finally it checks the list rows, pull to refresh, taps on
 * phone and tablet layouts, the kept selection, the retry for a show that is not loaded yet,
 * system message dialogs and the now playing panel. setUp gives every test its own copy of the
 * sample data directory and a backend serving it. Tests rewrite backend.json in that copy to
 * change what the next fetch returns.
 */
package tv.wizzard.podcastapp.CatalogViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import stubs.BackendStub;
import tv.wizzard.podcastapp.AndroidSystem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.LaunchActivity;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Views.AudioItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

@RunWith(RobolectricTestRunner.class)
public class CatalogMainActivityTest {
    /**
     * Directory holding this test's copy of the sample data; the refresh and retry tests rewrite
     * its backend.json.
     */
    private Path mData;
    /**
     * Stub serving mData, built fresh in setUp and stopped in tearDown, so each test has its own.
     */
    private BackendStub mBackend;

    @Before
    public void setUp() throws Exception {
        mData = AndroidSystem.copyOfSampleData();
        mBackend = AndroidSystem.backend(mData);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * The launcher must start the catalog as its next activity; the catalog is then launched with
     * that exact intent and whatever extras the launcher put on it, not with a hand-built one.
     */
    private Intent launcherIntent() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent catalog = shadowOf(launch).getNextStartedActivity();
        assertEquals(CatalogMainActivity.class.getName(), catalog.getComponent().getClassName());
        return catalog;
    }

    /**
     * Polls until the list has an adapter holding five rows, the episode count of the sample data.
     * Every test that reads rows goes through this, so none reads a list still loading.
     */
    private ListView rows(CatalogMainActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.listView1);
        AndroidSystem.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        return list;
    }

    /**
     * Order matters: launcher first, then the started services, then the catalog. setup() takes
     * the activity through create, start and resume, so it is on screen when returned.
     */
    private CatalogMainActivity start() throws Exception {
        Intent catalog = launcherIntent();
        AndroidSystem.runStartedServices();
        return Robolectric.buildActivity(CatalogMainActivity.class, catalog).setup().get();
    }

    /**
     * Reads the Item behind a position through the cursor adapter rather than the row view, so no
     * row has to be laid out.
     */
    private static String title(ListView list, int position) {
        return ((Item) ((LibsynCursorAdapter) list.getAdapter()).getObjectAtPosition(position)).getTitle();
    }

    @Test
    public void launcherOpensTheCatalogWithTheEpisodesOfTheBackend() throws Exception {
        // Row 0 is the newest episode and "Welcome" is row 4, the last of five, so both ends of
        // the order are pinned.
        ListView list = rows(start());
        assertEquals("Episode 4: Listening In", title(list, 0));
        assertEquals("Welcome", title(list, 4));
    }

    @Test
    public void pullToRefreshFetchesAndReloadsTheList() throws Exception {
        CatalogMainActivity activity = start();
        ListView list = rows(activity);
        // Renames the top episode in the backend data, so a refresh that really fetched shows up
        // as a new title in row 0.
        Path file = mData.resolve("backend.json");
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("Episode 4: Listening In", "Episode 4: Refreshed").getBytes(StandardCharsets.UTF_8));
        View refresh = activity.findViewById(R.id.refresh_control);
        // A synthetic pull: down at y=10, move to y=600 after 50 ms, up at y=600 after 60 ms, a
        // drag of 590 pixels on the refresh control.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 600, 0));
        // The pull must have started the backend service with refresh set and destination 4242.
        // findFirst().get() throws if no such service was started.
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().endsWith("BackendService")).findFirst().get();
        assertTrue(svc.getBooleanExtra("tv.wizzard.podcastapp.refresh", false));
        assertEquals(4242, svc.getLongExtra("tv.wizzard.podcastapp.destId", 0));
        // The list only changes once the service has run, so the wait polls until row 0 carries
        // the new title.
        AndroidSystem.runStartedServices();
        AndroidSystem.waitFor(() -> title(list, 0).equals("Episode 4: Refreshed"));
    }

    @Test
    public void tapOnAPhoneOpensTheEpisodePager() throws Exception {
        CatalogMainActivity activity = start();
        ListView list = rows(activity);
        // A null view still reaches the item click listener. Position 2 holds item 1003, and the
        // pager must receive that id, the position and a list descriptor for show 4242.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1003L, pager.getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));
        assertEquals(2, pager.getSerializableExtra("tv.wizzard.podcastapp.list_position"));
        assertEquals(4242, ((ListDescriptor) pager.getParcelableExtra("tv.wizzard.podcastapp.list_descriptor")).getDestId());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tapOnATabletInLandscapeShowsTheDetailBesideAndIsRemembered() throws Exception {
        Intent intent = launcherIntent();
        AndroidSystem.runStartedServices();
        ActivityController<CatalogMainActivity> controller = Robolectric.buildActivity(CatalogMainActivity.class, intent).setup();
        ListView list = rows(controller.get());
        View left = controller.get().findViewById(R.id.leftContainer);
        View right = controller.get().findViewById(R.id.rightContainer);
        // Idling lets layout run, so the pane widths read below are measured values.
        AndroidSystem.idle();
        // Before any tap the left pane takes the whole 1280 width.
        assertEquals(1280, left.getWidth());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AndroidSystem.idle();
        // After the tap the detail fragment sits in the right container, the left pane has
        // narrowed, and the two panes meet and end at 1280.
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.rightContainer) instanceof AudioItemDetailFragment);
        assertTrue(left.getWidth() > 0 && left.getRight() == right.getLeft() && right.getRight() == 1280);
        // No pager activity is started on this layout; the detail stays in the same screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().stop().destroy();

        // A fresh activity from the same intent must check row 0 again, so the tapped row outlives
        // the destroyed instance.
        CatalogMainActivity again = Robolectric.buildActivity(CatalogMainActivity.class, intent).setup().get();
        assertEquals(0, rows(again).getCheckedItemPosition());
    }

    @Test
    public void missingShowIsRetriedAndAnUpdateOfItReloadsIt() throws Exception {
        // The started services are deliberately not run first, so the show is not stored yet and
        // the activity has to count a retry while mShow stays null.
        CatalogMainActivity activity = Robolectric.buildActivity(CatalogMainActivity.class, launcherIntent()).setup().get();
        AndroidSystem.waitFor(() -> activity.mRetryCount == 1);
        assertNull(activity.mShow);
        AndroidSystem.runStartedServices();
        // Five seconds of main looper time let a delayed retry run once the services have stored
        // the show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AndroidSystem.waitFor(() -> activity.mShow != null);
        assertEquals("The Sample Show", activity.mShow.getTitle());

        Path file = mData.resolve("backend.json");
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("The Sample Show", "The Renamed Show").getBytes(StandardCharsets.UTF_8));
        // A plain start with no extras. The already open activity must pick up the renamed show
        // from this update without being recreated.
        Intent svc = new Intent(activity, tv.wizzard.podcastapp.Network.BackendService.class);
        activity.startService(svc);
        AndroidSystem.runStartedServices();
        AndroidSystem.waitFor(() -> activity.mShow.getTitle().equals("The Renamed Show"));
    }

    @Test
    public void systemMessageShowsOnTheScreenInFront() throws Exception {
        start();
        // Title and message travel in a Bundle, and the screen in front must show them in an
        // AlertDialog.
        Bundle b = new Bundle();
        b.putString("title", "Offline");
        b.putString("message", "Unable to play.  Device is Offline");
        new LibsynBroadcast(RuntimeEnvironment.getApplication()).sendBroadcast(LibsynBroadcast.ACTION_SYSTEM_MESSAGE, b);
        // Idling delivers the broadcast before the dialog is looked up.
        AndroidSystem.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offline", shadowOf(dialog).getTitle());
        assertEquals("Unable to play.  Device is Offline", shadowOf(dialog).getMessage());
    }

    @Test
    public void nowPlayingPanelShowsWhatPlaysExpandsAndHidesWhenCancelled() throws Exception {
        // Every media source reports a 10000 ms duration with no preparation delay, so play can
        // prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AndroidSystem.media();
        Intent catalog = launcherIntent();
        AndroidSystem.runStartedServices();
        ActivityController<CatalogMainActivity> controller = Robolectric.buildActivity(CatalogMainActivity.class, catalog).setup();
        CatalogMainActivity activity = controller.get();
        rows(activity);
        Item item = ItemManager.get().getItem(1001);
        // Item 1001 is the top row. Its title is what the now playing bar must show once playback
        // starts.
        AndroidSystem.media().play(new PlaybackItem(1, item.getPlaybackUri(), 1001, true, "The Sample Show",
                item.getTitle(), item.getThumb(), new ListDescriptor(0, 4242)));
        TextView nowPlaying = activity.findViewById(R.id.nowPlayingTitle);
        AndroidSystem.waitFor(() -> nowPlaying.getText().toString().equals("Episode 4: Listening In"));

        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the decor at 480 by 800 gives the sliding panel a real size to
        // expand into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Steps the panel by hand for at most 100 rounds of 20 ms, that is 2 seconds of looper
        // time, calling computeScroll each round until it reports EXPANDED.
        for (int i = 0; i < 100 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            panel.computeScroll();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nowPlayingImage).getVisibility());

        // Turned, the screen is made anew with the panel it had.
        panel = controller.recreate().get().findViewById(R.id.sliding_layout);
        // After the activity is recreated, stopping and destroying the player must hide the new
        // activity's panel, seen as a panel height of 0.
        AndroidSystem.media().stop();
        AndroidSystem.media().onDestroy();
        AndroidSystem.idle();
        assertEquals(0, panel.getPanelHeight());
    }
}
