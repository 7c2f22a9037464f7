/*
 * Serves the administrative create, delete, list, retrieve and update requests for flash
 * templates. Each handler reads its input from a Struts DynaActionForm, works through a new
 * FlashMapDao, puts results in request attributes and returns a named forward. newForm saves a
 * transaction token that create checks and then resets, so a form is accepted once. create writes
 * the new id into the form's flashId, the same field retrieve and update read. The two list
 * handlers filter by the form's type in the same way.
 */
package com.brivivan.admin;

import com.brivivan.common.FlashCategory;
import com.brivivan.common.FlashTemplate;
import com.brivivan.db.sql.FlashMapDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class handles User requests for Resource flash Actions.<br>
 * It is dependent on the state transitions defined in the Struts-Config.xml file.
 */
public class FlashAction extends BaseAction {
	/**
	 * Passes the base class a logger named after this class; the handlers log through the
	 * inherited log field.
	 */
	public FlashAction() {
		super(Logger.getLogger(FlashAction.class));
	}

	/**
	 * Process create request
	 *
	 */
	protected ActionForward create(ActionMapping mapping,
			DynaActionForm form,
			HttpServletRequest request)
			throws SQLException, Exception {

		log.debug("Create - Enter");

		// Validate the transaction token saved in the session
		if (!isTokenValid(request, mapping)) {
			// On a missing or stale token, adds a global errors.token message and returns the
			// invalidToken forward without touching the database.
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.token"));
			saveErrors(request, errors);
			return mapping.findForward("invalidToken");
		}
		// The token is reset right after the check, so a second post of the same form, such as a
		// browser resubmit, fails the check instead of inserting another template.
		resetToken(request, mapping);

		FlashMapDao sqlMap = new FlashMapDao();

		FlashTemplate flashTemplate = new FlashTemplate();
		// Copies every form property whose name matches a FlashTemplate bean property onto the new
		// template, converting types where needed.
		BeanUtils.populate(flashTemplate, form.getMap());

		// The DAO returns the id of the inserted row, which is copied onto the template and then
		// into the form.
		int flashId = sqlMap.insertFlashTemplate(flashTemplate);
		flashTemplate.setFlashId(flashId);

		// save the new flash id in the form, where retrieve reads it
		form.set("flashId", new Integer(flashId));

		log.debug("Create - Exit");
		return mapping.findForward("success");
	}

	/**
	 * Process delete request
	 *
	 */
	protected ActionForward delete(ActionMapping mapping,
			DynaActionForm form,
			HttpServletRequest request)
			throws SQLException {

		// The id comes from the form's id property, not flashId, so the delete request must submit
		// that name.
		Integer flashId = (Integer) form.get("id");

		FlashMapDao sqlMap = new FlashMapDao();
		sqlMap.deleteFlashTemplate(flashId);

		return mapping.findForward("success");
	}

	/**
	 * Process list/all request
	 */
	protected ActionForward listFull(ActionMapping mapping,
			DynaActionForm form, HttpServletRequest request) {

		log.debug("...entering list/all processing block...");

		// Both criteria come from raw request parameters rather than the form. A missing parameter
		// becomes an empty string, so neither the DAO nor the page sees null.
		String alphaCriteria = request.getParameter("letter");
		String nameCriteria = request.getParameter("searchText");

		if (alphaCriteria == null) {
			alphaCriteria = "";
		}

		if (nameCriteria == null) {
			nameCriteria = "";
		}

		// Echoes the criteria back so the page can show the current letter and search text.
		request.setAttribute("letter", alphaCriteria);
		request.setAttribute("searchText", nameCriteria);

		// create an A to Z list of hyperlinks for display on the page
		generateAToZ(request);

		String type = (String) form.get("type");

		FlashMapDao sqlMap = new FlashMapDao();
		// Each underscore in the search text gets a "!" prefix before the query, so "my_view" is
		// passed as "my!_view". The letter is passed unchanged.
		List<FlashTemplate> flashList = sqlMap.getFlashTemplateListNew(alphaCriteria, nameCriteria.replaceAll("_","!_"));

		if (flashList != null) {
			log.debug("flashList Size: " + flashList.size());
		} else {
			// A null DAO result is replaced by an empty list, so the page always receives a list.
			flashList = new ArrayList<FlashTemplate>();
			log.error("Unable to retrieve any views from db.");
		}

		// An empty or absent type keeps every template; this is what the All category's empty
		// value selects.
		if (type != null && type.length() != 0) {
			List<FlashTemplate> oldFlashList = flashList;
			flashList = new ArrayList<FlashTemplate>();

			// Walking from the last index down copies matches in reverse of the DAO's order: with
			// templates A, B and C all of the chosen type, the page gets C, B, A.
			for (int x = oldFlashList.size() - 1; x >= 0; x--) {
				FlashTemplate flashTemplate = oldFlashList.get(x);
				if (flashTemplate.getType().equals(type)){
					flashList.add(flashTemplate);
				}
			}
		}


		// save the list of views as a request dependent attribute
		request.setAttribute("flashList", flashList);
		// The category list feeds the page's type selector. Its values are the strings that the
		// filter above compares with getType().
		request.setAttribute("flashCategories", getFlashCategories());

		log.debug("...exiting list/all processing block...");
		return mapping.findForward("success");
	}

	/**
	 * Process list/all request
	 */
	protected ActionForward list(ActionMapping mapping,
			DynaActionForm form, HttpServletRequest request) {

		log.debug("...entering list/all processing block...");

		// Filters the same way as listFull, but over the full template list, with no letter or
		// text criteria and no category list.
		String type = (String) form.get("type");

		FlashMapDao sqlMap = new FlashMapDao();

		List<FlashTemplate> flashList = sqlMap.getFlashTemplateList();

		if (flashList != null) {
			log.debug("flashList Size: " + flashList.size());
		} else {
			flashList = new ArrayList<FlashTemplate>();
			log.error("Unable to retrieve any views from db.");
		}

		if (type != null && type.length() != 0) {
			List<FlashTemplate> oldFlashList = flashList;
			flashList = new ArrayList<FlashTemplate>();

			// As in listFull, matching templates come out in reverse of the DAO's order.
			for (int x = oldFlashList.size() - 1; x >= 0; x--) {
				FlashTemplate flashTemplate = oldFlashList.get(x);
				if (flashTemplate.getType().equals(type)){
					flashList.add(flashTemplate);
				}
			}
		}


		// save the list of views as a request dependent attribute
		request.setAttribute("flashList", flashList);

		log.debug("...exiting list/all processing block...");
		return mapping.findForward("success");
	}


	/**
	 * Process new form request
	 */
	protected ActionForward newForm(ActionMapping mapping, DynaActionForm form, HttpServletRequest request) {
		log.debug("New - Enter");

		// Generate the transaction token and save it to the session
		saveToken(request, mapping);

		// The token saved just before is the one create later validates. The themes list is
		// supplied for the form page.
		request.setAttribute("themes", getThemes());

		log.debug("New - Exit");
		return mapping.findForward("success");
	}


	/**
	 * Process retrieve request
	 */
	protected ActionForward retrieve(ActionMapping mapping,
			DynaActionForm form, HttpServletRequest request) {

		log.debug("Retrieve - Enter");

		// Reads flashId, the field create fills after an insert.
		Integer flashId = (Integer) form.get("flashId");

		// bail out of the method if there isn't an id
		if (flashId == null) {
			log.debug("...flash id is null...");
			return mapping.findForward("failure");
		}

		FlashMapDao sqlMap = new FlashMapDao();
		// Stores the loaded template under the mapping's form name, so the page finds it where it
		// looks for the form bean.
		request.setAttribute(mapping.getName(), sqlMap.getFlashTemplate(flashId));

		request.setAttribute("themes", getThemes());

		log.debug("Retrieve - Exit");
		return mapping.findForward("success");
	}




	/**
	 * Loads the stored template, then lets the form's properties overwrite it, so bean properties
	 * with no matching form key keep their stored values. Returns true once the DAO update call
	 * returns.
	 */
	protected boolean update(ActionMapping mapping, DynaActionForm form, HttpServletRequest request) throws SQLException, Exception {
		log.debug("Update - Enter");

		Integer flashId = (Integer) form.get("flashId");

		FlashMapDao sqlMap = new FlashMapDao();

		FlashTemplate flashTemplate = sqlMap.getFlashTemplate(flashId);
		BeanUtils.populate(flashTemplate, form.getMap());

		sqlMap.updateFlashTemplate(flashTemplate);

		log.debug("Update - Exit");
		return true;
	}


	private List<FlashCategory> getFlashCategories() {
		// Builds a fresh list on each call. The first entry has an empty value labelled All and
		// turns off the type filter in the list handlers. The other three values are what that
		// filter compares against.
		ArrayList<FlashCategory> flashCategories = new ArrayList<FlashCategory>();

		FlashCategory entry = new FlashCategory("", "All");
		flashCategories.add(entry);

		entry = new FlashCategory("view", "View");
		flashCategories.add(entry);

		entry = new FlashCategory("viewNav", "View Navigator");
		flashCategories.add(entry);

		entry = new FlashCategory("displayControl", "Control");
		flashCategories.add(entry);

		return flashCategories;
	}
}
