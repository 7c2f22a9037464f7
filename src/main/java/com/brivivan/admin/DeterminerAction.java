/*
 * Handles the admin requests for state determiners by overriding the BaseAction handlers; each
 * reads a DynaActionForm, calls DeterminerMapDao and sets request attributes for the view named by
 * the returned forward. A transaction token ties the entry page to its submission: newForm saves
 * it, and create accepts a submission only while it is valid and then resets it at once. Retrieve
 * falls back to the request attribute determinerId, which create sets, when its form has no id.
 * listFull turns the column and order parameters into a sort for the DAO and into the attributes
 * the page needs to flip the sort on the next click.
 */
package com.brivivan.admin;

import com.brivivan.common.StateDeterminer;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.DeterminerMapDao;
import com.brivivan.util.FileUtilities;
import com.brivivan.util.BrivivanUtils;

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

public final class DeterminerAction extends BaseAction {

    /**
     * Constructs the Action handler for Determiners.
     */
    public DeterminerAction() {
        // The logger is handed to BaseAction, and the handlers below write to it through the
        // inherited log field.
        super(Logger.getLogger(DeterminerAction.class));
    }

    /* (non-Javadoc)
     * @see com.brivivan.admin.BaseAction#add(org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm, javax.servlet.http.HttpServletRequest)
     */
    protected ActionForward add(final ActionMapping mapping,
            final DynaActionForm form, final HttpServletRequest request) throws SQLException {
        log.debug("*** executing copy action block ***");
        /* For AJAX support it is necessary to provide a response, otherwise
         * the browser complains that the page has no data and ends up in failure...
         */
        int controlId = (Integer) form.get("controlId");
        // Each entry of IDs is a determiner id as text; a non-numeric entry makes parseInt throw
        // NumberFormatException, which leaves links made for earlier entries in place.
        String[] ids = (String[]) form.get("IDs");
        // Stays empty when every link was new and becomes the text null when at least one id was
        // already linked, e.g. IDs {"4","9"} with 9 already linked gives "null" while 4 is still
        // inserted.
        String ajaxResponse = "";
        DeterminerMapDao dao = new DeterminerMapDao();
        int id;
        for (String string : ids) {
            id = Integer.parseInt(string);
            if (!dao.checkControlLink(controlId, id)) {
                // Inserts only missing links, so resubmitting the same selection creates no
                // duplicates; the third argument is always 0 here.
                dao.insertDeterminerControlLink(controlId, id, 0);
            } else {
                ajaxResponse = "null"; // Javascript null
            }
        }
        // Without an ajax parameter the full page forward is used and the reply text is dropped;
        // with one, the successAjax view receives the text as the attribute ajaxResponse.
        if (request.getParameter("ajax") == null) {
            return mapping.findForward("success");
        } else {
            request.setAttribute("ajaxResponse", ajaxResponse);
            return mapping.findForward("successAjax");
        }
    }

    /* (non-Javadoc)
     * @see com.brivivan.admin.BaseAction#create(org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm, javax.servlet.http.HttpServletRequest)
     */
    protected ActionForward create(final ActionMapping mapping,
            final DynaActionForm form, final HttpServletRequest request)
            throws SQLException, Exception {
        log.debug("Create - Enter");
        // Prevent resubmission of forms
        if (isTokenValid(request, mapping)) {
            resetToken(request, mapping);
        } else {
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.token"));
            saveErrors(request, errors);
            return mapping.findForward("invalidToken");
        }
        Integer controlId = (Integer) form.get("controlId"); // The control ID
        DeterminerMapDao dao = new DeterminerMapDao();
        StateDeterminer determiner = new StateDeterminer();
        // Copies every form property whose name matches a StateDeterminer property onto the new
        // object before it is inserted.
        BeanUtils.copyProperties(determiner, form);
        // insertDeterminer returns the generated key, which is written back so the object and the
        // request attribute agree.
        int determinerId = dao.insertDeterminer(determiner, controlId);
        determiner.setDeterminerId(determinerId);
        log.debug("Determiner fire id = " + determiner.getFireControlId());
        request.setAttribute("determinerId", new Integer(determinerId));
        log.debug("Create - Exit");
        return mapping.findForward("success");
    }

    /* (non-Javadoc)
     * @see com.brivivan.admin.BaseAction#delete(org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm, javax.servlet.http.HttpServletRequest)
     */
    protected ActionForward delete(final ActionMapping mapping,
            final DynaActionForm form, final HttpServletRequest request) throws SQLException {
        log.debug("Delete - Enter");
        Integer id = (Integer) form.get("id");
        log.debug("*** determiner id = " + id + " ***");
        DeterminerMapDao dao = new DeterminerMapDao();
        // Any SQLException from the DAO propagates to the caller instead of being turned into an
        // error message here.
        dao.deleteDeterminer(id);
        log.debug("Delete - Exit");
        return mapping.findForward("success");
    }

    /* (non-Javadoc)
     * @see com.brivivan.admin.BaseAction#list(org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm, javax.servlet.http.HttpServletRequest)
     */
    protected ActionForward list(final ActionMapping mapping,
            final DynaActionForm form, final HttpServletRequest request) {
        log.debug("...entering list/all processing block...");
        DeterminerMapDao dao = new DeterminerMapDao();
        List determinerList = dao.getDeterminerList();
        // A null result from the DAO is replaced by an empty list, so the size log and the
        // determiners attribute never see null.
        if (determinerList == null) {
            determinerList = new ArrayList();
        }
        log.debug("...allDeterminers List size = " + determinerList.size());
        request.setAttribute("determiners", determinerList);
        log.debug("...exiting list/all processing block...");
        return mapping.findForward("success");
    }

    /* (non-Javadoc)
     * @see com.brivivan.admin.BaseAction#listFull(org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm, javax.servlet.http.HttpServletRequest)
     */
    protected ActionForward listFull(final ActionMapping mapping,
            final DynaActionForm form, final HttpServletRequest request) {
        log.debug("...entering list/all processing block...");
        String lastColumn = BrivivanUtils.getNotNullString(request.getParameter("lastColumn"));
        String column = BrivivanUtils.getNotNullString(request.getParameter("column"));
        String order = BrivivanUtils.getNotNullString(request.getParameter("order"));
        if ("".equals(order)) {  // initially no order parameters provided
            order = "asc";       // the user clicks on the first time   
        }       
        // Clicking a column other than the last sorted one also restarts at ascending, e.g.
        // lastColumn 2, column 3, order desc gives asc.
        if (!lastColumn.equals(column)) {  // If list not sorted by that column   
            order = "asc";       // the user clicks on the first time      
        }
        // nextOrder is what the page should send on the next click of the same column: with column
        // 2, lastColumn 2 and order asc, the list is sorted asc and the header offers desc.
        String nextOrder = "asc".equals(order) ? "desc" : "asc";
        // The column text becomes the sort index with 0 given as the default, and the same index
        // is echoed back as both column and lastColumn.
        int columnIndex = BrivivanUtils.convertStringToInt(column, 0);
        /*
         * The following request attributes are provided to the JSP page to
         * preserve the sorting order
         */
        request.setAttribute("column", columnIndex);
        request.setAttribute("order", nextOrder);
        request.setAttribute("lastOrder", order);
        request.setAttribute("lastColumn", columnIndex);
        DeterminerMapDao dao = new DeterminerMapDao();
        // The DAO does the sorting from the index and the asc or desc text, before any filtering.
        List determinerListNew = dao.getDeterminerListNew(columnIndex, order);
        if (determinerListNew == null) {
            determinerListNew = new ArrayList();
        }
        log.debug("...allDeterminers List size = " + determinerListNew.size());
        // The filteredList parameter only needs to be present; its value is ignored and the sorted
        // list is narrowed by the inherited getGroupList.
        if (request.getParameter("filteredList") != null) {
            determinerListNew = getGroupList(request, determinerListNew);
        }
        request.setAttribute("determiners", determinerListNew);
        log.debug("...exiting list/all processing block...");
        return mapping.findForward("success");      
    }

    /* (non-Javadoc)
     * @see com.brivivan.admin.BaseAction#newForm(org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm, javax.servlet.http.HttpServletRequest)
     */
    protected ActionForward newForm(final ActionMapping mapping,
            final DynaActionForm form, final HttpServletRequest request) {
        log.debug("New - Enter");
        // Saves the token that create checks; opening this page again replaces it, so only the
        // latest form can be submitted.
        saveToken(request, mapping);
        // A fresh StateDeterminer is used only as the source of the conversion types and
        // comparators offered on the form.
        StateDeterminer determiner = new StateDeterminer();
        // Copy lists to request scope
        request.setAttribute("conversionTypes", determiner.getConversionTypes().entrySet());
        request.setAttribute("comparators", determiner.getValidComparators());
        request.setAttribute("controlNames", new ControlMapDao().getControlNameListWithCategory());
        request.setAttribute("graphics", FileUtilities.getCustomGraphics(getThemes()));      
        return mapping.findForward("success");
    }

    /* (non-Javadoc)
     * @see com.brivivan.admin.BaseAction#retrieve(org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm, javax.servlet.http.HttpServletRequest)
     */
    protected ActionForward retrieve(final ActionMapping mapping,
            final DynaActionForm form, final HttpServletRequest request) throws Exception {
        log.debug("Retrieve - Enter");
        Integer determinerId = (Integer) form.get("determinerId");
        // After create, the new id comes as the request attribute set there.
        if (determinerId == null) {
            determinerId = (Integer) request.getAttribute("determinerId");
        }
        // Without an id in the form or the request there is nothing to load, so the failure
        // forward is taken.
        if (determinerId == null) {
            log.error("...determiner id is null...");
            return mapping.findForward("failure");
        }
        DeterminerMapDao dao = new DeterminerMapDao();
        StateDeterminer determiner = dao.getDeterminer(determinerId);
        request.setAttribute("controlNames", new ControlMapDao().getControlNameListWithCategory());
        // copyProperties below overwrites form fields that share a name with determiner
        // properties, so the controlId sent with the request is saved here and restored right
        // after the copy.
        Object controlIdValue = form.get("controlId");      
        BeanUtils.copyProperties(form, determiner);
        form.set("controlId", controlIdValue);
        request.setAttribute("conversionTypes", determiner.getConversionTypes().entrySet());
        request.setAttribute("comparators", determiner.getValidComparators());
        request.setAttribute("graphics", FileUtilities.getCustomGraphics(getThemes()));      
        // The mapping must be configured as ActionMappingEx, otherwise this cast throws
        // ClassCastException.
        String submitURI = ((ActionMappingEx) mapping).getSubmitURI();
        request.setAttribute("submitURI", submitURI);
        log.debug("Retrieve - Exit");
        return mapping.findForward("success");         
    }

    /* (non-Javadoc)
     * @see com.brivivan.admin.BaseAction#update(org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm, javax.servlet.http.HttpServletRequest)
     */
    protected boolean update(final ActionMapping mapping,
            final DynaActionForm form, final HttpServletRequest request)
            throws SQLException, Exception {
        log.debug("Update - Enter");      
        Integer determinerId = (Integer) form.get("determinerId");
        DeterminerMapDao dao = new DeterminerMapDao();
        // Loading the stored determiner first means properties with no matching name in the form
        // keep their stored values when the form is copied over it.
        StateDeterminer determiner = dao.getDeterminer(determinerId);
        BeanUtils.copyProperties(determiner, form);     
        dao.updateDeterminer(determiner);
        log.debug("Update - Exit");
        // Always reports success; failures surface only as the thrown SQLException or Exception.
        return true;
    }

}
