package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaButtonTest extends MuudzTestBase {
	/** A media button pressed at time ms (with its repeat count), as the system broadcasts it. */
	void press(int keyCode, long time, int repeat) {
		KeyEvent key = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, repeat);
		device.app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key), null);
		device.run(700);
	}

	int playing() {
		Cursor c = service.getPlaylist();
		c.moveToPosition(service.getSong());
		int id = c.getInt(0);
		c.close();
		return id;
	}

	/** The Muudz after this seed in the list, the first after the last one. */
	int nextMuudz(int seed) {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor c = service.getMuudzlist();
		while (c.moveToNext())
			ids.add(c.getInt(0));
		c.close();
		return ids.get((ids.indexOf(seed) + 1) % ids.size());
	}

	@Test
	public void buttonsPlayPauseSkipAndTheirCombinationsSwitchMuudz() {
		device(MUSIC, "disclaimer=true,scanning=true,muudzsort=media.title");
		waitScan();
		service.setPlaylist(null, id("Noon"));
		service.setPlaylist(null, id("Sunrise"));
		device.run(700);
		assertTrue(service.getPlaying());

		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 10000, 0);
		assertFalse(service.getPlaying());
		press(KeyEvent.KEYCODE_HEADSETHOOK, 20000, 0);
		assertTrue(service.getPlaying());
		press(KeyEvent.KEYCODE_MEDIA_NEXT, 30000, 0);
		assertEquals(1, service.getSong());
		// a quick second NEXT stays on the song and pauses it, a quick PREVIOUS likewise
		press(KeyEvent.KEYCODE_MEDIA_NEXT, 30200, 0);
		assertEquals(1, service.getSong());
		assertFalse(service.getPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 40000, 0);
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 40100, 0);
		assertEquals(0, service.getSong());
		assertTrue(service.getPlaying());

		// PREVIOUS wraps to the last song; a quick NEXT seeds a Muudz with it
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 50000, 0);
		assertEquals(4, service.getSong());
		int last = playing();
		press(KeyEvent.KEYCODE_MEDIA_NEXT, 50100, 0);
		assertEquals(last, service.getSeedSong());
		assertEquals(0, service.getSong());

		// NEXT then a quick PREVIOUS switches to the next Muudz of the list, round its end
		for (int i = 0; i < 3; i++) {
			int next = nextMuudz(service.getSeedSong());
			press(KeyEvent.KEYCODE_MEDIA_NEXT, 60000 + 10000 * i, 0);
			press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 60100 + 10000 * i, 0);
			assertEquals(next, service.getSeedSong());
		}
		assertEquals(last, service.getSeedSong());

		// fast-forward goes to the Muudz after the playing song's, rewind seeds one with it
		int next = nextMuudz(playing());
		press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 100000, 0);
		assertEquals(next, service.getSeedSong());
		press(KeyEvent.KEYCODE_MEDIA_NEXT, 110000, 0);
		int song = playing();
		press(KeyEvent.KEYCODE_MEDIA_REWIND, 120000, 0);
		assertEquals(song, service.getSeedSong());

		// a long PREVIOUS switches Muudz, a long NEXT seeds one with the playing song
		next = nextMuudz(service.getSeedSong());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 130000, 5);
		assertEquals(next, service.getSeedSong());
		press(KeyEvent.KEYCODE_MEDIA_NEXT, 140000, 0);
		song = playing();
		press(KeyEvent.KEYCODE_MEDIA_NEXT, 150000, 5);
		assertEquals(song, service.getSeedSong());
	}
}
