/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto.
 */
package com.neuron.app.tonto;

/**
 * A device of a CCF file and its buttons, in file order.
 */
public class CCFDevice extends CCFNode {

	private final String name;
	private final CCFButton[] buttons;

	public CCFDevice(String name, CCFButton[] buttons) {
		this.name = name;
		this.buttons = buttons == null ? new CCFButton[0] : buttons.clone();
	}

	public String getName() {
		return name;
	}

	CCFButton[] getButtons() {
		return buttons.clone();
	}

	public String toString() {
		return "CCFDevice[" + name + "]";
	}
}
