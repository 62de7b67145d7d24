/*
 * Checks what the scan writes into the app's database "-1.db": fingerprints, muuids, album art and
 * albums for active songs, and a Muudz ordered by rising distance from its seed. It also checks
 * that a reload marks a vanished song inactive and fingerprints a new one, and that a
 * media-scanner broadcast brings the song back with the same fingerprint. With scanning off, songs
 * are copied with empty fingerprints. db() opens the database read-only on each call, and one()
 * reads the first column of the first row as text.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends MuudzTestBase {
	Cursor db(String sql, String... args) {
		// A fresh read-only connection per query sees whatever the service's threads have
		// committed by then.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(device.app.getDatabasePath("-1.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		return db.rawQuery(sql, args);
	}

	String one(String sql, String... args) {
		Cursor c = db(sql, args);
		c.moveToFirst();
		return c.getString(0);
	}

	@Test
	public void scanCopiesTheSongsWithArtAndFingerprintsEachMp3AndWav() {
		scanned();
		// All five songs must be active, with a 468-byte fingerprint and a 16-byte muuid.
		assertEquals("5", one("select count(*) from media where active=1 and length(fp)=468 and length(muuid)=16"));
		assertEquals("5", one("select count(distinct fp) from media"));
		assertEquals(new File(MUSIC, "Alpha Band/First Light/cover.png").getPath(), one("select album_art from media where title=?", "Noon"));
		assertEquals("null", one("select album_art from media where title=?", "Static"));
		assertEquals("Loose Ends", one("select album from media where title=? and track=?", "Drone", "1"));

		// a Muudz lists its seed first, then the others by rising distance
		service.setPlaylist(null, id("Sweep"));
		Cursor muudz = db("select media_id, diff from muudz where seed_id=? order by diff", String.valueOf(id("Sweep")));
		assertEquals(5, muudz.getCount());
		muudz.moveToFirst();
		assertEquals(id("Sweep"), muudz.getInt(0));
		assertEquals(0, muudz.getInt(1));
		// last starts at 0, the seed's diff, and each later row's diff must not fall below the one
		// before.
		for (int last = 0; muudz.moveToNext(); last = muudz.getInt(1))
			assertTrue(muudz.getInt(1) >= last);
	}

	@Test
	public void reloadFingerprintsNewSongsAndVanishedSongsTurnInactiveAndComeBackOnAMediaScan() throws Exception {
		File music = Files.createTempDirectory("music").toFile();
		wav(music, "Delta/Long/01 - Hum.wav", 150, 0, 3);
		File gone = wav(music, "Delta/Long/02 - Beep.wav", 900, 0, 3);
		device(music, "disclaimer=true,scanning=true");
		waitScan();
		// Kept so that the same fingerprint can be compared once Beep returns.
		String fp = one("select hex(fp) from media where title=?", "Beep");
		MuudzHost activity = launch();

		File away = new File(music, "away.tmp");
		// away.tmp ends in neither .mp3 nor .wav, so the provider's listing skips it and Beep
		// looks deleted.
		Files.move(gone.toPath(), away.toPath(), StandardCopyOption.REPLACE_EXISTING);
		wav(music, "Delta/Long/03 - Buzz.wav", 500, 0, 3);
		// A newly created provider lists the folder again and hands Buzz's audio to the extractor
		// and player.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		shadowOf(activity).clickMenuItem(R.id.reload);
		device.run(3000);
		assertEquals("0", one("select active from media where title=?", "Beep"));
		assertEquals("468", one("select length(fp) from media where title=?", "Buzz"));
		Cursor titles = service.getTitles(new String[] {"title"}, null);
		assertEquals(2, titles.getCount());
		titles.moveToFirst();
		// Only Hum and Buzz are active, and Buzz comes first.
		assertEquals("Buzz", titles.getString(0));
		// the new song seeds a Muudz of the active songs
		service.setPlaylist(null, id("Buzz"));
		Cursor muudz = service.getPlaylist();
		assertEquals(2, muudz.getCount());
		muudz.moveToFirst();
		assertEquals(id("Buzz"), muudz.getInt(0));

		Files.move(away.toPath(), gone.toPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The broadcast alone, with no reload from the menu, must trigger the rescan that finds
		// Beep again.
		device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
		device.run(3000);
		assertEquals("1", one("select active from media where title=?", "Beep"));
		assertEquals(fp, one("select hex(fp) from media where title=?", "Beep"));
		assertEquals(3, service.getTitles(new String[] {"_id"}, null).getCount());
	}

	@Test
	public void scanningOffCopiesTheSongsButFingerprintsNone() {
		device(MUSIC, "disclaimer=true");
		waitScan();
		device.run(500);
		assertEquals(device.app.getString(R.string.no_scanning), ShadowToast.getTextOfLatestToast());
		// Without the scanning preference each of the five songs keeps an empty fingerprint, and
		// the toast says so.
		assertEquals("5", one("select count(*) from media where fp=''"));
	}
}
