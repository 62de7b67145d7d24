/*
 * Checks registration with the ID server. A first scan sends one ADD per song and stores a muuid
 * and fingerprint for each. A new library holding only the songs' tags, rescanned from an empty
 * database, then gets the same values back with no further ADD.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnlineTest extends MuudzTestBase {
	Map<String, String> stored() {
		Map<String, String> songs = new HashMap<String, String>();
		Cursor c = service.query(new String[] {"title", "hex(muuid)", "hex(fp)"}, null, null, null);
		while (c.moveToNext())
			songs.put(c.getString(0), c.getString(1) + "/" + c.getString(2));
		c.close();
		return songs;
	}

	/** Copies the music folder's files with their tags and headers but without their sound. */
	static void copyTags(File from, File to) throws Exception {
		for (File f : from.listFiles()) {
			File copy = new File(to, f.getName());
			if (f.isDirectory()) {
				copy.mkdirs();
				copyTags(f, copy);
			} else {
				byte[] head = new byte[10];
				try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
					in.readFully(head);
					// Files starting with 'I' keep their ID3 tag, whose size is four 7-bit bytes
					// after the 10-byte header. Size bytes 0, 0, 2, 1 give 10 + 257 = 267 bytes.
					// Other files keep 44 bytes, a plain WAV header.
					int size = head[0] == 'I' ? 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f)) : 44;
					byte[] b = new byte[size];
					in.seek(0);
					in.readFully(b);
					Files.write(copy.toPath(), b);
				}
			}
		}
	}

	@Test
	public void scanRegistersNewSongsAndAFreshLibraryGetsTheirFingerprintsBack() throws Exception {
		scanned();
		assertEquals(5, server.adds);
		Map<String, String> first = stored();
		assertEquals(5, first.size());
		for (String song : first.values())
			assertEquals(32 + 1 + 936, song.length());

		// another device's library: the same songs' tags, but no sound to fingerprint
		File tags = Files.createTempDirectory("tags").toFile();
		copyTags(MUSIC, tags);
		service.onDestroy();
		// Deletes the service's database so the restarted service holds no stored fingerprints.
		device.app.deleteDatabase("-1.db");
		MediaStoreProvider.sMusicDir = tags;
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		device.service = null;
		service = device.startService();
		waitScan();
		assertEquals(first, stored());
		assertEquals(5, server.adds);
	}
}
