package com.brivivan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageParserTest {

	@Test
	public void valuesWithDollarSignsAndBackslashesAreInsertedAsTheyAre() {
		assertEquals("TEST A1 4$2", MessageParser.parse(new String[] { "A1", "4$2" }, "TEST {0} {1}"));
		assertEquals("PATH C:\\ $x", MessageParser.parse(new String[] { "C:\\", "$x" }, "PATH {0} {1}"));
	}
}
