package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends MuudzTestBase {
	@Test
	public void disclaimerOkStartsTheScanBehindFiveTabsTitledByTheService() {
		device(MUSIC, "scanning=true");
		MuudzHost activity = launch();
		AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(disclaimer.isShowing());
		assertTrue(text(disclaimer.getWindow().getDecorView()).contains(activity.getString(R.string.disclaimer_title)));
		ActionBar bar = activity.getActionBar();
		assertEquals(5, bar.getTabCount());
		String[] tabs = {"Muudz", "Title", "Album", "Artist", "Player"};
		for (int i = 0; i < 5; i++)
			assertEquals(tabs[i], bar.getTabAt(i).getText());
		assertEquals("starting...", activity.getTitle().toString());
		assertEquals("starting...", service.mStatus);

		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(500);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disclaimer", false));
		waitScan();
		device.run(1000);
		assertEquals("Muudz", activity.getTitle().toString());
		assertEquals(5, service.getTitles(new String[] {"_id"}, null).getCount());
	}

	@Test
	public void disclaimerCancelStoresFalseAndShowsAgainNextLaunch() {
		device(MUSIC, "scanning=true");
		launch();
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.run(500);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("disclaimer", true));
		device.run(2000);
		assertEquals("starting...", service.mStatus);
		host.pause().stop().destroy();

		launch();
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(first, second);
		assertTrue(second.isShowing());
	}
}
