package com.brivivan.admin.displaytag;

import org.displaytag.decorator.ColumnDecorator;

/**
 * NullHandler
 * 
 * This class supports the decorator table functionality for rendering elements of a null value.
 *
 */
public class NullHandler implements ColumnDecorator {
	
	public NullHandler() {
	}

	/**
	 * Maps the literal "None" to "default"; a null value throws NullPointerException.
	 */
	public String decorate(Object value) {
		//		 Handle special for command value for "None".
		if (value.equals("None")) {
			return "default";
		} else {
			return value.toString();
		}
	}
}
