/*
 * Each test starts its own EchoServer on a daemon thread and talks to it over loopback sockets.
 * One test resets a connection and then expects the next client to get its echo. One sends UTF-8
 * bytes above 0x7F, followed by a plain line. One uses respond mode with a message longer than 64
 * bytes. Daemon threads let the JVM exit while servers still run.
 */
package com.brivivan.hardware;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * EchoServer on a free loopback port of its own: one client's trouble leaves it serving the others.
 */
public class EchoServerTest {

	/** Starts EchoServer in a thread of its own and waits until it listens; returns its port. */
	private static int start(final boolean respond, final int timeout, final String message) throws Exception {
		// Port 0 lets the system choose a free port, and the socket is closed at once so
		// EchoServer can bind that port itself.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		Thread server = new Thread() {
			public void run() {
				// Constructing the server is the whole of the thread's work, so the test does not
				// wait on this call.
				new EchoServer(port, respond, timeout, message);
			}
		};
		server.setDaemon(true);
		server.start();
		// The loop polls up to 50 times, 100 ms apart, about 5 s in all. If the server never
		// listens, the port is still returned and the first real connect fails.
		for (int i = 0; i < 50; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		return port;
	}

	/** Sends the bytes on a new connection and returns as many bytes as came back. */
	private static byte[] echo(int port, byte[] out) throws Exception {
		Socket client = new Socket("127.0.0.1", port);
		// The 3 s read timeout makes a missing echo fail the test instead of hanging it.
		client.setSoTimeout(3000);
		client.getOutputStream().write(out);
		byte[] in = new byte[out.length];
		// readFully waits for exactly as many bytes as were sent, even if the echo arrives in
		// several reads.
		new DataInputStream(client.getInputStream()).readFully(in);
		client.close();
		return in;
	}

	@Test
	public void aClientThatResetsItsConnectionLeavesTheServerEchoing() throws Exception {
		int port = start(false, 5000, "");
		Socket dropped = new Socket("127.0.0.1", port);
		dropped.setSoTimeout(3000);
		dropped.getOutputStream().write("bye\r\n".getBytes());
		// The full echo is read before the reset, so the server has handled this client's line by
		// then.
		new DataInputStream(dropped.getInputStream()).readFully(new byte[5]);
		// Linger on with a zero timeout makes close send a TCP reset instead of a normal close.
		dropped.setSoLinger(true, 0);
		dropped.close();
		// The pause gives the server time to meet the reset before the next client connects.
		Thread.sleep(200);
		assertEquals("still there\r\n", new String(echo(port, "still there\r\n".getBytes())));
	}

	@Test
	public void bytesOutsideAsciiAreEchoedAndTheServerGoesOn() throws Exception {
		int port = start(false, 5000, "");
		// In UTF-8, é becomes two bytes above 0x7F, so the payload holds bytes outside ASCII.
		byte[] accented = "caf\u00e9\r\n".getBytes("UTF-8");
		assertEquals(new String(accented, "UTF-8"), new String(echo(port, accented), "UTF-8"));
		assertEquals("next\r\n", new String(echo(port, "next\r\n".getBytes())));
	}

	@Test
	public void aLongRespondMessageReachesTheClient() throws Exception {
		String message = "A response message that is longer than sixty-four bytes, as a device status line can be";
		int port = start(true, 100, message);
		Socket client = new Socket("127.0.0.1", port);
		client.setSoTimeout(3000);
		// The client sends nothing and only reads, so the whole message must come from the server
		// unprompted.
		assertEquals(message, new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
		client.close();
	}
}
