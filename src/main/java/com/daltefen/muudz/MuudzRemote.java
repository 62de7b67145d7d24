/*
 * Every method does nothing here; MuudzRemoteIceCreamSandwich overrides them all with
 * RemoteControlClient calls.
 */
package com.daltefen.muudz;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.AudioManager;

public class MuudzRemote {
	public MuudzRemote(PendingIntent pi, AudioManager am) {
	}

	public void unregisterRemoteControlClient() {
	}

	public void editMetadata(Bitmap albumArtwork, String artist, String album, String title, int duration) {
	}
	public void setPlaybackState(boolean state) {
	}
}
