/*
 * Checks that the Title tab lists songs by title with their artist and album, that searching
 * filters the list, and that tapping a song seeds and plays a Muudz and opens the Player tab,
 * which a later launch also opens while music plays.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

public class TitleTabTest extends MuudzTestBase {
	@Test
	public void titlesFilterAndTapMakesAMuudzThatPlaysInThePlayerTab() {
		scanned();
		MuudzHost activity = launch();
		ListView list = tab(1).findViewById(R.id.title);
		assertEquals(Arrays.asList("Drone", "Noon", "Static", "Sunrise", "Sweep"), column(list, R.id.title));
		// Artists follow the title order: Drone by Gamma, Noon by Alpha Band, and so on.
		assertEquals(Arrays.asList("Gamma", "Alpha Band", "Beta Crew", "Alpha Band", "Beta Crew"), column(list, R.id.artist));
		assertEquals("First Light", column(list, R.id.album).get(1));

		// Of the five titles, only Noon contains "oo".
		search("oo");
		assertEquals(Arrays.asList("Noon"), column(list, R.id.title));

		tap(list, 0);
		device.run(2000);
		assertEquals(id("Noon"), service.getSeedSong());
		assertTrue(service.getPlaying());
		assertEquals(4, activity.getActionBar().getSelectedNavigationIndex());

		// opened again in a new process while the service plays, the host shows the Player tab
		host.pause().stop().destroy();
		// Clears the static search item left by the destroyed activity, which a new process would
		// not have.
		MuudzMenu.mSearchMenuItem = null;
		assertEquals(4, launch().getActionBar().getSelectedNavigationIndex());
	}
}
