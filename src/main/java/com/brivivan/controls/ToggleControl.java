/*
 * A control that alternates between the first two non-state commands stored for it on each
 * execution. It keeps the id of the last command sent in currentCommandId, starting at -1. While
 * that id is unknown, it guesses it by matching the current control state against the two command
 * names. With fewer than two commands, it sends whichever command exists.
 */
package com.brivivan.controls;

import com.brivivan.common.Command;
import com.brivivan.server.ServerDbUtil;
import com.brivivan.state.ControlState;

import java.util.List;

import org.apache.log4j.Logger;

public class ToggleControl extends Control
{
	private static final Logger log = Logger.getLogger(ToggleControl.class);

	/**
	 * Any value below 1 counts as unknown and triggers derivation from the stored state in
	 * execControl.
	 */
	private int currentCommandId = -1;

	public ToggleControl()
	{
		super();
	}

	public ToggleControl(ControlBase base)
	{
		super(base);
	}

	public ToggleControl(String name)
	{
		super(name, ControlType.TOGGLE);
	}

	public int getCurrentCommandId()
	{
		return currentCommandId;
	}

	public void setCurrentCommandId(int currentCommandId)
	{
		this.currentCommandId = currentCommandId;
	}

	@Override
	public void execControl(String data)
	{
		log.debug("execControl(String) - Enter");

		Command cmd1 = null;
		Command cmd2 = null;
		Command cmd = null;

		/* get commands for controls */
		List<Command> cmds = ServerDbUtil.getCommandsForControl(super.getId());

		// remove the state command from the command list
		// to prevent confusion with executing commands for this control
		for (int i = 0; i < cmds.size(); i++)
			{
				Command c = cmds.get(i);

				if (c.getCommandId() == getStateCommandId())
					{
						cmds.remove(i);
						break;
					}
			}

		// get current state
		String state = ControlState.getControlState(getId());

		log.debug("Commands size: " + cmds.size());
		log.debug("Current Command ID: " + getCurrentCommandId());

		if (cmds.size() > 0)
			cmd1      = cmds.get(0);
		
		if (cmds.size() > 1)
			cmd2      = cmds.get(1);

		if ((cmd1 != null) && (cmd2 != null))
			{
				log.debug("Command1 Name: " + cmd1.getName());
				log.debug("Command2 Name: " + cmd2.getName());
				log.debug("State: " + state);

				// If the current command id has not been set, then attempt to derive it from the current state.
				if (getCurrentCommandId() < 1)
					{
						// Case-insensitive substring match, e.g. state "on" matches a command
						// named "Light On"; cmd1 is checked first, and if neither matches the id
						// stays unknown.
						if (cmd1.getName().toLowerCase().indexOf(state.toLowerCase()) > -1)
							{
								setCurrentCommandId(cmd1.getCommandId());
								log.debug("MATCHED TO Command1 (" + cmd1.getName() + ")");
							}
						else if (cmd2.getName().toLowerCase().indexOf(state.toLowerCase()) > -1)
							{
								setCurrentCommandId(cmd2.getCommandId());
								log.debug("MATCHED TO Command2 (" + cmd2.getName() + ")");
							}
					}

				// Any id other than cmd1's, including an unknown one, leads to sending cmd1, so an
				// unmatched first toggle always starts with cmd1.
				if (getCurrentCommandId() == cmd1.getCommandId())
					{
						log.debug("Send Command2");

						cmd = cmd2;
						sendMsg(cmd, data);
						setCurrentCommandId(cmd.getCommandId());
					}
				else
					{
						log.debug("Send Command1");

						cmd = cmd1;
						sendMsg(cmd, data);
						setCurrentCommandId(cmd.getCommandId());
					}

				log.debug("execControl(String) - Exit");
				return;
			}

		// As a failsafe, just execute the first one
		if (cmd1 != null)
			sendMsg(cmd1, data);
		else
			sendMsg(cmd2, data);
	}
}
