/*
 * A helper builds TrustedIP masks, and compare is checked against concrete addresses: an x octet
 * accepts any value, and every other octet must match exactly. A null address and a mask that was
 * never set both give false. The last test checks how setTrustedIP rewrites a mask before it is
 * stored.
 */
package com.brivivan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The trusted IP match: exact addresses, x wild cards, and the "xx" clean-up of stored masks.
 */
public class TrustedIPTest {

	private static TrustedIP trusted(String address) {
		TrustedIP ip = new TrustedIP();
		ip.setTrustedIP(address);
		return ip;
	}

	@Test
	public void exactAddressAndWildCardsMatch() {
		assertTrue(trusted("127.0.0.1").compare("127.0.0.1"));
		assertFalse(trusted("127.0.0.1").compare("127.0.0.2"));
		assertTrue(trusted("192.168.x.x").compare("192.168.4.20"));
		assertFalse(trusted("192.168.x.x").compare("192.169.4.20"));
		assertTrue(trusted("10.x.3.x").compare("10.200.3.7"));
		assertFalse(trusted("10.x.3.x").compare("10.200.4.7"));
		// The cast picks the String overload of compare, because the other overload takes a
		// TrustedIP.
		assertFalse(trusted("127.0.0.1").compare((String) null));
		assertFalse(new TrustedIP().compare("127.0.0.1"));
	}

	@Test
	public void storedMaskIsLowerCaseWithoutDoubleX() {
		TrustedIP ip = trusted("192.168.XXX.X");
		assertEquals("192.168.x.x", ip.getTrustedIP());
		// compare also takes another TrustedIP and matches that object's stored address against
		// this mask.
		assertTrue(ip.compare(trusted("192.168.1.1")));
	}
}
