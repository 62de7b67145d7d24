/*
 * Exercises the Fingerprint screen on a folder: each file gets a row whose second line changes to
 * its match, and tapping a row toggles playback of that file. Other cases are a tap before the
 * service connects, files that do not play, and a screen destroyed while a long song is still
 * being fingerprinted.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class FingerprintTest extends MuudzTestBase {
	/** Runs until every row shows its match. */
	void waitFingerprinted(ListView list) {
		// Polls until no second line still shows "_" or "processing...", for at most 20 s of
		// device time. The result is ignored, so a timeout surfaces as a failed assertion after
		// it.
		device.runUntil(() -> !column(list, R.id.text2).contains("_") && !column(list, R.id.text2).contains("processing..."), 20000);
	}

	@Test
	public void fingerprintMatchesTheFolderSongsAndATapPlaysOrStopsOne() {
		scanned();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records each MediaPlayer created from here on, so players.get(0) is the first one made
		// after this point.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Intent intent = new Intent(device.app, Fingerprint.class).putExtra("basedir", new File(MUSIC, "Alpha Band/First Light").getPath());
		Fingerprint activity = Robolectric.buildActivity(Fingerprint.class, intent).setup().get();
		ListView list = activity.getListView();
		waitFingerprinted(list);
		assertEquals(Arrays.asList("01 - Sunrise.mp3", "02 - Noon.mp3"), column(list, R.id.text1));
		assertEquals(Arrays.asList("Alpha Band / First Light / 1 - Sunrise", "Alpha Band / First Light / 2 - Noon"), column(list, R.id.text2));

		shadowOf(list).performItemClick(1);
		assertTrue(players.get(0).isReallyPlaying());
		shadowOf(list).performItemClick(1);
		assertFalse(players.get(0).isReallyPlaying());
	}

	@Test
	public void aTapBeforeTheServiceConnectsOrOnAFileThatDoesNotPlayPlaysNothing() throws Exception {
		scanned();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		File dir = Files.createTempDirectory("fingerprint").toFile();
		Files.write(new File(dir, "Broken.mp3").toPath(), "not audio".getBytes());
		// Two files that are not playable audio: one holds text, the other only two bytes.
		Files.write(new File(dir, "Cut.mp3").toPath(), new byte[] {(byte) 0xff, (byte) 0xfb});
		Intent intent = new Intent(device.app, Fingerprint.class).putExtra("basedir", dir.getPath());
		ActivityController<Fingerprint> controller = Robolectric.buildActivity(Fingerprint.class, intent).create();
		ListView list = controller.get().getListView();
		// The click comes after create but before start, so the screen handles it before it is
		// fully started.
		controller.get().onListItemClick(list, null, 0, 0);
		controller.start().resume().visible();
		waitFingerprinted(list);
		assertEquals(Arrays.asList("Broken.mp3", "Cut.mp3"), column(list, R.id.text1));

		// before and while a Muudz plays in the service's player
		shadowOf(list).performItemClick(0);
		assertFalse(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));
		// Starting a Muudz makes one recorded player play. After the tap on Cut.mp3, no recorded
		// player is playing, the service's one included.
		service.setPlaylist(null, id("Sunrise"));
		device.run(600);
		assertTrue(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));
		shadowOf(list).performItemClick(1);
		assertFalse(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));
	}

	@Test
	public void leavingWhileALongSongIsFingerprintedDoesNotWaitForIt() throws Exception {
		File album = new File(Files.createTempDirectory("long").toFile(), "Alpha Band/Long");
		album.mkdirs();
		byte[] song = Files.readAllBytes(new File(MUSIC, "Alpha Band/First Light/01 - Sunrise.mp3").toPath());
		try (OutputStream out = new FileOutputStream(new File(album, "01 - Sunrise.mp3"))) {
			// Writing the song 600 times makes a file long enough that its fingerprinting is still
			// running when the screen is destroyed.
			for (int i = 0; i < 600; i++)
				out.write(song);
		}
		device(album.getParentFile().getParentFile(), "disclaimer=true");
		waitScan();
		Intent intent = new Intent(device.app, Fingerprint.class).putExtra("basedir", album.getPath());
		ActivityController<Fingerprint> controller = Robolectric.buildActivity(Fingerprint.class, intent).setup();
		device.run(500);
		controller.pause().stop().destroy();
		// the song is still being fingerprinted after the screen is gone
		ExecutorService workers = ReflectionHelpers.getField(controller.get(), "mExecutor");
		assertFalse(workers.isTerminated());
		workers.awaitTermination(1, TimeUnit.MINUTES);
	}
}
