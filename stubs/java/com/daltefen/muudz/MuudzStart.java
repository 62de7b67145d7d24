package com.daltefen.muudz;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;

/**
 * The start, standing in for the device's launcher: it runs MuudzHost (or Chooser, with
 * -Dmuudz.activity=Chooser) from its start in Robolectric on the music folder -Dmuudz.music, lets
 * it run for -Dmuudz.seconds, then prints the title and what the screen shows and saves it as
 * target/muudz-start.png. -Dmuudz.prefs=disclaimer=true,scanning=true presets the saved settings.
 * -Dmuudz.tab=N restores the activity on tab N, as Android does when it recreates it.
 * -Dmuudz.log=true prints the app's log. It taps nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MuudzStart {
	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("muudz.log"))
			ShadowLog.stream = System.out;
		IdServer server = null;
		try {
			server = new IdServer(64738);
		} catch (BindException e) {
			System.out.println("ID server already running");
		}
		MuudzDevice device = new MuudzDevice(new File(System.getProperty("muudz.music")).getAbsoluteFile());
		device.presetPrefs(System.getProperty("muudz.prefs", ""));
		device.startService();
		Class<? extends Activity> start = "Chooser".equals(System.getProperty("muudz.activity")) ? Chooser.class : MuudzHost.class;
		Bundle saved = saved();
		ActivityController<? extends Activity> controller = saved == null ? Robolectric.buildActivity(start).setup() : Robolectric.buildActivity(start).setup(saved);
		device.run(Long.parseLong(System.getProperty("muudz.seconds", "20")) * 1000);
		Activity activity = controller.get();
		System.out.println("title: " + activity.getTitle() + (activity.getActionBar() != null ? " | " + activity.getActionBar().getTitle() : ""));
		View root = activity.getWindow().getDecorView();
		StringBuilder screen = new StringBuilder();
		text(root, screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("dialog:\n");
			text(dialog.getWindow().getDecorView(), screen);
		}
		System.out.print(screen);
		save(root, new File(System.getProperty("muudz.out", "target"), "muudz-start.png"));
		if (dialog != null && dialog.isShowing())
			save(dialog.getWindow().getDecorView(), new File(System.getProperty("muudz.out", "target"), "muudz-start-dialog.png"));
		controller.pause().stop().destroy();
		if (server != null)
			server.close();
	}

	private static Bundle saved() {
		if (System.getProperty("muudz.tab", "").isEmpty())
			return null;
		Bundle saved = new Bundle();
		saved.putInt("selectedTab", Integer.parseInt(System.getProperty("muudz.tab")));
		return saved;
	}

	private static void text(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				text(((ViewGroup) v).getChildAt(i), out);
	}

	private static void save(View v, File file) throws IOException {
		if (v.getWidth() <= 0 || v.getHeight() <= 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
