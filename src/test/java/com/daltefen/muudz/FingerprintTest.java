package com.daltefen.muudz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class FingerprintTest extends MuudzTestBase {
	@Test
	public void fingerprintMatchesTheFolderSongsAndATapPlaysOrStopsOne() {
		scanned();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Intent intent = new Intent(device.app, Fingerprint.class).putExtra("basedir", new File(MUSIC, "Alpha Band/First Light").getPath());
		Fingerprint activity = Robolectric.buildActivity(Fingerprint.class, intent).setup().get();
		ListView list = activity.getListView();
		device.runUntil(() -> !column(list, R.id.text2).contains("_") && !column(list, R.id.text2).contains("processing..."), 20000);
		assertEquals(Arrays.asList("01 - Sunrise.mp3", "02 - Noon.mp3"), column(list, R.id.text1));
		assertEquals(Arrays.asList("Alpha Band / First Light / 1 - Sunrise", "Alpha Band / First Light / 2 - Noon"), column(list, R.id.text2));

		shadowOf(list).performItemClick(1);
		assertTrue(players.get(0).isReallyPlaying());
		shadowOf(list).performItemClick(1);
		assertFalse(players.get(0).isReallyPlaying());
	}
}
