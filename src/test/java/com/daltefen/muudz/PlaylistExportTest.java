/*
 * Checks that each Muudz the service makes shows up as a MediaStore playlist named "Muudz - " plus
 * its seed string, with its songs as members in play order, and that deleting a Muudz removes that
 * playlist. playlists() queries the playlist rows, and members() looks one up by name and then
 * queries its members, which come back sorted by play_order when no order is given.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;

public class PlaylistExportTest extends MuudzTestBase {
	/**
	 * Each seed has the form Artist / Album / N - Title; title() takes out the song title, while
	 * the playlist name uses the whole string.
	 */
	static final String[] SEEDS = {"Alpha Band / First Light / 2 - Noon", "Beta Crew / Night Drive / 1 - Static", "Gamma / Loose Ends / 1 - Drone",
			"Alpha Band / First Light / 1 - Sunrise", "Beta Crew / Night Drive / 2 - Sweep"};

	Cursor playlists(String selection, String... args) {
		return device.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {"_id", "name"}, selection, args, null);
	}

	Cursor members(String seed) {
		Cursor playlists = playlists("name=?", "Muudz - " + seed);
		// When no playlist has that name yet, the id is -1, whose members query has no rows, so a
		// polling caller simply keeps waiting.
		long id = playlists.moveToFirst() ? playlists.getLong(0) : -1;
		return device.app.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id),
				new String[] {"audio_id", "play_order"}, null, null, null);
	}

	static String title(String seed) {
		// The greedy match runs to the last " - ", so "Alpha Band / First Light / 2 - Noon" gives
		// "Noon".
		return seed.replaceFirst(".* - ", "");
	}

	@Test
	public void eachMuudzMadeInARowIsAPlaylistOfTheMediaStoreUntilItIsDeleted() {
		scanned();
		for (String seed : SEEDS)
			service.setPlaylist(null, id(title(seed)));
		// Playlists appear asynchronously, so this waits up to 5000 ms until all five hold the
		// five scanned songs.
		device.runUntil(() -> java.util.Arrays.stream(SEEDS).allMatch(seed -> members(seed).getCount() == 5), 5000);
		assertEquals(5, playlists(null).getCount());
		for (String seed : SEEDS) {
			Cursor members = members(seed);
			assertEquals(seed, 5, members.getCount());
			members.moveToFirst();
			assertEquals(id(title(seed)), members.getInt(0));
		}
		// the current Muudz's members are its songs in the order it plays them
		Cursor members = members(SEEDS[4]);
		Cursor muudz = service.getPlaylist();
		// Both cursors start before their first row, and the loop stops at the shorter one;
		// play_order is expected to count from 0, like the cursor position.
		while (members.moveToNext() && muudz.moveToNext()) {
			assertEquals(muudz.getPosition(), members.getInt(1));
			assertEquals(muudz.getInt(0), members.getInt(0));
		}

		// Static is the seed of SEEDS[1], so only that playlist must go.
		service.deleteMuudz(id("Static"), true);
		device.runUntil(() -> playlists(null).getCount() == 4, 5000);
		assertEquals(0, playlists("name=?", "Muudz - " + SEEDS[1]).getCount());
		assertEquals(4, playlists(null).getCount());
	}
}
