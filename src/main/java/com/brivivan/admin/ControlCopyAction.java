/*
 * Copies a stored control together with its commands and state determiners, then redirects to the
 * success path with the new control's id. The copy is inserted first to get its id; each command
 * is then inserted as a new row and linked to the copy in the source's order, and each determiner
 * is inserted against the new id. The state command id is remapped from the source's command to
 * its copy before the reload notice is sent.
 */
package com.brivivan.admin;

import com.brivivan.common.Command;
import com.brivivan.common.StateDeterminer;
import com.brivivan.controls.Control;
import com.brivivan.controls.ControlCommand;
import com.brivivan.controls.ControlFactory;
import com.brivivan.controls.EmptyControl;
import com.brivivan.db.sql.CommandMapDao;
import com.brivivan.db.sql.ControlCommandMapDao;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.DeterminerMapDao;
import com.brivivan.util.BrivivanUtils;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ControlCopyAction extends BaseAction {
	/** Constructor */
	public ControlCopyAction() {
		super(Logger.getLogger(ControlCopyAction.class));
	}

	@Override
	protected ActionForward copy( ActionMapping mapping, DynaActionForm dynaActionForm, HttpServletRequest request )
			throws SQLException, Exception {
		log.debug("Retrieve - Enter");
		
		Integer controlId = (Integer)dynaActionForm.get("controlId");
		// Falls back to the controlId request attribute, and forwards to failure when neither is
		// set.
		if (controlId == null) {
			controlId = (Integer)request.getAttribute("controlId");
			if (controlId == null) {
				log.debug("Control ID is null");
				return mapping.findForward("failure");
			}
		}

		ControlCommandMapDao controlCommandDao = new ControlCommandMapDao();
		ControlMapDao controlDao = new ControlMapDao();
		DeterminerMapDao determinerDao = new DeterminerMapDao();
		CommandMapDao commandDao = new CommandMapDao();
		List<Command> commands = commandDao.getCommandsByControl(controlId);
		Control control = controlDao.getControl(controlId);

		EmptyControl emptyControl = new EmptyControl();
		BeanUtils.copyProperties(emptyControl, control);
		emptyControl.setStateCommandId(control.getStateCommandId());
		// The source's properties go through an EmptyControl so ControlFactory builds the new
		// Control from them as create does.
		Control newControl = ControlFactory.createControl(emptyControl);
		//clear out this value, we'll reset it below if needed
		newControl.setStateCommandId(0);
		
		newControl.setId(controlDao.insertControl(newControl));

		// Sort orders run 1, 2, 3 and on, in the order getCommandsByControl returned the commands.
		int i = 1;
		for (Command command : commands) {
			Command newCommand = new Command();
			BeanUtils.copyProperties(newCommand, command);
			newCommand.setCommandId(commandDao.insertCommand(newCommand));
			// Example: if the source's state command is 12 and its copy gets id 40, the new
			// control is updated to point at 40, not at the source's command.
			if (command.getCommandId() == control.getStateCommandId()) {
				newControl.setStateCommandId(newCommand.getCommandId());
				controlDao.updateControl(newControl);
			}
			ControlCommand controlCommand = new ControlCommand(newControl.getId(), newCommand.getCommandId());
			controlCommand.setSortOrder(i);
			controlCommandDao.insertControlCommand(controlCommand);
			i++;
		}
		
		List<StateDeterminer> determiners = determinerDao.getControlDeterminers(controlId);
		for (StateDeterminer determiner : determiners) {
			// insertDeterminer is given the copy's id, so each determiner row belongs to the new
			// control.
			int determinerId = determinerDao.insertDeterminer( determiner, newControl.getId());
			log.debug("created deteminer with key: " + determinerId);
		}

		request.getSession().setAttribute("nameselect", "yes");
		// hook to notify the brivivan server of a new control
		BrivivanUtils.sendToBrivivanServerControlReload(newControl.getId());
		ActionForward forward = mapping.findForward("success");
		StringBuffer path = new StringBuffer(forward.getPath());
		path.append("?controlId="+newControl.getId());
		// Returned as a redirect to the success path plus controlId and the new id, so the browser
		// requests that page itself.
		return new ActionForward(path.toString(), true);
	}

}
