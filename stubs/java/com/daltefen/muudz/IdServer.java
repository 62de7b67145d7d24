package com.daltefen.muudz;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the fingerprint ID server that MuudzProtoClient talks to (id.tracks.example:64738),
 * written from the client's side of the protocol: each message is a 4-byte little-endian body
 * length and the body; strings and hex fields carry a 2-byte length. It answers every request of
 * a connection in order, the closing QUIT included. QUERY answers a known song (artist, album,
 * title) with RC 0, its muuid and fingerprint, an unknown one with RC -1. ADD stores the song and
 * answers its muuid (new for a new song) and the distance between the sent and stored fingerprint.
 * The tests and the start run it on 127.0.0.1 and point the host name at it with a hosts file.
 */
public class IdServer implements Runnable {
	static final int QUIT = 0, QUERY = 1, ADD = 2;
	private final ServerSocket mServer;
	private final Map<String, byte[][]> mSongs = new HashMap<String, byte[][]>();
	public int adds;

	public IdServer(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "IdServer");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		mServer.close();
	}

	@Override
	public void run() {
		while (!mServer.isClosed()) {
			try {
				final Socket s = mServer.accept();
				new Thread(() -> serve(s), "IdServer connection").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] len = new byte[4];
				in.readFully(len);
				int size = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (size < 6)
					return;
				byte[] body = new byte[size];
				in.readFully(body);
				ByteBuffer req = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
				int version = req.get(), cmd = req.get(), queryId = req.getInt();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				reply.write(version);
				reply.write(cmd);
				reply.write(le(queryId), 0, 4);
				if (cmd == QUIT) {
					reply.write(0);
					field(reply, new byte[0]);
				} else {
					String key = string(req) + "\u0000" + string(req) + "\u0000" + string(req);
					byte[][] song;
					int diff = 0;
					synchronized (mSongs) {
						song = mSongs.get(key);
						if (cmd == ADD) {
							adds++;
							byte[] fp = bytes(req);
							if (song == null) {
								song = new byte[][] {uuid(), fp};
								mSongs.put(key, song);
							}
							diff = distance(fp, song[1]);
						}
					}
					if (song == null) {
						reply.write(-1);
						field(reply, "unknown song".getBytes(StandardCharsets.UTF_8));
						field(reply, new byte[0]);
						field(reply, new byte[0]);
					} else {
						reply.write(0);
						field(reply, "ok".getBytes(StandardCharsets.UTF_8));
						field(reply, song[0]);
						field(reply, song[1]);
					}
					if (cmd == ADD)
						reply.write(le(diff), 0, 4);
				}
				out.write(le(reply.size()));
				reply.writeTo(out);
				out.flush();
				if (cmd == QUIT)
					return;
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static byte[] le(int n) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array();
	}

	private static void field(ByteArrayOutputStream out, byte[] b) {
		out.write(b.length & 0xff);
		out.write(b.length >> 8);
		out.write(b, 0, b.length);
	}

	private static byte[] bytes(ByteBuffer in) {
		byte[] b = new byte[in.getShort() & 0xffff];
		in.get(b);
		return b;
	}

	private static String string(ByteBuffer in) {
		return new String(bytes(in), StandardCharsets.UTF_8);
	}

	private static byte[] uuid() {
		UUID u = UUID.randomUUID();
		return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
	}

	/** Sum of the absolute byte differences; the longer one's extra bytes count in full. */
	private static int distance(byte[] a, byte[] b) {
		int d = 0;
		for (int i = 0; i < Math.max(a.length, b.length); i++)
			d += Math.abs((i < a.length ? a[i] & 0xff : 0) - (i < b.length ? b[i] & 0xff : 0));
		return d;
	}
}
