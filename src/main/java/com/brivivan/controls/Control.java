/*
 * Abstract base for controls that adds, to the stored control fields, the means to send commands
 * to the server. Subclasses implement execControl and send each command through sendMsg. sendMsg
 * pauses first when the command text starts with DELAY, then forwards the command id and value.
 * execControlState sends the control's single state command, forcing lockstep on it when the
 * control asks. Controls order by name.
 */
package com.brivivan.controls;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.common.Command;
import com.brivivan.server.ServerDbUtil;
import com.brivivan.util.BrivivanUtils;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Base class for all Control types.
 * 
 */
public abstract class Control extends ControlBase implements
		Comparable<Control> {

	private static final Logger log = Logger.getLogger(Control.class);

	private final static String COMMAND_DELAY = "DELAY";

    /**
     * Loaded once when the class initialises. A missing controlMessages bundle makes class
     * initialisation fail.
     */
    protected static ResourceBundle messages = ResourceBundle.getBundle("controlMessages");

	/**
	 * Executes control from the server
	 */
	public abstract void execControl(String value);

	public Control() {
		super();
	}

	public Control(ControlBase base) {
		super(base);
	}

	public Control(String name, ControlType controlType) {
		super(name, controlType);
	}

	/**
	 * Runs only when stateCommandId is positive. The command lookup may return null, and then
	 * nothing is sent.
	 */
	public void execControlState() {
		log.debug("execControlState() - Enter");
		int cmdId = getStateCommandId();
		log.debug("stateCommandId = " + cmdId);
		if (cmdId > 0) {
			Command command = ServerDbUtil.getCommand(cmdId);

			// Override the command's lockstep setting when requested
			if (isForceLockstep() && (command != null)) {
				command.setLockstep(true);
			}

			sendMsg(command, null);
		} else {
			log.debug("No StateCommand for Control(" + getName() + ")");
		}

		log.debug("execControlState() - Exit");
	}

	protected void sendMsg(Command command, String value) {
		if (command != null) {

			// Check for COMMAND_DELAY directive
			String cmd = command.getCommand().toUpperCase();
			// The check ignores case because the command text was uppercased first. A DELAY
			// command is still sent to the server after the pause.
			if (cmd.startsWith(COMMAND_DELAY)) {
				doDelayCommand(cmd);
			}


			BrivivanUtils.sendToBrivivanServerCommand(command.getCommandId(), value);
		}
	}

	/**
	 * Reads the number after the last space. "DELAY 1000" pauses 1000 ms, and "DELAY" with no
	 * space does nothing. "DELAY X" logs an error, and a value of 0 or less skips the pause. The
	 * return value is always true.
	 */
	private boolean doDelayCommand(String cmd) {
		log.debug("Delay command found");
		// DELAY 1000
		int lastIndex = cmd.lastIndexOf(' ');
		if (lastIndex >= 0) {
			try {
				int numMilli = Integer.parseInt(cmd.substring(lastIndex + 1));
				if (numMilli > 0) {
					log.debug("Pausing (" + numMilli + " msec) ...");
					try {
						Thread.sleep(numMilli);
					} catch (InterruptedException ie) {
						// Do nothing...
					}
				}
			} catch (NumberFormatException nfe) {
				log.error("Invalid DELAY value specified.");
			}
		}
		return true;
	}

	/**
	 * Orders controls by name
	 */
	@Override
	public int compareTo(Control controlBase) {

		String name = this.getName();

		if (name == null) {
			name = "";
		}

		// ControlBase.setName turns null into an empty string, so names compare with
		// case-sensitive String ordering.
		return (name.compareTo(controlBase.getName()));
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("Control:  " + BrivivanProperties.LINEFEED)
				.append("    control type:                                  "
						+ super.getControlType() + BrivivanProperties.LINEFEED)
				.append("              id:                                  "
						+ super.getId() + BrivivanProperties.LINEFEED)
				.append("            name:                                  "
						+ super.getName() + BrivivanProperties.LINEFEED)
				.append("  stateCommandId:                                  "
						+ super.getStateCommandId() + BrivivanProperties.LINEFEED)
				.append("stateCommandName:                                  "
						+ super.getStateCommandName() + BrivivanProperties.LINEFEED);
		return buff.toString();
	}
}
