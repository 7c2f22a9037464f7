package com.brivivan.pronto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Pronto hex to Global Caché sendir: a known NEC code, and the codes it refuses or lets through.
 */
public class Pronto2GCTest {

	@Test
	public void knownCodeBecomesSendirWithItsFrequencyAndTimings() {
		Pronto2GC gc = new Pronto2GC();
		gc.setCCFCode("0000 006D 0002 0001 0157 00AC 0015 0016 0015 05F7");
		// 4145 / 0x6D (109) = 38 kHz; two once-pairs give a preamble of 2 * 2 + 1
		assertEquals(38000, gc.getFrequency());
		assertEquals(5, gc.getPreambleValue());
		// the address stays a {0} placeholder for the command's address; a repeat below 1 becomes 3;
		// repeats start at the preamble, the first burst after the once bursts
		assertEquals("sendir,{0},7,38000,3,5,343,172,21,22,21,1527\r", gc.getGCCommand(7, 0));
		assertEquals("sendir,{0},7,38000,2,5,343,172,21,22,21,1527\r", gc.getGCCommand(7, 2));
		// a code with once bursts only is repeated from its first burst
		Pronto2GC once = new Pronto2GC();
		once.setCCFCode("0000 0067 0002 0000 0060 0018 0030 0018");
		assertEquals("sendir,{0},8,40000,3,1,96,24,48,24\r", once.getGCCommand(8, 0));
	}

	@Test
	public void badlySpacedCodeIsRefusedAndZeroFrequencyIsLetThrough() {
		try {
			new Pronto2GC().setCCFCode("0000 006D  0002 0001 0157 00AC 0015 0016");
			fail("two spaces between groups must be refused");
		} catch (IllegalArgumentException expected) {
			// the format check
		}
		Pronto2GC zero = new Pronto2GC();
		zero.setCCFCode("0000 0000 0002");
		assertEquals(0, zero.getFrequency());
	}
}
