package com.brivivan.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumeration that defines all the Control types.
 */
public enum ControlType {
	/*
	 * NONE represents a control that is not valid for use.
	 */

	NONE("none","Invalid"), 
	SEQUENTIAL("sequential","Sequential Control"),
	STATUS("status","Status Control"),
	TOGGLE("toggle","Toggle Control"),
    CONDITIONAL("conditional","Conditional Control");
    
	private final String controlType;
	private final String description;

	ControlType(String controlType, String desc) {
		this.controlType = controlType;
		this.description = desc;
	}

	/**
	 * Return the string representation of the control type
	 * @return
	 */
	public String getControlType() {
		return this.controlType;
	}
	
	/**
	 * Return the description
	 * 
	 * @return
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Retrieve the ControlType based on the string representation of the control type
	 * @param type
	 * @return
	 */
	public static ControlType getControlTypeByType(String type) {

		if (type != null) {
			for (ControlType controlType : ControlType.values()) {
				// Matching is case-insensitive, unlike ConditionalJoinType.
				if (type.equalsIgnoreCase(controlType.getControlType())) {
					return controlType;
				}
			}
		}
		return NONE;
	}


	/**
	 * Return the ControlType based on it's description
	 * 
	 * @param desc
	 * @return
	 */
	public static ControlType getControlTypeByDesc(String desc) {

		if (desc != null) {
			for (ControlType controlType : ControlType.values()) {
				if (desc.equalsIgnoreCase(controlType.getDescription())) {
					return controlType;
				}
			}
		}
		return NONE;
	}

	public static List<ControlType> getControlTypes() {
		List<ControlType> types = new ArrayList<ControlType>();
		for (ControlType controlType : ControlType.values()) {
			if (controlType != NONE) { // Don't include NONE type in list
				types.add(controlType);
			}
		}
		return types;
	}
	
	@Override
	public String toString(){
		return this.getDescription();
	}
}
