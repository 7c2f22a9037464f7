package com.brivivan.util;

/**
 * A value and its description, for an option list.
 */
public class OptionUtil {
	/**
	 * Both values are set only by the constructor.
	 */
	private String type;
	private String description;

	public OptionUtil(String type, String description) {
		this.type = type;
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}
