package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;

public class PlaylistExportTest extends MuudzTestBase {
	@Test
	public void eachMuudzIsAPlaylistOfTheMediaStoreUntilItIsDeleted() {
		scanned();
		service.setPlaylist(null, id("Noon"));
		device.run(1000);
		Cursor playlists = device.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {"_id", "name"}, null, null, null);
		assertEquals(1, playlists.getCount());
		playlists.moveToFirst();
		assertEquals("Muudz - Alpha Band / First Light / 2 - Noon", playlists.getString(1));
		Cursor members = device.app.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlists.getLong(0)),
				new String[] {"audio_id", "play_order"}, null, null, null);
		Cursor muudz = service.getPlaylist();
		assertEquals(5, members.getCount());
		while (members.moveToNext() && muudz.moveToNext()) {
			assertEquals(muudz.getPosition(), members.getInt(1));
			assertEquals(muudz.getInt(0), members.getInt(0));
		}

		service.deleteMuudz(id("Noon"), true);
		device.run(1000);
		assertEquals(0, device.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}
}
