/*
 * The test expects a property named as a password to hold its value encrypted and give it back
 * plain, and expects a second encryption of an already encrypted value to change nothing. Plain
 * values set directly, and properties with other names, are expected to pass through unchanged.
 */
package com.brivivan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BrivivanPropertyTest {

	@Test
	public void passwordIsStoredEncryptedAndReadBackPlain() {
		BrivivanProperty property = new BrivivanProperty();
		property.setPropertyName("Admin Password");
		property.encryptPropertyValue("s3cret");
		String stored = property.getPropertyValue();
		// The plain getter returns the stored, encrypted form, and only
		// getPropertyValueUnencrypted decodes it.
		assertNotEquals("s3cret", stored);
		assertEquals("s3cret", property.getPropertyValueUnencrypted());

		// encrypting an encrypted value again leaves it as it is
		property.encryptPropertyValue(stored);
		assertEquals(stored, property.getPropertyValue());
	}

	@Test
	public void plainValuesAndOtherPropertiesStayAsTheyAre() {
		BrivivanProperty password = new BrivivanProperty();
		password.setPropertyName("Password");
		password.setPropertyValue("plain");
		// The value skips encryptPropertyValue, so the unencrypted getter must hand back plain
		// text even under a password name.
		assertEquals("plain", password.getPropertyValueUnencrypted());

		BrivivanProperty port = new BrivivanProperty();
		port.setPropertyName("Brivivan Server Port");
		// For this name the test expects encryptPropertyValue to store the value exactly as given.
		port.encryptPropertyValue("8080");
		assertEquals("8080", port.getPropertyValue());
	}
}
