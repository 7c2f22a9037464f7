package com.brivivan.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a socket with a connect timeout, to see whether a device answers.
 */
public class TrySocketConnect {

	/**
	 * The timeout is in seconds: BrivivanUtils.checkConnect gives 5.
	 */
	public static Socket openSocket(String host, int port, int timeout) throws IOException {
		Socket socket = new Socket();
		// Seconds become milliseconds, so 5 gives 5000; a timeout of 0 waits without limit.
		socket.connect(new InetSocketAddress(host, port), timeout * 1000);
		return socket;
	}

	/**
	 * A null socket throws NullPointerException; only IOException is swallowed.
	 */
	public static void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to do with a socket that won't close
		}
	}
}
