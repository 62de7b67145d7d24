/*
 * Wraps a RemoteControlClient built from the given PendingIntent. The constructor registers it
 * with the AudioManager and enables the previous, next, play, play/pause, pause and stop buttons.
 * editMetadata pushes artwork and track text to it, setPlaybackState maps a boolean to playing or
 * paused, and unregisterRemoteControlClient undoes the registration. All of these rely on the
 * client the constructor created.
 */
package com.daltefen.muudz;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MuudzRemoteIceCreamSandwich extends MuudzRemote {

	@SuppressLint("NewApi")
	private AudioManager mAudioManager = null;

	@SuppressLint("NewApi")
	private RemoteControlClient mRemoteControlClient = null;

	@SuppressLint("NewApi")
	public MuudzRemoteIceCreamSandwich(PendingIntent pi, AudioManager am) {
		super(pi, am);
		mAudioManager = am;
		mRemoteControlClient = new RemoteControlClient(pi);
		mAudioManager.registerRemoteControlClient(mRemoteControlClient);
		mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
	}

	@SuppressLint("NewApi")
	@Override
	public void unregisterRemoteControlClient() {
		mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
	}

	@SuppressLint("NewApi")
	@Override
	public void editMetadata(Bitmap albumArtwork, String artist, String album, String title, int duration) {
		// Passing true clears earlier metadata, so fields not set below do not linger from the
		// previous track.
		RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(true);
		// The editor receives its own copy rather than the caller's bitmap.
		Bitmap albumCopy = albumArtwork.copy(albumArtwork.getConfig(), albumArtwork.isMutable());

		metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumCopy);
		metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		// The int duration is widened to the long this key takes.
		metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		// Nothing is published until apply commits every value together.
		metadataEditor.apply();
	}
	@SuppressLint("NewApi")
	@Override
	public void setPlaybackState(boolean state) {
		mRemoteControlClient.setPlaybackState(state ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
	}
}
