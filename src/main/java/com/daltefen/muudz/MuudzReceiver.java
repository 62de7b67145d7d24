/*
 * Turns every received broadcast into a start command for MuudzService. The extras carry the
 * action plus either key details or the intent's data string.
 */
package com.daltefen.muudz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

public class MuudzReceiver extends BroadcastReceiver {

	public MuudzReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = new Bundle();

		bundle.putString("action", action);
		if ("android.intent.action.MEDIA_BUTTON".equals(action)) {
			KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only key-down events add key details; a key-up still starts the service, with just
			// the action.
			if (ke.getAction() == KeyEvent.ACTION_DOWN) {
				int keyCode = ke.getKeyCode();
				long keyTime = ke.getEventTime();
				// A missing event time is replaced by uptime, the same clock that key events use.
				if (keyTime <= 0L) {
					keyTime = SystemClock.uptimeMillis();
				}

				int repeatCount = ke.getRepeatCount();
				Log.v("MuudzReceiver", "onReceive action=" + action + " keyCode=" + keyCode + " keyTime=" + keyTime + " repeatCount=" + repeatCount);
				bundle.putInt("keyCode", keyCode);
				bundle.putLong("keyTime", keyTime);
				bundle.putInt("repeatCount", repeatCount);
				// Aborting an ordered broadcast stops lower-priority receivers from also getting
				// the media key.
				if (isOrderedBroadcast()) {
					abortBroadcast();
				}
			}
		}
		else {
			String data = intent.getDataString();
			Log.v("MuudzReceiver", "onReceive action=" + action + " data=" + data);
			bundle.putString("data", data);
		}
		context.startService(new Intent(context, MuudzService.class).putExtras(bundle));
	}
}
