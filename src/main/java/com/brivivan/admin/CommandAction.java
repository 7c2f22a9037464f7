/*
 * Struts handlers for command records. Each handler reads a DynaActionForm or request parameters,
 * builds a new DAO for the call, stores the results as request attributes and returns a named
 * forward. Creating a command uses a token: newForm saves it, and create checks and resets it, so
 * a form posted a second time goes to "invalidToken". listFull adds sort state, A-to-Z links, page
 * counts and a paged category list, while list returns the plain list. process serves the "test"
 * mapping by sending a command to the server. The only instance state is the inherited logger.
 */
package com.brivivan.admin;

import com.brivivan.common.Command;
import com.brivivan.common.XCategory;
import com.brivivan.controls.ControlCommand;
import com.brivivan.db.sql.CategoryMapDao;
import com.brivivan.db.sql.CommandMapDao;
import com.brivivan.db.sql.ControlCommandMapDao;
import com.brivivan.db.sql.HardwareMapDao;
import com.brivivan.hardware.Hardware;
import com.brivivan.util.BrivivanUtils;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Struts actions for command records. A single instance serves concurrent requests.
 */
public final class CommandAction extends BaseAction {

	public CommandAction() {
		super(Logger.getLogger(CommandAction.class));
	}

	/**
	 * Used to add set of command to a control
	 * 
	 * @throws SQLException
	 */
	@Override
	protected ActionForward add(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) throws SQLException {
		log.debug("*** executing copy action block ***");
		// Each entry of IDs is parsed with Integer.parseInt as the loop reaches it, so a
		// non-numeric id throws midway, after the earlier rows have been inserted.
		int controlId = (Integer) form.get("controlId");
		String selIds[] = (String[]) form.get("IDs");
		int count = 0;
		int result = 0;
		ControlCommandMapDao controlCommandMapDao = new ControlCommandMapDao();
        for( ;count<selIds.length; count++) {
			// result is overwritten on each pass, so the ajax response carries only the last
			// insert's return value; with an empty IDs array it stays 0.
			result = controlCommandMapDao.insertControlCommand(new ControlCommand(controlId, Integer.parseInt(selIds[count])));
		}
		// Any "ajax" parameter, even an empty one, selects the ajax forward; without it the plain
		// success forward is used and result is discarded.
		if(request.getParameter("ajax") == null) return mapping.findForward("success");
		request.setAttribute("ajaxResponse", result);
		return mapping.findForward("successAjax");
	}

	/**
	 * Used to save a new Command
	 * 
	 * @throws Exception
	 */
	@Override
	protected ActionForward create(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) throws SQLException,
			Exception {
		log.debug("Create - Enter");
		// The token saved by newForm must match. On a mismatch a global "errors.token" error is
		// saved and nothing is inserted.
		if (!isTokenValid(request, mapping)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.token"));
			saveErrors(request, errors);
			return mapping.findForward("invalidToken");
		}
		// The token is reset before the insert, so posting the same form again fails the check
		// even if this insert throws.
		resetToken(request, mapping);
		Command command = new Command();
		// BeanUtils.populate copies the form map entries onto the Command properties of the same
		// name.
		BeanUtils.populate(command, form.getMap());
		int commandId = new CommandMapDao().insertCommand(command);
		command.setCommandId(commandId);
		// The new id is stored as a request attribute so that retrieve can fall back to it when
		// the form carries no commandId.
		request.setAttribute("commandId", new Integer(commandId));
		log.debug("Create - Exit");
		return mapping.findForward("success");
	}

	/**
	 * Used to delete an existing Command
	 * 
	 * @throws SQLException
	 */
	@Override
	protected ActionForward delete(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) throws SQLException {
		// Delete reads the form field "id", not "commandId" as the other handlers do.
		Integer commandId = (Integer) form.get("id");
		new CommandMapDao().deleteCommand(commandId);
		return mapping.findForward("success");
	}

	/**
	 * Used to get all the commands with their conditional search
	 */
	@Override
	protected ActionForward listFull(ActionMapping mapping,
			DynaActionForm form, HttpServletRequest request) {

		log.debug("...entering list/all processing block...");

		// A filter above 0 lists one category; 0 or below lists all commands. searchText is used
		// only in the unfiltered branch.
		int filter = (Integer)form.get("filter");
		String letter = BrivivanUtils.getNotNullString(request.getParameter("letter"));
		String searchText = BrivivanUtils.getNotNullString(request.getParameter("searchText"));
		String alastColumn = BrivivanUtils.getNotNullString(request.getParameter("lastColumn"));
		String acolumn = BrivivanUtils.getNotNullString(request.getParameter("column"));
		int column = BrivivanUtils.convertStringToInt(acolumn,0);
		String order = BrivivanUtils.getNotNullString(request.getParameter("order"));
		// Sort toggle: order defaults to asc and restarts at asc when a new column is clicked.
		// Example: column=2, lastColumn=2, order=asc keeps asc; column=3 after lastColumn=2 forces
		// asc.
		if("".equals(order)) order = "asc";
		if(!alastColumn.equals(acolumn)) order = "asc";
		String lastOrder = "asc".equals(order) ? "desc" : "asc";

		request.setAttribute("letter", letter);
		request.setAttribute("searchText", searchText);
		request.setAttribute("column", column);
		// The two attributes are swapped: "order" carries the order for the next click on the same
		// column, and "lastOrder" the order just applied.
		request.setAttribute("order", lastOrder);
		request.setAttribute("lastOrder", order);
		request.setAttribute("lastColumn", column);

		generateAToZ(request);

		CommandMapDao commandMapDao = new CommandMapDao();
		List<Command> commandList;
		if (filter > 0) {
			commandList = commandMapDao.getCommandsByCategoryNew(filter, letter, column, order);
		} else {
			commandList = commandMapDao.getCommandListNew(letter, searchText, column, order);
		}

		// totalGroups is counted on the full list before any paging, in pages of LIST_SIZE.
		int tGroups = getGroupsNumber(commandList, BrivivanProperties.LIST_SIZE);
		request.setAttribute("totalGroups", tGroups);
		// The list is cut to the requested group only when "filteredList" is present; otherwise
		// the whole list is sent.
		if (request.getParameter("filteredList") != null) {
			commandList = getGroupList(request, commandList);
		}

		request.setAttribute("commandList", commandList);
		setGroupedCategoriesRequest(request);
		
		log.debug("...exiting list/all processing block...");
		return mapping.findForward("success");
	}

	@Override
	protected ActionForward list(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) {

		log.debug("...entering list/all processing block...");

		// Same category rule as listFull, without sorting, search or paging.
		int filter = (Integer)form.get("filter");
		List<Command> commandList;
		CommandMapDao commandMapDao = new CommandMapDao();
		if (filter > 0) {
			commandList = commandMapDao.getCommandsByCategory(filter);
		} else {
			commandList = commandMapDao.getCommandList();
		}

		request.setAttribute("commandList", commandList);

		log.debug("...exiting list/all processing block...");
		return mapping.findForward("success");
	}

	/**
	 * Used to Create a new command.
	 */
	@Override
	protected ActionForward newForm(ActionMapping mapping, 
			DynaActionForm form, 
			HttpServletRequest request) {
		log.debug("New - Enter");
		// The token saved here is the one create checks with isTokenValid.
		saveToken(request, mapping);
		// false leaves out the "All" entry, so only real categories are offered.
		setCategoriesRequest(request, false);
		request.setAttribute("devices", this.getHardwareList());
		log.debug("New - Exit");
		return mapping.findForward("success");
	}

	/**
	 * Used to Retrieve a command.
	 */

	@Override
	protected ActionForward retrieve(ActionMapping mapping, 
			DynaActionForm form, 
			HttpServletRequest request) {

		log.debug("Retrieve - Enter");
		// The id is looked up first in the form and then in the request attribute set by create.
		// If neither has one, the handler returns a failure with a global error.
		Integer commandId = (Integer) form.get("commandId");
		if (commandId == null) {
			commandId = (Integer) request.getAttribute("commandId");
			if (commandId == null) {
				log.debug("...command id is null...");
				ActionErrors actionErrors = new ActionErrors();
				actionErrors.add(ActionErrors.GLOBAL_ERROR,
						new ActionError("No Command ID Found"));
				saveErrors(request, actionErrors);
				return mapping.findForward("failure");
			}
		}
		log.debug("commandId = " + commandId);

		CommandMapDao commandMapDao = new CommandMapDao();
		Command command = commandMapDao.getCommand(commandId);
		// The command is stored under the mapping's form name so the view can read it as the bean.
		request.setAttribute(mapping.getName(), command);
		setCategoriesRequest(request, false);
		request.setAttribute("devices", this.getHardwareList());

		log.debug("Retrieve - Exit");
		return mapping.findForward("success");
	}

	@Override
	protected ActionForward process(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The forward defaults to failure; only the mapping parameter "test" leads to success.
		ActionForward fwd = mapping.findForward("failure");
		if ("test".equals(mapping.getParameter())) {
			log.debug("Test - Enter");
			DynaActionForm dynForm = (DynaActionForm) form;
			Integer commandId = (Integer) dynForm.get("commandId");
			String testValue = (String)dynForm.get("value");
			// A null commandId returns before anything is sent.
			if (commandId == null) {
				return mapping.findForward("failure");
			}
			// Send command to test.
			BrivivanUtils.sendToBrivivanServerCommand(commandId.intValue(), testValue);
			log.debug("Test - Exit");
			fwd = mapping.findForward("success");
		}
		return fwd;
	}

	/**
	 * Used to update a command into the database.
	 * 
	 * @throws Exception
	 * @return true if succeed
	 */
	@Override
	protected boolean update(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) throws SQLException, Exception {
		log.debug("Update - Enter");
		Integer commandId = (Integer) form.get("commandId");
		CommandMapDao commandMapDao = new CommandMapDao();
		// The stored command is loaded first, so any property with no matching form field keeps
		// its stored value after populate.
		Command command = commandMapDao.getCommand(commandId);
		BeanUtils.populate(command, form.getMap());
 
		commandMapDao.updateCommand(command);
		log.debug("Update - Exit");
		// The method returns true whenever no exception is thrown; failures surface only as
		// exceptions.
		return true;
	}

	/**
	 * Util method to set the Categories to the request
	 * 
	 * @param request
	 *            the current request
	 * @param add
	 *            a general category should be added true add the default
	 *            category
	 */
	private void setCategoriesRequest(HttpServletRequest request, boolean add) {
		// With add true, "All" is inserted at index 0 of the list the DAO returned, so that list
		// must accept insertion.
		List<XCategory> categories = getCategoriesSorted();
		if (add) {
			categories.add(0,
					XCategory.createDefaultDisplayCategory("All"));
		}
		request.setAttribute("categories", categories);
	}

	private void setGroupedCategoriesRequest(HttpServletRequest request) {
		int NumGroupedCategory = BrivivanProperties.GROUP_SIZE;
		List<XCategory> categories = getCategoriesSorted();

		// "All" is inserted before paging, so it takes a slot in the first group and counts toward
		// tGroups.
		categories.add(0, XCategory
				.createDefaultDisplayCategory("All"));
		// The group number is read with 1 as the fallback.
		int group = BrivivanUtils.convertStringToInt(request.getParameter("group"), 1);
		int tGroups = getGroupsNumber(categories, NumGroupedCategory);

		// Example: with tGroups=3 and group=3, prev=2 is set and next is not; with group=1 only
		// next=2 is set.
		if (group > 1) {
			request.setAttribute("prev", group - 1);
		}

		if (group < tGroups && tGroups > 0) {
			request.setAttribute("next", group + 1);
		}

		request.setAttribute("group", group);
		// Only the slice for the current group of GROUP_SIZE categories reaches the view.
		request.setAttribute("categories", getGroup(categories,
				NumGroupedCategory, group));
	}

	private List<XCategory> getCategoriesSorted() {
		CategoryMapDao categoryMapperDAO = new CategoryMapDao();
		return categoryMapperDAO.getCategoryList();
	}

	private List<Hardware> getHardwareList() {
		HardwareMapDao hardwareMapDAO = new HardwareMapDao();
		return hardwareMapDAO.getHardwareList();
	}

}
