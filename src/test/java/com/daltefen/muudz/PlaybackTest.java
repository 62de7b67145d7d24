/*
 * Plays generated 40-second WAV songs through the service. In preview mode a song starts at its
 * offset, here past 6 s of silence, fades in and moves on early. With playmode=false songs play
 * whole, pause on transient focus loss or a ringing phone and resume after. A restarted service
 * restores the saved Muudz and song.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PlaybackTest extends MuudzTestBase {
	/**
	 * Filled by the create listener, so players.get(0) is the service's first player.
	 */
	List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** Two 40 s songs: Late is silent for its first 6 s. */
	MuudzService longSongs(String prefs) throws Exception {
		File dir = Files.createTempDirectory("long").toFile();
		wav(dir, "Delta/Long/01 - Late.wav", 440, 6, 40);
		wav(dir, "Delta/Long/02 - Hum.wav", 150, 0, 40);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		device(dir, prefs);
		waitScan();
		service.setPlaylist(null, id("Late"));
		device.run(600);
		return service;
	}

	@Test
	public void previewFadesInAtTheSongsOffsetAndMovesOnBeforeItsStop() throws Exception {
		longSongs("disclaimer=true,scanning=true");
		ShadowMediaPlayer player = players.get(0);
		assertEquals(0, service.getSong());
		assertTrue(service.getPlaying());
		assertEquals(6000, service.getSongPosition(), 600);
		// Volume is under 0.1 at first and between 0.2 and 0.9 two seconds later, so it is rising
		// but not yet full.
		assertTrue(player.getLeftVolume() < 0.1f);
		device.run(2000);
		assertTrue(player.getLeftVolume() > 0.2f && player.getLeftVolume() < 0.9f);
		Notification n = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// The notification's progress maximum is the song length in ms, 40000 within 100.
		assertEquals(40000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX), 100);
		assertEquals("Late", n.extras.getString(Notification.EXTRA_TITLE));
		// moves on at 6 s + 23.777 s, before the song ends at 40 s
		assertTrue(device.runUntil(() -> service.getSong() == 1, 25000));
	}

	@Test
	public void fullModePlaysWholeSongsAndPausesForFocusLossAndCallsThenResumes() throws Exception {
		longSongs("disclaimer=true,scanning=true,playmode=false");
		assertEquals(0, service.getSongPosition(), 600);
		// After 30 s the first song still plays. It ends at 40 s, inside the next 11 s.
		device.run(30000);
		assertEquals(0, service.getSong());
		assertTrue(device.runUntil(() -> service.getSong() == 1, 11000));

		// Calls the listener from the service's last audio focus request directly.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(service.getPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.getPlaying());

		TelephonyManager phone = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		device.run(100);
		assertFalse(service.getPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		device.run(100);
		assertTrue(service.getPlaying());

		// a new service restores the saved Muudz and song
		int seed = service.getSeedSong();
		service.onDestroy();
		// the destroyed service no longer listens for calls
		Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(phone), "getListenersForFlags", ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
		assertFalse(listeners.iterator().hasNext());
		device.service = null;
		device.startService().setSong(-1);
		assertEquals(seed, device.service.getSeedSong());
		assertEquals(1, device.service.getSong());
	}
}
