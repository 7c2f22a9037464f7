/*
 * Links a control to the action control it executes. add stores the action control's id as the
 * control's exec control id, delete sets it back to 0 with an empty value, and list supplies a
 * sortable, filterable list of candidate controls. Parse errors and SQL errors return the
 * "failure" forward.
 */
package com.brivivan.admin;

import com.brivivan.controls.Control;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.util.BrivivanUtils;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ConditionalActionControlAction extends BaseAction {

	public ConditionalActionControlAction() {
		super(Logger.getLogger(ConditionalActionControlAction.class));
	}
	
	@Override
	public ActionForward add(ActionMapping mapping,DynaActionForm form,HttpServletRequest request) {
		log.debug("add() - Enter");
		int actionControlId = 0;
		int controlId = 0;
		// If either id fails to parse, the handler returns failure before any lookup or update.
		try {
			controlId = Integer.parseInt(BrivivanUtils.getNotNullString(request.getParameter("controlId")));
			actionControlId = Integer.parseInt(BrivivanUtils.getNotNullString(request.getParameter("actionControlId")));
		} catch(NumberFormatException nfe) {
			log.debug("Error parseInt ["+nfe.getMessage()+"]");
			return mapping.findForward("failure");				
		}
		ControlMapDao controlMapDao = new ControlMapDao();
		Control actionControl = controlMapDao.getControl(actionControlId);
		// The action control is put on the request for the view before the update; if the update
		// fails, the handler still returns failure.
		request.setAttribute("actionControl",actionControl);
		Control control = controlMapDao.getControl(controlId);
		// Only the exec control id changes, but updateControl saves the whole control object.
		control.setExecControlId(actionControlId);
		try {
			controlMapDao.updateControl(control);
		} catch (SQLException e) {
			log.debug("Error update control ["+control.getId()+"]");
			return mapping.findForward("failure");
		}
		log.debug("add() - Exit");
		return mapping.findForward("success");	
	}
	
	@Override
	public ActionForward delete(ActionMapping mapping,DynaActionForm form,HttpServletRequest request) {
		log.debug("delete() - Enter ");
		try {
			ControlMapDao controlMapDao = new ControlMapDao();
			// The raw parameter is parsed, so a missing controlId throws NumberFormatException
			// from Integer.parseInt and leads to failure.
			int controlId = Integer.parseInt(request.getParameter("controlId"));
			Control control = controlMapDao.getControl(controlId);
			// Unlinking is recorded as exec control id 0 together with an empty exec value.
			control.setExecControlId(0);
			control.setExeControlValue("");		
			controlMapDao.updateControl(control);
			// controlId is set only after a successful update, so the view can re-render that
			// control.
			request.setAttribute("controlId",controlId);
		} catch (NumberFormatException nfe) {
			log.debug("error parse number ["+nfe.getMessage()+"]");
			return mapping.findForward("failure");			
		} catch (SQLException e) {
			log.debug("SQL Exception ["+e.getMessage()+"]");
			return mapping.findForward("failure");			
		}
		log.debug("delete() - Exit ");
		return mapping.findForward("success");		
	}

    @Override
    protected ActionForward list(ActionMapping mapping,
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
        String listId = BrivivanUtils.getNotNullString(request.getParameter("listId"));
        
        // A missing or bad controlId leaves 0 and the list still renders.
        int controlId = 0;
        try {
        	controlId = Integer.parseInt(BrivivanUtils.getNotNullString(request.getParameter("controlId")));
        } catch (NumberFormatException nfe) {
        	log.debug("Parse exception on control Id");
        }
        
        int column = BrivivanUtils.convertStringToInt(acolumn,0);

        // Same toggle as elsewhere: asc by default, and asc again when the column changes.
        if("".equals(order)) order = "asc";
        if(!alastColumn.equals(acolumn)) order = "asc";
	    String lastOrder = "asc".equals(order) ? "desc" : "asc";

	    request.setAttribute("letter", letter);
	    request.setAttribute("searchText", searchText);
	    request.setAttribute("column", column);
	    request.setAttribute("order", lastOrder);
	    request.setAttribute("lastOrder", order);
	    request.setAttribute("lastColumn", column);
        generateAToZ(request);

        ControlMapDao controlMapDao = new ControlMapDao();
        List<Control> controlList;
        // Only filter 0 uses searchText; any other value, negative ones included, goes to the
        // category query.
        if (filter == 0) controlList = controlMapDao.getControlAjaxList(letter, searchText, column, order);
        else controlList = controlMapDao.getControlAjaxListByCategory(filter, letter, column, order);

        if (request.getParameter("filteredList") != null) {
	    	controlList = getGroupList(request, controlList);
	    }
        request.setAttribute("actionControls",controlList);
        // The grouped category data receives the current filter, and the full category list is
        // requested with true.
        setControlGroupedCategoriesRequest(request, filter);
        setControlCategoriesRequest(request, true);

        request.setAttribute("container",container);
        request.setAttribute("controlId",controlId);
        request.setAttribute("listId",listId);
        
        log.debug("...exiting list/all processing block...");
        return mapping.findForward("success");
    }	
}
