/*
 * Runs the app's launch path once under Robolectric with native graphics and reports what the user
 * would first see. A BackendStub serves the files in stubs/data. The launcher activity runs, and
 * the intent it starts is captured. Queued services run, and the catalog screen is built from that
 * captured intent. Once the list has rows, the test prints the screen title and each row's title
 * and date, then writes a PNG of the drawn screen.
 */
package tv.wizzard.podcastapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.BackendStub;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;

/**
 * The app's start in its host, Robolectric: the stand-ins run, the launcher opens the catalog
 * screen as Android would, and the screen's title, its rows and a picture of it come out.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The backend must be up before any activity asks it for data, and stop() in the finally
        // block shuts it even when a later step throws.
        BackendStub backend = AndroidSystem.backend(new File("stubs/data").toPath());
        try {
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // The launcher shows nothing itself. The intent it starts is the screen Android would
            // open next, so that intent is replayed to build the catalog.
            Intent intent = shadowOf(launch).getNextStartedActivity();
            // Services the launch queued, such as the catalog fetch, only run when this is called.
            AndroidSystem.runStartedServices();
            CatalogMainActivity catalog = Robolectric.buildActivity(CatalogMainActivity.class, intent).setup().get();
            ListView list = catalog.findViewById(R.id.listView1);
            // Rows arrive after the services finish, so the test polls until the adapter has at
            // least one.
            AndroidSystem.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            View decor = catalog.getWindow().getDecorView();
            // A ListView creates row children only during layout, so the loop at 48 would find
            // none without this exact 1080 by 1920 measure and layout.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            System.out.println("Screen: " + catalog.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.rowTitle);
                TextView date = list.getChildAt(i).findViewById(R.id.rowDate);
                System.out.println("  " + title.getText() + "  (" + date.getText() + ")");
            }
            // The bitmap matches the laid-out size, so the whole decor view fits it.
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}
