package com.brivivan.util;

/**
 * Pairs a day id (1-7 Sunday to Saturday, 8 Daily) with its display name.
 */
public class DayObject {
	/**
	 * Integer, so a DayObject may carry a null id.
	 */
	private Integer id = null;
	private String day = null;

	public DayObject(Integer id, String day) {
		this.id = id;
		this.day = day;
	}

	public Integer getId() {
		return id;
	}

	public String getDay() {
		return day;
	}
}
