/*
 * Holds a control's determined state as either a determiner id or a special state string.
 * isSpecial is true once the string is set, and the determiner id then stays at the int default 0.
 */
package com.brivivan.state;

final class State {

	private int determinerId;
	
	private String special;
	
	public State(int determinerId) {
		this.setDeterminerId(determinerId);
	}
	
	public State(String special) {
		this.setSpecial(special);
	}
	
	public int getDeterminerId() {
		return determinerId;
	}

	private void setDeterminerId(int determinerId) {
		this.determinerId = determinerId;
	}
	
	public boolean isSpecial() {
		return (getSpecial() != null);
	}
	
	public String getSpecial() {
		return special;
	}
	
	private void setSpecial(String s) {
		this.special = s;
	}
	
	@Override
	public String toString() {
		return "State ( " + getDeterminerId() + " / " + getSpecial() + " )";
	}
}
