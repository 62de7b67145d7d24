/*
 * Encodes and decodes length-framed messages, where each frame is a 4-byte little-endian body
 * length followed by the body. Subclasses override write() to append fields in order through the
 * writeX helpers, and each field becomes its own buffer in outputBuffers. flush() then sends the
 * summed length followed by every buffer. fill() reads one frame into inputBuffer, and read()
 * overrides consume it field by field through the readX helpers, in the same order the peer wrote
 * them. I/O errors are logged rather than thrown, so a failed fill leaves inputBuffer as it was.
 */
package com.daltefen.muudz;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public abstract class MuudzProto {
	protected static final int mMuudzVersion = 5;
	protected static final int QUIT = 0;
	protected static final int QUERY = 1;
	protected static final int ADD = 2;
	protected static final int STRING = 0;
	protected static final int BINARY = 1;
	protected static final int ARRAY = 2;
	protected static final String TAG = "MuudzProto";
	/**
	 * Chunk size for readBody. It also caps readBody's starting capacity, so a huge declared
	 * length only allocates memory as bytes actually arrive.
	 */
	protected static final int BODY_SIZE = 1024;
	protected static final int INT_SIZE = 4;
	protected ByteBuffer inputBuffer = null;
	/**
	 * One buffer per written field, kept in write order; flush sends them all.
	 */
	protected List<ByteBuffer> outputBuffers = new ArrayList<ByteBuffer>();


	// Reads until the buffer is full or the stream ends.
	private int fill(final ByteBuffer buffer, final InputStream is) throws IOException {
		int toGo = buffer.capacity();
		int position = 0;
		int bytesRead = 0;
		byte[] ba = buffer.array();


		while (position < toGo && bytesRead >= 0) {
			bytesRead = is.read(ba, position, toGo - position);
			position += bytesRead;
		}

		buffer.limit(toGo);
		return position;
	}

	// Reads a body of the given length, growing the buffer only as bytes arrive.
	private static ByteBuffer readBody(final InputStream is, final int length) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, BODY_SIZE));
		byte[] chunk = new byte[BODY_SIZE];
		int remaining = length;

		while (remaining > 0) {
			// Reading at most the remaining count leaves any bytes of the next frame in the
			// stream.
			int bytesRead = is.read(chunk, 0, Math.min(remaining, chunk.length));
			if (bytesRead < 0) {
				throw new IOException("ran out of input!");
			}
			body.write(chunk, 0, bytesRead);
			remaining -= bytesRead;
		}
		return ByteBuffer.wrap(body.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
	}

	protected MuudzProto fill(InputStream is) {
		try {
			ByteBuffer lengthBuffer = ByteBuffer.allocate(INT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			lengthBuffer.rewind();
			// A short prefix leaves inputBuffer unchanged, so a caller that has never had a
			// successful fill still sees null.
			if (fill(lengthBuffer, is) < INT_SIZE) {
				throw new IOException("ran out of input!");
			}
			int bodyLimit = lengthBuffer.getInt();
			if (bodyLimit < 0) {
				throw new IOException("invalid body length " + bodyLimit);
			}
			inputBuffer = readBody(is, bodyLimit);
			inputBuffer.rewind();
		} catch (IOException e) {
			Log.e(TAG, "read", e);
		}
		return this;
	}

	protected MuudzProto flush(OutputStream os) {
		try {
			int len = 0;
			ByteBuffer lengthBuffer = null;

			// No buffer is flipped, so each limit equals its capacity and its array length. For
			// example, two writeByte calls and one writeInt give 1+1+4 = 6.
			for (ByteBuffer ba_o : outputBuffers) {
				len += ba_o.limit();
			}
			lengthBuffer = ByteBuffer.allocate(INT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			lengthBuffer.putInt(len);
			os.write(lengthBuffer.array());
			for (ByteBuffer ba_o : outputBuffers) {
				os.write(ba_o.array());
			}
		} catch (IOException e) {
			Log.e(TAG, "write", e);
		}
		return this;
	}

	/**
	 * These do nothing and return this, so subclass overrides can chain super.read() and
	 * super.write().
	 */
	protected MuudzProto read() {
		return this;
	}

	protected MuudzProto write() {
		return this;
	}

	protected String readString() {
		// The length is a 2-byte little-endian prefix, and the bytes decode with the platform
		// default charset.
		int len = inputBuffer.getShort();
		byte[] ba = new byte[len];
		inputBuffer.get(ba);
		return new String(ba);
	}

	protected String readHex() {
		final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		int len = inputBuffer.getShort();
		byte[] ba = new byte[len];
		inputBuffer.get(ba);
		char[] hexChars = new char[ len * 2 ];

		for (int j = 0; j < len; j ++) {
			// Masking avoids sign extension: byte 0xFF gives v = 255, which is written as 'F','F'.
			int v = ba[j] & 0xff;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0f];
		}
		return new String(hexChars);
	}

	protected int readInt() {
		return inputBuffer.getInt();
	}

	protected int readByte() {
		return inputBuffer.get();
	}

	protected void writeString(String s) {
		byte[] ba = s.getBytes();
		int len = ba.length;
		ByteBuffer outputBuffer = ByteBuffer.allocate(len + 2).order(ByteOrder.LITTLE_ENDIAN);
		outputBuffer.putShort((short) len);
		outputBuffer.put(ba);
		outputBuffers.add(outputBuffer);
	}

	protected void writeHex(String s) {
		// Two hex digits make one byte, so "0AFF" gives len 2 and the bytes 0x0A, 0xFF.
		int len = s.length() >> 1;
		ByteBuffer outputBuffer = ByteBuffer.allocate(len + 2).order(ByteOrder.LITTLE_ENDIAN);

		outputBuffer.putShort((short) len);
		for(int i = 0; i < len; i++) {
			outputBuffer.put((byte) ((Character.digit(s.charAt(i * 2), 16) << 4) + Character.digit(s.charAt(i * 2 + 1), 16)));
		}
		outputBuffers.add(outputBuffer);
	}

	protected void writeInt(int n) {
		ByteBuffer outputBuffer = ByteBuffer.allocate(INT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		outputBuffer.putInt(n);
		outputBuffers.add(outputBuffer);
	}

	protected void writeByte(int n) {
		ByteBuffer outputBuffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
		outputBuffer.put((byte) n);
		outputBuffers.add(outputBuffer);
	}
}
