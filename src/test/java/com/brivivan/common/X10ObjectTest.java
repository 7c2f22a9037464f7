package com.brivivan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Reading an X10 code ("X", house, optional unit, optional function, optional repeat count).
 */
public class X10ObjectTest {

	@Test
	public void partsTheCodeDoesNotHoldStayNull() {
		// house F (A) and unit L (1), nothing after
		X10Object simple = new X10Object("XFL");
		assertEquals(Character.valueOf('A'), simple.getHouseCode());
		assertEquals(Integer.valueOf(1), simple.getUnitCode());
		assertNull(simple.getFuncCode());
		// Absent parts are null, not zero or empty, so callers must check for null.
		assertNull(simple.getRepeatCount());
		// house and function E (ON), no repeat count
		X10Object command = new X10Object("XFE");
		assertEquals("ON", command.getFuncCode());
		assertNull(command.getRepeatCount());
		// A code of only the house leaves the unit null.
		assertNull(new X10Object("XF").getUnitCode());
		// all four parts
		assertEquals(Integer.valueOf(3), new X10Object("XFLE3").getRepeatCount());
	}
}
