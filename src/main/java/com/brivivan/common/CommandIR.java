package com.brivivan.common;

import org.apache.log4j.Logger;

/**
 * CommandIR
 * 
 * This class handles careful processing when an IR command is encountered
 * including IR end and stop complete.
 *
 */
public class CommandIR {
	
	private static final Logger log = Logger.getLogger(CommandIR.class);

	/** Indicates a complete send IR process.*/
	private static final String IR_COMPLETE = "completeir";
	/** Sends the provided IR codes out*/
	private static final String IR_SENDIR = "sendir";
	/** Stops the IR Send process */
	private static final String IR_STOPIR = "stopir";
	
	private CommandIR () {
	}
	
	/**
	 * Is this a sendIR command?
	 * @param cmd the command to interrogate
	 * @return true if sendIR command.
	 */
	public static boolean isSendIRCommand(String cmd) {
		// Case-insensitive substring match, so any command containing "sendir" counts.
		if (cmd != null && (cmd.toLowerCase().indexOf(IR_SENDIR) > -1)) {
			log.debug("sendir command");
			return true;
		}
		return false;
	}

	/**
	 * Is this a stopIR command?
	 * @param cmd the command to interrogate
	 * @return true if stopIR command.
	 */
	public static boolean isStopIRCommand(String cmd) {
		if (cmd != null && (cmd.toLowerCase().indexOf(IR_STOPIR) > -1)) {
			log.debug("stopir command");
			return true;
		}
		return false;
	}

	/**
	 * True when the device response contains "completeir" in any case.
	 */
	public static boolean isIRCompleteResponse(String response) {
		if (response != null && (response.toLowerCase().indexOf(IR_COMPLETE) > -1)) {
			log.debug("completeir command");
			return true;
		}
		return false;
	}
}
