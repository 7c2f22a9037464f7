/*
 * A status-only control: executing it does nothing, while a state request sends one command to the
 * device side. The command is the configured state command when its id is positive, otherwise the
 * first command stored for this control, and it is optionally forced to lockstep before going
 * through the inherited sendMsg. getDisplayState reports the graphic state, mapping "unknown" to
 * "0".
 */
package com.brivivan.controls;

import com.brivivan.common.Command;
import com.brivivan.server.ServerDbUtil;
import com.brivivan.state.ControlState;

import java.util.List;

import org.apache.log4j.Logger;

public class StatusControl extends Control
{
	private static final Logger log = Logger.getLogger(StatusControl.class);

	public StatusControl()
	{
		super();
	}

	public StatusControl(ControlBase base)
	{
		super(base);
	}

	public StatusControl(String name)
	{
		super(name, ControlType.STATUS);
	}

	public String getDisplayState()
	{
		String state = ControlState.getControlGraphicState(getId());

		// Compared ignoring case, so "UNKNOWN" also becomes "0"; every other state string is
		// returned unchanged.
		if (state.equalsIgnoreCase("unknown"))
			return "0";

		return state;
	}

	@Override
	public void execControl(String data)
	{
		// StatusControls cannot be executed...
	}

	@Override
	public void execControlState()
	{
		log.debug("execControlState(String) - Enter");

		// An id of zero or below means no state command is configured, so the control's command
		// list is used instead.
		int commandId = getStateCommandId();
		Command stateCmd = null;

		// use the configured state command if there is one
		if (commandId > 0)
			{
				stateCmd = ServerDbUtil.getCommand(commandId);
			}
		else
			{
				// if no suitable command found, run the first one
				List<Command> cmds = ServerDbUtil.getCommandsForControl(getId());
				log.debug("Commands size: " + cmds.size());

				if (!cmds.isEmpty())
					stateCmd = cmds.get(0);
			}

		// Null when the id lookup returns nothing or the control has no commands; then only an
		// error is logged and nothing is sent.
		if (stateCmd != null)
			{
				if (isForceLockstep())
					stateCmd.setLockstep(true);

				// No data accompanies a state request, so null is passed as the message data.
				super.sendMsg(stateCmd, null);
			}
		else
			log.error("execControlState(String) - Command is null.");
	}
}
