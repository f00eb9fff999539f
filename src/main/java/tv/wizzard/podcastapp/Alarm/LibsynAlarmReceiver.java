/*
 * Handles the alarm broadcast by playing an episode. An intent without the episode extra is
 * ignored. Otherwise the receiver asks a new LibsynAlarmManager to cancel the alarm and picks an
 * item: either the given episode or the newest audio item of the destination show. It then sets
 * the music volume to the requested share and starts MediaPlayerService with the playback extras,
 * holding a wake lock.
 */
package tv.wizzard.podcastapp.Alarm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

public class LibsynAlarmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// The key is checked before anything else, so an unrelated intent neither cancels the
		// alarm nor changes the volume.
		if (bundle == null || !bundle.containsKey("libsyn_alarm_episode")) {
			return;
		}
		LibsynAlarmManager alarmManager = new LibsynAlarmManager();
		alarmManager.cancelAlarm(context);
		long episodeId = intent.getLongExtra("libsyn_alarm_episode", 0);
		long destId = intent.getLongExtra("libsyn_alarm_destination", 0);
		int percentVolume = intent.getIntExtra("libsyn_alarm_volume", 100);
		boolean snooze = intent.getBooleanExtra("libsyn_alarm_snooze", false);
		
		Show show = ShowManager.get().getShow(destId);
		
		Item item;
		// An episode id of zero or below means "latest", so the newest audio item of the
		// destination is looked up instead.
		if (episodeId <= 0) {
			item = ItemManager.get().getNewestAudioItem(destId);
		} else {
			item = ItemManager.get().getItem(episodeId);
		}
		// When no item is found, nothing plays and the volume is left unchanged.
		if (item != null) {
			AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// The value is floored by integer division, so 50 percent of a maximum of 15 gives 750
			// / 100 = 7. Flags of 0 change the volume without showing any system UI.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, (percentVolume * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / 100, 0);
			Intent serviceIntent = new Intent(LibsynApp.getContext(),
					MediaPlayerService.class);
			serviceIntent.setAction(MediaPlayerService.ACTION_PLAY);
			serviceIntent.putExtra("libsyn_playbackitem_uri",  item.getPlaybackUri());
			serviceIntent.putExtra("libsyn_playbackitem_itemid",  item.getItemId());
			// A destination whose show is gone, or no destination at all, plays without a show title.
			serviceIntent.putExtra("libsyn_playbackitem_show_title",  show != null ? show.getTitle() : null);
			serviceIntent.putExtra("libsyn_playbackitem_item_title",  item.getTitle());
			serviceIntent.putExtra("libsyn_playbackitem_item_imageurl",  item.getThumb());
			serviceIntent.putExtra("libsyn_playbackitem_destid", destId);
			serviceIntent.putExtra("libsyn_playback_snooze", snooze);
			
			// The wake lock is held until the service has started playback.
			startWakefulService(LibsynApp.getContext(), serviceIntent);
		}
		
	}
}
