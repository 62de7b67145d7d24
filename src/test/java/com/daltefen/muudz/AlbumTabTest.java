/*
 * Drives the album tab of MuudzHost. The list starts in album order and a search narrows it.
 * Expanding a group lists its titles, and tapping a title seeds a Muudz with that song.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import java.util.Arrays;

import org.junit.Test;

public class AlbumTabTest extends MuudzTestBase {
	@Test
	public void albumsFilterAndExpandToTitlesWhoseTapMakesAMuudz() {
		scanned();
		launch();
		ExpandableListView list = tab(2).findViewById(R.id.album);
		assertEquals(Arrays.asList("First Light", "Loose Ends", "Night Drive"), column(list, R.id.album));
		assertEquals(Arrays.asList("Alpha Band", "Gamma", "Beta Crew"), column(list, R.id.artist));

		search("Night");
		assertEquals(Arrays.asList("Night Drive"), column(list, R.id.album));

		list.expandGroup(0);
		device.run(1500);
		assertEquals(Arrays.asList("Static", "Sweep"), column(list, R.id.title));
		// Row 0 is the expanded album group, so position 2 is Sweep, the second title.
		tap(list, 2);
		device.run(2000);
		assertEquals(id("Sweep"), service.getSeedSong());
	}
}
