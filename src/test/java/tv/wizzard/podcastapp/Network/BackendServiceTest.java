/*
 * Robolectric tests for the backend fetch service against a stub serving a per-test copy of the
 * sample data. Running the started services performs the first fetch. The tests check the stored
 * show and items, that the show update broadcast comes before the completion broadcast, and that a
 * refresh updates rows but keeps lastPlayed. They also cover a backend that is down, a show key
 * that does not match, and the newest audio item lookup. editData rewrites backend.json between
 * fetches. refresh starts the service with the same refresh flag and destination 4242 that the
 * catalog's pull sends.
 */
package tv.wizzard.podcastapp.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubs.BackendStub;
import tv.wizzard.podcastapp.AndroidSystem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;

@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {
    private Path mData;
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
     * Asserts the old text is present first, so a mistyped edit fails here rather than leaving the
     * data unchanged. replace changes every occurrence.
     */
    private void editData(String from, String to) throws Exception {
        Path file = mData.resolve("backend.json");
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the services before returning, so the refreshed rows can be read right after.
     */
    private void refresh() throws Exception {
        Intent svc = new Intent(RuntimeEnvironment.getApplication(), BackendService.class);
        svc.putExtra("tv.wizzard.podcastapp.refresh", true);
        svc.putExtra("tv.wizzard.podcastapp.destId", 4242L);
        RuntimeEnvironment.getApplication().startService(svc);
        AndroidSystem.runStartedServices();
    }

    @Test
    public void startFetchFillsTheDatabaseAndReports() throws Exception {
        AndroidSystem.runStartedServices();
        assertEquals("The Sample Show", ShowManager.get().getShow(4242).getTitle());
        assertEquals("video", ItemManager.get().getItem(1002).getFileClass());
        // Each broadcast becomes its action plus destId, with 0 when the extra is absent.
        List<String> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(i -> i.getAction() + " " + i.getLongExtra("destId", 0)).toList();
        // indexOf gives -1 for a missing entry, which would pass this ordering check alone, so the
        // next assertion also requires the show update to exist.
        assertTrue(sent.indexOf("tv.wizzard.podcastapp.DB_SHOW_UPDATED 4242")
                < sent.indexOf("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE 0"));
        assertTrue(sent.indexOf("tv.wizzard.podcastapp.DB_SHOW_UPDATED 4242") >= 0);
    }

    @Test
    public void secondFetchUpdatesRowsAndKeepsTheDevicesOwnFields() throws Exception {
        AndroidSystem.runStartedServices();
        Item item = ItemManager.get().getItem(1001);
        // lastPlayed and isNew are set on the device before the refresh. Afterwards the title
        // follows the backend, lastPlayed stays 321 and the count stays 5, so the refresh updated
        // rows rather than adding them.
        item.setLastPlayed(321);
        item.setIsNew(false);
        ItemManager.get().updateItem(item);
        editData("Episode 4: Listening In", "Episode 4: Listening Closely");
        refresh();
        Item after = ItemManager.get().getItem(1001);
        assertEquals("Episode 4: Listening Closely", after.getTitle());
        assertEquals(321, after.getLastPlayed());
        assertEquals(5, ItemManager.get().queryItems(4242).getCount());
    }

    @Test
    public void backendDownChangesNothing() throws Exception {
        AndroidSystem.runStartedServices();
        // Expects 2 completion broadcasts, one from the first fetch and one from the refresh made
        // after the backend was stopped, while the title is left as it was.
        mBackend.stop();
        refresh();
        assertEquals("Episode 4: Listening In", ItemManager.get().getItem(1001).getTitle());
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE")).count());
    }

    @Test
    public void unknownShowStoresNothing() throws Exception {
        // Renames the show key from 4242 to 4343, so nothing is stored for 4242.
        editData("\"4242\": {", "\"4343\": {");
        AndroidSystem.runStartedServices();
        assertNull(ShowManager.get().getShow(4242));
    }

    @Test
    public void newestAudioItemSkipsNewerOtherMedia() throws Exception {
        // Moving one release date later puts item 1002, the video, in the first row, while the
        // newest audio item is still 1001.
        editData("\"release_date\": 1796515200", "\"release_date\": 1799999999");
        AndroidSystem.runStartedServices();
        ShowDatabase.ItemCursor list = ItemManager.get().queryItems(4242);
        list.moveToFirst();
        assertEquals(1002, list.getItem().getItemId());
        assertEquals(1001, ItemManager.get().getNewestAudioItem(4242).getItemId());
    }
}
