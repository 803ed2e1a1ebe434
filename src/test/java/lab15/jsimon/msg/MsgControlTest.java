/*
 * Checks that MsgControl decodes a TDEL and an RLS message written back to back when every read
 * yields a single byte. A loopback socket pair exists only to satisfy the constructor. The test
 * swaps the public out and in streams for in-memory ones, writing both messages into a buffer
 * before reading them back in order.
 */
package lab15.jsimon.msg;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.junit.Test;

public class MsgControlTest {
	// A message split across TCP segments: each read returns one byte only
	@Test
	public void readsMessagesThatArriveInPieces() throws Exception {
		try (ServerSocket sk = new ServerSocket(0); Socket fd = new Socket("localhost", sk.getLocalPort())) {
			MsgControl msg = new MsgControl(fd);
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			msg.out = new DataOutputStream(sent);
			Date date = new Date();
			msg.writeDel("/index.html");
			msg.writeRLs(new String[] {"/index.html"}, new int[] {14}, new Date[] {date}, 1);
			msg.in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()) {
				@Override
				public synchronized int read(byte[] b, int off, int len) {
					// Capping len at 1 makes every bulk read short, so a decoder that expects one
					// read to fill its buffer would get truncated strings.
					return super.read(b, off, Math.min(len, 1));
				}
			});
			assertEquals("TDEL", msg.readMsgType());
			assertEquals("/index.html", msg.readTDel());
			assertEquals("RLS", msg.readMsgType());
			// One entry renders as path, size, the word bytes, the Date's toString and a newline.
			assertEquals("/index.html 14 bytes " + date + "\n", msg.readRLs());
		}
	}
}
