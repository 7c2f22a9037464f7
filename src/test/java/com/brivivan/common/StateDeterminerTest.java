package com.brivivan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How a determiner turns a device's answer into a state: its comparators, conversion types and
 * the [STATE] token, and what it does with a comparator or type it refuses.
 */
public class StateDeterminerTest {

	/**
	 * Builds a determiner whose match yields the state "on", so a null result means no match.
	 */
	private static StateDeterminer determiner(int type, String comparator, String expected) {
		StateDeterminer sd = new StateDeterminer();
		sd.setConversionType(type);
		sd.setComparator(comparator);
		sd.setExpectedResponse(expected);
		sd.setState("on");
		return sd;
	}

	@Test
	public void stringComparatorsMatchOrGiveNoState() {
		int s = StateDeterminer.DETERMINER_TYPE_STRING;
		assertEquals("on", determiner(s, "=", "LAMP ON").determineState("LAMP ON"));
		assertNull(determiner(s, "=", "LAMP ON").determineState("LAMP ONE"));
		assertEquals("on", determiner(s, "beginsWith", "LAMP").determineState("LAMP ON"));
		assertNull(determiner(s, "beginsWith", "ON").determineState("LAMP ON"));
		assertEquals("on", determiner(s, "endsWith", "ON").determineState("LAMP ON"));
		assertEquals("on", determiner(s, "exists", "MP O").determineState("LAMP ON"));
		assertNull(determiner(s, "!exists", "MP O").determineState("LAMP ON"));
		// A trailing carriage return in the pattern does not stop a match, but extra text in the
		// answer does: the whole answer must match.
		assertEquals("on", determiner(s, "patternMatch", "LAMP \\d+\r").determineState("LAMP 42"));
		assertNull(determiner(s, "patternMatch", "LAMP \\d+").determineState("LAMP 42 x"));
		// "<" means nothing for text: no state
		assertNull(determiner(s, "<", "LAMP ON").determineState("LAMP ON"));
		assertEquals("on", determiner(s, "!=", "LAMP ON").determineState("LAMP OFF"));
		assertNull(determiner(s, "!=", "LAMP ON").determineState("LAMP ON"));
		// null and !null need no expected response
		assertEquals("on", determiner(s, "null", null).determineState(null));
		assertEquals("on", determiner(s, "!null", null).determineState("LAMP ON"));
	}

	@Test
	public void numericTypesCompareTheAnswerWithTheExpectedValue() {
		// ">" is strict, so an answer equal to the expected value gives no state.
		assertEquals("on", determiner(StateDeterminer.DETERMINER_TYPE_INT, ">", "10").determineState("11"));
		assertNull(determiner(StateDeterminer.DETERMINER_TYPE_INT, ">", "10").determineState("10"));
		assertEquals("on", determiner(StateDeterminer.DETERMINER_TYPE_LONG, "<=", "10").determineState("10"));
		// Numbers are compared by value, so "2.50" equals "2.5" for the double type.
		assertEquals("on", determiner(StateDeterminer.DETERMINER_TYPE_DOUBLE, "=", "2.5").determineState("2.50"));
		// comparators the numeric types do not handle never match
		assertNull(determiner(StateDeterminer.DETERMINER_TYPE_FLOAT, "!=", "1").determineState("2"));
		// an answer that is not a number gives no state
		assertNull(determiner(StateDeterminer.DETERMINER_TYPE_INT, ">", "10").determineState("11 C"));
		assertNull(determiner(StateDeterminer.DETERMINER_TYPE_DOUBLE, ">", "10").determineState("OFF"));
	}

	@Test
	public void stateTokenTakesTheValueFromTheAnswer() {
		StateDeterminer sd = determiner(StateDeterminer.DETERMINER_TYPE_STRING, "=", "TEMP T=[STATE]C");
		// With [STATE] in the expected response no state is returned; the value read from the
		// answer is kept as the special state string instead.
		assertNull(sd.determineState("TEMP T=72C"));
		assertTrue(sd.isSpecialState());
		assertEquals("72", sd.getSpecialStateString());
		// a later answer without the value does not keep the earlier one
		assertNull(sd.determineState("TEMP OFF"));
		assertFalse(sd.isSpecialState());
		// answers that stop before the value hold none
		assertNull(sd.determineState("TEMP"));
		assertNull(sd.determineState("TEMP T"));
		assertFalse(sd.isSpecialState());
		// a converted value is taken even when the answer lacks a later word
		StateDeterminer vtherm = determiner(StateDeterminer.DETERMINER_TYPE_STRING, "=", "TEMP VTHERM[[STATE]] F");
		assertNull(vtherm.determineState("TEMP 150"));
		assertEquals("83", vtherm.getSpecialStateString());
	}

	@Test
	public void refusedComparatorOrTypeKeepsThePreviousOne() {
		// Bad settings are ignored rather than thrown, leaving the last accepted comparator and
		// type in place.
		StateDeterminer sd = determiner(StateDeterminer.DETERMINER_TYPE_INT, ">=", "5");
		sd.setComparator("~");
		sd.setComparator(null);
		sd.setConversionType(9);
		assertEquals(">=", sd.getComparator());
		assertEquals(StateDeterminer.DETERMINER_TYPE_INT, sd.getConversionType());
		// a new determiner copied from one without comparator keeps none
		StateDeterminer copy = new StateDeterminer(new StateDeterminer());
		assertNull(copy.getComparator());
	}
}
