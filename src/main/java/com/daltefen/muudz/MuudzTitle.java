/*
 * Fragment that lists song titles from MuudzService, filtered by a substring. TitleCursorLoader
 * queries the service in the background for id, title, artist, album and album id wherever the
 * title contains the filter. TitleListAdapter binds those rows with cached artwork and offers A to
 * Z section jumps. The loader is restarted when the view is created, when the filter changes, and
 * when the service's mTitlesChanged counter passes the last value seen. Tapping a row asks the
 * service to build a playlist from that row's id.
 */
package com.daltefen.muudz;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class MuudzTitle extends BaseFragment {
	private TitleListAdapter mTitleAdapter;
	private int mSelectedTitle = -1;
	private ListView mTitleListview;
	/**
	 * Static, so all instances share it and the static loader class can read it at query time.
	 */
	private static String mFilterText = "";
	/**
	 * Tells this loader apart within the activity's loader manager; the callbacks ignore other
	 * ids.
	 */
	private static final int LOADER_ID = 2000000;
	/**
	 * Starts at -1 so any counter value of zero or more triggers the first reload in
	 * updateProgress.
	 */
	private int mLastTitlesChanged = -1;
	public static class TitleCursorLoader extends SqliteCursorLoader {
		public TitleCursorLoader(final Context context, final MuudzService muudzService) {
			super(context, muudzService);
			Log.v(TAG, "TitleCursorLoader");
		}

		@Override
		public Cursor loadInBackground() {
			Log.v(TAG, "TitleCursorLoader.loadInBackground");
			// sqlEscapeString quotes the pattern, and % and _ in the filter still act as LIKE
			// wildcards; filter "love" gives TITLE LIKE '%love%'. The adapter reads these columns
			// by index 1 to 4.
			return mMuudzService.getTitles(new String[]{BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media.TITLE + " LIKE " + DatabaseUtils.sqlEscapeString("%" + mFilterText + "%"));
		}
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		TAG = getString(R.string.app_name) + ".Title";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.title_fragment, container, false);

		mTitleListview = (ListView)view.findViewById(R.id.title);
		mTitleListview.setEmptyView(view.findViewById(R.id.no_title));
		mTitleListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The adapter starts with no cursor until onLoadFinished. bindView sets every text itself
		// by column index, so this column-to-view mapping does not fill the rows.
		mTitleAdapter = new TitleListAdapter(mActivity, R.layout.title_layout, null, new String[]{"title", "artist", "album"}, new int[]{R.id.title, R.id.artist, R.id.album});
		mTitleListview.setAdapter(mTitleAdapter);
		mTitleListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				Log.v(TAG, "onItemClick id=" + id);
				// id is the row's _ID, narrowed to int.
				mActivity.mMuudzService.setPlaylist(mActivity, (int)id);
			}
		});

		// restartLoader, unlike initLoader, runs a fresh query each time the view is created.
		mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Restores the saved list position; -1 means no position is reapplied after loading.
		mSelectedTitle = (savedInstanceState != null ? savedInstanceState.getInt("selectedTitle") : -1);
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		Log.v(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(bundle);
		bundle.putInt("selectedTitle", (mTitleListview != null) ? mTitleListview.getSelectedItemPosition() : 0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {
		Log.v(TAG, "onCreateLoader");
		// Other ids get no loader.
		return (loaderId == LOADER_ID) ? new TitleCursorLoader(mActivity, mActivity.mMuudzService) : null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		Log.v(TAG, "onLoadFinished cursor.count=" + ((cursor != null) ? cursor.getCount() : 0));
		if (loader.getId() == LOADER_ID) {
			mTitleAdapter.changeCursor(cursor);
			// The restored position is reapplied after each load.
			if (mSelectedTitle >= 0) {
				mTitleListview.setSelection(mSelectedTitle);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");
		if (loader.getId() == LOADER_ID) {
			mTitleAdapter.changeCursor(null);
		}
	}

	@Override
	protected void updateProgress() {
		// With the last value seen at 3 and the service at 4, the list reloads and 4 is recorded;
		// while the service stays at 4, nothing happens.
		if (mActivity != null && mActivity.mMuudzService != null && mActivity.mMuudzService.mTitlesChanged > mLastTitlesChanged) {
			Log.v(TAG, "MuudzTitle.updateProgress");
			mLastTitlesChanged = mActivity.mMuudzService.mTitlesChanged;
			mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
		}
	}

	@Override
	public void setFilter(String newFilter) {
		mFilterText = newFilter;
		mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
	}

	@Override
	public void onTabUnselected() {
		// Clears the filter without reloading; the next restart uses '%%', which matches every
		// title.
		mFilterText = "";
	}

	public class TitleListAdapter extends SimpleCursorAdapter implements SectionIndexer {
		private AlphabetIndexer mAlphabetIndexer;

		public TitleListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to, 0);
			// Indexes column 1, the title, by A to Z. The cursor starts as null and is supplied
			// through changeCursor.
			mAlphabetIndexer = new AlphabetIndexer(cursor, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// The indexer must follow the adapter's cursor, or its section positions would point
			// into the old result.
			mAlphabetIndexer.setCursor(cursor);
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			// The holder is stored in the tag so bindView can skip the findViewById lookups.
			ViewHolder holder = new ViewHolder();
			holder.artist = (TextView)view.findViewById(R.id.artist);
			holder.album = (TextView)view.findViewById(R.id.album);
			holder.title = (TextView)view.findViewById(R.id.title);
			holder.albumArt = (ImageView)view.findViewById(R.id.album_art);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {
			ViewHolder holder = (ViewHolder)view.getTag();
			String s = null;

			s = cursor.getString(1);
			// Null or "<unknown>" is shown as "-"; the same rule applies to the artist and album.
			if ((s == null) || (s.equals("<unknown>"))) {
				s = "-";
			}
			holder.title.setText(s);
			s = cursor.getString(2);
			if ((s == null) || (s.equals("<unknown>"))) {
				s = "-";
			}
			holder.artist.setText(s);
			s = cursor.getString(3);
			if ((s == null) || (s.equals("<unknown>"))) {
				s = "-";
			}
			holder.album.setText(s);
			if (mActivity != null && mActivity.mMuudzService != null) {
				// Artwork is looked up by album id (column 4) only while the service is available.
				holder.albumArt.setImageBitmap(mActivity.mMuudzService.getCachedArtwork(cursor.getInt(4), null));
			}
		}

		@Override
		public int getPositionForSection(int section) {
			return mAlphabetIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}

		class ViewHolder {
			TextView album;
			ImageView albumArt;
			TextView artist;
			TextView title;
		}
	}
}
