/*
 * Immutable pair of a numeric id and a month label.
 */
package com.brivivan.util;

public class MonthObject {
	private Integer id = null;
	private String month = null;
	
	public MonthObject(Integer id, String month) {
		this.id = id;
		this.month = month;		
	}
	
	public Integer getId() {
		return id;
	}
	
	public String getMonth() {
		return month;
	}
}
