/*
 * Renders each command row's sort order as a six-wide text input, keyed by the command's
 * uniqueCtrlId in the commandsDisplayOrder map.
 */
package com.brivivan.admin.displaytag;

import com.brivivan.common.Command;

import org.displaytag.decorator.TableDecorator;

public class CommandListDecorator extends TableDecorator {
	
	public Object getSortOrder() { 
		Command cmd = (Command)getCurrentRowObject();
		return new MappedPropertyTextInput("commandsDisplayOrder", new Integer(cmd.getUniqueCtrlId()), 
				new Integer(cmd.getSortOrder()), 6);
	}
}
