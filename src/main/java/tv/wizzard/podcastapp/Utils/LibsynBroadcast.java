/*
 * Sends broadcast intents on behalf of a stored Context, using the action strings defined here to
 * announce database, connectivity and playback events. Callers construct it once with a Context,
 * then call sendBroadcast with one of these constants and optional extras. The one-argument form
 * delegates to the two-argument one with null extras.
 */
package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LibsynBroadcast {

    /**
     * Receivers must register for these exact action strings to be notified of the matching event.
     */
    public static final String ACTION_DB_NEW_ADDED = "tv.wizzard.podcastapp.DB_NEW_ADDED";
    public static final String ACTION_DB_UPDATE_COMPLETE = "tv.wizzard.podcastapp.DB_UPDATE_COMPLETE";
    public static final String ACTION_DB_ITEM_UPDATED = "tv.wizzard.podcastapp.DB_ITEM_UPDATED";
    public static final String ACTION_DB_SHOW_UPDATED = "tv.wizzard.podcastapp.DB_SHOW_UPDATED";
    public static final String ACTION_DB_PLAYLIST_UPDATED = "tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED";
    public static final String ACTION_DB_PREMIUM_UPDATED = "tv.wizzard.podcastapp.DB_PREMIUM_UPDATED";
    public static final String ACTION_DB_CATEGORIES_COMPLETE = "tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE";

    public static final String ACTION_DB_DEVICE_OFFLINE = "tv.wizzard.podcastapp.DEVICE_OFFLINE";
    public static final String ACTION_DB_DEVICE_ONLINE = "tv.wizzard.podcastapp.DEVICE_ONLINE";

    public static final String ACTION_SYSTEM_MESSAGE = "tv.wizzard.podcastapp.SYSTEM_MESSAGE";
    public static final String ACTION_NOW_PLAYING = "tv.wizzard.podcastapp.NOW_PLAYING";
    public static final String ACTION_PLAYTHROUGH = "tv.wizzard.podcastapp.PLAYTHROUGH";
    public static final String ACTION_SKIP_CHANGED = "tv.wizzard.podcastapp.SKIP_CHANGED";
    public static final String ACTION_RELOAD_CATALOG_SHOWS = "tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS";

    /**
     * Passed as the receiver permission on every send, so only receivers granted this permission
     * get these intents.
     */
    public static final String PERM_PRIVATE = "com.aeronova.android.nova.PRIVATE";

    /**
     * Every broadcast sent by this instance goes through this context.
     */
    private Context mContext;

    public LibsynBroadcast(Context context) {
        mContext = context;
    }
    
    public void sendBroadcast(String broadcastAction) {
        sendBroadcast(broadcastAction, null);
    }

    public void sendBroadcast(String broadcastAction, Bundle extras) {
        Intent broadcastIntent = new Intent(broadcastAction);
        // With null extras the intent carries only its action, which is how the one-argument
        // overload sends bare notifications.
        if (extras != null) broadcastIntent.putExtras(extras);
        mContext.sendBroadcast(broadcastIntent, PERM_PRIVATE);
    }

}
