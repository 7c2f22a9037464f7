package com.brivivan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProcessExecutorTest {

	@Test(timeout = 30000)
	public void aCommandWithMoreOutputThanAPipeHoldsFinishes() {
		ProcessExecutor exec = new ProcessExecutor("seq 1 100000");
		assertEquals(0, exec.getReturnCode());
		assertEquals(100000, exec.getStandardOutput().length);
		assertEquals("100000", exec.getStandardOutput()[99999]);
	}
}
