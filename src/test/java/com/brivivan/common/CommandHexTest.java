/*
 * Checks CommandHex.parse: each space-separated value after (HEX) must be one byte in bare, 0x or
 * h form, or the result is empty. Also checks that CommandFunctionTranslator closes the gap after
 * a function only at the start of a command.
 */
package com.brivivan.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Hex commands turned into bytes, and the (NAME) function prefix of a command.
 */
public class CommandHexTest {

	@Test
	public void hexValuesBecomeBytesAndABadValueSpoilsTheWholeCommand() {
		assertArrayEquals(new byte[] {0x23, 0x00, (byte) 0xff}, CommandHex.parse("(HEX) 23 0x00 ffh"));
		assertEquals(0, CommandHex.parse("(HEX) 23 zz 27").length);
		// 100 needs more than one byte, and the empty value between two commas is refused in the
		// same way.
		assertEquals(0, CommandHex.parse("(HEX) 23 100 27").length);
		assertEquals(0, CommandHex.parse("(HEX) 23,,27").length);
	}

	@Test
	public void onlyALeadingFunctionIsTakenFromTheCommand() {
		assertEquals("(HEX)23 27", new CommandFunctionTranslator("(HEX) 23 27").process());
		assertEquals("VOL (LEFT) UP", new CommandFunctionTranslator("VOL (LEFT) UP").process());
	}
}
