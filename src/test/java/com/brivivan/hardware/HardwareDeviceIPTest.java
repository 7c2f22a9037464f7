package com.brivivan.hardware;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * The device's socket address follows a new host, port or address set after it was first resolved.
 */
public class HardwareDeviceIPTest {

	@Test
	public void aNewHostPortOrAddressReplacesTheResolvedEndpoint() {
		HardwareDeviceIP device = new HardwareDeviceIP();
		device.setHost("127.0.0.1");
		device.setPort(4001);
		assertEquals(new InetSocketAddress("127.0.0.1", 4001), device.getInetAddress());
		// setAddress replaces the endpoint outright; later host or port changes then keep the
		// other half of it.
		device.setAddress(new InetSocketAddress("127.0.0.1", 4002));
		assertEquals(4002, device.getInetAddress().getPort());
		device.setHost("127.0.0.2");
		assertEquals(new InetSocketAddress("127.0.0.2", 4002), device.getInetAddress());
		device.setPort(4003);
		assertEquals(new InetSocketAddress("127.0.0.2", 4003), device.getInetAddress());
	}
}
