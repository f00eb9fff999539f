/*
 * Runs on the IntentService worker thread, one intent at a time. It picks the destination, asks
 * MobileBackend for the show, writes the show row and then each episode row through the managers,
 * and announces the results.
 */
package tv.wizzard.podcastapp.Network;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/**
 * Fetches a show and its episodes from the backend into the database, then reports
 * DB_SHOW_UPDATED and DB_UPDATE_COMPLETE. Without a destination extra it loads the app's show.
 */
public class BackendService extends IntentService {
    private static final String TAG = "BackendService";

    public BackendService() {
        super("BackendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra, a null intent or an id of 0 all fall back to the app_dest_id resource.
        long destId = intent == null ? 0 : intent.getLongExtra("tv.wizzard.podcastapp.destId", 0);
        if (destId == 0) destId = Long.parseLong(getString(R.string.app_dest_id));
        LibsynBroadcast broadcast = new LibsynBroadcast(getApplicationContext());
        try {
            JsonObject data = new MobileBackend().fetchShow(destId);
            // Null means the backend answered without the show. Then no row is written and only
            // DB_UPDATE_COMPLETE goes out.
            if (data != null) {
                ShowManager.get().saveFromBackend(toValues(data.getAsJsonObject("show")));
                for (JsonElement item : data.getAsJsonArray("items")) {
                    ItemManager.get().saveFromBackend(toValues(item.getAsJsonObject()));
                }
                Bundle extras = new Bundle();
                extras.putLong("destId", destId);
                broadcast.sendBroadcast(LibsynBroadcast.ACTION_DB_SHOW_UPDATED, extras);
            }
        } catch (Exception e) {
            // Network and parsing errors end the load here, and rows saved before the error stay
            // written.
            Log.i(TAG, "backend not reached: " + e);
        }
        // Sent outside the try, so listeners hear of completion even after a failure.
        broadcast.sendBroadcast(LibsynBroadcast.ACTION_DB_UPDATE_COMPLETE);
    }

    /**
     * Turns a flat JSON object into column values keyed by the JSON names. true becomes 1, numbers
     * are read as long (so 2.5 is stored as 2), strings stay strings and null becomes SQL NULL. A
     * nested object or array makes getAsJsonPrimitive throw.
     */
    private static ContentValues toValues(JsonObject json) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (e.getValue().isJsonNull()) {
                values.putNull(e.getKey());
                continue;
            }
            JsonPrimitive p = e.getValue().getAsJsonPrimitive();
            if (p.isBoolean()) values.put(e.getKey(), p.getAsBoolean() ? 1 : 0);
            else if (p.isNumber()) values.put(e.getKey(), p.getAsLong());
            else values.put(e.getKey(), p.getAsString());
        }
        return values;
    }
}
