/*
 * Sets only the play_pause icon of each row. The row whose cursor position equals mCurrentSong
 * shows the play or pause drawable depending on mPlaying, and every other row shows stop. It
 * returns false for other views so the adapter binds them itself.
 */
package com.daltefen.muudz;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

public class PlayViewBinder implements SimpleCursorAdapter.ViewBinder {
	boolean mPlaying = false;
	int mCurrentSong = -1;
	String TAG = "Muudz.PlayViewBinder";
	Drawable mPlay;
	Drawable mPause;
	Drawable mStop;
	public PlayViewBinder(Context context) {
		mPlay = context.getResources().getDrawable(R.drawable.player_play);
		mPause = context.getResources().getDrawable(R.drawable.player_pause);
		mStop = context.getResources().getDrawable(R.drawable.player_stop);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (view.getId() == R.id.play_pause) {
			// When mCurrentSong is -1, no row matches, so every row shows stop.
			if (cursor.getPosition() == mCurrentSong) {
				if (mPlaying) {
					((ImageView) view).setImageDrawable(mPlay);
				} else {
					((ImageView) view).setImageDrawable(mPause);
				}
			} else {
				((ImageView) view).setImageDrawable(mStop);
			}
			return true;
		}
		return false;
	}
}
