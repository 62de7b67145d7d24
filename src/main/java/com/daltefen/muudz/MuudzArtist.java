/*
 * Shows the music library as an expandable list where each group is an artist and each child is
 * one of that artist's titles, and tapping a title hands it to the service's setPlaylist. Rows
 * come from loaders: id LOADER_ID loads the filtered artist list, and each expanded group N starts
 * loader LOADER_ID + N + 1 for its titles, which onLoadFinished maps back to the group by
 * reversing that sum. At most one artist is expanded at a time. Its position survives recreation
 * through the saved state and is re-expanded whenever the artist cursor reloads. Filter changes
 * and a rising title-change counter in the service restart the artist loader.
 */
package com.daltefen.muudz;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

public class MuudzArtist extends BaseFragment {

    private ArtistListAdapter mArtistAdapter;

    private ExpandableListView mArtistListview;
    /**
     * Position of the single expanded group, or -1 when none is open; onLoadFinished reads it to
     * re-expand after each reload.
     */
    private int mExpandedArtist = -1;
    /**
     * Last value of the service's title-change counter that caused a reload; starting at -1 means
     * the first check with a counter of 0 or more reloads.
     */
    private int mLastTitlesChanged = -1;

    /**
     * Base loader id for the artist list; child loaders use the ids just above it, one per group
     * position.
     */
    private static final int LOADER_ID = 4000000;

    /**
     * Static so the static ArtistCursorLoader can read it in loadInBackground; it is therefore
     * shared by every instance of this fragment.
     */
    private static String mFilterText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getString(R.string.app_name) + ".Artist";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.artist_fragment, container, false);

        mArtistListview = (ExpandableListView) view.findViewById(R.id.artist);
        mArtistListview.setEmptyView(view.findViewById(R.id.no_artist));
        mArtistListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Groups map the artist column to R.id.artist and children the title column to R.id.title,
        // but bindGroupView and bindChildView below fill the views themselves through their
        // holders. The adapter starts with no cursor and gets one from the artist loader.
        mArtistAdapter = new ArtistListAdapter(mActivity, null,
                R.layout.artist_layout, new String[] {
                        "artist"}, new int[] {
                        R.id.artist}, R.layout.artist_title_layout, new String[] {
                        "title"}, new int[] {
                        R.id.title});

        mArtistListview.setAdapter(mArtistAdapter);

        mArtistListview
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View view,
                            int groupPosition, int childPosition, long id) {
                        Log.v(TAG, "onChildClick id=" + id);
                        // The id is the child row's _id column, which the title query selects, so
                        // a tap passes that title's id to setPlaylist.
                        mActivity.mMuudzService.setPlaylist(mActivity, (int) id);
                        return true;
                    }
                });

        mArtistListview
                .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        Log.v(TAG, "onGroupExpand groupPosition=" + groupPosition);

                        // Collapsing the previously open group keeps only one artist expanded.
                        // That collapse runs onGroupCollapse, which resets mExpandedArtist to -1,
                        // so the new position has to be stored afterwards.
                        if ((mExpandedArtist >= 0) && (mExpandedArtist != groupPosition)) {
                            mArtistListview.collapseGroup(mExpandedArtist);
                        }

                        mExpandedArtist = groupPosition;
                        // Selects the newly expanded group so its row is brought into view.
                        mArtistListview.setSelectedGroup(groupPosition);
                    }
                });

        mArtistListview
                .setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        mExpandedArtist = -1;
                    }
                });

        // restartLoader discards any existing artist loader, so a recreated view always runs a
        // fresh query with the current filter.
        mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Restore previous state if we have one
        mExpandedArtist = savedInstanceState != null ? savedInstanceState
                .getInt("expandedArtist") : -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putInt("expandedArtist", mExpandedArtist);
    }

    public static class ArtistCursorLoader extends SqliteCursorLoader {

        /**
         * A negative id loads the artist list; any other value is the artist_id whose titles are
         * loaded.
         */
        private long id = -1;

        public ArtistCursorLoader(Context context, MuudzService muudzService, long id) {
            super(context, muudzService);
            this.id = id;
            Log.v(TAG, "ArtistCursorLoader id=" + id);
        }

        @Override
        public Cursor loadInBackground() {
            Log.v(TAG, "ArtistCursorLoader.loadInBackground id=" + id);
            // double quotes inside the quoted LIKE pattern must be escaped
            String filter = mFilterText == null ? null : mFilterText.replace("\"", "\"\"");
            // Artist rows alias artist_id to _id because cursor adapters take row ids from _id,
            // and column 1 (artist) is what bindGroupView and the AlphabetIndexer read. Title rows
            // keep the order _id, title, album, album_id that bindChildView reads by index.
            return id < 0 ? mMuudzService.query(new String[] {
                    "artist_id as _id", "artist"
            }, "artist LIKE \"%" + filter + "%\"", "artist_key",
                    "artist_key") : mMuudzService.getTitles(new String[] {
                    "_id", "title", "album", "album_id"
            }, "artist_id=" + id);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.v(TAG, "onCreateLoader");
        // The artist loader gets id -1, and a child loader takes the artist id from the bundle
        // that getChildrenCursor filled. Any id outside LOADER_ID to LOADER_ID + MAX_LOADERS - 1
        // yields no loader.
        return (id == LOADER_ID ? new ArtistCursorLoader(mActivity, mActivity.mMuudzService, -1)
                : id > LOADER_ID && id < LOADER_ID + MAX_LOADERS ? new ArtistCursorLoader(mActivity,
                        mActivity.mMuudzService, bundle.getLong("id")) : null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished cursor.count=" + (cursor != null ? cursor.getCount() : 0));

        int id = loader.getId();
        if (id == LOADER_ID) {
            // ArtistListAdapter.changeCursor also moves the alphabet index to the new cursor.
            // Re-expanding the remembered group afterwards restores the open artist after a
            // rotation, a filter change or a library change.
            mArtistAdapter.changeCursor(cursor);
            if (mExpandedArtist >= 0) {
                mArtistListview.setSelectedGroup(mExpandedArtist);
                mArtistListview.expandGroup(mExpandedArtist);
            }
        } else if (id > LOADER_ID && id < LOADER_ID + MAX_LOADERS) {
            // Example: loader 4000003 carries the titles of group position 2, since 4000003 -
            // 4000000 - 1 = 2.
            mArtistAdapter.setChildrenCursor(id - LOADER_ID - 1, cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");

        int id = loader.getId();

        if (id == LOADER_ID) {
            // The loader is about to close its cursor, so the adapter has to let go of it here.
            mArtistAdapter.changeCursor(null);
        } else if (id > LOADER_ID && id < LOADER_ID + MAX_LOADERS) {
            mArtistAdapter.setChildrenCursor(id - LOADER_ID - 1, null);
        }
    }

    public class ArtistListAdapter extends SimpleCursorTreeAdapter implements SectionIndexer {

        /**
         * Indexes column 1 (artist) of the group cursor by the letters A to Z.
         */
        private AlphabetIndexer mAlphabetIndexer;

        public ArtistListAdapter(Context context, Cursor cursor, int groupLayout,
                String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom,
                int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);

            // Built with the constructor's cursor, which is null when called from onCreateView;
            // changeCursor supplies the real one later.
            mAlphabetIndexer = new AlphabetIndexer(cursor, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            // Keeps the index on the same cursor as the groups, so section positions match group
            // positions.
            mAlphabetIndexer.setCursor(cursor);
        }

        @Override
        public View newChildView(Context context, Cursor cursor, boolean isLastChild,
                ViewGroup parent) {
            View view = super.newChildView(context, cursor, isLastChild, parent);

            // The holder caches view lookups so that binding a recycled view needs no
            // findViewById. Group views carry the same holder type with only artist set.
            ViewHolder holder = new ViewHolder();

            holder.title = (TextView) view.findViewById(R.id.title);
            holder.album = (TextView) view.findViewById(R.id.album);
            holder.albumArt = (ImageView) view.findViewById(R.id.album_art);

            view.setTag(holder);

            return view;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

            ViewHolder holder = (ViewHolder) view.getTag();

            // Columns 1 to 3 are title, album and album_id, in the order ArtistCursorLoader
            // requests them; null or <unknown> values are shown as -.
            String titleStr = cursor.getString(1);
            if (titleStr == null || titleStr.equals("<unknown>"))
                titleStr = "-";
            holder.title.setText(titleStr);

            String albumStr = cursor.getString(2);
            if (albumStr == null || albumStr.equals("<unknown>"))
                albumStr = "-";
            holder.album.setText(albumStr);

            // Artwork is looked up by album id only while the activity and its service are
            // attached; otherwise the view keeps the image it already had.
            if (mActivity != null && mActivity.mMuudzService != null) {
                holder.albumArt.setImageBitmap(mActivity.mMuudzService.getCachedArtwork(
                        cursor.getInt(3), null));
            }

        }

        @Override
        public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            View view = super.newGroupView(context, cursor, isExpanded, parent);

            ViewHolder holder = new ViewHolder();

            holder.artist = (TextView) view.findViewById(R.id.artist);

            view.setTag(holder);

            return view;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

            ViewHolder holder = (ViewHolder) view.getTag();

            // Column 1 is artist; column 0 holds the artist id that getChildrenCursor uses.
            String artistStr = cursor.getString(1);
            if (artistStr == null || artistStr.equals("<unknown>"))
                artistStr = "-";
            holder.artist.setText(artistStr);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // The group cursor is positioned on the group whose children are needed, so column 0
            // is its artist_id and getPosition() is its group position. Example: group 5 with
            // artist_id 42 restarts loader 4000006 with id 42.
            Bundle bundle = new Bundle();
            bundle.putLong("id", groupCursor.getLong(0));
            mActivity.getSupportLoaderManager().restartLoader(
                    LOADER_ID + groupCursor.getPosition() + 1, bundle, mySelf);
            return null; // to tell framework we are using Loader here
        }

        class ViewHolder {
            TextView artist;
            TextView title;
            TextView album;
            ImageView albumArt;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Maps a letter section to the first group position whose artist sorts at or after
            // that letter.
            return mAlphabetIndexer.getPositionForSection(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return mAlphabetIndexer.getSections();
        }
    }

    /* (non-Javadoc)
     * @see com.daltefen.muudz.BaseFragment#updateProgress()
     */
    @Override
    protected void updateProgress() {

        // Reloads only when the service's title-change counter has moved past the last value seen,
        // so repeated progress ticks without library changes do nothing.
        if (mActivity == null || mActivity.mMuudzService == null
                || mActivity.mMuudzService.mTitlesChanged <= mLastTitlesChanged) {
            return;
        }

        Log.v(TAG, "MuudzArtist.updateProgress");

        mLastTitlesChanged = mActivity.mMuudzService.mTitlesChanged;

        mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
    }

    @Override
    public void setFilter(String filterText) {
        mFilterText = filterText;
        // The new loader reads the static filter when it runs, so restarting it applies the filter
        // at once.
        mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
    }

    @Override
    public void onTabUnselected() {
        // Clears the filter for the next load without reloading, so the list keeps its filtered
        // rows until the loader is next restarted.
        mFilterText = "";
    }

}
