/*
 * Separates asking from doing. askToggle says whether a star change can go ahead, or shows a
 * confirm dialog whose Yes calls back. toggleFavorites sets the flag and saves the item through
 * ItemManager.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import tv.wizzard.podcastapp.DB.Item;

/**
 * Stars and unstars episodes; unstarring asks first.
 */
public class FavoritesManager {
    private static FavoritesManager sFavoritesManager;

    public interface yesToggleListener {
        void askToggleYes();
    }

    public static FavoritesManager get() {
        if (sFavoritesManager == null) sFavoritesManager = new FavoritesManager();
        return sFavoritesManager;
    }

    /**
     * True when the toggle may happen now; false when a prompt was shown, whose "Yes" calls the
     * listener.
     */
    public boolean askToggle(Activity activity, boolean star, Item item, final yesToggleListener listener) {
        // star false (adding) needs no confirmation.
        if (!star) return true;
        new AlertDialog.Builder(activity)
                .setTitle("Remove Favorite")
                .setMessage("Remove \"" + item.getTitle() + "\" from your favorites?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.askToggleYes();
                    }
                })
                .setNegativeButton("No", null)
                .show();
        // The caller must wait for askToggleYes; No just closes the dialog.
        return false;
    }

    public void toggleFavorites(boolean star, Item item) {
        // Changes the in-memory item first, then updateItem writes it.
        item.setStar(star);
        ItemManager.get().updateItem(item);
    }
}
