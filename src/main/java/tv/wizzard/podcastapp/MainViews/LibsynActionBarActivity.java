/*
 * Screens extending this show a dialog for each system-message broadcast received while they are
 * resumed. The dialog's title and message come from the intent's extras.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/**
 * Base of the app's screens: while in front it shows the app's system messages.
 */
public class LibsynActionBarActivity extends AppCompatActivity {

    private final BroadcastReceiver mOnSystemMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog uses the activity as its context, which is valid only while the activity
            // is in front; the receiver's registration window keeps it so.
            new AlertDialog.Builder(LibsynActionBarActivity.this)
                    .setTitle(intent.getStringExtra("title"))
                    .setMessage(intent.getStringExtra("message"))
                    .setPositiveButton("OK", null)
                    .show();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Only broadcasts from senders holding PERM_PRIVATE are delivered. This registration is
        // paired with the unregister in onPause.
        registerReceiver(mOnSystemMessage, new IntentFilter(LibsynBroadcast.ACTION_SYSTEM_MESSAGE),
                LibsynBroadcast.PERM_PRIVATE, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must match the onResume registration, because unregistering a receiver that isn't
        // registered throws.
        unregisterReceiver(mOnSystemMessage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Calls the hook each time the menu is created; the hook is empty here.
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    public void restoreActionBar() {
    }
}
