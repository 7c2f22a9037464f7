package com.brivivan.common;

/**
 * A flash template type and its label, for the flash template filter.
 */
public class FlashCategory {
	/**
	 * Both values are fixed by the constructor; there are no setters.
	 */
	private String type;
	private String label;

	public FlashCategory(String type, String label) {
		this.type = type;
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
