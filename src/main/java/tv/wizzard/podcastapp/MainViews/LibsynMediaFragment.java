/*
 * Binds to MediaPlayerService for the fragment's lifetime, from onCreate to onDestroy. Once
 * connected, it stores the service, calls the serviceBound hook, then calls updateDynamicWidgets
 * every second. The ticks stop on disconnection or destruction, and subclasses override these
 * hooks.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

/**
 * A fragment bound to the media player service; while bound it refreshes its widgets every second.
 */
public class LibsynMediaFragment extends Fragment {
    protected MediaPlayerService mMediaPlayerService;
    /**
     * Kept so that unbind uses the same context that bind did.
     */
    private Context mBindContext;
    private final PeriodicHandler mUpdater = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
        @Override
        public void onPeriodicUpdate() {
            // Skips ticks after the service has disconnected.
            if (mMediaPlayerService != null) updateDynamicWidgets();
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves the fragment unconnected, and no updates start.
            if (!(binder instanceof MediaPlayerService.MediaBinder)) return;
            // Subclasses overriding onMediaPlayerConnected must call super, or mMediaPlayerService
            // stays null and every tick does nothing.
            onMediaPlayerConnected(((MediaPlayerService.MediaBinder) binder).getService());
            serviceBound();
            // Ticks every 1000 ms.
            mUpdater.startUpdates(1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUpdater.stopUpdates();
            mMediaPlayerService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity, so the binding is not tied to one
        // activity instance.
        mBindContext = getActivity().getApplicationContext();
        mBindContext.bindService(new Intent(mBindContext, MediaPlayerService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates stop before unbinding, so no tick runs against a released service.
        mUpdater.stopUpdates();
        mBindContext.unbindService(mConnection);
        mMediaPlayerService = null;
    }

    public void onMediaPlayerConnected(MediaPlayerService service) {
        mMediaPlayerService = service;
    }

    protected void serviceBound() {
    }

    protected void updateDynamicWidgets() {
    }
}
