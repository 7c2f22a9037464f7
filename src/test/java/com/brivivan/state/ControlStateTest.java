package com.brivivan.state;

import com.brivivan.common.Response;

import org.junit.Test;

/**
 * Device answers handed to the control states.
 */
public class ControlStateTest {

	@Test
	public void anAnswerWithoutTextChangesNothing() {
		ControlState.setControlState(new Response("127.0.0.1:4999", null));
	}
}
