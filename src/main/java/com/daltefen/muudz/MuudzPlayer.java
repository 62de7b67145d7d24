package com.daltefen.muudz;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class MuudzPlayer extends BaseFragment {

	/**
	 * Must differ from MuudzMuudz's loader ID; both loaders live on the same activity loader
	 * manager.
	 */
	private static final int LOADER_ID = 5000000;
	private ListView mPlaylist;
	private SimpleCursorAdapter mPlaylistAdapter;
	/**
	 * -1 makes the first updateProgress treat the current song as changed.
	 */
	private int mCurrentSong = -1;
	private ImageView mAlbumArt;
	private SeekBar mSeekBar;
	private TextView mPosition;
	private TextView mTime;
	private PlayViewBinder mPlayViewBinder = null;
	/**
	 * Starts at 0, so a service counter of 0 does not restart the loader; initLoader does the
	 * first load.
	 */
	private int mLastPlaylistChanged = 0;
	
	/**
	 * @see Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		TAG = getString(R.string.app_name) + ".Player";
	}

	/**
	 * Create our content view
	 * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate our content
	    View v = inflater.inflate(R.layout.player_fragment, container, false);
	    
	    // Setup our list
	    mPlaylist = (ListView) v.findViewById(R.id.playlist);
	    mPlaylist.setEmptyView(v.findViewById(R.id.no_playlist));
	    // Single choice lets setItemChecked highlight the playing song.
	    mPlaylist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	    // The _id column is mapped to the play_pause view. The view binder set below gets each
	    // column first.
	    mPlaylistAdapter = new SimpleCursorAdapter(mActivity, R.layout.player_layout, null, new String[] {"_id", "artist", "album", "title"}, new int[] { R.id.play_pause, R.id.artist, R.id.album, R.id.title }, 0);
	    mPlaylist.setAdapter(mPlaylistAdapter);
	    
	    mPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	/**
	    	* @see AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)
	    	*/
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		// The position, not the row id, is passed, so list order must match the service's
	    		// song order.
	    		Log.v(TAG, "onItemClick position=" + position + " id=" + id);
	    		if(mActivity.mMuudzService != null)
	    			mActivity.mMuudzService.setSong(position);
            }      
	    	});
	        
	    registerForContextMenu(mPlaylist);
	    
		// Create our play view binder
		mPlayViewBinder = new PlayViewBinder(mActivity);
		// Assumes the service is already bound when the view is created, unlike the click
		// handlers, which check for null.
		mPlayViewBinder.mCurrentSong = mActivity.mMuudzService.getSong();

		mPlaylistAdapter.setViewBinder(mPlayViewBinder);
		
	    mAlbumArt = (ImageView) v.findViewById(R.id.album_art);
	    
	    // Insert album art
	    mAlbumArt.setImageBitmap(mActivity.mMuudzService.getSongArtwork());

	    mPosition = (TextView)v.findViewById(R.id.position);

	    mTime     = (TextView)v.findViewById(R.id.time);
	    
	    // Setup position seek bar
	    mSeekBar = (SeekBar)v.findViewById(R.id.seek);
	    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress and max are both passed so the service can scale the fraction to the
				// song length.
				if(mActivity.mMuudzService != null)
					mActivity.mMuudzService.seekTo(seekBar.getProgress(), seekBar.getMax());
			}
	    	
	    });

        // Attach database listener
        mActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, mySelf);
	    
        return v;
	}

	/**
	 * @see Fragment#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

	    // Ids 0 and 1 must match the cases in onContextItemSelected.
	    menu.add(0, 0, 0, "Create Muudz from here");
	    menu.add(0, 1, 0, "Remove Song from this Muudz");
	}

	/**
	 * @see Fragment#onContextItemSelected(MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		boolean handled = true;
		
		// Handle item selection
		int id = item.getItemId();
		
		Log.v(TAG, "onContextItemSelected id=" + id);
		
	    switch (id)
	    {
	        case 0: // Create Muudz here

	        	// Reset current song so it is reselected
	        	mCurrentSong = -1;

	        	// Create Muudz Playlist
	    		if(mActivity.mMuudzService != null)
	    			mActivity.mMuudzService.setPlaylist(mActivity, (int) info.id);
	        	break;

	    	// dislikeSong gets the row _id of the long-pressed song, not its position.
	    	case 1: // Remove from Muudz
	    		
	        	// Remove Song from Muudz Playlist
	    		if(mActivity.mMuudzService != null)
	    			mActivity.mMuudzService.dislikeSong((int) info.id);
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
	 * This class creats a PlayerCursorLoader
	 */
	public static class PlayerCursorLoader extends SqliteCursorLoader {
		
		public PlayerCursorLoader(Context context, MuudzService muudzService) {
			super(context, muudzService);
			
			Log.v(MuudzPlayer.TAG, "PlayerCursorLoader");
		}

		@Override
		public Cursor loadInBackground() {

			Log.v(MuudzPlayer.TAG, "PlayerCursorLoader.loadInBackground");

			Cursor cursor = null;
			// With no service, a null cursor is returned; the adapter then shows the empty view.
			if(mMuudzService != null)
				cursor = mMuudzService.getPlaylist();
			return cursor;
		}
	}
	
	/**
	 * @see LoaderCallbacks#onCreateLoader(int, Bundle)
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG, "onCreateLoader");
		return (id == LOADER_ID) ? new PlayerCursorLoader(mActivity, mActivity.mMuudzService) : null;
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
				mPlaylistAdapter.changeCursor(cursor);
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
				mPlaylistAdapter.changeCursor(null);
				break;
		}
	}
	
	/**
	 * @see BaseFragment#updateProgress()
	 */
	protected void updateProgress() {
		
    	if((mActivity == null) || (mActivity.mMuudzService == null))
    		return;

    	// Requery cursor, if necessary
    	if(mActivity.mMuudzService.mPlaylistChanged > mLastPlaylistChanged) {
    		Log.v(TAG, "MuudzPlayer.updateProgress");
    		// Remember the counter so the list reloads once per playlist change.
    		mLastPlaylistChanged = mActivity.mMuudzService.mPlaylistChanged;
    		
    		// Attach database listener
    		mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
       }
       
    	// Get current playing position
    	int iPos = mActivity.mMuudzService.getSong();
    	
    	// Check for change
    	if(mCurrentSong != iPos) {
    		
    		Log.v(TAG, "mCurrentSong changed to " + iPos);
    		
    		mCurrentSong = iPos;

    		// Calculate position and scroll down as necessary
        	// so that the currenly playing song is visible
        	if(mPlaylist.getCheckedItemPosition() != mCurrentSong)
        		mPlaylist.setItemChecked(mCurrentSong, true);
                	
        	// Scroll to view?
        	if(mPlaylist.getCount() > 0) {
        		// No child view means the list is not laid out yet, so scrolling is skipped.
        		if(mPlaylist.getChildAt(0) != null)
                	mPlaylist.smoothScrollToPosition(mCurrentSong);
        	}
        	
    		// Set new album art
    		if(mAlbumArt != null)
    			mAlbumArt.setImageBitmap(mActivity.mMuudzService.getSongArtwork());

    		// Update PlayViewBinder
    		mPlayViewBinder.mCurrentSong = mCurrentSong;

    		// Update list
    		mPlaylistAdapter.notifyDataSetChanged();
    	}

    	// Check if play state changed
    	if(mPlayViewBinder.mPlaying != mActivity.mMuudzService.getPlaying()) {

    		// The play state is compared on every tick, so the list redraws only when it flips.
    		Log.v(TAG, "mPlaying changed to " + mActivity.mMuudzService.getPlaying());

        	// Update PlayViewBinder
    		mPlayViewBinder.mPlaying = mActivity.mMuudzService.getPlaying();

    		// Update list
    		mPlaylistAdapter.notifyDataSetChanged();
    	}

    	// Update seek bar
    	int iCurrentPosition = mActivity.mMuudzService.getSongPosition();   	
    	// Position and duration are in milliseconds.
    	int iDuration = mActivity.mMuudzService.getSongDuration();

    	// Service values are read first. Only the view updates below depend on these views
    	// existing.
    	if((mSeekBar == null) || (mPosition == null) || (mTime == null))
    		return;
    	
    	// Multiply before dividing to keep precision. For example, 30000 ms of 120000 with max 100
    	// gives 25. The product must fit in an int. A duration of 0, while no song is loaded or it
    	// is preparing, shows 0.
    	mSeekBar.setProgress(iDuration != 0 ? (iCurrentPosition * mSeekBar.getMax()) / iDuration : 0);
    	
    	// For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05".
    	int iMin = iCurrentPosition / 60000;
    	int iSec = (iCurrentPosition / 1000) % 60;

    	// Update position
    	mPosition.setText(String.format("%d:%02d", iMin, iSec));

    	// Same minutes:seconds split as the position, applied to the total length.
    	iMin = iDuration / 60000;
    	iSec = (iDuration / 1000) % 60;

    	// Update total time
    	mTime.setText(String.format("%d:%02d", iMin, iSec));
	}
}
