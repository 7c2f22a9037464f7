/*
 * Runs an IPController's selector loop on a daemon thread and plays each device with a loopback
 * ServerSocket, so the test sees what the controller writes and chooses what each device answers.
 * One test leaves a partial reply pending on one device while a lockstep message goes to another.
 * The other stops the controller while a channel still awaits registration, restarts it, and
 * expects a device added later to get its message. Both stop the controller and close the sockets
 * in finally.
 */
package com.brivivan.hardware;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The IP controller's selector thread with two devices played by loopback server sockets.
 */
public class IPControllerTest {

	/**
	 * Each call builds a new device object for the same endpoint. The tests rely on that fresh
	 * object being accepted for messages to a device added earlier.
	 */
	private static HardwareDeviceIP device(ServerSocket server) {
		Hardware hardware = new Hardware();
		hardware.setType("IP");
		hardware.setHost("127.0.0.1");
		hardware.setPort(server.getLocalPort());
		return new HardwareDeviceIP(hardware);
	}

	/** Adds the device and returns the controller's link to it, after its connection check. */
	private static Socket connect(IPController controller, ServerSocket server) throws Exception {
		controller.addIPDevice(device(server));
		// The first accepted connection is closed straight away. Only the second is kept, and it
		// acts as the device for reads and writes.
		server.accept().close();
		Socket link = server.accept();
		// The timeout turns a message that never arrives into a failure instead of a hang.
		link.setSoTimeout(3000);
		return link;
	}

	@Test
	public void aPartialReplyOfOneDeviceIsNotPrependedToTheReplyOfAnother() throws Exception {
		ServerSocket first = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ServerSocket second = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		IPController controller = new IPController();
		Thread selecting = new Thread(controller);
		selecting.setDaemon(true);
		selecting.start();
		try {
			Socket firstLink = connect(controller, first);
			Socket secondLink = connect(controller, second);
			// the first device's reply lacks its line end so far
			firstLink.getOutputStream().write("PART".getBytes());
			// The pause lets the selector read the unfinished PART from the first device before
			// the second device's message is sent.
			Thread.sleep(500);

			HCMsg msg = new HCMsg(device(second), "STATUS");
			// The true flag sends in lockstep, which is why the test waits on isLockstepBlocked
			// below.
			controller.addMsg(msg, true);
			assertEquals("STATUS", new BufferedReader(new InputStreamReader(secondLink.getInputStream())).readLine());
			secondLink.getOutputStream().write("OK\r\n".getBytes());
			// The loop waits up to 60 × 50 ms = 3 s for the lockstep block to clear after the
			// second device has answered.
			for (int i = 0; i < 60 && controller.isLockstepBlocked(); i++) {
				Thread.sleep(50);
			}
			// trim drops the line end, and the rest must be OK alone, with no PART from the first
			// device in front.
			assertEquals("OK", controller.getMsg(msg).getResponse().trim());
		} finally {
			controller.stopRunning();
			first.close();
			second.close();
		}
	}

	@Test
	public void aRestartConnectsADeviceAddedAfterADeviceWhoseConnectionTheStopClosed() throws Exception {
		ServerSocket first = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ServerSocket second = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		IPController controller = new IPController();
		try {
			// the first device's channel is still waiting for registration when the controller stops
			controller.addIPDevice(device(first));
			// Stop and start both happen before any selector thread runs, so the new thread begins
			// from whatever state the stop left.
			controller.stopRunning();
			controller.startRunning();
			Thread selecting = new Thread(controller);
			selecting.setDaemon(true);
			selecting.start();

			Socket secondLink = connect(controller, second);
			// Without lockstep, the test only checks that the line reaches the device and waits
			// for no response.
			controller.addMsg(new HCMsg(device(second), "STATUS"), false);
			assertEquals("STATUS", new BufferedReader(new InputStreamReader(secondLink.getInputStream())).readLine());
		} finally {
			controller.stopRunning();
			first.close();
			second.close();
		}
	}
}
