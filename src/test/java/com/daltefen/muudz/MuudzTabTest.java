/*
 * Checks the Muudz tab. Seeding from two songs lists two Muudz, each played once, and a repeated
 * seed shows an error toast. Reselecting the tab flips the saved muudzsort between the first two
 * values. A tap replays a Muudz and raises its count, and Delete from the context menu removes it.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MuudzTabTest extends MuudzTestBase {
	@Test
	public void muudzListMakesCurrentDeletesAndTogglesSortOnReselect() {
		scanned();
		MuudzHost activity = launch();
		service.setPlaylist(activity, id("Noon"));
		service.setPlaylist(activity, id("Static"));
		// Seeding Static again adds no row: the count stays 2 and the latest toast is
		// err_playlist.
		service.setPlaylist(activity, id("Static"));
		device.run(1500);
		assertEquals(activity.getString(R.string.err_playlist), ShadowToast.getTextOfLatestToast());
		ListView list = tab(0).findViewById(R.id.muudz);
		assertEquals(2, list.getCount());
		assertEquals(Arrays.asList("1", "1"), column(list, R.id.play_cnt));
		assertEquals(19, column(list, R.id.last_played).get(0).length());

		// reselecting the tab toggles the sort between the first two orders
		String[] sorts = activity.getResources().getStringArray(R.array.muudzsort_values);
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
		device.run(1500);
		assertEquals(sorts[1], PreferenceManager.getDefaultSharedPreferences(activity).getString("muudzsort", null));
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
		device.run(1500);
		assertEquals(sorts[0], PreferenceManager.getDefaultSharedPreferences(activity).getString("muudzsort", null));

		// Rows are found by title rather than a fixed position, so the checks do not rely on the
		// sort order.
		int noon = column(list, R.id.title).indexOf("Noon");
		tap(list, noon);
		device.run(1500);
		assertEquals(id("Noon"), service.getSeedSong());
		list = tab(0).findViewById(R.id.muudz);
		assertEquals("2", column(list, R.id.play_cnt).get(column(list, R.id.title).indexOf("Noon")));

		contextMenu(list, column(list, R.id.title).indexOf("Static"), "Delete");
		assertEquals(Arrays.asList("Noon"), column(list, R.id.title));
	}
}
