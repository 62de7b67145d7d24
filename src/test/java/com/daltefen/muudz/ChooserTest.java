/*
 * Checks the folder Chooser. It clicks down from the root to the test music folder, one path part
 * at a time, and enters an artist. It then goes back up with the ".." row, and its fingerprint
 * menu item starts Fingerprint with the shown folder as basedir.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChooserTest extends MuudzTestBase {
	/**
	 * Reads every adapter item as a string, rows off screen included, unlike column, which reads
	 * only the child views shown.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(list.getItemAtPosition(i).toString());
		return rows;
	}

	@Test
	public void chooserBrowsesFoldersAndItsMenuFingerprintsTheOneShown() {
		Chooser chooser = Robolectric.buildActivity(Chooser.class).setup().get();
		ListView list = chooser.getListView();
		assertEquals("..", rows(list).get(0));
		// substring(1) drops the leading slash, so split yields only folder names.
		for (String name : MUSIC.getPath().substring(1).split("/"))
			shadowOf(list).performItemClick(rows(list).indexOf(name));
		assertEquals(Arrays.asList("..", "Alpha Band", "Beta Crew", "Gamma"), rows(list));
		shadowOf(list).performItemClick(1);
		assertEquals(Arrays.asList("..", "First Light"), rows(list));
		shadowOf(list).performItemClick(0);
		assertEquals("Muudz " + MUSIC.getPath(), chooser.getActionBar().getTitle().toString());

		shadowOf(chooser).clickMenuItem(R.id.menu_fingerprint);
		Intent fingerprint = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Fingerprint.class.getName(), fingerprint.getComponent().getClassName());
		assertEquals(MUSIC.getPath(), fingerprint.getStringExtra("basedir"));
	}
}
