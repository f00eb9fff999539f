/*
 * Turns media button broadcasts into commands for MediaPlayerService. Each key-down of play/pause,
 * pause, play, previous or next starts the service with a matching action. Other intent actions,
 * key-up events and other keys are ignored.
 */
package tv.wizzard.podcastapp.Player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class LegacyMediaButtonReceiver extends BroadcastReceiver {

    private final static String TAG = "LegacyMediaButtonReciever";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();

        if (! intentAction.equals(Intent.ACTION_MEDIA_BUTTON) )
            return;

        // Only ACTION_DOWN is acted on, so a press, which also produces an ACTION_UP, sends one
        // command rather than two.
        KeyEvent event = (KeyEvent)  intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN)
            return;

        switch (event.getKeyCode()) {
            // Toggle leaves the choice between playing and pausing to the service's current state.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Log.i(TAG, "Received Play Pause Button Event");
                Intent pintent = new Intent(context, MediaPlayerService.class);
                pintent.setAction(MediaPlayerService.ACTION_TOGGLE);
                context.startService(pintent);
                break;
            // A pause key maps to ACTION_STOP rather than a pause action, so it gets whatever the
            // service does for stop.
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                Log.i(TAG, "Received Pause Button Event");
                Intent nintent = new Intent(context, MediaPlayerService.class);
                nintent.setAction(MediaPlayerService.ACTION_STOP);
                context.startService(nintent);
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                Log.i(TAG, "Received Play Button Event");
                Intent nintent = new Intent(context, MediaPlayerService.class);
                nintent.setAction(MediaPlayerService.ACTION_PLAY);
                context.startService(nintent);
                break;
            }
            // Previous and next map straight to the service's ACTION_PREV and ACTION_NEXT.
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                Log.i(TAG, "Received Prev Button Event");
                Intent nintent = new Intent(context, MediaPlayerService.class);
                nintent.setAction(MediaPlayerService.ACTION_PREV);
                context.startService(nintent);
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                Log.i(TAG, "Received Next Button Event");
                Intent nintent = new Intent(context, MediaPlayerService.class);
                nintent.setAction(MediaPlayerService.ACTION_NEXT);
                context.startService(nintent);
                break;
            }
        }
    }
}
