/*
 * Checks the About dialog opened from MuudzHost's menu. Its text must start with the version line
 * and the about string, and it must hold at least one link span.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AboutTest extends MuudzTestBase {
	@Test
	public void aboutShowsTheVersionAndTextWithALink() {
		scanned();
		MuudzHost activity = launch();
		shadowOf(activity).clickMenuItem(R.id.about);
		device.run(500);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The dialog's custom view holds a ScrollView whose first child is the TextView, so this
		// cast chain depends on that layout.
		TextView text = (TextView) ((ScrollView) ((ViewGroup) about.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("Version: 1.0\n\n" + activity.getString(R.string.about_text)));
		assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
	}
}
