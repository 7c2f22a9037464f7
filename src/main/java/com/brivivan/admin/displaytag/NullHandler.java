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
	 * Maps the literal "None" to "default"; a null value renders as an empty cell.
	 */
	public String decorate(Object value) {
		//		 Handle special for command value for "None".
		if ("None".equals(value)) {
			return "default";
		} else {
			return value == null ? "" : value.toString();
		}
	}
}
