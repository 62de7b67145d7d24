package com.daltefen.muudz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Boots the device stand-ins and the ID server for each test, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class MuudzTestBase {
	static final File MUSIC = new File("src/test/resources/music").getAbsoluteFile();
	IdServer server;
	MuudzDevice device;
	MuudzService service;
	ActivityController<MuudzHost> host;

	@Before
	public void startServer() throws IOException {
		server = new IdServer(64738);
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	/** The device on this music folder with these saved settings, its service started. */
	MuudzService device(File music, String prefs) {
		device = new MuudzDevice(music);
		device.presetPrefs(prefs);
		service = device.startService();
		return service;
	}

	/** The test songs, scanned, with the disclaimer accepted and scanning on. */
	MuudzService scanned() {
		device(MUSIC, "disclaimer=true,scanning=true");
		waitScan();
		return service;
	}

	void waitScan() {
		assertTrue("scan ends", device.runUntil(() -> "Muudz".equals(service.mStatus), 60000));
	}

	MuudzHost launch() {
		host = Robolectric.buildActivity(MuudzHost.class).setup();
		device.run(1500);
		return host.get();
	}

	/** Taps tab i of MuudzHost's action bar. */
	View tab(int i) {
		host.get().getActionBar().setSelectedNavigationItem(i);
		device.run(1500);
		return host.get().findViewById(R.id.host);
	}

	/** Types text into the search box of MuudzHost's menu. */
	void search(String text) {
		MuudzMenu.mSearchMenuItem.expandActionView();
		((SearchView) MuudzMenu.mSearchMenuItem.getActionView()).setQuery(text, false);
		device.run(1500);
	}

	int id(String title) {
		Cursor c = device.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "title=?", new String[] {title}, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	/** The texts of the views with this id in the rows the list shows. */
	static List<String> column(AbsListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView)
				texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}

	/** Taps the row at position. */
	static void tap(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Long-presses the row at position and picks the context menu item with this title. */
	void contextMenu(AbsListView list, int position, String item) {
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(item))
				shadowOf(menu.getListView()).performItemClick(i);
		device.run(1500);
	}

	/** Writes a mono 8 kHz WAV: silence for quietSeconds, then a fading tone of hz, seconds long in all. */
	static File wav(File dir, String path, int hz, int quietSeconds, int seconds) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		int n = 8000 * seconds;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
		for (int i = 0; i < n; i++)
			b.putShort((short) (i < 8000 * quietSeconds ? 0 : (16000 - 8000.0 * i / n) * Math.sin(2 * Math.PI * hz * i / 8000)));
		java.nio.file.Files.write(f.toPath(), b.array());
		return f;
	}

	/** All texts shown below a view. */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(text(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
