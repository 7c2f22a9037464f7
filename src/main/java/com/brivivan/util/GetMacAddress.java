/*
 * Walks the host's network interfaces in the order the platform lists them. Returns the first
 * non-loopback hardware address as uppercase hex pairs joined by colons, such as
 * 00:1A:2B:3C:4D:5E, and throws IOException when there is none.
 */
package com.brivivan.util;

import java.io.IOException;
import java.util.Collections;

/**
 * Reads the hardware address of the first network adapter that has one.
 */
public class GetMacAddress {

	public static String getMacAddress() throws IOException {
		for (java.net.NetworkInterface iface : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = iface.getHardwareAddress();
			if (mac != null && mac.length > 0 && !iface.isLoopback()) {
				StringBuilder text = new StringBuilder();
				for (byte b : mac) {
					text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", b));
				}
				return text.toString();
			}
		}
		throw new IOException("No network adapter with a hardware address");
	}
}
