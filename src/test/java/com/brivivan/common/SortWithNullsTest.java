/*
 * Checks that compareTo on ResponseMask, MfgBean and FlashTemplate copes with a null sort field on
 * the receiver and on the argument. Also checks that FlashTemplate equality follows its
 * constructor values and its type, down to two templates with nothing set.
 */
package com.brivivan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lists sorted for the admin screens: a missing key or name sorts as empty on either side.
 */
public class SortWithNullsTest {

	@Test
	public void aMissingKeySortsFirstFromEitherSide() {
		ResponseMask keyed = new ResponseMask();
		keyed.setResponseKey("PWR");
		ResponseMask unkeyed = new ResponseMask();
		// Both directions are asserted, so a null on the receiver side and a null on the argument
		// side are each covered.
		assertTrue(keyed.compareTo(unkeyed) > 0 && unkeyed.compareTo(keyed) < 0);

		MfgBean parsed = new MfgBean();
		parsed.setParserClass("com.brivivan.parser.Parser");
		MfgBean unparsed = new MfgBean();
		// For MfgBean the parser class is the field these assertions order by.
		assertTrue(parsed.compareTo(unparsed) > 0 && unparsed.compareTo(parsed) < 0);

		FlashTemplate named = new FlashTemplate(1, "default", "main.swf");
		FlashTemplate unnamed = new FlashTemplate();
		assertTrue(named.compareTo(unnamed) > 0 && unnamed.compareTo(named) < 0);
	}

	@Test
	public void templatesWithoutTypeCompareEqualOrNot() {
		assertTrue(new FlashTemplate(1, "default", "main.swf").equals(new FlashTemplate(1, "default", "main.swf")));
		assertFalse(new FlashTemplate(1, "default", "main.swf").equals(new FlashTemplate(2, "default", "main.swf")));
		FlashTemplate typed = new FlashTemplate(1, "default", "main.swf");
		typed.setType("view");
		// The two templates differ only in type, so a type set on one side alone must break
		// equality.
		assertFalse(new FlashTemplate(1, "default", "main.swf").equals(typed));
		// Every field is null on both sides here, and equals must still report a match.
		assertEquals(new FlashTemplate(), new FlashTemplate());
	}
}
