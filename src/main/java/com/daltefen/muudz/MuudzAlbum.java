/*
 * Shows the service's albums as an expandable list filled by support loaders. The loader with
 * LOADER_ID queries album groups matching the shared filter text. Expanding a group makes
 * getChildrenCursor start a child loader whose id is LOADER_ID plus group position plus one, and
 * onLoadFinished routes each result back by id. Only one album is expanded at a time; its position
 * is kept in saved state and re-expanded after every group reload. setFilter and updateProgress
 * restart the group loader, and tapping a title hands its row id to the service's setPlaylist.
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

public class MuudzAlbum extends BaseFragment {

    /**
     * Id of the group loader; ids above it and below LOADER_ID+MAX_LOADERS belong to child
     * loaders, one per group position, so group 0 uses 3000001 and group 5 uses 3000006.
     */
    private static final int LOADER_ID = 3000000;

   // empty search filter text
    private static String mFilterText = "";
    private AlbumListAdapter mAlbumAdapter;
    //album list view
    private ExpandableListView mAlbumListview;
    /**
     * Group position of the expanded album, or -1 for none; it is saved with the instance state
     * and re-expanded each time the group cursor is swapped in.
     */
    private int mExpandedAlbum = -1;
    /**
     * Last seen value of the service's mTitlesChanged counter; starting at -1 makes the first
     * updateProgress reload whenever the counter is zero or more.
     */
    private int mLastTitlesChanged = -1;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getString(R.string.app_name) + ".Album";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.album_fragment, container, false);
        //set list view
        mAlbumListview = (ExpandableListView) v.findViewById(R.id.album);
        //set empty view
        mAlbumListview.setEmptyView(v.findViewById(R.id.no_album));
        // one item at at time
        mAlbumListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        //init adapter, we start with empty lists group and children
        mAlbumAdapter = new AlbumListAdapter(
                mActivity,
                null, //groupCursor 
                R.layout.album_layout,  //groupLayout
                new String[] {"album","artist", "album_art"},  //groupFrom
                new int[] {R.id.album, R.id.artist, R.id.album_art}, //groupTo
                R.layout.album_title_layout, //childLayout
                new String[] { "title" }, //child_from
                new int[] { R.id.title } //child_To
                );
        //set adapter
        mAlbumListview.setAdapter(mAlbumAdapter);

        // on title item click
        mAlbumListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) { 
                Log.v(TAG, "onChildClick id=" + id);
                // The id is the child cursor's _id, the title row id from getTitles, narrowed to
                // int; returning true marks the click as handled.
                mActivity.mMuudzService.setPlaylist(mActivity, (int) id);
                return true;
            }
        });
        // on album group expand, so only on album is expanded at a time
        mAlbumListview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // collapseGroup fires onGroupCollapse, which resets mExpandedAlbum to -1, so the
                // new position has to be stored after it, as the next line does.
                if (mExpandedAlbum >= 0 && mExpandedAlbum != groupPosition) {
                    mAlbumListview.collapseGroup(mExpandedAlbum);
                }
                mExpandedAlbum = groupPosition;
                mAlbumListview.setSelectedGroup(groupPosition); //position view at top of screen
            }
        });
        // on album group collapse
        mAlbumListview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Fires for user collapses and for the collapse made in onGroupExpand, so -1 here
                // means no album is open.
                mExpandedAlbum = -1;
            }
        });

        //initializing and starting the loader for the group list
        mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(state);
        // The restored position only takes effect later, when the group loader finishes and
        // onLoadFinished expands it.
        mExpandedAlbum = (state != null) ? state.getInt("expandedAlbum") : -1;
    }

    //keep the expanded album in outState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putInt("expandedAlbum", mExpandedAlbum);
    }

    //implement LoaderCallbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.v(TAG, "onCreateLoader");
        // Chooses the query by loader id: 3000000 builds a group loader with -1, an id such as
        // 3000003 builds a child loader for the album id in the bundle, which must then be
        // non-null, and any other id gets null.
        return (id == LOADER_ID)  ? //first group loader (album_ids) => load groups
                //load group list
            new AlbumCursorLoader(mActivity, mActivity.mMuudzService, -1)
            : ((id > LOADER_ID && id < LOADER_ID+MAX_LOADERS)) ? //subsequent group loaders
                    //load children
                    new AlbumCursorLoader(mActivity, mActivity.mMuudzService, bundle.getLong("id"))
                    : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished cursor.count=" + ((cursor != null) ? cursor.getCount() : 0));
        int id = loader.getId();
        if (id == LOADER_ID) { //group, swap cursor
            mAlbumAdapter.changeCursor(cursor);
            // Runs after every group reload, so the expanded album reopens after a filter or data
            // change; expandGroup also calls onGroupExpand, which moves that group to the top.
            if (mExpandedAlbum >= 0) {
                mAlbumListview.setSelectedGroup(mExpandedAlbum);
                mAlbumListview.expandGroup(mExpandedAlbum);
            }
        } else if (id > LOADER_ID && id < LOADER_ID+MAX_LOADERS) { //children
            // Undoes the offset added in getChildrenCursor: loader 3000004 belongs to group
            // position 3.
            mAlbumAdapter.setChildrenCursor(id-LOADER_ID-1, cursor); //set the cursor for the selected group
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset");
        int id = loader.getId();
        // A reset loader's cursor must not be used any more, so the adapter lets go of it here,
        // for groups and children alike.
        if (id == LOADER_ID) { //close the cursor
            mAlbumAdapter.changeCursor(null);
        } else if (id > LOADER_ID && id < LOADER_ID+MAX_LOADERS) { //close the cursor
            mAlbumAdapter.setChildrenCursor(id-LOADER_ID-1, null); //set children-cursor to null if reset is called
        }
    }

    @Override
    protected void updateProgress() {
        if (mActivity != null && mActivity.mMuudzService != null) {
            // Reloads only when the counter has grown since the last call, so repeated progress
            // calls without new titles leave the loader alone.
            if (mActivity.mMuudzService.mTitlesChanged > mLastTitlesChanged) {
                Log.v(TAG, "MuudzAlbum.updateProgress");
                mLastTitlesChanged = mActivity.mMuudzService.mTitlesChanged;
                //restart loader with Album-cursor without bundle => loads all album ids
                mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
            }
        }
    }

    @Override
    //set the new filter-text from inputText and start the loader
    public void setFilter(String filterText) {
        // The field is static because the static AlbumCursorLoader reads it in loadInBackground;
        // the restart below makes the new text take effect.
        mFilterText = filterText;
        //restart loader with Album-cursor without bundle => loads all album ids
        mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, mySelf);
    }

    @Override
    public void onTabUnselected() {
        //reset the search string
        Log.v(TAG, "onTabUnselected");
        // Only clears the text; the list keeps its current filtered cursor until the group loader
        // is next restarted.
        mFilterText = "";
    }
    
    //define the AlbumCursorLoader, same implementation for groups and children, parameter -1 for group-sql
    static public class AlbumCursorLoader extends SqliteCursorLoader {
        /**
         * A negative id selects the group query; any other value is the album id whose titles are
         * loaded.
         */
        private long id = -1;

        public AlbumCursorLoader(Context context, MuudzService muudzService, long id) {
            super(context, muudzService);
            this.id = id;
            Log.v(TAG, "AlbumCursorLoader id=" + id);
        }

        @Override
        public Cursor loadInBackground() {
            Log.v(TAG, "AlbumCursorLoader.loadInBackground id=" + id);
            // Column order matters: album_id is aliased to _id, the column the cursor adapter
            // needs and getChildrenCursor reads at index 0, and album at index 1 feeds
            // bindGroupView and the indexer. Double quotes in the filter are doubled to stay
            // inside the SQL string literal, so ab"c becomes %ab""c%.
            return (id < 0) ?
                    mMuudzService.query(new String[] { "album_id as _id", "album", "artist", "album_art"}, 
                            "album LIKE \"%" + String.valueOf(mFilterText).replace("\"", "\"\"") + "%\"", "album_key", "album_key") //group-cursor
                            : mMuudzService.getTitles(new String[] { "_id", "title" }, "album_id=" + id); //child-cursor
        }
    }

    //define AlbumListAdapter to handle groups and children
    public class AlbumListAdapter extends SimpleCursorTreeAdapter  implements SectionIndexer {

        // holds the views of a group or child row
        class ViewHolder {
            TextView album;
            TextView artist;
            TextView title;
            ImageView albumArt;
        };
        private AlphabetIndexer mAlphabetIndexer;

        public AlbumListAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo,
                int childLayout, String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
            // Sections A to Z come from column 1, the album name; the indexer starts with the
            // adapter's first cursor and follows later ones through changeCursor.
            mAlphabetIndexer = new AlphabetIndexer(cursor, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            mAlphabetIndexer.setCursor(cursor);
        }

        // child views
        @Override
        public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            View view = super.newChildView(context, cursor, isLastChild, parent);
            // set viewholder
            ViewHolder holder = new ViewHolder();
            // Child rows use only the title view; the other holder fields stay null.
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Column 1 is title in the child projection; a null title or the <unknown> placeholder
            // is shown as a dash.
            String title = cursor.getString(1);
            if (title == null || title.equals("<unknown>"))
                title = "-";
            holder.title.setText(title);
        }

        // group views
        @Override
        public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            View view = super.newGroupView(context, cursor, isExpanded, parent);

            // set viewholder
            ViewHolder holder = new ViewHolder();
            holder.artist = (TextView) view.findViewById(R.id.artist);
            holder.album = (TextView) view.findViewById(R.id.album);
            holder.albumArt = (ImageView) view.findViewById(R.id.album_art);
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Columns 1 and 2 are album and artist in the group projection, with the same dash
            // replacement as titles.
            String album = cursor.getString(1);
            if (album == null || album.equals("<unknown>"))
                album = "-";
            holder.album.setText(album);

            String artist = cursor.getString(2);
            if (artist == null || artist.equals("<unknown>"))
                artist = "-";
            holder.artist.setText(artist);

            // Artwork is set only while the service is bound; cursor column 0 is the album_id
            // aliased as _id.
            if (mActivity != null && mActivity.mMuudzService != null) {
                holder.albumArt.setImageBitmap(mActivity.mMuudzService.getCachedArtwork(cursor.getInt(0), null));
            }
        }

        //SimpleCursorTreeAdapter overrides the following to restart the loader
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Example: expanding group 2 whose album_id is 57 restarts loader 3000003 with id 57;
            // positions of MAX_LOADERS-1 or more fall outside the id range that onCreateLoader
            // accepts.
            Bundle args = new Bundle();
            args.putLong("id", groupCursor.getLong(0));
            mActivity.getSupportLoaderManager().restartLoader(
                    LOADER_ID+groupCursor.getPosition()+1, args, mySelf);
            // Returning null leaves the group without children until onLoadFinished passes the
            // loaded cursor to setChildrenCursor for this position.
            return null; //the loader will call setChildrenCursor(...); 
        }

        // Implement the SectionIndexer interface //
        @Override
        public int getPositionForSection(int sectionIndex) {
            // Gives the first group position whose album name starts with the given section
            // letter, based on the current group cursor.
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
}
