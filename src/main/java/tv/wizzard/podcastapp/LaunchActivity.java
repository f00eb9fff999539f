/*
 * Starts the catalog screen with a list descriptor built from the app's dest id resource, then
 * finishes.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Managers.ListDescriptor;

/**
 * Launcher: opens the catalog screen of the app's own show.
 */
public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, CatalogMainActivity.class);
        // The dest id resource must be numeric, or parseLong throws and the launch fails.
        intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR,
                new ListDescriptor(0, Long.parseLong(getString(R.string.app_dest_id))));
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back leaves the catalog instead of
        // returning here.
        finish();
    }
}
