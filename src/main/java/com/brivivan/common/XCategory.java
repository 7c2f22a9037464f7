/*
 * Holds one display category: its id, its name, a link to a parent category, and display fields
 * used to group items into sub-groups. Categories sort by name, ignoring case, and a factory
 * method builds the default category.
 */
package com.brivivan.common;

import com.brivivan.admin.BrivivanProperties;

/**
 * This class is for the x10 categories. Category can be used to group xctions 
 * into sub-groups for X10Xmission Display screen
 */
public class XCategory implements Comparable<XCategory> {

	private int id;
	
	private String name;
	
	private int parentId;
	
	private String parentName;
	
	private int topLevel;

	private int uploadKey;
	
	/**
	 * Factory method to create the default display category
	 */
	public static XCategory createDefaultDisplayCategory(String name) {
		// The default category gets id 0 and parentId -1. The other int fields keep their default
		// of 0, and parentName stays null.
		XCategory category = new XCategory();
		category.setName(name);
		category.setId(0);
		category.setParentId(-1);
		return category;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public int getTopLevel() {
		return topLevel;
	}

	public void setTopLevel(int topLevel) {
		this.topLevel = topLevel;
	}
	
	public int getUploadKey() {
		return uploadKey;
	}

	public void setUploadKey(int key) {
		this.uploadKey = key;
	}
	@Override
	public int compareTo(XCategory category) {
		// Case-insensitive, so "Lights" and "lights" compare as equal. A null name on either side
		// throws NullPointerException.
		return (this.getName().compareToIgnoreCase(category.getName()));
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("XCategory:"  + BrivivanProperties.LINEFEED)
			.append("id:     "  + getId() + BrivivanProperties.LINEFEED)
			.append("name:     " + getName() + BrivivanProperties.LINEFEED)
			.append("parentName " + getParentName() + BrivivanProperties.LINEFEED)
			.append("parentId:    " + getParentId());
		return buff.toString();
	}

}
