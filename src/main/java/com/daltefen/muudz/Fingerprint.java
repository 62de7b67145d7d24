package com.daltefen.muudz;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

//fingerprint activity
public class Fingerprint extends ListActivity {
    private static String TAG;
    private MuudzService mMuudzService = null;
    private String mBaseDir = "/";
    private ArrayAdapter<String[]> mArrayAdapter;
    private List<String[]> mArrayList;
    private ExecutorService mExecutor = null;
    /**
     * -1 means nothing is playing; otherwise it holds the list position of the song that is
     * playing.
     */
    private int mPlaying = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser); //reuse chooser layout
        TAG = getResources().getString(R.string.app_name);
        //make sure the service is running and start binding
        Bundle bundle = new Bundle();
        bundle.putString("action", "start");
        // The service is started before binding, so it keeps running after this activity unbinds
        // in onDestroy.
        startService(new Intent(this, MuudzService.class).putExtras(bundle));
        bundle.putString("action", "bind");
        // Fingerprinting does not start here; it starts only in onServiceConnected, once
        // mMuudzService is set.
        bindService(new Intent(this, MuudzService.class).putExtras(bundle), mConnection, Context.BIND_AUTO_CREATE);
        //get the path set by the Chooser
        mBaseDir = getIntent().getStringExtra("basedir");
        //set action-bar title to full path
        getActionBar().setTitle(TAG + " " + mBaseDir);
        //init adapter and list, file-names (in R.id.text1) and fingerprints (R.id.text2) 
        mArrayList = new ArrayList<String[]>();
        mArrayAdapter = new ArrayAdapter<String[]>( //trick to get a string pair into getView
                this, R.layout.two_line_list_item, mArrayList) {
                    //override getView to dislplay a list with first and second line of text
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View list_item = convertView;
                        if (list_item == null) {
                            list_item = getLayoutInflater().inflate(R.layout.two_line_list_item, parent,false);
                        }
                        TextView text1 = (TextView) list_item.findViewById(R.id.text1);
                        text1.setText((mArrayList.get(position))[0]);               
                        TextView text2 = (TextView) list_item.findViewById(R.id.text2);
                        text2.setText((mArrayList.get(position))[1]);               
                        return list_item;
                    }
        };
        setListAdapter(mArrayAdapter);
        String pattern = ".mp3";
        // read dir, add files with pattern matching to the arrayList for display
        Locale l = Locale.getDefault(); 
        File[] nodes = new File(mBaseDir).listFiles();
        if (nodes != null) {
            //sort alphabetically
            Arrays.sort(nodes, new Comparator<File>() {
                @Override public int compare(File one, File other) {
                    return one.getName().compareToIgnoreCase(other.getName());
                }
            });
            for (File node : nodes) {
                // add only the mp3 files to the adapter
                if (node.isFile() && 
                        node.getName().toLowerCase(l).endsWith(pattern)) {
                    String[] list = {node.getName(), "_"}; //set fp value to underscore for startup
                    mArrayList.add(list);
                }
            }
        }
        mArrayAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int position, long id) { 
        super.onListItemClick(listview, view, position, id);
        // A tap before the service connects does nothing.
        if (mMuudzService == null)
            return;
        // Clicking the playing row again stops it; clicking any other row starts that row's song
        // instead.
        if (mPlaying == position) { // list item was selected before, stop playing
            mMuudzService.stopPlaying();
            mPlaying = -1;
        } else { //start playing the path and file name
            mMuudzService.playSong(new File(mBaseDir, mArrayAdapter.getItem(position)[0]).getAbsolutePath());
            mPlaying = position;
        }
    }

    //fingerprint all items in the list
    private void fingerprint() {
        long timeStart = System.currentTimeMillis();
        int cpus = Runtime.getRuntime().availableProcessors();
        // One worker per processor, so at most that many songs are fingerprinted at a time; the
        // rest wait in the queue.
        mExecutor = Executors.newFixedThreadPool(cpus); //set cpus at a time 
        for (int i = 0; i < mArrayAdapter.getCount(); i++) {
            // Marked before queueing; the screen shows it on the next notifyDataSetChanged, which
            // a finishing worker posts.
            mArrayList.get(i)[1] = "processing...";
            mExecutor.execute(new Fingerprinter(i));
        }
        // No more tasks are accepted after this; already queued ones still run.
        mExecutor.shutdown();
        try {
            mExecutor.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            Log.v(TAG, "fingerprint InterruptedException");
        }
        // Example: 12000 ms for 6 songs on 4 CPUs logs (12000 / 6) * 4 = 8000 ms per song and CPU;
        // Math.max avoids division by zero when the list is empty.
        Log.v(TAG, "fingerprint took " + (System.currentTimeMillis() - timeStart) 
                + "ms for " + mArrayAdapter.getCount() + " songs. " 
                + ((System.currentTimeMillis() - timeStart) / Math.max(1, mArrayAdapter.getCount())) * cpus 
                + " ms per Song and Cpu");
    }

    /**
     * Fingerprints one row; it only writes that row's second string, so workers never touch the
     * same array element.
     */
    public class Fingerprinter implements Runnable {
        private int position;

        public Fingerprinter(int position) {
            this.position = position;
        }

        public void run() {
            Log.v(TAG, "Fingerprinter position=" + position);
            // Called from several pool threads at once, so the service methods run concurrently.
            int id = mMuudzService.findSong(new File(mBaseDir, mArrayList.get(position)[0]).getAbsolutePath());
            String song = mMuudzService.getMeta(id, "artist") + " / " 
                    +  mMuudzService.getMeta(id, "album") + " / "
                    +  mMuudzService.getMeta(id, "track") + " - "
                    +  mMuudzService.getMeta(id, "title") ;
            Log.v(TAG, "Fingerprinter id=" + id + " song=" + song);
            mArrayList.get(position)[1] = song;
            // The adapter may only be notified on the UI thread, so the refresh is posted there.
            Fingerprint.this.runOnUiThread(new Runnable() {
                @Override   
                public void run() {
                    mArrayAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /** Methods for MuudzSerice serviceConnection, all are running on the main-thread*/
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast service reference to MuudzService and get instance 
            mMuudzService = ((MuudzService.MuudzBinder) service).getService();
            //start fingerprint on separate thread
            (new Thread() {
                public void run() {
                    fingerprint();  
                }
            }).start();
        }

        // Called when the connection with the service disconnects
        public void onServiceDisconnected(ComponentName className) {
            // After this, clicks and running workers would dereference a null service.
            mMuudzService = null;
        } 
    };

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        // shutdownNow interrupts running workers and drops queued rows. A worker inside a service
        // call doesn't stop on the interrupt, so the main thread waits for the workers only
        // briefly and leaves a running one to finish its row.
        if (mExecutor != null && !mExecutor.isTerminated()) {
            mExecutor.shutdownNow();
            try {
                mExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Log.v(TAG, "fingerprint InterruptedException");
            }
        }
        if (mConnection != null) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }
}
