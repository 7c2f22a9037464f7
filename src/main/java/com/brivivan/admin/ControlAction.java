/*
 * Handles the admin pages for controls: creating one from a submitted form, deleting it, listing
 * controls with sorting and category filters, loading one for editing, saving edits, and unlinking
 * a command or state determiner. Each handler reads the DynaActionForm and request parameters,
 * works through the map DAOs, puts results on the request for the view and returns a named
 * forward. Handlers that change stored data finish by calling
 * BrivivanUtils.sendToBrivivanServerControlReload with the control id. create only inserts while
 * the token saved by newForm is valid, and update parses the determinerGraphicState keys that
 * retrieve writes as determiner ids.
 */
package com.brivivan.admin;

import com.brivivan.common.StateDeterminer;
import com.brivivan.controls.ConditionalControl;
import com.brivivan.controls.ConditionalJoinType;
import com.brivivan.controls.Control;
import com.brivivan.controls.ControlCommand;
import com.brivivan.controls.ControlFactory;
import com.brivivan.controls.ControlGroupItem;
import com.brivivan.controls.ControlType;
import com.brivivan.controls.EmptyControl;
import com.brivivan.db.sql.CommandMapDao;
import com.brivivan.db.sql.ControlCommandMapDao;
import com.brivivan.db.sql.ControlGroupMapDao;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.DeterminerMapDao;
import com.brivivan.util.FileUtilities;
import com.brivivan.util.GroupLogicComparator;
import com.brivivan.util.BrivivanUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public final class ControlAction extends BaseAction {
	public ControlAction() {
		super(Logger.getLogger(ControlAction.class));
	}

	/**
	 * create acts on the actual submit from the new form.
	 */
	@Override
	protected ActionForward create(
			ActionMapping mapping,
			DynaActionForm dynaActionForm,
			HttpServletRequest request
			) throws SQLException, Exception {
		log.debug("Create - Enter");
		// this if statement is here to prevent duplicate entries in the database when a user hits the browser refresh
		// button and thinks that it will just take them back in the web page history
		if( !isTokenValid(request, mapping) ) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.token"));
			saveErrors(request, errors);
			// Leaves before anything is inserted, so a resubmitted form adds no second row; the
			// errors.token message is saved for the invalidToken forward.
			return mapping.findForward("invalidToken");
		}
		// Clears the token before the insert, so another submit of the same form fails the check
		// above.
		resetToken(request, mapping);
		log.debug("...starting insert transaction...");
		EmptyControl emptyControl = new EmptyControl();
		BeanUtils.populate(emptyControl, dynaActionForm.getMap());
		// Form values are copied by property name onto an EmptyControl, and ControlFactory builds
		// the Control from it; the next line logs which class came back.
		Control control = ControlFactory.createControl(emptyControl);
		log.debug(control.getClass().toString());
		int controlId = new ControlMapDao().insertControl(control);
		control.setId(controlId);
		// insertControl returns the new row id; it goes on the control and on the request as
		// controlId, which retrieve falls back to when the form carries none.
		request.setAttribute("controlId", new Integer(controlId));
		// hook to notify the brivivan server of a new control
		BrivivanUtils.sendToBrivivanServerControlReload(controlId);
		log.debug("Create - Exit");
		return mapping.findForward("success");
	}

	@Override
	protected ActionForward delete(
			ActionMapping mapping,
			DynaActionForm dynaActionForm,
			HttpServletRequest request
			) throws SQLException {
		log.debug("Delete Action - Enter");
		// Unlike the other handlers, this one reads the id form field rather than controlId.
		Integer controlId = (Integer)dynaActionForm.get("id");
		new ControlMapDao().deleteControl(controlId);
		// hook to notify the brivivan server of a deleted control
		BrivivanUtils.sendToBrivivanServerControlReload(controlId);
		log.debug("Delete Action - Exit");
		return mapping.findForward("success");
	}

	@Override
	protected ActionForward listFull(
			ActionMapping mapping,
			DynaActionForm dynaActionForm,
			HttpServletRequest request
			) {
		log.debug("...entering list/all processing block...");
		int filter = (Integer)dynaActionForm.get("filter");
		String letter = BrivivanUtils.getNotNullString(request.getParameter("letter"));
		String searchText = BrivivanUtils.getNotNullString(request.getParameter("searchText"));
		String lastColumn = BrivivanUtils.getNotNullString(request.getParameter("lastColumn"));
		String column = BrivivanUtils.getNotNullString(request.getParameter("column"));
		String order = BrivivanUtils.getNotNullString(request.getParameter("order"));

		int colInt = BrivivanUtils.convertStringToInt(column, 0);
		if ("".equals(order)) {
			order = "asc";
		}
		if (! lastColumn.equals(column)) {
			order = "asc";
		}
		// lastOrder is the direction used for this query and order is flipped for the next header
		// click. Example: column=2, lastColumn=2, order=asc sorts ascending and hands desc to the
		// page; sending column=2, order=desc next sorts descending and hands back asc. Picking
		// column 3 after column 2, or sending no order, resets the query to asc.
		String lastOrder = order;
		order = "asc".equals(order) ? "desc" : "asc";
		request.setAttribute("letter", letter);
		request.setAttribute("searchText", searchText);
		request.setAttribute("column", colInt);
		request.setAttribute("order", order);
		request.setAttribute("lastOrder", lastOrder);
		// lastColumn is set to the current column so the next request can tell whether the same
		// header was clicked again.
		request.setAttribute("lastColumn", colInt);
		generateAToZ(request);
		ControlMapDao dao = new ControlMapDao();
		// filter 0 means all controls matched by letter and searchText; any other value is a
		// category id, and searchText is then not passed to the query.
		List<Control> controls = filter == 0 ?
				dao.getControlAjaxList(letter, searchText, colInt, lastOrder) :
					dao.getControlAjaxListByCategory(filter, letter, colInt, lastOrder);
				// The group count is taken from the whole result before the filteredList narrowing
				// below, so totalGroups counts every match, passing BrivivanProperties.LIST_SIZE.
				request.setAttribute("totalGroups", getGroupsNumber(controls, BrivivanProperties.LIST_SIZE));
				if (request.getParameter("filteredList") != null) {
					// Only when the filteredList parameter is present is the list replaced by what
					// getGroupList picks for this request.
					controls = getGroupList(request, controls);
				}
				request.setAttribute("controls", controls);
				setControlGroupedCategoriesRequest(request, filter);
				setControlCategoriesRequest(request, true);
				log.debug("...exiting list/all processing block...");
				return mapping.findForward("success");
	}

	@Override
	protected ActionForward list(ActionMapping mapping, DynaActionForm dynaActionForm, HttpServletRequest request) {
		log.debug("...entering list/all processing block...");
		int filter = (Integer)dynaActionForm.get("filter");
		ControlMapDao dao = new ControlMapDao();
		List<Control> controls = filter == 0 ? dao.getControlList() : dao.getControlListByCategory(filter);
		request.setAttribute("controls", controls);
		// Grouped categories are set with 0 here whatever the filter, unlike listFull which passes
		// the filter.
		setControlGroupedCategoriesRequest(request, 0);
		log.debug("...exiting list/all processing block...");
		return mapping.findForward("success");
	}

	@Override
	protected ActionForward listcopy(ActionMapping mapping, DynaActionForm dynaActionForm, HttpServletRequest request) {
		log.debug("...entering list/all processing block...");
		int filter = (Integer)dynaActionForm.get("filter");
		ControlMapDao dao = new ControlMapDao();
		List<Control> controls = filter == 0 ? dao.getControlList() : dao.getControlListByCategory(filter);
		request.setAttribute("controls", controls);
		// Sets the category list with true, as listFull does, but sets no grouped categories.
		setControlCategoriesRequest(request, true);
		log.debug("...exiting list/all processing block...");
		return mapping.findForward("success");
	}

	// you went to the page and clicked the create button from control list.
	@Override
	protected ActionForward newForm(
			ActionMapping mapping,
			DynaActionForm dynaActionForm,
			HttpServletRequest request
			) {
		log.debug("New - Enter");
		// this should set the token into the session that will be used to help prevent duplicate inserts
		// and prevent users from clicking the refresh button and inserting duplicates
		saveToken(request, mapping);
		setControlCategoriesRequest(request, false);
		// Supplies the type choices for the form; create later passes the submitted values to
		// ControlFactory to build the control.
		request.setAttribute("controlTypes", ControlType.getControlTypes());
		log.debug("New - Exit");
		return mapping.findForward("success");
	}

	@Override
	protected ActionForward remove(
			ActionMapping mapping,
			DynaActionForm dynaActionForm,
			HttpServletRequest request
			) throws SQLException {
		log.debug("*** Remove Action - Enter ***");
		int controlId = (Integer)dynaActionForm.get("controlId");
		ControlMapDao controlMapDao = new ControlMapDao();
		Control control = controlMapDao.getControl(controlId);
		ControlCommandMapDao controlCommandMapDao = new ControlCommandMapDao();
		// A command link is checked first; determinerId is only looked at when uniqueCtrlCmdId is
		// absent, and with neither field nothing is removed though the reload is still sent.
		if (dynaActionForm.get("uniqueCtrlCmdId") != null) {
			Integer ctrlCmdId = (Integer)dynaActionForm.get("uniqueCtrlCmdId");
			// Fetched before disassociateCommand so the linked command id is still known after the
			// link is removed.
			ControlCommand cc = controlCommandMapDao.getControlCommand(ctrlCmdId );
			controlMapDao.disassociateCommand(ctrlCmdId);
			// When the removed command was the control's state command, the state command id is
			// reset to 0 and saved, so the control does not keep pointing at a command it no
			// longer has.
			if (control.getStateCommandId() == cc.getCommandId()) {
				control.setStateCommandId(0);
				controlMapDao.updateControl(control);
			}
		} else if (dynaActionForm.get("determinerId") != null) {
			Integer determinerId = (Integer)dynaActionForm.get("determinerId");
			controlMapDao.disassociateDeterminer(Integer.valueOf(controlId), determinerId);
		}
		// hook to notify the brivivan server of a changed control
		BrivivanUtils.sendToBrivivanServerControlReload(controlId);
		log.debug("*** Remove Action - Exit ***");
		return mapping.findForward("success");
	}

	// you went to control update page from above.
	@Override
	protected ActionForward retrieve( ActionMapping mapping, DynaActionForm dynaActionForm, HttpServletRequest request ) throws Exception {
		log.debug("Retrieve - Enter");

		// controlId comes from the form, else from the request attribute create sets after
		// inserting; with neither, the failure forward is used.
		Integer controlId = (Integer)dynaActionForm.get("controlId");
		if (controlId == null) {
			controlId = (Integer)request.getAttribute("controlId");
			if (controlId == null) {
				log.debug("Control ID is null");
				return mapping.findForward("failure");
			}
		}
		CommandMapDao commandDao = new CommandMapDao();
		request.setAttribute("commands", commandDao.getCommandsByControl( controlId));

		ControlMapDao dao = new ControlMapDao();
		Control control = dao.getControl( controlId);
		BeanUtils.copyProperties(dynaActionForm, control);
		// Set from control.getId() after the property copy so the form keeps the control's id
		// under controlId.
		dynaActionForm.set("controlId", new Integer(control.getId()));

		DeterminerMapDao determinerDao = new DeterminerMapDao();
		List<StateDeterminer> determiners = determinerDao.getControlDeterminers(controlId);
		request.setAttribute("determiners", determiners);
		// The form's determinerGraphicState map is keyed by determiner id as text with the graphic
		// state as value; update parses these keys back into determiner ids.
		Map<String, String> determinerGraphicState = (Map<String, String>)dynaActionForm.get("determinerGraphicState");
		for (StateDeterminer determiner : determiners){
			determinerGraphicState.put(String.valueOf(determiner.getDeterminerId()), determiner.getGraphicState());
		}

		request.setAttribute("graphics", FileUtilities.getCustomGraphics(getThemes()));
		setControlCategoriesRequest(request, false);

		if (control instanceof ConditionalControl) {
			log.debug("ConditionalControl found");
			request.setAttribute("conditionalControl", "true");

			ControlGroupMapDao controlGroupMapDao = new ControlGroupMapDao();
			List<ControlGroupItem> groupItems = controlGroupMapDao.getControlGroupItemList(controlId);
			for (ControlGroupItem controlGroupItem : groupItems) {
				// A stateControlId of 0 is skipped; otherwise the state control is loaded, one
				// query per item, only for its name.
				if (controlGroupItem.getStateControlId() != 0) {
					String stateControlName = dao.getControl(controlGroupItem.getStateControlId()).getName();
					controlGroupItem.setControlStateName(stateControlName);
				}
			}
			request.setAttribute("control_group_items", groupItems);
			request.setAttribute("groups_count", groupItems.size());
			request.setAttribute("controlId", controlId);
			
			List<String> conditionalsExcluding = new ArrayList<String>();
			conditionalsExcluding.add("btw");
			request.setAttribute("conditionals", GroupLogicComparator.getOptionUtilList());
			// conditionalsExclude is the same comparator list without the btw entry, while
			// conditionals keeps all of them.
			request.setAttribute("conditionalsExclude", GroupLogicComparator.getOptionUtilListExcluding(conditionalsExcluding));
			log.debug("Conditional ["+GroupLogicComparator.getOptionUtilList().size()+"]");
			log.debug("ConditionalExclude ["+GroupLogicComparator.getOptionUtilListExcluding(conditionalsExcluding).size()+"]");
			request.setAttribute("joinTypes", ConditionalJoinType.getOptionUtilList());

			// find exec control value
			Control c = dao.getControl(control.getId());
			int execControlId = c.getExecControlId();
			String execControlValue = c.getExeControlValue();
			Control execControl = null;
			// A failed exec control lookup is only logged; execControl and execControlValue stay
			// unset and the page still forwards to success.
			try {
				execControl = dao.getControl(execControlId);
				request.setAttribute("execControl", execControl);
				request.setAttribute("execControlValue", execControlValue);
			} catch (Exception e) {
				log.debug("Exception with ["+execControlId+"] ["+e.getMessage()+"]");
			}
			
		} else {
			log.debug("IS NOT CONDITIONAL CONTROL");
			request.setAttribute("conditionalControl", "false");
		}

		log.debug("Retrieve - Exit");
		return mapping.findForward("success");
	}

	@Override
	protected boolean update( ActionMapping mapping, DynaActionForm dynaActionForm, HttpServletRequest request ) throws SQLException, Exception {
		log.debug("Update - Enter");
		Integer controlId = (Integer)dynaActionForm.get("controlId");
		ControlMapDao controlMapDao = new ControlMapDao();
		// The stored control is loaded first and then overwritten by populate, so properties the
		// form does not carry keep their stored values.
		Control control = controlMapDao.getControl(controlId);
		BeanUtils.populate(control, dynaActionForm.getMap());
		// Clear the exec control id before setting it. If the execControlId parameter is absent,
		// the control is saved with no exec control instead of keeping its old one. The exec
		// control value is copied from the form's exeControlValue field by populate above.
		control.setExecControlId(0);
		if (request.getParameter("execControlId") != null) {
			// A present but non-numeric execControlId, including an empty one, makes parseInt
			// throw after populate but before anything is saved.
			control.setExecControlId(Integer.parseInt(request.getParameter("execControlId")));
		}
		controlMapDao.updateControl(control);
		Map<String, String> m;
		m = (HashMap<String, String>)dynaActionForm.get("commandsDisplayOrder");
		for (Map.Entry<String, String> each : m.entrySet()) {
			// Each key and value is parsed as an int; an entry that is not numeric throws, leaving
			// the control row already saved and later entries untouched.
			controlMapDao.updateControlSortOrder(Integer.parseInt(each.getKey()), Integer.parseInt(each.getValue()));
		}

		DeterminerMapDao determinerMapDao = new DeterminerMapDao();
		m = (HashMap<String, String>)dynaActionForm.get("determinerGraphicState");
		for (Map.Entry<String, String> each : m.entrySet()) {
			StateDeterminer determiner = determinerMapDao.getDeterminer(Integer.parseInt(each.getKey())); //each.getKey() is the determiner Id
			determiner.setGraphicState(each.getValue()); //each.getValue() is the graphic state
			determinerMapDao.updateDeterminer(determiner);
		}

		log.debug("Init sort conditional display order");
		ControlGroupMapDao controlGroupMapDao = new ControlGroupMapDao();
		Collection<Map.Entry<String, String>> order = ((HashMap<String, String>)dynaActionForm.get("conditionalDisplayOrder")).entrySet();
		// The value, comparator and join type of each order entry are looked up by the entry's
		// key, the group item id.
		Map<String, String> values = (HashMap<String, String>)dynaActionForm.get("conditionalDisplayValue");
		Map<String, String> comparators = (HashMap<String, String>)dynaActionForm.get("conditionalDisplayComparator");
		Map<String, String> conditionalJoinTypes = (HashMap<String, String>)dynaActionForm.get("conditionalDisplayJoinType");
		// Each entry's key is the group item id and its value the sort priority; for example key 7
		// with value 2 loads item 7, sets sort order 2 and takes its value, comparator and join
		// type from the other maps under key 7. A key missing from those maps yields null.
		for (Map.Entry<String, String> ord : order) {
			int groupId = Integer.parseInt(ord.getKey());
			int priority = Integer.parseInt(ord.getValue());
			String comparisonValue = values.get(ord.getKey());
			String conditional = comparators.get(ord.getKey());

			ControlGroupItem cgi = controlGroupMapDao.getControlGroupItem(groupId);
			cgi.setCompValue(comparisonValue);
			cgi.setSortOrder(priority);
			cgi.setJoinType(conditionalJoinTypes.get(ord.getKey()));
			// The comparator arrives as a type string and is converted through
			// GroupLogicComparator.getComparatorByType before saving.
			cgi.setComparator(GroupLogicComparator.getComparatorByType(conditional));
			controlGroupMapDao.updateControlGroupItem(cgi);
		}
		// hook to notify the brivivan server of a updated control
		BrivivanUtils.sendToBrivivanServerControlReload(controlId);
		request.setAttribute("conditionals", GroupLogicComparator.getOptionUtilList());
		log.debug("Update - Exit");
		return true;
	}
}
