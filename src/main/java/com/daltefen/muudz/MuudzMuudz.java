/*
 * Shows the Muudz playlists kept by MuudzService as a list, where a tap passes the row's id to the
 * service's setPlaylist and a long-press offers Delete. MuudzCursorLoader fetches the service's
 * getMuudzlist cursor off the main thread, and onLoadFinished hands it to MuudzListAdapter, which
 * binds text and cached artwork by column position. updateProgress restarts that loader whenever
 * the service's mMuudzChanged counter passes the last value seen here. A broadcast receiver,
 * registered in onCreateView and unregistered in onDestroyView, swaps the stored sort preference
 * between its first two values on a TabReselected event.
 */
package com.daltefen.muudz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class MuudzMuudz extends BaseFragment {

	/**
	 * Loaders are kept by the activity's shared LoaderManager, so this ID must differ from the
	 * other fragments' IDs, such as MuudzPlayer's 5000000.
	 */
	private static final int LOADER_ID = 1000000;
	private ListView mMuudzListview;
	private MuudzListAdapter mMuudzAdapter;
	/**
	 * Starting at -1 means a service counter of 0 already counts as newer, so the first
	 * updateProgress with a bound service reloads the list once.
	 */
	private int mLastMuudzChanged = -1;
	
	/**
	 * @see Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// TAG is static, since the static loader class reads it as MuudzMuudz.TAG, so this value
		// must be set before any loader logs.
		TAG = getString(R.string.app_name) + ".Muudz";
	}

	/**
	 * Create our content view
	 * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");

		// Inflate our content
	    View v = inflater.inflate(R.layout.muudz_fragment, container, false);
	    
	    // Setup our list
	    mMuudzListview = (ListView) v.findViewById(R.id.muudz);
	    // The empty view also shows before the first load, while the adapter's cursor is still
	    // null.
	    mMuudzListview.setEmptyView(v.findViewById(R.id.no_muudz));

	    // SimpleCursorAdapter looks up these column names when a cursor is set and throws if any
	    // is missing, so the getMuudzlist cursor must have them even though bindView reads columns
	    // by position.
	    mMuudzAdapter = new MuudzListAdapter(mActivity, R.layout.muudz_layout, null, new String[] {"title", "artist", "album", "play_cnt", "last_played"}, new int[] { R.id.title, R.id.artist, R.id.album, R.id.play_cnt, R.id.last_played });
	    mMuudzListview.setAdapter(mMuudzAdapter);
	    
	    mMuudzListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	/**
	    	* @see AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)
	    	*/
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		Log.v(TAG, "onItemClick id=" + id);
	    		// id is the row's _id from the cursor, narrowed to int.
	    		mActivity.mMuudzService.setPlaylist(mActivity, (int) id);
            }      
	    	});
	        
	    // Long-press opens the menu built in onCreateContextMenu, and the choice arrives in
	    // onContextItemSelected.
	    registerForContextMenu(mMuudzListview);
	    
        // Attach database listener
        mActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, mySelf);
        
        // Register for Intents
        mActivity.registerReceiver(mMessageReceiver, new IntentFilter(mySelf.getClass().getName()));
	    
        return v;
	 }

	/**
	 * @see Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {

		// Unregister for broadcasts
		mActivity.unregisterReceiver(mMessageReceiver);
		
		// Destroy view
		super.onDestroyView();
	}

	/**
	 * @see Fragment#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	
		// Item id 0 is the value that onContextItemSelected treats as Delete.
		menu.add(0, 0, 0, "Delete");
	}

	/**
	 * @see Fragment#onContextItemSelected(MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Only ids not handled here fall through to super, which then decides the result.
		boolean handled = true;
		
		// Handle item selection
		int itemId = item.getItemId();
		
		Log.v(TAG, "onContextItemSelected itemId=" + itemId);
		
	    switch (itemId)
	    {
	        case 0: // Delete Muudz Playlist
	        	
	        	// Because the menu was registered on a ListView, the info is an
	        	// AdapterContextMenuInfo whose id is the row's _id.
	        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		// The list is not reloaded here; it reloads only when updateProgress sees
	    		// mMuudzChanged rise.
	    		mActivity.mMuudzService.deleteMuudz(info.id, true);
	        	break;
	        	
	        default:
	        	
	        	handled = super.onContextItemSelected(item);
	     }
	   
	   return handled;
	}
	
	/**
	 * @see BaseFragment#setFilter(String)
	 */
	public void setFilter(String constraint) {
	}

	/**
	 * This class creats a MuudzCursorLoader
	 */
	public static class MuudzCursorLoader extends SqliteCursorLoader {

		public MuudzCursorLoader(Context context, MuudzService muudzService) {
			super(context, muudzService);
			
			Log.v(MuudzMuudz.TAG, "MuudzCursorLoader");
		}

		@Override
		public Cursor loadInBackground() {

			Log.v(MuudzMuudz.TAG, "SqliteCursorLoader.loadInBackground");
			// Runs on the loader's worker thread, and the returned cursor is delivered to
			// onLoadFinished.
			return mMuudzService.getMuudzlist();
		}
	}

	/**
	 * @see LoaderCallbacks#onCreateLoader(int, Bundle)
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG, "onCreateLoader");
		// Any other id gets no loader.
		return (id == LOADER_ID) ? new MuudzCursorLoader(mActivity, mActivity.mMuudzService) : null;
	}

	/**
	 * Called when data is ready to be display. It must not close cursor.
	 * @see LoaderCallbacks#onLoadFinished(Loader, Object)
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(TAG, "onLoadFinished cursor.count=" + (cursor != null ? cursor.getCount() : 0));

		int id = loader.getId();
		switch(id) {
			case LOADER_ID:
				// MuudzListAdapter.changeCursor also points the AlphabetIndexer at the new cursor.
				mMuudzAdapter.changeCursor(cursor);
				break;
		}
	}

	/**
	 * Called when the data needs to be removed. It must not close cursor.
	 * @see LoaderCallbacks#onLoaderReset(Loader)
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");
		int id = loader.getId();
		switch (id) {
			case LOADER_ID:
				// A null cursor empties the list, while the indexer keeps its previous cursor,
				// because changeCursor skips it for null.
				mMuudzAdapter.changeCursor(null);
				break;
		}
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Get bundle
			String event = intent.getStringExtra("Event");
			
			Log.v(TAG, "MuudzMuudz.onReceive Event=" + event);
			
			// Any other event is only logged.
			if(event.equals("TabReselected")) {
	           	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
	        	SharedPreferences.Editor editor = sharedPref.edit();
				String[] muSort = getResources().getStringArray(R.array.muudzsort_values);
				// The array's first entry is the default when no sort has been stored yet.
				String sortPref = sharedPref.getString("muudzsort", muSort[0]);

				// Toggle between the first two sort orders
				if(sortPref.equals(muSort[0])) {
					// Only an exact match with the first value switches to the second; anything
					// else, such as a third entry in the array, falls back to the first. With
					// values A, B, C, a stored C becomes A.
					Log.v(TAG, "MuudzMuudz.onReceive was=" + muSort[0] + " is=" + muSort[1]);
		 	    	editor.putString("muudzsort", muSort[1]);						
				}
				else {
					Log.v(TAG, "MuudzMuudz.onReceive was=" + muSort[1] + " is=" + muSort[0]);
		 	    	editor.putString("muudzsort", muSort[0]);
				}
	 	    	// commit writes the change synchronously before returning.
	 	    	editor.commit();
			}
		}
	};
	
	/**
	 * @see BaseFragment#updateProgress()
	 */
	protected void updateProgress() {
		
    	// Without a bound service there is no counter to compare.
    	if((mActivity == null) || (mActivity.mMuudzService == null))
    		return;

    	// Update Muudz playlist, if necessary
    	if(mActivity.mMuudzService.mMuudzChanged > mLastMuudzChanged) {
    		Log.v(TAG, "MuudzMuudz.updateProgress");
    		// The counter is recorded before restarting, so later calls do not restart again until
    		// the service bumps it.
    		mLastMuudzChanged = mActivity.mMuudzService.mMuudzChanged;
    		
    		// Attach database listener
    		mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
       	}
	}
	
	/**
	 * This class extends SimpleCursorAdapter to use a AlphabetIndexer
	 */
	public class MuudzListAdapter extends SimpleCursorAdapter implements SectionIndexer {

		/**
		 * Indexes the title column, index 1, for fast-scroll sections.
		 */
		private AlphabetIndexer mAlphabetIndexer;

		public MuudzListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to, 0);

			// The cursor is null at construction and is supplied later by changeCursor.
			// AlphabetIndexer searches assuming that column is sorted alphabetically, so the
			// sections are only right if getMuudzlist returns titles in that order.
			mAlphabetIndexer = new AlphabetIndexer(c, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		@Override
		public void changeCursor(Cursor c) {
			super.changeCursor(c);
			// A null cursor leaves the indexer on its previous cursor.
			if (c != null)
				mAlphabetIndexer.setCursor(c);
		}

		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {
			// super inflates the row layout, and the holder caches child lookups so that bindView
			// does not call findViewById on each bind.
			View v = super.newView(context, cur, parent);
			ViewHolder vh = new ViewHolder();
			
			vh.artist = (TextView) v.findViewById(R.id.artist);
			vh.album = (TextView) v.findViewById(R.id.album);
			vh.title = (TextView) v.findViewById(R.id.title);
			vh.playcnt = (TextView) v.findViewById(R.id.play_cnt);
			vh.lastplayed = (TextView) v.findViewById(R.id.last_played);
			vh.albumArt = (ImageView) v.findViewById(R.id.album_art);
			
			v.setTag(vh);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// Replaces SimpleCursorAdapter's own binding and reads by position: 1 title, 2 artist,
			// 3 album, 4 artwork key, 5 play count, 6 last played.
			ViewHolder vh = (ViewHolder) view.getTag();
			String title = cursor.getString(1);
			// Both null and MediaStore's unknown marker are shown as "-"; artist and album below
			// follow the same rule.
			if(title == null)
				title = "-";
			else if(title.equals(MediaStore.UNKNOWN_STRING))
				title = "-"; 		    	
			vh.title.setText(title);

			String artist = cursor.getString(2);
			if(artist == null)
				artist = "-";
			else if(artist.equals(MediaStore.UNKNOWN_STRING))
				artist = "-"; 		    	
			vh.artist.setText(artist);
			

			String album = cursor.getString(3);
			if(album == null)
				album = "-";
			else if(album.equals(MediaStore.UNKNOWN_STRING))
				album = "-"; 		    	
			vh.album.setText(album);

			// Play count and last played are shown as stored, with no placeholder.
			vh.playcnt.setText(cursor.getString(5));
			vh.lastplayed.setText(cursor.getString(6));
			
			// Without a service, a recycled row keeps whatever artwork it showed before.
			if ((mActivity != null) && (mActivity.mMuudzService != null)) {
				vh.albumArt.setImageBitmap(mActivity.mMuudzService.getCachedArtwork(cursor.getInt(4), null));			
			}
		}

		class ViewHolder {
			TextView artist;
			TextView album;
			TextView title;
			TextView playcnt;
			TextView lastplayed;
			ImageView albumArt;
		}

		/**
		 * @see SectionIndexer#getSections()
		 */
		public Object[] getSections() {
			// Returns the 26 letters A to Z passed to the indexer.
			return mAlphabetIndexer.getSections();
		}

		/**
		 * @see SectionIndexer#getPositionForSection(int)
		 */
		public int getPositionForSection(int section) {
			// AlphabetIndexer returns the first row whose title starts at or after that letter.
			return mAlphabetIndexer.getPositionForSection(section);
		}

		/**
		 * @see SectionIndexer#getSectionForPosition(int)
		 */
		public int getSectionForPosition(int position) {
			// Reports section 0 for every position, whatever letter the row's title starts with.
			return 0;
		}
	}
}
