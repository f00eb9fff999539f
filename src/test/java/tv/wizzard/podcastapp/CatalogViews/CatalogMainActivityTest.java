package tv.wizzard.podcastapp.CatalogViews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;
import tv.wizzard.podcastapp.AndroidSystem;
import tv.wizzard.podcastapp.LaunchActivity;
import tv.wizzard.podcastapp.R;

@RunWith(RobolectricTestRunner.class)
public class CatalogMainActivityTest {
    private BackendStub mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = AndroidSystem.backend(AndroidSystem.copyOfSampleData());
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void launcherOpensCatalogWithEpisodesFromBackend() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent catalog = shadowOf(launch).getNextStartedActivity();
        assertEquals(CatalogMainActivity.class.getName(), catalog.getComponent().getClassName());
        AndroidSystem.runStartedServices();
        CatalogMainActivity activity = Robolectric.buildActivity(CatalogMainActivity.class, catalog).setup().get();
        final ListView list = activity.findViewById(R.id.listView1);
        AndroidSystem.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertEquals("Episode 4: Listening In", ((tv.wizzard.podcastapp.DB.Item) ((tv.wizzard.podcastapp.DB.LibsynCursorAdapter) list.getAdapter()).getObjectAtPosition(0)).getTitle());
    }
}
