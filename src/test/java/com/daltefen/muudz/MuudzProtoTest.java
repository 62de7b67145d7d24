/*
 * Checks the wire format: each message is a 4-byte little-endian body length followed by the body,
 * and strings inside carry a 2-byte length. It covers writing an ADD request, reading two replies
 * from one stream, refusing short or bad frames, and a server that closes before replying.
 */
package com.daltefen.muudz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuudzProtoTest {
	/**
	 * Prefixes body with its length as a little-endian int. An 18-byte body gives 22 bytes.
	 */
	static byte[] frame(byte[] body) {
		return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array();
	}

	/** An ADD reply: header, RC, message, muuid, fingerprint, diff. */
	static byte[] addReply(int queryId, int diff) {
		// The fields fill 24 of the 28 bytes: header 1+1+4, RC 1, then message, muuid and
		// fingerprint as 2+2, 2+2 and 2+3, and diff 4. The last 4 bytes stay zero.
		return ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).put((byte) 5).put((byte) 2).putInt(queryId).put((byte) 0)
				.putShort((short) 2).put("ok".getBytes()).putShort((short) 2).put(new byte[] {0x1f, (byte) 0xa0})
				.putShort((short) 3).put(new byte[] {1, 2, 3}).putInt(diff).array();
	}

	@Test
	public void requestsAreFramedWithTheirBodyLengthAndStringsWithTheirs() {
		AddQuery add = new AddQuery();
		add.Artist = "A";
		add.Album = "Bb";
		add.Title = "";
		add.FP = "0aF";
		add.QueryId = 7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		add.write().flush(out);
		// The body is the two header bytes, QueryId 7, then Artist, Album, Title and FP, each as a
		// short length and its bytes. FP "0aF" is written as the single byte 0x0a, so the body
		// totals 6+3+4+2+3 = 18.
		byte[] expected = frame(ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 5).put((byte) 2).putInt(7)
				.putShort((short) 1).put("A".getBytes()).putShort((short) 2).put("Bb".getBytes()).putShort((short) 0)
				.putShort((short) 1).put((byte) 0x0a).array());
		assertArrayEquals(expected, out.toByteArray());
	}

	@Test
	public void repliesAreReadFieldByFieldAndFrameByFrame() {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// Two 32-byte frames back to back. Each fill must take exactly one frame, or the second
		// read would not get QueryId 4.
		in.write(frame(addReply(3, 42)), 0, 32);
		in.write(frame(addReply(4, 9)), 0, 32);
		ByteArrayInputStream stream = new ByteArrayInputStream(in.toByteArray());
		AddQuery first = (AddQuery) new AddQuery().fill(stream).read();
		AddQuery second = (AddQuery) new AddQuery().fill(stream).read();
		assertEquals(3, first.QueryId);
		assertEquals(0, first.RC);
		assertEquals("ok", first.RM);
		// Byte fields are read back as uppercase hex, so 0x1f 0xa0 becomes "1FA0".
		assertEquals("1FA0", first.MuuId);
		assertEquals("010203", first.FP);
		assertEquals(42, (int) first.Diff);
		assertEquals(4, second.QueryId);
		assertEquals(9, (int) second.Diff);
	}

	@Test
	public void shortInputNegativeLengthAndTruncatedBodiesLeaveNoBody() {
		// Two bytes are too few for the length prefix.
		assertNull(new QuitQuery().fill(new ByteArrayInputStream(new byte[] {6, 0})).inputBuffer);
		// A length of -1 is refused.
		assertNull(new QuitQuery().fill(new ByteArrayInputStream(new byte[] {-1, -1, -1, -1, 5, 0, 0, 0, 0, 0})).inputBuffer);
		// A length of 9 with only 2 body bytes is truncated.
		assertNull(new QuitQuery().fill(new ByteArrayInputStream(new byte[] {9, 0, 0, 0, 5, 0})).inputBuffer);
	}

	@Test
	public void repliesThatNeverCameKeepTheirFailureCode() throws Exception {
		try (ServerSocket server = new ServerSocket(64738, 50, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getOutputStream().write(new byte[] {6, 0});
				} catch (Exception e) {
				}
			}).start();
			List<QuitQuery> queries = new ArrayList<QuitQuery>();
			QueryQuery query = new QueryQuery();
			query.Artist = query.Album = query.Title = "A";
			queries.add(query);
			queries.add(new QuitQuery());
			new MuudzProtoClient().communicate(queries);
			// Both queries, the one sent and the QUIT after it, keep RC -1.
			assertEquals(-1, queries.get(0).RC);
			assertEquals(-1, queries.get(1).RC);
		}
	}
}
