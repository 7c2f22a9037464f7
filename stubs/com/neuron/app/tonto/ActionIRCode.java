/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto.
 */
package com.neuron.app.tonto;

/**
 * An action that sends one IR code.
 */
public class ActionIRCode extends CCFAction {

	private final CCFIRCode code;

	public ActionIRCode(CCFIRCode code) {
		this.code = code;
	}

	public int getActionType() {
		return ACT_IRCODE;
	}

	public CCFIRCode getIRCode() {
		return code;
	}

	public String toString() {
		return "IR code " + (code == null ? "null" : code.getName());
	}
}
