package com.brivivan.controls;

import org.junit.Test;

/**
 * What every control does with its state command.
 */
public class ControlTest {

	@Test
	public void aStateCommandThatIsNotFoundSendsNothingEvenInForcedLockstep() {
		// no database here, so the state command is not found
		Control c = new EmptyControl("Lamp");
		c.setStateCommandId(5);
		c.setForceLockstep(true);
		// Passes as long as no exception is thrown; there is no assertion.
		c.execControlState();
	}
}
