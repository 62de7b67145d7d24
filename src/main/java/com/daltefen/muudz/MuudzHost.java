/*
 * Hosts a tabbed screen for a media service: it starts and binds the service, and once the binding
 * arrives it builds five tabs whose fragments are created on first selection and detached when
 * left. A handler ticks every 500 ms. While the activity is resumed, each tick copies the
 * service's status, progress and playlist counter into the title, progress bar and tab selection,
 * then lets the current fragment refresh. The activity, the tab listeners and the handler share
 * the service reference, the current fragment and the running flag. The menu helper supplies the
 * options menu, the search box and the dialogs.
 */
package com.daltefen.muudz;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.SearchView;

public class MuudzHost extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Static, but it is set only in onCreate from the app name, so the tab listeners' logging
	 * relies on onCreate having run first.
	 */
	private static String TAG;
	private ActionBar mActionBar;
	private MuudzHost mySelf;
	private SharedPreferences mPrefs;
	private Bundle mSavedInstanceState;
	private int mLastProgress = 0;
    /**
     * Starts at 1, so the service counter must rise above it to switch tabs. For example, a
     * service value of 2 selects the Player tab once and is then stored, and there is no further
     * switch until the service counter grows again.
     */
    private int mPlaylistChanged = 1;
	/**
	 * The title is rewritten only when the service status differs from this value.
	 */
	private String mLastStatus = "Muudz";
	/**
	 * Set by the tab listener on each selection; search callbacks and progress ticks are forwarded
	 * to it.
	 */
	private BaseFragment mFragment = null;
	public MuudzService mMuudzService = null;
	/**
	 * True only between onResume and onPause, so ticks skip the UI while the activity is in the
	 * background.
	 */
	protected boolean mRunning = false;
	private updateHandler mUpdateHandler;
	/**
	 * The message loop never stops itself; mRunning only decides whether a tick touches the UI.
	 * onDestroy removes its message.
	 */
	static class updateHandler extends Handler {
		MuudzHost muudzHost;
		public updateHandler(MuudzHost muudzHost) { this.muudzHost = muudzHost; }
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (muudzHost.mRunning) {
				muudzHost.updateProgress();
			}
			// Message id 1 is the one onDestroy removes to end the loop.
			sendEmptyMessageDelayed(1, 500);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are not restored here: each needs the service, so the tabs create them
		// once it is bound.
		super.onCreate(null);
		mySelf = this;
		TAG = getString(R.string.app_name) + ".Host";
	    Log.v(TAG, "onCreate");
		// Kept so the connection callback can restore the saved tab, because tabs exist only after
		// binding.
		mSavedInstanceState = savedInstanceState;
		// The window feature has to be requested before setContentView; it provides the bar that
		// setProgress drives.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setProgressBarVisibility(true);		
		setContentView(R.layout.host);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mySelf);
		mPrefs.registerOnSharedPreferenceChangeListener(mySelf);

		// The disclaimer appears on every launch until its OK button stores true under this key.
		if(!mPrefs.getBoolean("disclaimer", false)){
			MuudzMenu.showDialog(mySelf, MuudzMenu.dialogs.DISCLAIMER.ordinal());
		}
		Bundle args = new Bundle();
		// The same bundle is used for both intents with the action value overwritten, so the start
		// intent carries "start" and the bind intent "bind".
		args.putString("action", "start");
		startService(new Intent(mySelf, MuudzService.class).putExtras(args));	
		args.putString("action", "bind");						
		bindService(new Intent(mySelf, MuudzService.class).putExtras(args), mConnection, Context.BIND_AUTO_CREATE);

		mActionBar = getActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mUpdateHandler = new updateHandler(this);
		// The first tick fires after 500 ms, and each tick schedules the next.
		mUpdateHandler.sendEmptyMessageDelayed(1, 500);
		Log.v(TAG, "onCreate done");
	}
	/**
	 * Does nothing until the service is bound. Each value is compared with the last one seen, so
	 * the title and progress bar change only when the service's values change. Index 4 is the
	 * Player tab, the fifth one added on connection.
	 */
	private void updateProgress() {
		if (mMuudzService != null) {
			if (!mLastStatus.equals(mMuudzService.mStatus)) {
				mLastStatus = mMuudzService.mStatus;
				setTitle(mLastStatus);
			}
			if (mLastProgress != mMuudzService.mProgress) {
				mLastProgress = mMuudzService.mProgress;
				setProgress(mLastProgress);
			}
            if (mPlaylistChanged < mMuudzService.mPlaylistChanged) {
            	mPlaylistChanged = mMuudzService.mPlaylistChanged;
				mActionBar.setSelectedNavigationItem(4);
			}
			if (mFragment != null)
				mFragment.updateProgress();
		}
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change to the sort preference bumps a counter on the service instead of acting
		// directly.
		if (key.equals("muudzsort")){
			mMuudzService.mMuudzChanged ++;
		}
		if (key.equals("disclaimer")){
			sharedPreferences.getBoolean(key, false);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Text goes to the current fragment's filter both while typing and on submit; returning
		// true marks it handled.
		return 	MuudzMenu.createMenu(mySelf, menu, new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				mFragment.setFilter(newText);
				return true;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				mFragment.setFilter(query);
				return true;
			}
		});
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The fingerprint item is hidden on this screen even though selectMenu still handles it.
		menu.findItem(R.id.fingerprint).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for items the helper does not recognise.
		return MuudzMenu.selectMenu(mySelf, item, mMuudzService);
	}
	@Override
	protected void onPause() {
		mRunning = false;
		super.onPause();
	}
	@Override
	protected void onResume() {
		mRunning = true;
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Removing the pending tick ends the self-rescheduling loop so it no longer touches this
		// activity.
		mUpdateHandler.removeMessages(1);
		if (mPrefs != null)
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		// The service was also started with startService, so unbinding alone does not stop it.
		if (mConnection != null)
			unbindService(mConnection);
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// This index is restored on connection only when the service is not playing.
		outState.putInt("selectedTab", getActionBar().getSelectedNavigationIndex());
	}
	final private ServiceConnection mConnection = new ServiceConnection() { 
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(TAG, "onServiceConnected");
			mMuudzService = ((MuudzService.MuudzBinder)service).getService();
			// Tabs are added in index order 0 to 4. As the first tab added, Muudz becomes
			// selected, which creates its fragment.
			mActionBar.addTab(mActionBar.newTab().setText("Muudz").setTabListener(new MuudzTabListener<MuudzMuudz>(mySelf, "Muudz", MuudzMuudz.class)));
			mActionBar.addTab(mActionBar.newTab().setText("Title").setTabListener(new MuudzTabListener<MuudzTitle>(mySelf, "Title", MuudzTitle.class)));
			mActionBar.addTab(mActionBar.newTab().setText("Album").setTabListener(new MuudzTabListener<MuudzAlbum>(mySelf, "Album", MuudzAlbum.class)));
			mActionBar.addTab(mActionBar.newTab().setText("Artist").setTabListener(new MuudzTabListener<MuudzArtist>(mySelf, "Artist", MuudzArtist.class)));
			mActionBar.addTab(mActionBar.newTab().setText("Player").setTabListener(new MuudzTabListener<MuudzPlayer>(mySelf, "Player", MuudzPlayer.class)));
			// Playback takes precedence over the saved tab: a playing service always opens the
			// Player tab.
			if(mMuudzService.getPlaying())
				mActionBar.setSelectedNavigationItem(4);
			else
				if (mSavedInstanceState != null)
					mActionBar.setSelectedNavigationItem(mSavedInstanceState.getInt("selectedTab", 0));
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mMuudzService = null;
		}
	};
	/**
	 * There is one listener per tab; it keeps its fragment across selections so later selections
	 * reattach instead of recreating it.
	 */
	public static class MuudzTabListener<T extends BaseFragment> implements ActionBar.TabListener {
		private BaseFragment mBaseFragment;
		private final String mTag;
		private final Class<T> mClass;
		private final MuudzHost mActivity;
		private final Bundle mArgs;
        @SuppressWarnings("unchecked")
		public MuudzTabListener(MuudzHost activity, String tag, Class<T> clz) {
        	// Delegates with no arguments, so this log line follows the delegate's own.
        	this(activity, tag, clz, null);
    	    Log.v(TAG, "TabListener");
		}
		@SuppressWarnings("unchecked")
		public MuudzTabListener(MuudzHost activity, String tag, Class<T> clz, Bundle args) {
    	    Log.v(TAG, "TabListener with bundle");
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mArgs = args;
			// A fragment that the fragment manager already holds under this tag is detached, so
			// only the selected tab's fragment is shown.
			mBaseFragment = (BaseFragment) mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
			if (mBaseFragment != null && !mBaseFragment.isDetached()) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.detach(mBaseFragment);
				ft.commit();
			}
		}
		@Override
		public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		    Log.v(TAG, "TabListener.onTabSelected");
			// A support-library transaction is used because the fragments are support fragments,
			// which the framework transaction passed in cannot handle.
			FragmentTransaction sft = mActivity.getSupportFragmentManager().beginTransaction();
			if (mBaseFragment == null) {
				// The first selection instantiates the fragment by class name and adds it to the
				// host container under the tab's tag, which is the tag the constructor searches
				// for.
				mBaseFragment = (BaseFragment) Fragment.instantiate(mActivity, mClass.getName(), mArgs);
				sft.add(R.id.host, mBaseFragment, mTag);
			} else {
				sft.attach(mBaseFragment);
			}
			sft.commit();
			
			// From here on, search text and progress ticks go to this tab's fragment.
			mActivity.mFragment = mBaseFragment;
			mBaseFragment.onTabSelected();
		}
		@Override
		public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		    Log.v(TAG, "TabListener.onTabUnselected");
			if (mBaseFragment != null) {
				FragmentTransaction sft = mActivity.getSupportFragmentManager().beginTransaction();
				sft.detach(mBaseFragment);
				sft.commit();
				mBaseFragment.onTabUnselected();
			}
			// Collapsing the search view keeps a filter typed on one tab from carrying over to the
			// next. The menu is not there yet when the service connects before the first frame.
			if (MuudzMenu.mSearchMenuItem != null)
				MuudzMenu.mSearchMenuItem.collapseActionView();
		}
		@Override
		public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		    Log.v(TAG, "TabListener.onTabReselected");
		    // Reselecting a tab broadcasts an intent whose action is the fragment's class name,
		    // with the extra Event set to TabReselected.
		    Intent intent = new Intent(mClass.getName());
		    intent.putExtra("Event", "TabReselected");
		    mActivity.sendBroadcast(intent);
		}
	};
}
