/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto.
 */
package com.neuron.app.tonto;

/**
 * An action of a button. Type 1 (ACT_IRCODE) is an ActionIRCode.
 */
public abstract class CCFAction {

	public static final int ACT_IRCODE = 1;

	public abstract int getActionType();
}
