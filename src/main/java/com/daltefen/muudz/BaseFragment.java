/*
 * Common base for the app's cursor-loader fragments. onCreate caches the host as MuudzHost, a
 * main-thread Handler and a self reference that inner classes pass to the LoaderManager.
 * Subclasses supply the loader callbacks and updateProgress, while setFilter and the tab hooks do
 * nothing unless overridden.
 */
package com.daltefen.muudz;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;

public abstract class BaseFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

    protected BaseFragment mySelf; //to use in inner classes
	protected MuudzHost mActivity;
	protected static String TAG;
	protected Handler mHandler;
	/**
	 * Width of the loader id range a subclass may claim above its base id, as MuudzAlbum does for
	 * its per-group loaders.
	 */
	protected static final int MAX_LOADERS = 1000000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
        mActivity = (MuudzHost) getActivity();
        this.mySelf = this;
        // TAG is static and so is shared by all subclasses; MuudzAlbum overwrites it right after
        // this call.
        TAG = getString(R.string.app_name) + ".BaseFragment";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    Log.v(TAG, "BaseFragment.onContextItemSelected");
	    return super.onContextItemSelected(item);
	}
	//implemented in classes
    public abstract Loader<Cursor> onCreateLoader(int loader_id, Bundle args);
    public abstract void onLoadFinished(Loader<Cursor> loader, Cursor cursor);
    public abstract void onLoaderReset(Loader<Cursor> loader);
	public void setFilter(String filterText) {};
	protected abstract void updateProgress();
    public void onTabUnselected() {};
    // called from onTabSelectedListener
    public void onTabSelected() {};

}
