/*
 * Runs a background music player that builds similarity playlists ("muudz") around a seed song,
 * using a native fingerprint library and a local SQLite mirror of the device media store.
 * initMedia starts a worker thread that opens the database, syncs it with the media store in
 * syncDb, fingerprints songs in calcFPs, and reloads the native fingerprint set. setPlaylist asks
 * the native side for songs near a seed, stores them in the muudz table, and exports them as a
 * media-store playlist. setSong plays rows of the current playlist cursor. A 500 ms handler loop
 * drives fades, auto-advance and the notification. A semaphore keeps database callers blocked
 * until the database is open, and public counters let other components see what has changed.
 */
package com.daltefen.muudz;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MuudzService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, AudioManager.OnAudioFocusChangeListener {
	static {
		System.loadLibrary("muudz");
		MuudzNative.musiden_init();
	}

    private static final boolean DUPLICHECK = false;

    private final IBinder mBinder = new MuudzBinder();

    /**
     * Selects the database file name in DatabaseHelper. While it keeps its initial -1, the file is
     * "-1.db".
     */
    private static int mVolumeID = -1;

    private NotificationManager mNM = null;
    /**
     * Permit count for mDbSemaphore. Up to this many callers can hold the database at once, and
     * nested calls such as setPlaylist then deleteMuudz then getPlaylist each take their own
     * permit.
     */
    private final static int MAX_DB_THREADS = 8;
    private NotificationCompat.Builder mNotificationBuilder = null;
    private SQLiteDatabase mDb = null;
    /**
     * This is a gate, not a lock. All permits are taken in onCreate and handed back by
     * openDatabase. Until then every accessor blocks uninterruptibly, including one called on the
     * main thread.
     */
    private Semaphore mDbSemaphore = null;
    // Playlist exports and removals run one at a time, in the order they are asked for.
    private final ExecutorService mPlaylistExecutor = Executors.newSingleThreadExecutor();
    private Handler mHandler;
    /**
     * Decoded album-art bitmaps keyed by file path. A key may map to null, so a decode that failed
     * is not tried again.
     */
    private HashMap<String, Bitmap> mArtCache = new HashMap<String, Bitmap>();
    /**
     * Album id to art path. The string "null" marks an album already found to have no art.
     */
    private SparseArray<String> mArtIdCache = new SparseArray<String>();

    private ContentResolver mRes = null;
    private MediaPlayer mMediaPlayer = null;
    private PhoneStateListener mPhoneStateListener = null;
    /**
     * Open cursor over the current seed's playlist in getPlaylist column order. Whoever replaces
     * it closes the old one first.
     */
    private Cursor mPlaylist = null;

    private String mArtwork = "";
    private String mArtist = "";
    private String mAlbum = "";
    private String mTitle = "";
    private String mCurrent = "";

    private PendingIntent mContentIntent = null;
    private SharedPreferences mPrefs = null;
    private Bitmap mDefaultAlbumIcon = null;

    private String TAG = "";
    private boolean mRunning = true;
    private boolean mPlaying = false;
    private boolean mScanning = false;
    private boolean mScanningAllowed = false;
    private boolean mDisclaimer = true;
    private boolean mDatabaseOpen = false;

    /**
     * Album-art edge in pixels: 64 density-independent pixels, set in onCreate.
     */
    private int mAASize = 64;
    private int mDuration = 0;
    private int mCurrentSong = -1;
    private int mCurrentId = -1;
    private int mAlbumId = -1;
    /**
     * Playback window of the current song in milliseconds. In preview mode, updatePlayer fades in
     * after mStartOffset and advances at mStopOffset.
     */
    private int mStartOffset = 0;
    private int mStopOffset = 0;
    /**
     * Media _id of the song whose playlist is loaded, or -1 when there is none. saveState persists
     * it as "SeedSong".
     */
    private int mSeedSong = -1;
    /**
     * updatePlayer restarts at song 0 only when mPlaylistChanged has moved ahead of this value.
     */
    private int mLastPlaylistChanged = 0;
    /**
     * The last key and its time let onMediaButton treat two presses within MAX_KEY_DELTA as one
     * combination.
     */
    private int mLastKeyCode = 0;
    private long mLastKeyTime = 0;

    /**
     * Set from the active network state. Analyzer contacts the fingerprint server only while this
     * is true.
     */
    public boolean mOnline = false;
    /**
     * Change counters that only ever increase. Each one is bumped whenever titles, the playlist or
     * the muudz list change.
     */
    public int mTitlesChanged = 0;
    public int mPlaylistChanged = 0;
    public int mMuudzChanged = 0;
    /**
     * Progress of the current scan step in hundredths of a percent, from 0 to 10000. For example,
     * 250 of 1000 items gives 2500.
     */
    public int mProgress = 0;
    public String mStatus = "starting...";

	@Override
	public void onCreate() {
		mRes = getContentResolver();

		// The service is its own preference listener, so changes to playlistsize, playmode,
		// disclaimer and scanning take effect at once.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		mDisclaimer = mPrefs.getBoolean("disclaimer", false);
		mScanningAllowed = mPrefs.getBoolean("scanning", false);

        TAG = getString(R.string.app_name) + ".Service";
		Log.v(TAG, "onCreate");

		mHandler = new Handler();

        // all permits are held until the database has been opened
        mDbSemaphore = new Semaphore(MAX_DB_THREADS);
        mDbSemaphore.acquireUninterruptibly(MAX_DB_THREADS);

        // Loads the native fingerprint set before the SQLite database exists. A negative result
        // leaves mDatabaseOpen false, and setPlaylist then refuses to build playlists.
        mDatabaseOpen = MuudzNative.musiden_loadDatabase("") >= 0;

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Tapping the ongoing notification opens MuudzHost.
        mContentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MuudzHost.class), PendingIntent.FLAG_IMMUTABLE);
        mNotificationBuilder = new NotificationCompat.Builder(this)
        .setContentTitle("MuudzPlayer started")
        .setContentText("")
        .setSmallIcon(R.drawable.statusbar)
        .setContentIntent(mContentIntent)
        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.launcher))
        .setOngoing(true);

        // For example, a density of 2.0 gives 128 pixels. The default icon is scaled once to that
        // size so it can be reused without decoding again.
        mAASize = (int)(64 * getBaseContext().getResources().getDisplayMetrics().density);
        mDefaultAlbumIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.albumart_unknown), mAASize, mAASize, true);

        mOnline = getOnlineState();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Media buttons reach MuudzReceiver, and handleStart gets them as an "action" extra.
        mMuudzReceiver = new ComponentName(getPackageName(), MuudzReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mMuudzReceiver);
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mMuudzReceiver);
		// The remote-control client is chosen by platform level. Both variants receive the same
		// broadcast intent, which targets MuudzReceiver.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mMuudzRemote = new MuudzRemoteIceCreamSandwich(mediaPendingIntent, mAudioManager);
		else
			mMuudzRemote = new MuudzRemote(mediaPendingIntent, mAudioManager);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(
				mPhoneStateListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						// Call state is ignored until a player exists, so an incoming call before
						// the first song does nothing.
						if (mMediaPlayer != null) {
			                switch (state) {
			                    case TelephonyManager.CALL_STATE_IDLE:
			        		        // This resumes only if the saved "Playing" flag is true and
			        		        // playback is paused. setSong on the current index then
			        		        // toggles the player back on.
			        		        if (mPrefs.getBoolean("Playing", false) && !mPlaying)
			        		        	setSong(mCurrentSong);
			                        break;
			                    case TelephonyManager.CALL_STATE_OFFHOOK:
			                    case TelephonyManager.CALL_STATE_RINGING:
			        		        // CALL_STATE_IDLE resumes only if music was playing when the
			        		        // call came in.
			        		        pauseForInterruption();
			                        break;
			                    default:
			                    	break;
							}
			            }
			            super.onCallStateChanged(state, incomingNumber);
			        }
		        },
			PhoneStateListener.LISTEN_CALL_STATE);

		// Does nothing until the disclaimer has been accepted. Until then the database stays
		// closed and database callers block.
		initMedia();

		// Starts the 500 ms polling loop. updateHandler keeps rescheduling itself while mRunning
		// is true.
		new updateHandler(this).sendEmptyMessageDelayed(1, 500);
	}

	private void openDatabase() {
		Log.v(TAG, "openDatabase");
        // Only the first call opens the database and releases the permits. A second release would
        // raise the semaphore above MAX_DB_THREADS.
        if (mDb == null) {
	        mDb = new DatabaseHelper(this).getWritableDatabase();
	        // Write-ahead logging lets Analyzer threads write while other callers read.
	        mDb.enableWriteAheadLogging();
			mDbSemaphore.release(MAX_DB_THREADS);
        }
	}

	public void initMedia() {
		// mScanning keeps a second scan from starting while one runs. mDisclaimer blocks scanning
		// until the user accepts.
		if (!mScanning && mDisclaimer) {
			mScanning = true;
			Log.v(TAG, "initMedia mVolumeID=" + mVolumeID);
			// The counters are bumped before the scan starts, so readers see the reset right away.
			mTitlesChanged++;
        	mPlaylistChanged++;
	        mMuudzChanged++;

			new Thread() {
	            @Override
	            public void run() {
	                // The scan is long and CPU-heavy, so it runs at background priority to keep
	                // playback and the UI responsive.
	                setPriority(Thread.MIN_PRIORITY);
	                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

	            	openDatabase();

					// The caches are cleared because syncDb may rewrite album_art paths.
					mArtCache.clear();
					mArtIdCache.clear();

					mStatus = "syncing database...";
		        	syncDb();

		        	mStatus = "analyzing songs...";
			        calcFPs();

			        mStatus = "Muudz";
			        mScanning = false;
	            }
	        }.start();
		}
	}

    @Override
    public void onStart(Intent intent, int startId) {
    	handleStart(intent, startId);
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	handleStart(intent, startId);

    	// Not sticky: if the system kills the service, it is not restarted without a new start
    	// intent.
    	return START_NOT_STICKY;
    }

    public void handleStart(Intent intent, int startId) {
    	// Registration and focus are requested on every start, so this service takes back media
    	// buttons and audio focus from other players.
    	mAudioManager.registerMediaButtonEventReceiver(mMuudzReceiver);
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    	// Events arrive as an "action" extra, not as the intent's own action, so each branch
    	// compares against that string.
    	if (intent != null && intent.getExtras() != null) {
        	String action = intent.getExtras().getString("action");
            if (action != null) {
                if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL))
                	mStatus = getString(R.string.err_MEDIA_BAD_REMOVAL);
                else if (action.equals(Intent.ACTION_MEDIA_CHECKING))
                    mStatus = getString(R.string.err_MEDIA_CHECKING);
                else if (action.equals(Intent.ACTION_MEDIA_EJECT))
                	mStatus = getString(R.string.err_MEDIA_EJECT);
                else if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
            		mStatus = getString(R.string.err_MEDIA_MOUNTED);
                else if (action.equals(Intent.ACTION_MEDIA_NOFS))
                	mStatus = getString(R.string.err_MEDIA_NOFS);
                else if (action.equals(Intent.ACTION_MEDIA_REMOVED))
                	mStatus = getString(R.string.err_MEDIA_REMOVED);
                else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                	mStatus = getString(R.string.err_MEDIA_SCANNER_FINISHED);
                	// A finished media scan or an unmount triggers a fresh sync. Rows for songs
                	// that vanished become inactive in syncDb's purge.
                	initMedia();
                }
                else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE))
                	mStatus = getString(R.string.err_MEDIA_SCANNER_SCAN_FILE);
                else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
                	mStatus = getString(R.string.err_MEDIA_SCANNER_STARTED);
                else if (action.equals(Intent.ACTION_MEDIA_SHARED))
                	mStatus = getString(R.string.err_MEDIA_SHARED);
                else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE))
                	mStatus = getString(R.string.err_MEDIA_UNMOUNTABLE);
                else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                	mStatus = getString(R.string.err_MEDIA_UNMOUNTED);
                	initMedia();
                }
                else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                	mOnline = getOnlineState();
                else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                	// keyTime is compared with mLastKeyTime, so both must use the same clock.
                	onMediaButton (intent.getExtras().getInt("keyCode"), intent.getExtras().getLong("keyTime"), intent.getExtras().getInt("repeatCount"));
                }
                else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                	Log.v(TAG, "BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED");
                }
                else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                	Log.v(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED");
                }
            }
    	}
    }

    /**
     * Window in milliseconds inside which two key presses count as a combination.
     */
    private static final int MAX_KEY_DELTA = 500;
	private MuudzRemote mMuudzRemote;
	private AudioManager mAudioManager;
	private ComponentName mMuudzReceiver;

	private void onMediaButton (int keyCode, long keyTime, int repeatCount) {
		if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
    		// For example, PREVIOUS at 1000 ms and then NEXT at 1300 ms gives a delta of 300,
    		// which is under MAX_KEY_DELTA, so the current song's playlist is regenerated.
    		long delta = keyTime - mLastKeyTime;

    		// Only the first event of a press acts here. Held keys act once more, at the fifth
    		// repeat.
    		if (repeatCount == 0) {
    			switch (keyCode) {
	    			case KeyEvent.KEYCODE_HEADSETHOOK:
	    			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	    			case KeyEvent.KEYCODE_MEDIA_STOP:
	    			case KeyEvent.KEYCODE_MEDIA_PLAY:
	    			case KeyEvent.KEYCODE_MEDIA_PAUSE:
	        			Log.v(TAG, "onMediaButton PLAY");
	    				setSong(mCurrentSong);
	    				break;
       				case KeyEvent.KEYCODE_MEDIA_NEXT:
	        			Log.v(TAG, "onMediaButton NEXT");
	        			// PREVIOUS followed quickly by NEXT rebuilds the playlist around the song
	        			// now playing. setPlaylist ignores this when that song is already the
	        			// seed.
	        			if (mLastKeyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && delta < MAX_KEY_DELTA) {
	        				setPlaylist(null, mCurrentId);
		        			break;
	        			}
	        			// a quick repeated press stays on the current song and toggles playback
	        			setSong(mCurrentSong + (mLastKeyCode == KeyEvent.KEYCODE_MEDIA_NEXT && delta < MAX_KEY_DELTA ? 0 : 1));
	        			break;
	    			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	        			Log.v(TAG, "onMediaButton PREVIOUS");
	        			if (mLastKeyCode == KeyEvent.KEYCODE_MEDIA_NEXT && delta < MAX_KEY_DELTA) {
	        				setNextPlaylist(mSeedSong);
		        			break;
	        			}
	        			// The same pattern as NEXT: a quick second PREVIOUS passes the current
	        			// index, which toggles pause instead of stepping back.
	        			setSong(mCurrentSong - (mLastKeyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && delta < MAX_KEY_DELTA ? 0 : 1));
	        			break;
	    			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
	        			Log.v(TAG, "onMediaButton setNextMuudz");
	    				setNextPlaylist(mCurrentId);
	        			break;
	    			case KeyEvent.KEYCODE_MEDIA_REWIND:
	        			Log.v(TAG, "onMediaButton setMuudz");
	    				setPlaylist(null, mCurrentId);
	        			break;
	    			default:
	        			Log.v(TAG, "onMediaButton default code=" + keyCode);
	        			break;
    			}
    		}
    		else if (repeatCount == 5) {
    			switch (keyCode) {
    			case KeyEvent.KEYCODE_HEADSETHOOK:
    			case KeyEvent.KEYCODE_MEDIA_NEXT:
        			Log.v(TAG, "onMediaButton setMuudz");
    				setPlaylist(null, mCurrentId);
    				break;
    			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        			Log.v(TAG, "onMediaButton setNextMuudz");
    				setNextPlaylist(mSeedSong);
    				break;
				default:;
    			}
    		}
    		// The key is recorded after handling, so the next press compares against this one.
    		mLastKeyTime = keyTime;
        	mLastKeyCode = keyCode;
		}
	}


    private boolean getOnlineState() {
        boolean status = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
                status = networkInfo.isConnected();
        }
        return status;
    }

	@Override
	public void onDestroy() {
        // Focus, media buttons and the remote client are released first, so other players can take
        // over during the rest of shutdown.
        mAudioManager.abandonAudioFocus(this);
        mAudioManager.unregisterMediaButtonEventReceiver(mMuudzReceiver);
		mMuudzRemote.unregisterRemoteControlClient();

        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Clearing mRunning stops updateHandler from scheduling another tick.
        mRunning = false;
        mNM.cancel(0);
        Toast("MuudzPlayer stopped", Toast.LENGTH_SHORT);
        if (mMediaPlayer != null) {
        	if (mMediaPlayer.isPlaying())
        		mMediaPlayer.stop();
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
        // The native set is freed only if a load succeeded. calcFPs may have changed mDatabaseOpen
        // since onCreate.
        if (mDatabaseOpen)
            MuudzNative.musiden_freeDatabase();
        if (mDb != null)
        	mDb.close();
	}

	/**
	 * Hands bound clients the service instance itself, so they call its public methods directly in
	 * the same process.
	 */
	public class MuudzBinder extends Binder {
        MuudzService getService() {
            return MuudzService.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// mSeedSong is cleared first because setPlaylist does nothing when asked for the seed it
		// already has. This forces a rebuild at the new size.
		if (key.equals("playlistsize") && mSeedSong >= 0) {
        	int t = mSeedSong;
        	mSeedSong = -1;
			setPlaylist(null, t);
		}

		// When preview mode is switched on partway through a song, playback that is still before
		// the start offset is muted and jumps there. The fade-in in updatePlayer then raises the
		// volume.
		if (key.equals("playmode") && mMediaPlayer != null && Boolean.parseBoolean(mPrefs.getString("playmode", "true"))) {
			if (mMediaPlayer.getCurrentPosition() < mStartOffset) {
				mMediaPlayer.setVolume(0, 0);
				mMediaPlayer.seekTo(mStartOffset);
			}
		}

		// Only acceptance (true) starts the scan. Withdrawing acceptance does not stop a scan that
		// is running.
		if (key.equals("disclaimer") && mPrefs.getBoolean("disclaimer", false)) {
			mDisclaimer = true;
			initMedia();
		}

		if (key.equals("scanning")) {
			mScanningAllowed = mPrefs.getBoolean("scanning", false);
			if (mScanningAllowed) {
				initMedia();
			}
		}
    }

	private void updatePlayer() {
		// When setPlaylist builds a new list, mPlaylistChanged moves ahead and the next tick
		// starts at index 0. mCurrentSong is reset to -1 so setSong does not treat 0 as the
		// current song and toggle.
		if (mPlaylistChanged > mLastPlaylistChanged && mSeedSong >= 0){
			mCurrentSong = -1;
			setSong(0);
			mLastPlaylistChanged = mPlaylistChanged;
		}

		// Runs on the main thread every 500 ms, so offsets are checked at that granularity.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			int pos = mMediaPlayer.getCurrentPosition();
            mNM.notify(0, mNotificationBuilder
	            .setProgress(mDuration, pos, false)
	            .build());
	        // in preview mode fade in after the start offset and fade out before the stop offset
	        if (Boolean.parseBoolean(mPrefs.getString("playmode", "true"))) {
	    		// The fade-in is a raised-cosine curve over 5000 ms. For example, 2500 ms past the
	    		// start gives .5 - cos(0.5π)/2 = 0.5, and 5000 ms gives 1.
	    		if (pos > mStartOffset && pos <= mStartOffset + 5000) {
	    			float f = (float) (.5 - Math.cos((pos - mStartOffset) / 5000. * Math.PI) / 2.);
	    			mMediaPlayer.setVolume(f, f);
	    		}
	        	else if (pos > mStopOffset - 5000 && pos < mStopOffset) {
	    			// The same curve, mirrored. 5000 ms before the stop offset the volume is about
	    			// 1, and it falls to 0 as pos reaches mStopOffset.
	    			float f = (float) (.5 - Math.cos((mStopOffset - pos) / 5000. * Math.PI) / 2.);
	    			mMediaPlayer.setVolume(f, f);
	    		}
	        	// In preview mode, a song advances at mStopOffset instead of playing to its end.
	        	if (pos >= mStopOffset)
	        		setSong(mCurrentSong + 1);
	        }
		}
	}

	public int getSong() {
		return mCurrentSong;
	}

	public boolean getPlaying() {
		return mPlaying;
	}

	public int getSeedSong() {
		return mSeedSong;
	}

	public int getSongPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : -1;
	}

	public int getSongDuration() {
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : -1;
	}

	public Bitmap getSongArtwork() {
		// The string "null" is what syncDb stores when an album has no art. Like a Java null, it
		// falls back to the bundled unknown-album image. The art is decoded at full size on each
		// call.
		return mArtwork != null && !"null".equals(mArtwork) ? BitmapFactory.decodeFile(mArtwork) : BitmapFactory.decodeResource(getResources(), R.drawable.albumart_unknown);
	}

	/**
	 * Maps a slider value onto the duration, and max must not be zero. For example, seek 50 with
	 * max 100 on a 200000 ms song seeks to 100000.
	 */
	public void seekTo(int seek, int max) {
		if (mMediaPlayer != null)
			mMediaPlayer.seekTo(mMediaPlayer.getDuration() * seek / max);
	}

	public void playSong(String filename) {
		Log.v(TAG, "playSong " + filename);
		Uri songUri = Uri.fromFile(new File(filename));

		// Plays an arbitrary file outside the playlist. mCurrentSong, metadata and the
		// notification are left unchanged.
		if (mMediaPlayer == null)
			mMediaPlayer = MediaPlayer.create(this, songUri);
		else {
			mMediaPlayer.reset();
			try {
				mMediaPlayer.setDataSource(this, songUri);
				mMediaPlayer.prepare();
			} catch (Exception ex) {
				Log.v(TAG, "playSong", ex);
				return;
			}
		}
		// MediaPlayer.create returns null for a file it can't play.
		if (mMediaPlayer != null)
			mMediaPlayer.start();
	}

	public void stopPlaying() {
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
	}

	public int findSong(String filename) {
		Log.v(TAG, "findSong name=" + filename);
		// The song is decoded and fingerprinted the same way as library songs. The native matcher
		// then returns the closest stored id.
		String fp = fingerprintSong(Uri.fromFile(new File(filename)));
		int diff [] = new int[1];
		// The native side writes the match distance into this one-element array. MAX_VALUE is what
		// remains if it writes nothing.
		diff[0] = Integer.MAX_VALUE;
		int id = MuudzNative.musiden_matchFingerprint(fp, diff);
		Log.v(TAG, "findSong id=" + id + " diff=" + diff[0]);
		return id;
	}

	private String fingerprintSong(Uri songUri) {
		String fp = "";
		try {
	        // The decoded audio goes to a temporary raw file in external storage, because the
	        // native fingerprinters read from a path.
	        File tmpFile = File.createTempFile("muudz-", ".raw", Environment.getExternalStorageDirectory());
	        tmpFile.deleteOnExit();
	        Log.v(TAG, "fingerprintSong tmpFile=" + tmpFile.getCanonicalPath());

	        Bundle b = MuudzDecoder.decode(getApplicationContext(), songUri, tmpFile);
	        // MuudzDecoder reports whether the output is MP3 or PCM. PCM also needs its sample
	        // rate and channel count. On failure, fp stays "".
	        if (b.getBoolean("success")) {
				if (b.getBoolean("mp3"))
					fp = MuudzNative.musiden_doFingerprintMP3(tmpFile.getCanonicalPath());
				else fp = MuudzNative.musiden_doFingerprintPCM(tmpFile.getCanonicalPath(), b.getInt("sampleRate"), b.getInt("channelCount"));
	        }
	        tmpFile.delete();
		} catch (IOException e1) {
			Log.e(TAG, "fingerprintSong", e1);
		}
		return fp;
	}


	@SuppressLint("WorldReadableFiles")
	public int setSong(int n) {
		Log.v(TAG, "setSong " + n);
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// On the first call after start, the saved seed and index replace the argument. If the
		// saved seed has no playlist, the first entry of the muudz list is used, starting at index
		// 0.
		if (mPlaylist == null){
			mSeedSong = mPrefs.getInt("SeedSong", -1);
			n = mPrefs.getInt("CurrentSong", 0);
        	mPlaylist = getPlaylist();
        	if (mPlaylist == null || mPlaylist.getCount() <= 0) {
        		if (mPlaylist != null)
        			mPlaylist.close();
				Cursor muudzlist = getMuudzlist();
				if (muudzlist != null) {
					if (muudzlist.moveToFirst()) {
						mSeedSong = muudzlist.getInt(0);
						n = 0;
						mPlaylist = getPlaylist();
					}
					muudzlist.close();
				}
        	}
        	// Both counters move together, keeping their difference, so this reload does not also
        	// trigger updatePlayer's restart at song 0.
        	mLastPlaylistChanged++;
        	mPlaylistChanged++;
		}
    	if (mPlaylist != null && mPlaylist.getCount() > 0 && mSeedSong >= 0) {
    		// Wraps the index in both directions. With 20 songs, -1 becomes 19 and 20 becomes 0.
    		n = (mPlaylist.getCount() + n) % mPlaylist.getCount();
    		// Choosing the current song again toggles pause and play, which the play and pause
    		// buttons and interruption handling rely on.
    		if (mCurrentSong == n) {
        		if (mMediaPlayer != null) {
				    if (mMediaPlayer.isPlaying())
				        mMediaPlayer.pause();
				    else mMediaPlayer.start();
        		}
        	}
        	else {
    			// Column indexes 0 to 6 follow getPlaylist's projection, so changing either means
    			// changing both.
    			mPlaylist.moveToPosition(n);

    			mCurrentId = mPlaylist.getInt(0);
    			mArtist = mPlaylist.getString(1);
    			mAlbum = mPlaylist.getString(2);
    			mTitle = mPlaylist.getString(3);
    			mArtwork = mPlaylist.getString(4);
    			mAlbumId = mPlaylist.getInt(5);
    			// the stored offset is converted to milliseconds
    			mStartOffset = (int) (mPlaylist.getInt(6) / 22.05);
        		mCurrentSong = n;

	        	// The song is copied into the private file "cache" and played from there. If the
	        	// copy fails, songUri stays the content URI and is played directly.
	        	Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCurrentId);
	        	try (InputStream in = mRes.openInputStream(songUri);
	                FileOutputStream out = openFileOutput("cache", Context.MODE_WORLD_READABLE)) {
	                byte[] buffer = new byte[8192];
	                int len;
	                while ((len = in.read(buffer)) > 0)
	                    out.write(buffer, 0, len);
	                songUri = Uri.fromFile(new File(getFilesDir(), "cache"));
				} catch (Exception e) {
					Log.v(TAG, "setSong", e);
				}

        		// A new player is created only on first use. Afterwards the same one is reset and
        		// loaded, so listeners are set again below.
        		if (mMediaPlayer == null)
    				mMediaPlayer = MediaPlayer.create(this, songUri);
    			else {
    				mMediaPlayer.reset();
    				try {
    					mMediaPlayer.setDataSource(this, songUri);
    					mMediaPlayer.prepare();
    				} catch (Exception ex) {
    					Log.v(TAG, "setSong", ex);
    				}
    			}
    			// Starts only if the previous song was playing, so changing songs while paused
    			// stays paused.
    			if (mPlaying)
    				mMediaPlayer.start();

    			mDuration = mMediaPlayer.getDuration();
        		// "playmode" defaults to preview. The player is muted and placed at the start
        		// offset, and updatePlayer fades it in.
        		if (Boolean.parseBoolean(mPrefs.getString("playmode", "true"))) {
        			mMediaPlayer.setVolume(0, 0);
        			mMediaPlayer.seekTo(mStartOffset);
        		}

        		// For example, a start of 10000 ms in a 200000 ms song gives a stop of 33777 ms. A
        		// short song stops at its end.
        		mStopOffset = Math.min(mStartOffset + 23777, mDuration);

				// Outside preview mode, and in preview when the song ends first, completion
				// advances. Past the last index this wraps to 0.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    			@Override
	    			public void onCompletion(MediaPlayer player) {
	    				setSong(mCurrentSong + 1);
	    			}
	    		});

        		// Fills the remote-control metadata with the cached, scaled artwork. This also
        		// records the album's art path in the database.
        		mMuudzRemote.editMetadata(getCachedArtwork(mAlbumId, mArtwork), mArtist, mAlbum, mTitle, mDuration);
        	}
    	}
    	else {
    		// Without a usable playlist or seed, playback stops and -1 is returned.
    		mCurrentSong = -1;
    		mCurrentId = -1;
    		if (mMediaPlayer != null)
    			mMediaPlayer.stop();
    	}

		if (mMediaPlayer != null) {
			// mPlaying always follows the player's real state after a change, never the requested
			// one.
			mPlaying = mMediaPlayer.isPlaying();
			mMuudzRemote.setPlaybackState(mPlaying);
	    	if (mPlaying) {
	            mNM.notify(0, mNotificationBuilder
	    	            .setContentTitle(mTitle)
	    	            .setContentText(mArtist + " / " + mAlbum)
	    	            .setLargeIcon(getCachedArtwork(mAlbumId, mArtwork))
	    	            .setProgress(mDuration, mMediaPlayer.getCurrentPosition(), false)
	    	            .build());
	    	} else mNM.cancel(0);
		}
    	saveState();
		return mCurrentSong;
	}

	/**
	 * Written synchronously with commit, so pauseForInterruption can overwrite "Playing" right
	 * afterwards in the same order.
	 */
	private void saveState() {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt("SeedSong", mSeedSong);
        ed.putInt("CurrentSong", mCurrentSong);
        ed.putBoolean("Playing", mPlaying);
        ed.commit();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            	Log.v(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
		        // As with calls, "Playing" says after the pause whether AUDIOFOCUS_GAIN is to
		        // resume.
		        pauseForInterruption();
            	break;
            case AudioManager.AUDIOFOCUS_GAIN:
            	Log.v(TAG, "onAudioFocusChange AUDIOFOCUS_GAIN");
		        if (mPrefs.getBoolean("Playing", false) && !mPlaying)
		        	setSong(mCurrentSong);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            	Log.v(TAG, "onAudioFocusChange AUDIOFOCUS_LOSS");
		        pauseForInterruption();
                break;
        }
	}

	/**
	 * Pauses for a call or lost audio focus. setSong saves the pause, so "Playing" is set true
	 * again after it, and the end of the interruption resumes only what was playing.
	 */
	private void pauseForInterruption() {
		saveState();
		if (mPlaying) {
			setSong(mCurrentSong);
			mPrefs.edit().putBoolean("Playing", true).commit();
		}
	}

	public Bitmap getCachedArtwork(int albumId, String fn) {
		// Takes a permit, so this also waits for the database to open, including when called from
		// setSong.
		mDbSemaphore.acquireUninterruptibly();
		try {
			// A known path is written back for the whole album and used as is. Otherwise the path
			// comes from the id cache, then from the media table.
			if (fn != null)
				mDb.execSQL("update media set album_art=? where album_id=?", new Object[]{fn, albumId});
			else
				fn = mArtIdCache.get(albumId);

			// A distinct query: one album_art value is enough for the album.
			if (fn == null){
				Cursor cmediaCursor = mDb.query(true, "media", new String[] { "album_art" }, "album_id=" + albumId, null, null, null, null, null);
				if (cmediaCursor.getCount() > 0) {
					cmediaCursor.moveToFirst();
					fn = cmediaCursor.getString(0);
				}
				cmediaCursor.close();
			}

			Bitmap b = null;
			// An album with no path gets the default icon. It is marked "null" so the next lookup
			// by id skips the database.
			if (fn == null) {
				b = mDefaultAlbumIcon;
				mArtIdCache.put(albumId, "null");
			}
			else {
				mArtIdCache.put(albumId, fn);
				b = mArtCache.get(fn);
				// containsKey, not the null result of get, decides whether to decode, so cached
				// failures stay cached.
				if (!mArtCache.containsKey(fn)) {
					if (new File(fn).exists()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(fn, options);
						options.inJustDecodeBounds = false;
						// Decodes at about two thirds of full size relative to mAASize. For
						// example, a 512 pixel image with mAASize 128 gives 768/128 = 6.
						options.inSampleSize = (3 * Math.max(options.outHeight, options.outWidth) / 2) / mAASize;
						b = BitmapFactory.decodeFile(fn, options);
					}
					else {
						try {
							// If the path is not a readable file, the media store's album-art
							// provider is tried by album id. The first stream only yields the
							// bounds, so the stream is opened again for the real decode.
							Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							InputStream in = mRes.openInputStream(uri);
							b = BitmapFactory.decodeStream(in, null, options);
							in.close();
							options.inJustDecodeBounds = false;
							options.inSampleSize = (3 * Math.max(options.outHeight, options.outWidth) / 2) / mAASize;
							in = mRes.openInputStream(uri);
							b = BitmapFactory.decodeStream(in, null, options);
							in.close();
						} catch (IOException ex) {
							Log.v(TAG, "albumArt not found " + albumId);
						}
					}
					// The result is cached even when it is null. The default icon replaces null
					// only in the returned value.
					mArtCache.put(fn, b);
				}
				if (b == null)
					b = mDefaultAlbumIcon;
			}
			return b;
		} finally {
			mDbSemaphore.release();
		}
	}

	/**
	 * Moves to the seed after id in the muudz list order, wrapping to the first entry. If id is
	 * not in the list, the first entry is used.
	 */
	private void setNextPlaylist(int id) {
		int nextId = id;
		Log.v(TAG, "setNextPlaylist id=" + nextId);
		Cursor cursor = getMuudzlist();
		// With one or no entries, nextId stays id. setPlaylist then refuses it if it is already
		// the seed.
		if (cursor != null && cursor.getCount() > 1) {
			Log.v(TAG, "setNextPlaylist cursor != null && cursor.getCount()=" + cursor.getCount());
			cursor.moveToFirst();
			nextId = cursor.getInt(0);
			Log.v(TAG, "setNextPlaylist id=" + cursor.getInt(0));
			// Stops either on the row equal to id or after the last row.
			while (cursor.getInt(0) != id && cursor.moveToNext())
				Log.v(TAG, "setNextPlaylist id=" + cursor.getInt(0));

			if (!cursor.isAfterLast() && cursor.getInt(0) == id && cursor.moveToNext()) {
				Log.v(TAG, "setNextPlaylist id=" + cursor.getInt(0));
				nextId = cursor.getInt(0);
			}
		}
		if (cursor != null)
			cursor.close();
		Log.v(TAG, "setNextPlaylist id=" + nextId);
		setPlaylist(null, nextId);
	}

	public void setPlaylist(Context context, int id) {
		mDbSemaphore.acquireUninterruptibly();
		try {
			// Skips a request for the current seed and requires the native set to be loaded.
			// Either case shows err_playlist instead.
			if (mSeedSong != id && mDatabaseOpen) {
				int size = Integer.parseInt(mPrefs.getString("playlistsize", "20"));

				int resids[] = new int[size];
				int resdiffs[] = new int[size];
				int resoffsets[] = new int[size];

				// A song with a positive peer_id is matched through that peer.
				int peerID = id;
				Cursor cid = mDb.query("media", new String[] { "peer_id" }, "_id = ? and peer_id > 0 and active=1", new String[] { Integer.toString(id) }, null, null, null);
				if (cid.moveToFirst()) {
					peerID = cid.getInt(0);
				}
				cid.close();
				// The native call fills at most size entries of the three arrays and returns how
				// many it wrote. A result of zero or less leaves the database and playback
				// untouched.
				size = MuudzNative.musiden_generatePlaylist(peerID, size, resids, resdiffs, resoffsets);
				Log.v(TAG, "setPlaylist musiden_matchFingerprint id=" + id + " peerID=" + peerID + " len=" + size);
				if (size > 0) {
					mDb.beginTransaction();
					// The seed's play count and last_played time are recorded as a Unix timestamp,
					// inside the same transaction as the new list.
					mDb.execSQL("update media set play_cnt = play_cnt + 1, last_played = strftime('%s','now') where _id = ?", new Object[] { Integer.valueOf(id) });
					// keep=true removes only entries with diff 0 or more. Disliked rows (diff -1)
					// stay, and the "insert or ignore" below cannot overwrite them because
					// (seed_id, media_id) is the primary key.
					deleteMuudz(id, true);
					for (int i = 0; i < size; i++) {
							mDb.execSQL("insert or ignore into muudz (seed_id, media_id, diff, offset) values (?, ?, ?, ?)", new Object[] { Integer.valueOf(id), Integer.valueOf(resids[i]), Integer.valueOf(resdiffs[i]), Integer.valueOf(resoffsets[i]) });
						}
					mDb.setTransactionSuccessful();
					mDb.endTransaction();

					// Setting mPlaying and bumping mPlaylistChanged makes updatePlayer start index
					// 0 on its next tick.
					mSeedSong = id;
					if (mPlaylist != null)
						mPlaylist.close();
					mPlaylist = getPlaylist();
					mPlaying = true;
					mPlaylistChanged++;

					// deleteMuudz has already queued a removePlaylist for this seed. The
					// single-thread executor runs it before this export.
					exportPlaylist(mSeedSong);
					return;
				}
			} else Toast(getString(R.string.err_playlist), Toast.LENGTH_LONG);
		} finally {
			mDbSemaphore.release();
		}
	}

	/**
	 * Builds a media-store playlist named from the seed's artist, album, track and title, for
	 * example "Muudz - A / B / 3 - T". Any playlist with that name is deleted first, so
	 * re-exporting replaces it.
	 */
	private void exportPlaylist (final int seedId) {
		mPlaylistExecutor.execute(new Runnable() {
			@Override
			public void run() {
		        Cursor c = mDb.query("media", new String[]{"artist", "album", "track", "title"}, "_id=" + seedId, null, null, null, null);

				if (c.getCount() > 0) {
					c.moveToFirst();
					String name = "Muudz - " + c.getString(0) + " / " + c.getString(1) + " / " +c.getInt(2) + " - " + c.getString(3);
					Log.v(TAG, "exportPlaylist " + name);

			        mRes.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name=?", new String[]{ name });

			        ContentValues cv = new ContentValues();
			        cv.put(MediaStore.Audio.Playlists.NAME, name);
			        Uri uri = mRes.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv);
			        Log.v(TAG, "playlistUri=" + uri);

					// The same filter and order as getPlaylist, so the exported play order matches
					// the player's index order.
					Cursor cp = mDb.query("media INNER JOIN muudz ON (media._id=muudz.media_id)", new String[]{"muudz.media_id as _id"}, "muudz.diff>=0 and muudz.seed_id=" + seedId + " and active=1", null, null, null, "muudz.diff");
					if (cp.getCount() > 0) {
						for (cp.moveToFirst(); !cp.isAfterLast(); cp.moveToNext()) {
					        cv.clear();
					        cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, cp.getPosition());
					        cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, cp.getInt(0));
					        mRes.insert(uri, cv);
					        Log.v(TAG, "insert " + cp.getInt(0));
						}
					}
					cp.close();
				}
				c.close();
			}
	    });
	}

	/**
	 * Deletes the media-store playlist whose name exportPlaylist would build for this seed. It
	 * does nothing if the seed row is gone.
	 */
	private void removePlaylist (final long seedId) {
		mPlaylistExecutor.execute(new Runnable() {
			@Override
			public void run() {
		        Cursor c = mDb.query("media", new String[]{"artist", "album", "track", "title"}, "_id=" + seedId, null, null, null, null);

				if (c.getCount() > 0) {
					c.moveToFirst();
					String name = "Muudz - " + c.getString(0) + " / " + c.getString(1) + " / " +c.getInt(2) + " - " + c.getString(3);
					Log.v(TAG, "exportPlaylist " + name);

			        mRes.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name=?", new String[]{ name });
				}
				c.close();
			}
	    });
	}

	public Cursor getMuudzlist() {
		mDbSemaphore.acquireUninterruptibly();
		try {
			// The join plus the where clause keep only rows where seed_id equals media_id, so each
			// seed with its own muudz entry appears once. The sort comes from the "muudzsort"
			// preference.
			return mDb.query("media INNER JOIN muudz ON (media._id=muudz.seed_id)",
					new String[] {"media._id", "media.title", "media.artist", "media.album", "media.album_id", "media.play_cnt", "DATETIME(media.last_played, \"unixepoch\") as last_played"},
					"media._id=muudz.media_id and active=1",
					null, null, null, mPrefs.getString("muudzsort", getResources().getString(R.string.default_muudzsort)));
		} finally {
			mDbSemaphore.release();
		}
	}

	public Cursor getPlaylist() {
		mDbSemaphore.acquireUninterruptibly();
		try {
			// Column order is fixed here because setSong reads the columns by index. Disliked
			// entries (diff < 0) and inactive media are left out, and rows are ordered by
			// distance.
			return mDb.query("media INNER JOIN muudz ON (media._id=muudz.media_id)",
					new String[]{"muudz.media_id as _id", "media.artist", "media.album", "media.title", "media.album_art", "media.album_id", "muudz.offset"},
					"muudz.diff>=0 and muudz.seed_id=" + mSeedSong + " and active=1", null, null, null, "muudz.diff");
		} finally {
			mDbSemaphore.release();
		}
	}

	public Cursor getTitles(String[] projection, String where) {
		mDbSemaphore.acquireUninterruptibly();
		try {
			// Only active, fingerprinted songs are listed, sorted by title. A non-null where is
			// joined to that filter with "and".
			if (where != null)
				return mDb.query("media", projection, where + " and fp!='' and active=1", null, null, null, "title");
			return mDb.query("media", projection, "fp!='' and active=1", null, null, null, "title");
		} finally {
			mDbSemaphore.release();
		}
	}

	public Cursor query(String[] projection, String selection, String groupBy, String orderBy) {
		mDbSemaphore.acquireUninterruptibly();
		try {
			// A distinct query. An empty or null selection means all active media.
			if (selection == null || selection.isEmpty())
				return mDb.query(true, "media", projection, "active=1", null, groupBy, null, orderBy, null);
			return mDb.query(true, "media", projection, selection + " and active=1", null, groupBy, null, orderBy, null);
		} finally {
			mDbSemaphore.release();
		}
	}

	/**
	 * With keep false, disliked entries for the seed are deleted too. Deleting the playing seed
	 * clears mSeedSong, and setSong(-1) then stops the player.
	 */
	public void deleteMuudz(long id, boolean keep) {
		mDbSemaphore.acquireUninterruptibly();
		try {
			Log.v(TAG, "deleteMuudz id=" + id + " keep=" + keep);
			if (keep)
				mDb.execSQL("delete from muudz where diff>=0 and seed_id=?", new Object[] { id });
			else
				mDb.execSQL("delete from muudz where seed_id=?", new Object[] { id });

			mMuudzChanged++;

			if (id == mSeedSong) {
				mSeedSong = -1;
				setSong(-1);
			}
		} finally {
			mDbSemaphore.release();
		}
		// Queued after the permit is returned. The media-store playlist is removed on the playlist
		// executor.
		removePlaylist(id);
	}

	public void dislikeSong(int id) {
		mDbSemaphore.acquireUninterruptibly();
		try {
			// A diff of -1 hides the song from getPlaylist and exportPlaylist for the current seed
			// only, and setPlaylist keeps the row.
			mDb.execSQL("update muudz set diff=-1 where media_id=? and seed_id=?", new Object[] { Integer.valueOf(id), Integer.valueOf(mSeedSong) });
			// The playing list is read again, so the song is gone from it as from the Player tab.
			if (mPlaylist != null)
				mPlaylist.close();
			mPlaylist = getPlaylist();
			mPlaylistChanged++;
		} finally {
			mDbSemaphore.release();
		}
	}

	private static final int BATCH_SIZE = 100;
	/**
	 * Mirrors media-store music into the media table. New ids are inserted, ids with a changed
	 * date_modified are refreshed with their fingerprint data reset, and ids no longer present are
	 * marked inactive.
	 */
	public void syncDb() {
		mDbSemaphore.acquireUninterruptibly();
		try {
			long timeStart = System.currentTimeMillis();

			// dates and mids hold every known row and aids holds the active ones. mids shrinks
			// during the pass until only vanished ids remain.
			SparseArray<Long> dates = new SparseArray<Long>();
			HashSet<Integer> mids = new HashSet<Integer>();
			HashSet<Integer> aids = new HashSet<Integer>();
			Cursor cmediaCursor = mDb.query("media", new String[]{ "_id", "date_modified", "active"}, null, null, null, null, null);
			if (cmediaCursor != null) {
				if (cmediaCursor.moveToFirst()) {
					while (!cmediaCursor.isAfterLast()) {
						int id = cmediaCursor.getInt(0);
						dates.put(id, cmediaCursor.getLong(1));
						mids.add(id);
						if (cmediaCursor.getInt(2) == 1)
							aids.add(id);
						cmediaCursor.moveToNext();
					}
				}
				cmediaCursor.close();
			}

			SparseArray<String> albumArtCache = new SparseArray<String>();
			cmediaCursor = mRes.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART }, null, null, null);
			if (cmediaCursor != null) {
				if (cmediaCursor.moveToFirst()) {
					while (!cmediaCursor.isAfterLast()) {
						albumArtCache.put(cmediaCursor.getInt(0), cmediaCursor.getString(1));
						cmediaCursor.moveToNext();
					}
				}
				cmediaCursor.close();
			}

			cmediaCursor = mRes.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATE_MODIFIED,
					MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.ARTIST_KEY, MediaStore.Audio.Media.ALBUM_KEY }, "is_music!=0 and _size>0", null, "_id");
			if (cmediaCursor != null) {
				if (cmediaCursor.moveToFirst()) {
					mDb.beginTransaction();
					int i = 0, count = cmediaCursor.getCount();
					long last = 0;
					while (!cmediaCursor.isAfterLast()) {
						i++;
						// Progress and status are refreshed at most every 5 seconds, so a large
						// library is not held back by status updates.
						if (System.currentTimeMillis() - last > 5000) {
							last = System.currentTimeMillis();
							mProgress = i * 10000 / count;
					        mStatus = "syncing  (" + i + "/" + count + ")";
					        Log.v(TAG, mStatus);
						}

						int media_id = cmediaCursor.getInt(0);

						// whatever is left in mids afterwards is no longer in the media store
						if (mids.contains(media_id))
							mids.remove(media_id);

						int album_id = cmediaCursor.getInt(4);
						long date_modified = cmediaCursor.getLong(5);
						String art = albumArtCache.get(album_id);
						if (art == null)
							art = "null";

						if (dates.get(media_id) != null) {
							// A changed file clears muuid, fp and peer_id, so calcFPs fingerprints
							// it again. An unchanged but inactive row is only reactivated.
							if (dates.get(media_id) != date_modified)
								mDb.execSQL("update media set muuid='', fp='', peer_id=-1, active=1, title=?, artist=?, artist_id=?, album=?, album_id=?, album_art=?, date_modified=?, track=?, year=?, artist_key=?, album_key=? where _id=?",
										new Object[]{cmediaCursor.getString(1), cmediaCursor.getString(2), cmediaCursor.getInt(6),
											cmediaCursor.getString(3), cmediaCursor.getInt(4), art, cmediaCursor.getString(5),
											cmediaCursor.getInt(7), cmediaCursor.getInt(8), cmediaCursor.getString(9), cmediaCursor.getString(10), media_id});
							else if (!aids.contains(media_id))
								mDb.execSQL("update media set active=1 where _id=" + media_id);
						}
						else
							mDb.execSQL("insert into media (_id,title,artist,album,album_id,album_art,date_modified,artist_id,track,year,artist_key,album_key) values (?,?,?,?,?,?,?,?,?,?,?,?)",
									new Object[]{media_id, cmediaCursor.getString(1), cmediaCursor.getString(2), cmediaCursor.getString(3), cmediaCursor.getInt(4), art, cmediaCursor.getString(5), cmediaCursor.getInt(6), cmediaCursor.getInt(7), cmediaCursor.getInt(8), cmediaCursor.getString(9), cmediaCursor.getString(10)});

						cmediaCursor.moveToNext();
					}
					mDb.setTransactionSuccessful();
					mDb.endTransaction();
				}
				cmediaCursor.close();
			}

			dates.clear();
			albumArtCache.clear();

			mStatus = "purging";
			// Ids still in mids were in the table but not in the media store. They are marked
			// inactive rather than deleted, which keeps their play counts and muudz rows.
			List<Integer> dids = new ArrayList<Integer>(mids);
			int count = dids.size();
			Log.v(TAG, "syncDb purge count=" + count);
			if (count > 0) {
				mDb.beginTransaction();
				for (int i = 0; i < count; i += BATCH_SIZE) {
					mProgress = i * 10000 / count;
			        mStatus = "purging  (" + i + "/" + count + ")";
			        // List.toString gives "[1, 2, 3]" and stripping the brackets leaves "1, 2, 3"
			        // for the IN clause. 250 ids run as batches 0–99, 100–199 and 200–249.
			        String didstring = dids.subList(i, Math.min(i + BATCH_SIZE, count)).toString();
			        didstring = didstring.substring(1, didstring.length() - 1);
					mDb.execSQL("update media set active=0 where _id in (" + didstring + ")");
				}
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
			}

        	mTitlesChanged++;
        	mProgress = 10000;
        	long duration = System.currentTimeMillis() - timeStart;
			Log.v(TAG, "syncDb took" + duration + "ms");
		} finally {
			mDbSemaphore.release();
		}
	}

	public String getMeta(int id, String field) {
		mDbSemaphore.acquireUninterruptibly();
		try {
			String ret = "";
			Cursor cmediaCursor = mDb.query("media", new String[] { field }, "_id=" + id, null, null, null, null);
			if (cmediaCursor.getCount() > 0) {
				cmediaCursor.moveToFirst();
				ret = cmediaCursor.getString(0);
			}
			cmediaCursor.close();
			return ret;
		} finally {
			mDbSemaphore.release();
		}
	}

	// muuids and fingerprints are written into x'' blob literals, so only hex digits are allowed
	private static boolean isHex(String s) {
		// The empty string also passes.
		return s != null && s.matches("[0-9A-Fa-f]*");
	}

	public int getID(String muuid) {
		mDbSemaphore.acquireUninterruptibly();
		try {
			int ret = 0;
			if (isHex(muuid)) {
				Cursor cmediaCursor = mDb.query("media", new String[] { "_id" }, "muuid=x'" + muuid + "'", null, null, null, null);
				if (cmediaCursor.getCount() > 0) {
					cmediaCursor.moveToFirst();
					ret = cmediaCursor.getInt(0);
				}
				cmediaCursor.close();
			}
			return ret;
		} finally {
			mDbSemaphore.release();
		}
	}

	/**
	 * Fingerprints songs that lack fp or muuid, then rebuilds the native fingerprint set from
	 * every active fingerprinted row. A wake lock keeps the CPU running for the whole pass.
	 */
	protected void calcFPs() {

	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Muudz Tag");

	    try {
	    	// One permit is held for the whole scan. The Analyzer threads write through mDb
	    	// without taking permits.
	    	mDbSemaphore.acquireUninterruptibly();
	    	long timeStart = System.currentTimeMillis();
	    	wl.acquire();

	    	if (mScanningAllowed) {
	    		mCurrent = "";
	    		// One worker per CPU core. The queue is unbounded, so every batch is queued at
	    		// once.
	    		int numCpus = Runtime.getRuntime().availableProcessors();
	    		Log.v(TAG, "availableProcessors=" + numCpus);
				// beforeExecute names the batch being started after its first song, which feeds
				// the status line below.
				ThreadPoolExecutor executor = new ThreadPoolExecutor(numCpus, numCpus, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			        @Override
			        protected void beforeExecute(final Thread t, final Runnable r) {
			            mCurrent = ((Analyzer) r).songs.get(0).artist + " / " + ((Analyzer) r).songs.get(0).title;
			            super.beforeExecute(t, r);
			        }
			    };

				// hex() turns the blobs into text. An empty blob gives "", which Analyzer reads as
				// missing.
				Cursor mediaCursor = mDb.query("media", new String[] { "_id", "artist", "album", "title", "track", "year", "hex(muuid) as muuid", "hex(fp) as fp"}, "(fp='' or muuid='') and active=1", null, null, null, null);
				int count = mediaCursor.getCount();
				Log.v(TAG, "calcFPs songcount=" + count);
				List<Song> songs = new ArrayList<Song>();
				if (count > 0 && mediaCursor.moveToFirst()) {
					while (!mediaCursor.isAfterLast()) {
						songs.add(new Song(mediaCursor.getInt(0), mediaCursor.getString(1), mediaCursor.getString(2), mediaCursor.getString(3), mediaCursor.getInt(4), mediaCursor.getInt(5), mediaCursor.getString(6), mediaCursor.getString(7)));
						mediaCursor.moveToNext();
					}
				}
				mediaCursor.close();
				// Songs go out in batches of BATCH_SIZE. The last batch is shorter, for example
				// 350 songs give 100, 100, 100 and 50.
				for (int i = 0; i < songs.size(); i += BATCH_SIZE)
					executor.execute(new Analyzer(songs.subList(i, Math.min(i + BATCH_SIZE, count))));

				executor.shutdown();

				String last = "";
				while (!executor.isTerminated()) {
					// An estimate from finished batches. For example, 2 batches done of 350 songs
					// gives i = 201 and progress 201*10000/350 = 5742.
					int i = (int)executor.getCompletedTaskCount() * BATCH_SIZE + 1;
					mProgress = i * 10000 / count;
					if (!last.equals(mCurrent)) {
						last = mCurrent;
						mStatus = "analyzing " + mCurrent + " (" + i + "/" + count + ")";
						Log.v(TAG, mStatus);
					}
					try {
						// Waking every 5 seconds at most refreshes the status text and
						// mTitlesChanged while the workers run.
						executor.awaitTermination(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Log.v(TAG, "calcFPs", e);
					}
		        	mTitlesChanged++;
				}
	    	} else Toast(getString(R.string.no_scanning), Toast.LENGTH_LONG);
	    	Log.v(TAG, "calcFPs Analyzer done");

	    	// The native set is loaded again and every fingerprint is added again, so songs
	    	// changed by syncDb or this scan are matched by their new fingerprints.
	    	mDatabaseOpen = MuudzNative.musiden_loadDatabase("") >= 0;
	        if (mDatabaseOpen) {
				Cursor d = mDb.query("media", new String[]{"_id", "hex(fp) as fp"}, "fp!='' and active=1", null, null, null, null);
				int i = 0, count = d.getCount();
				Log.v(TAG, "calcFPs builddb count=" + count);
				long lastt = 0;
				if (d.moveToFirst()) {
					while (!d.isAfterLast()) {
						i++;
						if (System.currentTimeMillis() - lastt > 5000) {
							lastt = System.currentTimeMillis();
							mProgress = i * 10000 / count;
					        mStatus = "inserting  (" + i + "/" + count + ")";
					        Log.v(TAG, mStatus);
						}

						int songid = d.getInt(0);

		 	            String fp = d.getString(1);
		 	            MuudzNative.musiden_addFingerprint(fp, songid);

		 	            d.moveToNext();
					}
				}
				d.close();
			}
	    	mTitlesChanged++;
	    	mProgress = 10000;
	    	long duration = System.currentTimeMillis() - timeStart;
			Log.v(TAG, "calcFPs took " + duration + "ms");
	    }

		finally {
	    	wl.release();
			mDbSemaphore.release();
	    }
	}

	/**
	 * Processes one batch in three passes. It looks up missing fingerprints on the server,
	 * fingerprints locally what is still missing, then registers full-length local fingerprints
	 * that have no muuid. The passes share the batch's Song objects, so each pass sees the results
	 * of the ones before it.
	 */
	public class Analyzer implements Runnable {
		private List<Song> songs;

		public Analyzer(List<Song> songs) {
			this.songs = songs;
		}

		@Override
		public void run() {
			// Naming the thread after the batch's first song makes it identifiable in thread dumps
			// and logs.
			Thread.currentThread().setName(songs.get(0).artist + " / " + songs.get(0).title);

			// look up fingerprints of songs that have none yet
			if (mOnline) {
				// Only songs without a fingerprint are asked for. QueryId is the song's index in
				// the batch, and it maps each answer back to its Song.
				List <QuitQuery> queries = new ArrayList<QuitQuery>();
				for (int i = 0; i < songs.size(); i++) {
					Song song = songs.get(i);
					if (song.fp.isEmpty()) {
						QueryQuery query = new QueryQuery();
						query.Artist = song.artist;	query.Album = song.album;	query.Title = song.title;
						query.QueryId = i;
						queries.add(query);
					}
				}
				// A QuitQuery closes each request list sent to the server.
				queries.add(new QuitQuery());
				new MuudzProtoClient().communicate(queries);
				for (QuitQuery query : queries) {
					if (query instanceof QueryQuery) {
						if (query.RC < 0)
							Log.v(TAG, query.RM);
						else {
							QueryQuery aQuery = (QueryQuery) query;
							// Server values go into x'' blob literals, so anything that is not hex
							// is skipped.
							if (!isHex(aQuery.FP) || !isHex(aQuery.MuuId))
								continue;
							Song song = songs.get(aQuery.QueryId);
							song.fp = aQuery.FP;
							song.muuid = aQuery.MuuId;
							mDb.execSQL("update media set muuid=x'" + song.muuid + "', fp=x'" + song.fp + "' where _id=" + song.id);
						}
					}
				}
			}

			// fingerprint the remaining songs locally
		    for (Song song : songs) {
		    	if (song.fp.isEmpty()) {
		    		Log.v(TAG, "Analyzer musiden_doFingerprint " + song.artist + " / " + song.album + " / " + song.track + " - " + song.title);
			        song.fp = fingerprintSong(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id));
			        // A fingerprint is stored only at exactly FPLEN characters. fingerprintSong
			        // returns "" on failure, so that song is tried again in the next scan.
			        if (song.fp.length() == FPLEN)
			        	mDb.execSQL("update media set fp=x'" + song.fp + "' where _id=" + song.id);
			        Log.v(TAG, "Analyzer musiden_doFingerprint fp=" + song.fp);
		    	}
		    }

			// register fingerprinted songs that have no muuid yet
			if (mOnline) {
				List <QuitQuery> queries = new ArrayList<QuitQuery>();
				for (int i = 0; i < songs.size(); i++) {
					Song song = songs.get(i);
					// Only songs with a complete fingerprint and no muuid are registered,
					// including ones just fingerprinted locally.
					if (song.fp.length() == FPLEN && song.muuid.isEmpty()) {
						AddQuery query = new AddQuery();
						query.Artist = song.artist;	query.Album = song.album;	query.Title = song.title; query.FP = song.fp;
						query.QueryId = i;
						queries.add(query);
					}
				}
				queries.add(new QuitQuery());
				new MuudzProtoClient().communicate(queries);
				for (QuitQuery query : queries) {
					if (query instanceof QueryQuery) {
						if (query.RC < 0)
							Log.v(TAG, query.RM);
						else {
							AddQuery aQuery = (AddQuery) query;
							if (!isHex(aQuery.MuuId))
								continue;
							Song song = songs.get(aQuery.QueryId);
							song.muuid = aQuery.MuuId;
							mDb.execSQL("update media set muuid=x'" + song.muuid + "' where _id=" + song.id);
						}
					}
				}
			}
		}
	}

	/**
	 * A snapshot of one media row used by Analyzer. fp and muuid hold hex text, where "" means
	 * missing, and are updated in place as the passes progress.
	 */
	class Song {
		public int id;
		public String artist;
		public String album;
		public String title;
		public int track;
		public int year;
		public String muuid;
		public String fp;

		Song(int id, String artist, String album, String title, int track, int year, String muuid, String fp) {
			this.id = id; this.artist = artist; this.album = album; this.title = title; this.track = track; this.year = year;
			this.muuid = muuid; this.fp = fp;
		}
	}

	/**
	 * The required length, in hex characters, of a fingerprint before it is stored or registered.
	 */
	private static final int FPLEN = 936;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Schema version 16.
			super(context, MuudzService.mVolumeID + ".db", null, 16);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS media (_id INTEGER PRIMARY KEY, play_cnt INTEGER DEFAULT 0, last_played INTEGER DEFAULT 0, "
					+ "artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, album_art TEXT, "
					+ "title TEXT, track INTEGER, year INTEGER, "
					+ "date_modified TEXT, album_key TEXT, artist_key TEXT, "
					+ "muuid BLOB DEFAULT '', fp BLOB DEFAULT '', peer_id INTEGER DEFAULT -1, active INTEGER DEFAULT 1);");

			db.execSQL("CREATE INDEX IF NOT EXISTS idkey on media (_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS artistidkey on media (artist_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS albumidkey on media (album_id)");

			db.execSQL("CREATE TABLE IF NOT EXISTS muudz (seed_id INTEGER, media_id INTEGER DEFAULT 0, "
					+ "diff INTEGER DEFAULT -1, offset INTEGER DEFAULT 0, "
					+ "CONSTRAINT muudzkey PRIMARY KEY(seed_id, media_id));");

			// When a media row is deleted, other rows that named it as their peer are unlinked by
			// resetting peer_id to -1.
			db.execSQL("CREATE TRIGGER delete_media AFTER DELETE ON media "
					+ "BEGIN "
					+ "UPDATE media SET peer_id = -1 WHERE peer_id = old._id; "
					+ "END;");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			// An upgrade drops both tables, so play counts, fingerprints and playlists are lost.
			// The next syncDb and calcFPs rebuild them from the media store.
			db.execSQL("DROP TABLE IF EXISTS muudz");
			db.execSQL("DROP TABLE IF EXISTS media");
			onCreate(db);
		}
	}

    /**
     * Bound to the main thread's looper because onCreate creates it there, so updatePlayer and
     * setSong run on the main thread.
     */
    static class updateHandler extends Handler {
		MuudzService muudzService;

        public updateHandler(MuudzService muudzService) {
            this.muudzService = muudzService;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            muudzService.updatePlayer();
            // Each tick schedules the next, so the loop stops for good once onDestroy clears
            // mRunning.
            if(muudzService.mRunning)
                sendEmptyMessageDelayed(1, 500);
        }
    };

	/**
	 * Posts to the main-thread handler, so background threads such as the scan can show toasts.
	 */
	private void Toast(String text, int duration) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, duration).show();
			}
		});
	}
}
