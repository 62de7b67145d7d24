/*
 * Static helpers for the options menu and dialogs. createMenu inflates the menu and stores the
 * search item, which the host's tab listener later collapses; selectMenu dispatches picked items;
 * createDialog builds one of three dialogs chosen by an enum ordinal. The disclaimer dialog
 * records its answer in the default preferences.
 */
package com.daltefen.muudz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class MuudzMenu {
	@SuppressWarnings("unused")
	protected static final String TAG = "MuudzMenu";
	/**
	 * Set when the disclaimer dialog is built and read later by that dialog's button listeners.
	 */
	private static SharedPreferences mPrefs;
	public static enum dialogs {ABOUT, DISCLAIMER, PLAYLIST};
	/**
	 * Null until createMenu runs, and replaced by each later call.
	 */
	public static MenuItem mSearchMenuItem;
	protected static Dialog createDialog(Context context, int id) {
        TextView text = new TextView(context);
        // The text sits in a ScrollView so long text scrolls, and the movement method makes its
        // links clickable.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
	    Dialog dialog = null;
	    // The id is an enum ordinal; for example, DISCLAIMER.ordinal() is 1. An id outside 0 to 2
	    // throws ArrayIndexOutOfBoundsException.
	    switch(dialogs.values()[id]) {
		case ABOUT: {
			PackageInfo pInfo = null;
			try {
			    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String versionInfo = pInfo.versionName;
			String aboutTitle = context.getString(R.string.app_name);
			String versionString = String.format("Version: %s", versionInfo);
			String aboutText = context.getString(R.string.about_text);
			SpannableString aboutSpan = new SpannableString(aboutText);
			text.setPadding(5, 5, 5, 5);
			text.setText(versionString + "\n\n" + aboutSpan);
	        // Turns phone numbers, email, web and map addresses in the text into links.
	        Linkify.addLinks(text, (Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES));
			// A positive button with a null listener only dismisses the dialog.
			dialog = new AlertDialog.Builder(context)
				.setTitle(aboutTitle)
				.setCancelable(true)
				.setIcon(R.drawable.launcher)
				.setPositiveButton(context.getString(R.string.about_button), null)
				.setView(scroll)
				.create();
		}
		break;
		case DISCLAIMER: {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			text.setText(R.string.disclaimer_text);				
			dialog = new AlertDialog.Builder(context)
				.setView(scroll)
				.setTitle(R.string.disclaimer_title)
				.setPositiveButton(R.string.disclaimer_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
			    		// Storing true stops the host from showing the disclaimer on later
			    		// launches, and the host's preference listener sees the change.
			    		SharedPreferences.Editor edit = mPrefs.edit();
						edit.putBoolean("disclaimer", true);
						edit.commit();
					}
				}
				)
				.setNegativeButton(R.string.disclaimer_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						// Storing false leaves the disclaimer to appear again on the next launch.
						SharedPreferences.Editor edit = mPrefs.edit();
						edit.putBoolean("disclaimer", false);
						edit.commit();
					}
				}
				)
				.create();
		}
		break;
		case PLAYLIST: {
			// Indeterminate and not cancellable, so it stays on screen until code dismisses it.
			ProgressDialog progressDialog = new ProgressDialog(context);
			dialog = progressDialog;
			progressDialog.setMessage("Generating Playlist...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		break;
	    }
	    return dialog;
	 }
	public static boolean createMenu(FragmentActivity context, Menu menu, SearchView.OnQueryTextListener onQueryTextListener) {
		MenuInflater inflater = context.getMenuInflater();
		inflater.inflate(R.menu.muudz_menu, menu);
		mSearchMenuItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
		searchView.setOnQueryTextListener(onQueryTextListener);
		return true;
	}
	public static boolean selectMenu (Context context, MenuItem item, MuudzService muudzservice) {
		// Starts true and is cleared only for ids not listed, so the framework can pass unhandled
		// items on.
		boolean bRetValue = true;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.fingerprint:
	    	intent = new Intent(context, Chooser.class);
			context.startActivity(intent);
			break;
		case R.id.settings:
	    	intent = new Intent(context, MuudzPrefs.class);
			context.startActivity(intent);
			break;
		case R.id.reload:
			// Reload asks the passed service to run initMedia.
			muudzservice.initMedia();
			break;
		case R.id.about:
			createDialog(context, dialogs.ABOUT.ordinal()).show();
			break;
		default:
			bRetValue = false;
			break;
		}			
		return bRetValue;
	}
	/**
	 * Builds and shows in one step, and always returns false whatever dialog was shown.
	 */
	public static boolean showDialog(Context context, int id) {
		createDialog(context, id).show();
		return false;
    }
}
