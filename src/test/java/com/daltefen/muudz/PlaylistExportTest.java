package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;

public class PlaylistExportTest extends MuudzTestBase {
	Cursor playlists() {
		return device.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {"_id", "name"}, null, null, null);
	}

	Cursor members(Cursor playlists) {
		long id = playlists.moveToFirst() ? playlists.getLong(0) : -1;
		return device.app.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id),
				new String[] {"audio_id", "play_order"}, null, null, null);
	}

	@Test
	public void eachMuudzIsAPlaylistOfTheMediaStoreUntilItIsDeleted() {
		scanned();
		service.setPlaylist(null, id("Noon"));
		device.runUntil(() -> playlists().getCount() == 1 && members(playlists()).getCount() == 5, 5000);
		Cursor playlists = playlists();
		assertEquals(1, playlists.getCount());
		playlists.moveToFirst();
		assertEquals("Muudz - Alpha Band / First Light / 2 - Noon", playlists.getString(1));
		Cursor members = members(playlists);
		Cursor muudz = service.getPlaylist();
		assertEquals(5, members.getCount());
		while (members.moveToNext() && muudz.moveToNext()) {
			assertEquals(muudz.getPosition(), members.getInt(1));
			assertEquals(muudz.getInt(0), members.getInt(0));
		}

		service.deleteMuudz(id("Noon"), true);
		device.runUntil(() -> playlists().getCount() == 0, 5000);
		assertEquals(0, playlists().getCount());
	}
}
