/*
 * Opens the settings screen from the menu and checks its default values. It then turns scanning
 * on, dislikes a song and changes the playlist size, and checks that the current Muudz is rebuilt
 * without the disliked song. Finally it checks that each Muudz sort value still gives a working
 * Muudz list.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends MuudzTestBase {
	@SuppressWarnings("deprecation")
	@Test
	public void settingsFromTheMenuTurnScanningOnAndResizeTheMuudz() {
		device(MUSIC, "disclaimer=true");
		waitScan();
		MuudzHost activity = launch();
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MuudzPrefs.class.getName(), intent.getComponent().getClassName());
		MuudzPrefs prefs = Robolectric.buildActivity(MuudzPrefs.class, intent).setup().get();
		assertEquals("true", ((ListPreference) prefs.findPreference("playmode")).getValue());
		assertEquals("20", ((ListPreference) prefs.findPreference("playlistsize")).getValue());
		ListPreference sort = (ListPreference) prefs.findPreference("muudzsort");
		assertEquals(activity.getString(R.string.default_muudzsort), sort.getValue());

		((CheckBoxPreference) prefs.findPreference("scanning")).setChecked(true);
		device.runUntil(() -> service.getTitles(new String[] {"_id"}, null).getCount() == 5, 30000);
		waitScan();
		service.setPlaylist(activity, id("Static"));
		device.run(1500);
		service.dislikeSong(id("Noon"));
		((ListPreference) prefs.findPreference("playlistsize")).setValue("10");
		device.run(1500);
		// the Muudz is made again (played twice now), and the disliked song stays out of it
		assertEquals("2", service.getMeta(id("Static"), "play_cnt"));
		ListView list = activity.findViewById(R.id.playlist);
		// Five songs minus the disliked Noon leaves four, since the size of 10 cuts nothing.
		assertEquals(4, list.getCount());
		assertEquals(-1, column(list, R.id.title).indexOf("Noon"));

		// every sort order is one that the Muudz list can be ordered by
		for (CharSequence order : sort.getEntryValues()) {
			sort.setValue(order.toString());
			// A sort value that the list query cannot use would not give back the single Muudz
			// made above.
			assertEquals(1, service.getMuudzlist().getCount());
		}
	}
}
