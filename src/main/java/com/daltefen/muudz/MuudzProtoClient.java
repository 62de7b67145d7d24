package com.daltefen.muudz;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

/**
 * Each exchange opens a socket. All queries are written on a separate thread while this thread
 * reads the replies in list order.
 */
public class MuudzProtoClient {
	protected final static String TAG = "MuudzProtoClient";
	private final static String mServerName = "id.tracks.example";
	private final static int mServerPort = 64738;
	private final static int TIMEOUT = 5000;
	private Socket mSocket = null;
	private OutputStream mOutputStream;
	private InputStream mInputStream;

	private boolean connect() {
		try {
			// A new socket is made only when none exists or the current one never connected.
			// close() sets mSocket to null so the next call reconnects.
			if (mSocket == null || mSocket.isConnected() == false) {
				mSocket = new Socket();
				SocketAddress sockaddr = new InetSocketAddress(mServerName, mServerPort);
				mSocket.connect(sockaddr, TIMEOUT);
				mOutputStream = mSocket.getOutputStream();
				mInputStream = mSocket.getInputStream();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "connect", e);
			return false;
		}
		return true;
	}

	private void close() {
		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		}
		catch (IOException e) {
			Log.e(TAG, "close", e);
		}
	}

	public boolean communicate(List<QuitQuery> queries) {
		if (connect()) {
			// Writing runs in parallel with reading. Each reply is read into the query at the same
			// list position. The socket is closed after the last reply is read, and the writer
			// thread is not joined. A reply that did not arrive whole is not read, so its RC stays
			// -1.
			new Thread(new Flusher(queries)).start();
			for (QuitQuery query:queries) {
				if (query.fill(mInputStream).inputBuffer != null)
					query.read();
			}
			close();
			return true;
		}
		return false;
	}

	public class Flusher implements Runnable {
		List<QuitQuery> queries = null;

		public Flusher(List<QuitQuery> queries) {
			this.queries = queries;
		}

		@Override
		public void run() {
			for (QuitQuery curQuitQuery : queries) {
				curQuitQuery.write().flush(mOutputStream);
			}
		}
	}
}
