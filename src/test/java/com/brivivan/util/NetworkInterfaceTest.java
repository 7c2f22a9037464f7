package com.brivivan.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkInterfaceTest {

	@Test
	public void aNetmaskOctetOutsideTheMaskValuesIsInvalid() {
		assertFalse(NetworkInterface.isValidNetmask("255.100.0.0"));
		assertFalse(NetworkInterface.isValidNetmask("255.255.255.1"));
		assertTrue(NetworkInterface.isValidNetmask("255.255.255.0"));
		assertTrue(NetworkInterface.isValidNetmask("255.255.128.0"));
	}
}
