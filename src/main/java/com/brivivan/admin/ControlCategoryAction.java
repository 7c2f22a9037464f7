/*
 * Serves the admin pages for control categories from one execute that dispatches on the action
 * request parameter to new, create, retrieve, update or delete, defaulting to list. Sessions
 * without admin rights are sent to loginAdmin before any database work. Each branch returns the
 * name of a forward, and the category list is put on the request unless the branch already set
 * one. A SQLException or any other exception adds a global error, and any error sends the request
 * back to the mapping's input.
 */
package com.brivivan.admin;

import com.brivivan.common.XCategory;
import com.brivivan.db.sql.ControlCategoryMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.util.BrivivanUtils;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ControlCategoryAction extends Action {

	/** Logger. */
	private static final Logger log = Logger.getLogger(ControlCategoryAction.class);

	/** Dispatches the category action given by the "action" request parameter. */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		ActionErrors errors = new ActionErrors();
		String forward = "list";

		if (!Authenticator.isAdmin(session)) {
            log.debug("Not an admin user");
            return mapping.findForward("loginAdmin");
		}
		// A missing action becomes list, and an action matching none of the branches also ends at
		// the list forward.
		final String action = BrivivanUtils.getNotNullStringDefault(request.getParameter("action"), "list");
		log.debug("action = " + action);
		try {
			ControlCategoryMapDao dao = new ControlCategoryMapDao();
	        if (action.equals("list")) {
	        	forward = "list";
	        } else if (action.equals("new")) {
	        	((DynaActionForm)form).set("categoryId", "0");
	        	request.setAttribute("categories", getParentCategories(dao));
	        	forward = "retrieve"; 
	        } else if (action.equals("create")) {
	        	forward = create((DynaActionForm)form, request, dao);
	        } else if (action.equals("retrieve")) {
	        	request.setAttribute("categories", getParentCategories(dao));
	        	forward = retrieve((DynaActionForm)form, request, dao);
	        } else if (action.equals("update")) {
	        	forward = update((DynaActionForm)form, request, dao);
        	} else if (action.equals("delete")) {
        		forward = delete(request, dao);
        	}
	        // Only filled when no branch set it, so the new and retrieve views keep the list
	        // headed by the placeholder entry.
	        if (request.getAttribute("categories") == null) {
	        	request.setAttribute("categories", dao.getControlCategoryList());
	        }
		} catch (SQLException e) {
			log.error("SQL " + action + " - Error:" + e);
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.insert"));
		} catch (Exception e) {
			log.error(e);
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("exception"));
		}
		if (!errors.isEmpty()) {
    		// Any saved error replaces the chosen forward with the mapping's input.
    		forward = mapping.getInput();
            log.error("Action Errors redirecting mapping to " + forward);
        } 
		log.debug( " Forwarding to " + forward + " page");
        log.debug("execute() - Exit");
        return mapping.findForward(forward);
	}
	
	private List<XCategory> getParentCategories(ControlCategoryMapDao dao) {
		List<XCategory> categories = dao.getControlCategoryList();
		// Puts a placeholder entry first by adding to the list the DAO returned, so that list must
		// accept additions.
		categories.add(0, XCategory.createDefaultDisplayCategory("---------------"));
		return categories;
	}
	
	public String newCategory(DynaActionForm dynaActionForm, HttpServletRequest request, ControlCategoryMapDao dao) {
		request.setAttribute("categories", dao.getControlCategoryList());
		return "retrieve";
	}

	public String create(DynaActionForm dynaActionForm, HttpServletRequest request, ControlCategoryMapDao dao) throws SQLException, InvocationTargetException, IllegalAccessException{
		XCategory category = new XCategory();
		BeanUtils.copyProperties(category, dynaActionForm);
		// The id returned by the insert is stored on the new category built from the form fields.
		category.setId(dao.insertControlCategory(category));
		return "newList";
	}

	public String retrieve( DynaActionForm dynaActionForm, HttpServletRequest request, ControlCategoryMapDao dao) throws InvocationTargetException, IllegalAccessException{
		int categoryId = BrivivanUtils.convertStringToInt(request.getParameter("categoryId"), 0);
		// A categoryId that does not give a number above 0 goes to the list instead of the edit
		// view.
		if (categoryId > 0) {
			BeanUtils.copyProperties(dynaActionForm, dao.getControlCategory(categoryId));
			return "retrieve";
		} else {
			return "list";
		}
	}

	public String update( DynaActionForm dynaActionForm, HttpServletRequest request, ControlCategoryMapDao dao ) throws SQLException, InvocationTargetException, IllegalAccessException {
		// The stored category is loaded and then overwritten from the form, so fields the form
		// lacks keep their stored values; a non-numeric categoryId makes parseInt throw, which
		// execute reports as an exception error.
		XCategory category = dao.getControlCategory(Integer.parseInt((String)dynaActionForm.get("categoryId")));
		BeanUtils.copyProperties(category, dynaActionForm);
		dao.updateControlCategory(category);
		return "list";
	}

	public String delete(HttpServletRequest request, ControlCategoryMapDao dao) throws SQLException {
		int categoryId = BrivivanUtils.convertStringToInt(request.getParameter("categoryId"), 0);
		// Ids of 0 or below are ignored and the list is shown.
		if (categoryId > 0) {
			dao.deleteControlCategory(categoryId);
		}
		return "list";
	}

}
