/*
 * Drives the artist tab: artists in name order, a search that matches regardless of case, and an
 * expanded artist listing titles with their album. A tap on a title seeds a Muudz.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import java.util.Arrays;

import org.junit.Test;

public class ArtistTabTest extends MuudzTestBase {
	@Test
	public void artistsFilterAndExpandToTitlesWithAlbumsWhoseTapMakesAMuudz() {
		scanned();
		launch();
		ExpandableListView list = tab(3).findViewById(R.id.artist);
		assertEquals(Arrays.asList("Alpha Band", "Beta Crew", "Gamma"), column(list, R.id.artist));

		search("alpha");
		assertEquals(Arrays.asList("Alpha Band"), column(list, R.id.artist));

		list.expandGroup(0);
		device.run(1500);
		assertEquals(Arrays.asList("Noon", "Sunrise"), column(list, R.id.title));
		assertEquals(Arrays.asList("First Light", "First Light"), column(list, R.id.album));
		// Row 0 is the group, so position 2 is Sunrise, the second title in the child list.
		tap(list, 2);
		device.run(2000);
		assertEquals(id("Sunrise"), service.getSeedSong());
	}
}
