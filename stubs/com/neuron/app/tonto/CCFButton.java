/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto.
 */
package com.neuron.app.tonto;

/**
 * A button. A one-character name may be a symbol (icon font) character rather than text.
 */
public class CCFButton extends CCFNode {

	private final String name;
	private final CCFAction[] actions;

	public CCFButton(String name, CCFAction[] actions) {
		this.name = name;
		this.actions = actions == null ? new CCFAction[0] : actions.clone();
	}

	public String getName() {
		return name;
	}

	/**
	 * The button's actions in file order; never null, empty when it has none.
	 */
	public CCFAction[] getActions() {
		return actions.clone();
	}

	public String toString() {
		return "CCFButton[" + name + "]";
	}
}
