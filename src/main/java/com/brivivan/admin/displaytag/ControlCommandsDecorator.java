/*
 * Renders each command row's sort order as a six-wide text input bound to
 * commandList[rowIndex].sortOrder.
 */
package com.brivivan.admin.displaytag;

import com.brivivan.common.Command;

import org.displaytag.decorator.TableDecorator;

public class ControlCommandsDecorator extends TableDecorator {
	
	public Object getSortOrder() { 
		Command cmd = (Command)getCurrentRowObject();
		return new OrderInputField("commandList", "sortOrder", this.getListIndex(), cmd.getSortOrder());
	}
}
