/*
 * Runs a chain of conditions stored for this control and, when the chain holds, executes another
 * control. execControl loads the control's group items and sorts them by sortOrder. It evaluates
 * each item's comparator, either against another control's current state or against the item's
 * value alone, and folds the results left to right with each item's join type. main is a
 * standalone run that configures the database driver from conf/db.properties in test mode and
 * executes one control through the server.
 */
package com.brivivan.controls;

import com.brivivan.server.ServerDbUtil;
import com.brivivan.server.ServiceLocator;
import com.brivivan.server.BrivivanServer;
import com.brivivan.state.ControlState;
import com.brivivan.util.GroupLogicComparator;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ConditionalControl extends Control {

    private static final Logger log = Logger.getLogger(ConditionalControl.class);

    public ConditionalControl() {
	super();
    }

    public ConditionalControl(ControlBase base) {
	super(base);
    }

    public ConditionalControl(String name) {
	super(name, ControlType.CONDITIONAL);
    }

    private void showConditionalControls(List<ControlGroupItem> displayList) {
	log.debug("Init showConditionalControl");
	for (ControlGroupItem c : displayList) {
	    log.debug(" " + c.toString());
	}
	log.debug("End showConditionalControl");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brivivan.controls.Control#execControl(java.lang.String)
     */
    @Override
    public void execControl(String value) {
	log.debug("Init execControl");
	List<ControlGroupItem> controlGroupItems = ServerDbUtil.getControlGroupItemList(super.getId());

	// Sorting by sortOrder fixes the order in which the joins are applied, which matters because
	// the fold runs left to right with no precedence.
	Collections.sort(controlGroupItems);

	// Starting from true means a first item joined with AND yields its own evaluation, while a
	// first item joined with OR yields true whatever it evaluates to.
	boolean result=true;
	boolean evaluation=true;
	for (ControlGroupItem item : controlGroupItems) {
	    GroupLogicComparator logicCompare = item.getComparator();

	    int stateControlId = item.getStateControlId();
	    if (stateControlId > 0) {

		evaluation = logicCompare.eval(ControlState.getControlState(stateControlId), item.getCompValue());
	    } else {
		evaluation = logicCompare.eval(item.getCompValue());
	    }
	    result = item.getJoinType().eval(result, evaluation);
	    // Conditional statement is false and no later item joins with OR. stop processing.
	    if (!result && controlGroupItems.subList(controlGroupItems.indexOf(item) + 1, controlGroupItems.size()).stream()
		    .noneMatch(later -> later.getJoinType() == ConditionalJoinType.OR)) {
		// Example: with items true AND, false AND, true AND, the result turns false at the second
		// item and the third is never evaluated. If the third used OR, it would still run and
		// could turn the result back to true.
		break;
	    }
	}

	if (result) {
	    int controlId = this.getExecControlId();
	    // An execControlId of 0 or less means there is no target. Otherwise the target is looked
	    // up and run with the stored exeControlValue.
	    if (controlId > 0) {
		log.debug("Conditional success. Execute ctrl " + controlId);
		Control ctrl = ServerDbUtil.getControl(this.getExecControlId());
		if (ctrl!=null) {
		    ctrl.execControl(this.getExeControlValue());
		}
	    } else {
		log.error("ExecControlId is not valid.");
	    }

	}
	log.debug("End execControl");
    }
    
    public static void main(String[] args) throws Exception {

        FileInputStream in = new FileInputStream("conf/db.properties");
    	ServiceLocator serviceLocator = ServiceLocator.getInstance();

    	serviceLocator.configureDriverManager(in);
        serviceLocator.setTestMode(true);
        
        BrivivanServer server = BrivivanServer.getInstance();
        server.execControl(348,"test");
       
}

}
