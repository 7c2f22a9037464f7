package com.brivivan.common;

import org.apache.log4j.Logger;

/**
 * CommandFunctionTranslator - processes commands to find a command function 
 * and appropriately translate the command based on its requirements.  
 * 
 * @see CommandHex
 * @see CommandX10
 *
 */
public class CommandFunctionTranslator {
	
	private static final Logger log = Logger.getLogger(CommandFunctionTranslator.class);

	/** Command function to indicate the translator should process X10 commands. */
	private static final String X10 = "(X10)";
	/** Command function to indicate the translator should process HEX commands. */
	private static final String HEX = "(HEX)";
	
	static final String INVALID_COMMAND = "Invalid";
	
	private String function = null;
	private String command = null;
	
	/**
	 * @param command the command to set.  The command could contain a function to 
	 *  be executed.  A command function example:<br>
	 *  &#058&#045<b>(X10)</b>Light off&#046&#032<i>- The command functions will 
	 *  have () around the function name.  The command would follow after a space.</i>
	 *  <p>Special functions:</p><pre>
	 *   <b>(X10)</b> = X10 commands<br>
	 *   <b>(HEX)</b> = Hexadecimal formatted commands
	 *   </pre>
	 */
	public CommandFunctionTranslator(String command) {
		this.setCommand(command);
		init(command);
	}

	/**
	 * Initialize the processor with supplied command function and command. 
	 * @param cmd
	 */
	private void init(String cmd) {
		if (cmd != null && cmd.length() > 0) {
			int functionOpenIndex = cmd.indexOf('(');
			// Only a leading (NAME) is a function; parentheses later in a plain command stay in it.
			if (functionOpenIndex != -1 && cmd.trim().startsWith("(")) {
				int functionCloseIndex = cmd.indexOf(')', functionOpenIndex+1);
				if (functionCloseIndex != -1) {
					functionCloseIndex++;
					this.setFunction(cmd.substring(functionOpenIndex, functionCloseIndex));
					this.setCommand(cmd.substring(functionCloseIndex).trim());
					
					log.debug("Found function--> " + this.getFunction());
					log.debug("Found function command--> " + this.getCommand());
				}
			}
		}
	}

	/**
	 * Process a command function and translate the specified command accordingly.
	 * If no function is found then the original command will be returned.
	 * 
	 * @return translated command or original if no function was found or supported.
	 */
	public String process() {
		// Function names match case-insensitively; a null function matches neither branch.
		if (X10.equalsIgnoreCase(this.getFunction())) {
			
			// Process X10 command.
			String x10Command =  CommandX10.parse(this.getCommand());
			if (x10Command == null)
				x10Command = CommandFunctionTranslator.INVALID_COMMAND;
			return x10Command;
			
		} else if (HEX.equalsIgnoreCase(this.getFunction())) {
			
			// The command is passed on and handled by the rest of the system as 
			// a string.
			return this.getFunction() + this.getCommand();
		}
		
		// Unsupported or no command function, just return the command, if one.
		return this.command;
	}

	/**
	 * @return the function
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * @param function the function to set
	 */
	private void setFunction(String function) {
		this.function = function;
	}

	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * @param command the command to set
	 */
	private void setCommand(String command) {
		this.command = command;
	}
}
