package com.brivivan.admin.displaytag;

/**
 * OrderInputField
 * 
 * This class supports the decorator table functionality for rendering elements and comparing them.
 *
 */
class OrderInputField extends TextInputField {

	/**
	 * Fixes the field width at 6 characters for order numbers.
	 */
	OrderInputField(String listName, String fieldName, int index, int order) {
		super(listName, fieldName, index, new Integer(order), 6);
	}
}
