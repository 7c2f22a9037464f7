package com.brivivan.admin.displaytag;

import com.brivivan.view.DisplayObject;

import org.displaytag.decorator.TableDecorator;

/**
 * ViewNavigatorListDecorator
 * 
 * This class supports the decorator table functionality for rendering elements and comparing them.
 * 
 * @see TextInputField
 * @see MappedPropertyTextInput
 *
 */
public class ViewNavigatorListDecorator extends TableDecorator {
	
	/**
	 * Keyed by display object id so each edited order maps back to its object regardless of row
	 * position.
	 */
	public Object getDisplayOrder() { 
		DisplayObject dObj = (DisplayObject)getCurrentRowObject();
		return new MappedPropertyTextInput("do_displayOrders", new Integer(dObj.getId()), 
				new Integer(dObj.getDisplayOrder()), 6);
	}
	
	/**
	 * No size is passed, so the name field renders with the browser default width.
	 */
	public Object getName() { 
		DisplayObject dObj = (DisplayObject)getCurrentRowObject();
		return new MappedPropertyTextInput("do_names", new Integer(dObj.getId()), 
				dObj.getName());
	}
	
}
