/*
 * Chooses the notification helper by platform level: PlayerNotification21Helper on Lollipop (API
 * 21) and later, and the legacy helper below that.
 */
package tv.wizzard.podcastapp.Player;

import android.os.Build;

public class PlayerNotificationHelperFactory {
    public static PlayerNotificationHelper getNotificationHelper(MediaPlayerService service,
            PlayerNotificationHelper.PlayerNotificationCallbacks callbacks) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PlayerNotification21Helper(service, callbacks);
        }
        return new PlayerNotificationLegacyHelper(service, callbacks);
    }
}
