package com.brivivan.admin.displaytag;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The command column's decorator: "None" reads "default", and a null cell renders empty.
 */
public class NullHandlerTest {

	@Test
	public void nullCellIsEmptyAndNoneReadsDefault() {
		NullHandler handler = new NullHandler();
		assertEquals("", handler.decorate(null));
		assertEquals("default", handler.decorate("None"));
		// Any value other than "None" passes through unchanged.
		assertEquals("on", handler.decorate("on"));
	}
}
