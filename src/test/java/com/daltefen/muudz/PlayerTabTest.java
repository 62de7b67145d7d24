/*
 * Checks the player tab for a Muudz seeded from Sunrise: five rows with the seed first, row icons,
 * album art and elapsed time. It also covers tap to pause or switch, seeking, the context menu's
 * remove and re-seed items, and a zero-length song shown while paused.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlayerTabTest extends MuudzTestBase {
	int icon(ListView list, int row) {
		// Returns the resource id the row's play_pause drawable was made from, so icons compare as
		// R.drawable ids.
		return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.play_pause)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playerListsTheMuudzWithIconsSeekAndContextMenu() {
		scanned();
		MuudzHost activity = launch();
		service.setPlaylist(activity, id("Sunrise"));
		View view = tab(4);
		ListView list = view.findViewById(R.id.playlist);
		assertEquals(5, list.getCount());
		assertEquals("Sunrise", column(list, R.id.title).get(0));
		assertEquals(R.drawable.player_play, icon(list, 0));
		assertEquals(R.drawable.player_stop, icon(list, 1));
		assertNotNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.album_art)).getDrawable()).getBitmap());
		assertEquals("0:03", ((TextView) view.findViewById(R.id.time)).getText().toString());

		// a tap on the playing song pauses it, on another song plays that one
		tap(list, 0);
		device.run(1000);
		assertFalse(service.getPlaying());
		assertEquals(R.drawable.player_pause, icon(list, 0));
		// The first tap resumes the paused song. The second moves to row 2, which then shows the
		// play icon.
		tap(list, 0);
		tap(list, 2);
		device.run(600);
		assertEquals(2, service.getSong());
		assertTrue(service.getPlaying());
		assertEquals(R.drawable.player_play, icon(list, 2));

		SeekBar seek = view.findViewById(R.id.seek);
		// With progress 50, ending the drag seeks to half the duration, within 100 ms.
		seek.setProgress(50);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(service.getSongDuration() / 2, service.getSongPosition(), 100);

		String removed = column(list, R.id.title).get(1);
		contextMenu(list, 1, "Remove Song from this Muudz");
		assertEquals(4, list.getCount());
		assertFalse(column(list, R.id.title).contains(removed));
		tap(list, 1);
		device.run(600);
		Notification playing = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(column(list, R.id.title).get(1), playing.extras.getString(Notification.EXTRA_TITLE));

		String seed = column(list, R.id.title).get(1);
		// Seeding from row 1 puts that song first in the new list.
		contextMenu(list, 1, "Create Muudz from here");
		assertEquals(id(seed), service.getSeedSong());
		assertEquals(seed, column(list, R.id.title).get(0));

		// while paused, a song whose player reports no length yet
		int current = service.getSong(), other = current == 0 ? 1 : 0;
		// Tapping the current song pauses it. Every player made after this reports length 0, so
		// after switching while paused the seek bar shows 0 and the time 0:00.
		tap(list, current);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
		tap(list, other);
		assertFalse(service.getPlaying());
		device.run(1000);
		assertEquals(0, seek.getProgress());
		assertEquals("0:00", ((TextView) view.findViewById(R.id.time)).getText().toString());
	}
}
