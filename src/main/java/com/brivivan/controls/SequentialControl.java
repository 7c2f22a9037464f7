package com.brivivan.controls;

import com.brivivan.common.Command;
import com.brivivan.server.ServerDbUtil;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Control class that executes a sequence of commands with optional pause
 * between command groupings.  
 */
public class SequentialControl extends Control {

    private static final Logger log = Logger.getLogger(SequentialControl.class);

    public SequentialControl() {
	super();
    }

    public SequentialControl(ControlBase base) {
	super(base);
    }

    public SequentialControl(String name) {
	super(name, ControlType.SEQUENTIAL);
    }

    /**
	 * Executes the sequence of Commands that make up this sequential
	 * control
	 * 
	 */
    @Override
    public void execControl(String value) {

    List<Command> commandList = ServerDbUtil.getCommandsForControl(super.getId());  
    
    // Uses Command's natural ordering, so the sequence runs in that order and any DELAY sleeps
    // between steps.
    Collections.sort(commandList);

	for (Command command : commandList) {
        if (command != null) {
            // Don't process StateCommand... This is a sequential control...
            if(getStateCommandId() != command.getCommandId()){
        	    log.debug("Sequential Control: exectuing --> " + command);
                sendMsg(command, value);
            }
        } else {
            log.error("execControl(String) - Command is null.");
        }
    }
	
    }
}
