/*
 * Follows the first launches: the disclaimer dialog over five tabs, the "starting..." status until
 * it is accepted, and the scan that accepting starts. It also checks that recreating the activity
 * keeps the Player tab and a single polling loop. Cancelling stores false, leaves the status at
 * "starting...", and shows the dialog again on the next launch. polls() counts the activity's
 * pending update messages to detect stray or leftover loops.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends MuudzTestBase {
	/** MuudzHost's polling messages waiting in the main looper's queue. */
	static int polls() {
		int n = 0;
		// Walks the main MessageQueue's private message list by reflection, following each
		// message's next link.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
			if (m.getTarget() instanceof MuudzHost.updateHandler)
				n++;
		return n;
	}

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
		// Until the disclaimer is accepted, the activity title shows the service's status.
		assertEquals("starting...", activity.getTitle().toString());
		assertEquals("starting...", service.mStatus);

		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(500);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disclaimer", false));
		waitScan();
		device.run(1000);
		// Once the scan ends, the status and title become "Muudz".
		assertEquals("Muudz", activity.getTitle().toString());
		assertEquals(5, service.getTitles(new String[] {"_id"}, null).getCount());

		// a Muudz opens the Player tab, which the activity shows again when it is recreated, as on
		// a rotation, with one polling loop
		service.setPlaylist(activity, id("Sunrise"));
		device.run(1500);
		// Recreation works like a rotation: the new activity must return to tab 4, Player, and the
		// old one's polling must not continue beside the new one's.
		host.recreate();
		device.run(1500);
		assertEquals(4, host.get().getActionBar().getSelectedNavigationIndex());
		assertEquals(5, ((ListView) host.get().findViewById(R.id.playlist)).getCount());
		assertEquals(1, polls());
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
		// With the disclaimer cancelled no scan starts, so the status stays where it began.
		assertEquals("starting...", service.mStatus);
		assertEquals(1, polls());
		host.pause().stop().destroy();
		// Destroying the activity must take its polling messages off the queue.
		assertEquals(0, polls());

		launch();
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		// A new dialog, not the first one reused, shows on the next launch because the stored
		// value is false.
		assertNotSame(first, second);
		assertTrue(second.isShowing());
	}
}
