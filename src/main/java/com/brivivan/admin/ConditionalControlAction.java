/*
 * Builds conditional rules for a control out of ControlGroupItem rows. add only increments a row
 * index for an ajax row template; create inserts a default item at the next sort position and
 * returns it with the comparator and join-type options; delete removes one item by id. listFull
 * supplies a sortable list of controls to choose from. Every handler passes its state through
 * request parameters and attributes.
 */
package com.brivivan.admin;

import com.brivivan.controls.ConditionalJoinType;
import com.brivivan.controls.Control;
import com.brivivan.controls.ControlGroupItem;
import com.brivivan.db.sql.ControlGroupMapDao;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.util.GroupLogicComparator;
import com.brivivan.util.BrivivanUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ConditionalControlAction extends BaseAction {

	public ConditionalControlAction() {
		super(Logger.getLogger(ConditionalControlAction.class));
	}

	@Override
	public ActionForward add(ActionMapping mapping, 
			 DynaActionForm form, 
			 HttpServletRequest request) {
		// The index falls back to 0 when missing or bad and is then incremented, so the first call
		// yields 1 and an index of 4 yields 5.
		int index = 0;
		log.debug("Init add Method");
		try {
			index = Integer.parseInt(request.getParameter("index")); 
		} catch (NumberFormatException nfe) {
			log.debug("error number format execption. Default to 0");
		}
		// controlId and controlItemsSize are echoed back unparsed.
		String acontrolId = request.getParameter("controlId");
		String controlItemsSize = request.getParameter("controlItemsSize");
		index ++;
		log.debug("End add Method ["+index+"] ControlId ["+acontrolId+"]");
		request.setAttribute("index",index);
		request.setAttribute("controlId",acontrolId);
		request.setAttribute("controlItemsSize",controlItemsSize);
		return mapping.findForward("successAjax");
	}
 
	@Override
	public ActionForward delete(ActionMapping mapping, 
			 DynaActionForm form, 
			 HttpServletRequest request) {
		log.debug("Init delete Conditional Control");
		String acontrolItemId = BrivivanUtils.getNotNullString(request.getParameter("controlItemId"));
		int controlItemId = 0;
		try {
			// A bad id returns failure before any database call.
			controlItemId = Integer.parseInt(acontrolItemId);
		} catch (NumberFormatException nfe) {
			log.debug("Invalid number ");
			return mapping.findForward("failure");
		}
		log.debug("Init Delete Conditional Control ["+acontrolItemId+"]");
		ControlGroupMapDao controlGroupMapDao = new ControlGroupMapDao();
		try {
			controlGroupMapDao.deleteControlGroupItem(controlItemId);
		} catch (SQLException e) {
			e.printStackTrace();
			log.debug("Error trying to delete controlItem ["+controlItemId+"]");
			return mapping.findForward("failure");
		}
		// The message echoes the raw id string as it was received.
		request.setAttribute("message", "Control Item Id:["+acontrolItemId+"]");
		
		return mapping.findForward("success");
	}
	
	@Override
	public ActionForward create(ActionMapping mapping, 
       	 DynaActionForm form, 
       	 HttpServletRequest request) {
        log.debug("Init create new time Control");
        String acontrolId = BrivivanUtils.getNotNullString(request.getParameter("controlId"));
        String astateControlId = request.getParameter("controlStateId");
        int stateControlId = 0;
        String controlStateName = "";
        // stateControlId is parsed only when the parameter is non-empty. This parseInt has no
        // catch, so a non-numeric value throws out of the handler.
        if (astateControlId != null && astateControlId.length() > 0) {
        	stateControlId = Integer.parseInt(astateControlId);
        	ControlMapDao controlMapDao = new ControlMapDao();
            // A state id of 0 means no state control, and the name stays empty.
            if (stateControlId != 0) {
                Control stateControl = controlMapDao.getControl(stateControlId);
                controlStateName = stateControl.getName();
            }
        }
        log.debug("[ Process information ControlId ["+acontrolId+"], controlState ["+stateControlId+"]");
        // An unparsable controlId falls back to 1, so an empty value attaches the item to control
        // 1.
        int controlId = 1;
        try {
        	controlId = Integer.parseInt(acontrolId);
        } catch (NumberFormatException nfe) {
        	log.debug("Error number exception. Default control 1");
        }
        ControlGroupItem item = new ControlGroupItem();
        item.setControlStateName(controlStateName);
        item.setStateControlId(stateControlId);
        item.setControlId(controlId);
        item.setCompValue("");
        // New items start with an empty comparison value, the GREATER_EQUAL comparator, an OR join
        // and upload key 1.
        item.setComparator(GroupLogicComparator.GREATER_EQUAL);
        item.setJoinType(ConditionalJoinType.OR);
        item.setUploadKey(1);
        ControlGroupMapDao controlGroupMapDao = new ControlGroupMapDao();
        // The sort order is the current item count plus one; for example, 3 existing items give 4.
        int size = controlGroupMapDao.getControlGroupItemList(controlId).size();
        item.setSortOrder(size + 1);
        log.debug("ControlGroupItem ready to be saved");
        try {
	        int controlItemId = controlGroupMapDao.insertControlGroupItem(item);
	        log.debug("ControlGroupItem saved with ID ["+controlItemId+"]");
	        item.setItemId(controlItemId);
	        request.setAttribute("control", item);
        } catch (SQLException sqle) {
        	sqle.printStackTrace();
        	log.debug("error insertControlGroupItem");
        	return mapping.findForward("failure");
        }
        // The index sent to the view equals the new item's sort order.
        request.setAttribute("index", size+1);
        log.debug("Index for the next item ["+(size+1)+"]");
        // "btw" is left out of the reduced comparator list, while the full list is sent as well.
        ArrayList<String> discard = new ArrayList<String>();
        discard.add("btw");
        request.setAttribute("conditionals",GroupLogicComparator.getOptionUtilList());
        request.setAttribute("conditionalsExclude",GroupLogicComparator.getOptionUtilListExcluding(discard));
        request.setAttribute("joinTypes",ConditionalJoinType.getOptionUtilList());
        request.setAttribute("controlItemsSize",request.getParameter("controlItemsSize"));
        log.debug("Exit from process method");
        return mapping.findForward("success");
    }
	
    @Override
    protected ActionForward listFull(ActionMapping mapping,
                                 DynaActionForm form,
                                 HttpServletRequest request) {

        log.debug("...entering list/all processing block...");

        int filter = (Integer)form.get("filter");
        String letter = BrivivanUtils.getNotNullString(request.getParameter("letter"));
        String searchText = BrivivanUtils.getNotNullString(request.getParameter("searchText"));

        String alastColumn = BrivivanUtils.getNotNullString(request.getParameter("lastColumn"));
        String acolumn = BrivivanUtils.getNotNullString(request.getParameter("column"));
        String order = BrivivanUtils.getNotNullString(request.getParameter("order"));
        String container = BrivivanUtils.getNotNullString(request.getParameter("container"));
        // controlId and group are kept as strings and echoed back for the view.
        String controlId = BrivivanUtils.getNotNullString(request.getParameter("controlId"));
        String group = BrivivanUtils.getNotNullString(request.getParameter("group"));
        
        int column = BrivivanUtils.convertStringToInt(acolumn,0);

        if("".equals(order)) order = "asc";
        if(!alastColumn.equals(acolumn)) order = "asc";
	    // Same toggle: asc by default and whenever the column changes, with "order" holding the
	    // next order.
	    String lastOrder = "asc".equals(order) ? "desc" : "asc";

	    request.setAttribute("letter", letter);
	    request.setAttribute("searchText", searchText);
	    request.setAttribute("column", column);
	    request.setAttribute("order", lastOrder);
	    request.setAttribute("lastOrder", order);
	    request.setAttribute("lastColumn", column);

	    log.debug("Updating for ["+container+"]");
	    request.setAttribute("container",container);

	    
        generateAToZ(request);

        ControlMapDao controlMapDao = new ControlMapDao();
        List<Control> controlList;
        // Only filter 0 uses searchText; any other value goes to the category query.
        if (filter == 0) controlList = controlMapDao.getControlAjaxList(letter, searchText, column, order);
        else controlList = controlMapDao.getControlAjaxListByCategory(filter, letter, column, order);

        if (request.getParameter("filteredList") != null) {
	    	controlList = getGroupList(request, controlList);
	    }
	    
        request.setAttribute("controls",controlList);
        request.setAttribute("controlId",controlId);
        request.setAttribute("group",group);
        
        setControlGroupedCategoriesRequest(request, filter);
        setControlCategoriesRequest(request, true);
        
        log.debug("...exiting list/all processing block...");
        return mapping.findForward("success");
    }

}
