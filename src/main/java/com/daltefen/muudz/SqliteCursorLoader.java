package com.daltefen.muudz;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a Cursor from MuudzService on a background thread. Subclasses write loadInBackground; this
 * class delivers the cursor, keeps it for the next start and closes the one it replaces.
 */
public abstract class SqliteCursorLoader extends AsyncTaskLoader<Cursor> {
	protected MuudzService mMuudzService;
	private Cursor mCursor;

	public SqliteCursorLoader(Context context, MuudzService muudzService) {
		super(context);
		mMuudzService = muudzService;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null)
				cursor.close();
			return;
		}
		Cursor oldCursor = mCursor;
		mCursor = cursor;
		if (isStarted())
			super.deliverResult(cursor);
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed())
			oldCursor.close();
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null)
			deliverResult(mCursor);
		if (takeContentChanged() || mCursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		mCursor = null;
	}
}
