package com.daltefen.muudz;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

//chooser activity
public class Chooser extends ListActivity {
    private static String TAG;
    /**
     * Always holds the directory whose listing is shown; updateList changes it only for a non-null
     * directory.
     */
    private String mBaseDir = "/";
    private ArrayAdapter<String> mArrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser);
        TAG = getResources().getString(R.string.app_name);
        //set listadapter to local list-array-list containing directories
        mArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
        setListAdapter(mArrayAdapter);
        updateList(new File(mBaseDir));
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int position, long id) { 
        super.onListItemClick(listview, view, position, id);
        // Row 0 is always the ".." entry, because updateList adds it before any directory names.
        switch (position) {
        case 0: //walk up to the parent directory
            // getParentFile returns null at "/", and updateList ignores null, so the list stays at
            // the root.
            updateList(new File(mBaseDir).getParentFile());
            break;
        default:
            //update list to selected directory
            updateList(new File(mBaseDir, mArrayAdapter.getItem(position)));
            break;
        }
    }

    /**
     * Rebuilds the list for currentDir: ".." first, then only its subdirectories, sorted
     * case-insensitively; null input leaves everything unchanged.
     */
    private void updateList(File currentDir) {
        if (currentDir != null) {
            mBaseDir = currentDir.getPath();
            //set action-bar title to full path
            getActionBar().setTitle(TAG + " " + mBaseDir);
            //clear adapter
            mArrayAdapter.clear();
            // add walk up
            mArrayAdapter.add("..");
            getListView().setSelectionFromTop(0, 0);
            // listFiles returns null for an unreadable path or a non-directory; the list then
            // shows only "..".
            File[] nodes = currentDir.listFiles();
            if (nodes != null) {
                //sort alphabetically
                Arrays.sort(nodes, new Comparator<File>() {
                    @Override public int compare(File one, File other) {
                        return one.getName().compareToIgnoreCase(other.getName());
                    }
                });
                for (File node : nodes) {
                    //add only directories to the adapter
                    if (node.isDirectory())
                        mArrayAdapter.add(node.getName());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chooser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other items lets the framework handle them.
        boolean ret = false;
        // Handle presses on the action bar items
        switch (item.getItemId()) {
        case R.id.menu_fingerprint:
            //start fingerprint activity for current directory
            Intent fingerprint = new Intent(this, Fingerprint.class);
            // Fingerprint reads this "basedir" extra as the directory to scan.
            fingerprint.putExtra("basedir", mBaseDir);
            startActivityForResult(fingerprint, 0);
            ret = true;
            break;
        default:
            break;
        }
        return ret;
    }
}
