/*
 * Handles the admin pages for views: creating, listing, opening, editing, copying and deleting a
 * view, and the display objects placed in it, which are either controls or other views shown
 * inside it. It also exports views as XML and remaps a view's displays from an uploaded properties
 * file. Each handler overrides a BaseAction hook, builds its DAOs for that call, stores its
 * results as request attributes and returns a named forward. The private retrieve fills the form's
 * do_* maps keyed by display object id, and update reads the same maps back when the edit page is
 * submitted. create, copy and remap leave "viewId" in the request, where the public retrieve looks
 * for it when the form carries none.
 */
package com.brivivan.admin;

import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.DisplayMapDao;
import com.brivivan.db.sql.FlashMapDao;
import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.db.sql.ViewMapDao;
import com.brivivan.util.FileUtilities;
import com.brivivan.util.ViewUtil;
import com.brivivan.util.BrivivanUtils;
import com.brivivan.view.DisplayControl;
import com.brivivan.view.DisplayObject;
import com.brivivan.view.Theme;
import com.brivivan.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;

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
import org.apache.struts.upload.FormFile;

public final class ViewAction extends BaseAction {

    public ViewAction() {
        // Gives BaseAction a logger named after this class.
        super(Logger.getLogger(ViewAction.class));
    }

    /**
     * method to add the ViewNavigator and DispCtrl information to the view which is being created or updated.
     *
     * @param mapping {@link ActionMapping}
     * @return {@link ActionForward}
     */
    @Override
    protected ActionForward add(ActionMapping mapping, DynaActionForm form, HttpServletRequest request)
        throws SQLException {
        log.debug("*** Add Action - Enter ***");

        // Unboxes the viewId form property directly, so a request whose form has no viewId fails
        // here with a NullPointerException before anything is stored.
        int viewId = ((Integer) form.get("viewId"))
            .intValue();
        // Each entry is a numeric id, either of a control or of a view, depending on the request's
        // "type" parameter.
        String[] selectedDisplayObjects = (String[]) form.get("selectedDisplayObjects");
        String viewTemplateName = null;

        ViewMapDao viewDao = new ViewMapDao();
        View view = viewDao.getView(viewId);
        ThemeMapDao themeMapDao = new ThemeMapDao();
        Theme theme = themeMapDao.getTheme(view.getTheme());
        // The theme's first view template becomes the display template of each new control; if the
        // list is empty, viewTemplateName stays null and controls keep their default template.
        List templatesList = FileUtilities.getTemplatesList(theme, "view");
        if (templatesList.size() > 0) {
            viewTemplateName = (String) templatesList.get(0);
        }

        // id is reused for the parsed selection and then for the id returned by the insert, so
        // after the loop it holds the id of the last object inserted; if nothing was selected it
        // stays 0, and that value is the AJAX response.
        int id = 0;
        DisplayMapDao display_dao = new DisplayMapDao();
        ControlMapDao control_dao = new ControlMapDao();

        for (int i = 0; i < selectedDisplayObjects.length; i++) {
            id = (Integer.parseInt(selectedDisplayObjects[i]));

            // Any "type" other than "control", including none at all, treats the selected ids as
            // views to nest in this view.
            if ("control".equals(request.getParameter("type"))) {
                DisplayControl displayControl = new DisplayControl();
                displayControl.setName(control_dao.getControl(new Integer(id))
                    .getName());
                if (viewTemplateName != null) {
                    displayControl.setDisplayTemplate(viewTemplateName);
                }
                displayControl.setInView(viewId);

                displayControl.setControlId(id);
                // The count is read again on every pass, after the previous pass's insert, so the
                // new control goes after those already stored; with 3 controls already in the
                // view, the first selected control gets display order 4.
                int controlCount = display_dao.getDisplayControlListByView(viewId)
                    .size();

                displayControl.setDisplayOrder((controlCount + 1));
                id = display_dao.insertDisplayObject(displayControl);
                displayControl.setId(id);
            } else {
                // The nested view's name and its own view template are copied onto the display
                // object, so later renames of that view are not reflected here.
                View subView = viewDao.getView(id);
                DisplayObject displayObj = new DisplayObject();
                displayObj.setName(subView.getName());
                displayObj.setDisplayTemplate(subView.getViewTemplate());
                displayObj.setInView(viewId);

                displayObj.setViewId(id);
                // Nested views are counted with getViewsInView, separately from controls, so views
                // and controls each keep their own display order sequence.
                int displayCount = display_dao.getViewsInView(viewId, true)
                    .size();

                displayObj.setDisplayOrder((displayCount + 1));
                // insert new DispNav into the DB
                id = display_dao.insertDisplayObject(displayObj);
                displayObj.setId(id);

            }
        }

        log.debug("*** Add Action - Exit ***");
        // Without an "ajax" parameter the user gets the normal success page; with one, only the
        // last inserted display object id is handed to the successAjax forward.
        if (request.getParameter("ajax") == null)
            return mapping.findForward("success");
        else {
            request.setAttribute("ajaxResponse", id);
            return mapping.findForward("successAjax");
        }
    }

    /**
     * method to create a new view
     *
     * @param mapping {@link ActionMapping}
     * @return {@link ActionForward}
     */
    @Override
    protected ActionForward create(ActionMapping mapping, DynaActionForm form, HttpServletRequest request)
        throws SQLException, Exception {
        log.debug("Create - Enter");
        ThemeMapDao thm = new ThemeMapDao();
        // The theme is looked up by the name posted in the form, and the name stored on the view
        // comes from the Theme object returned.
        Theme theme = thm.getTheme((String) form.get("theme"));
        String viewTemplateName = "";
        // The first of the theme's view templates is used. If the theme offers none, the view is
        // stored with an empty template name.
        Object templatesList = FileUtilities.getTemplatesList(theme, "view");

        if (templatesList != null) {
            List list = (List) templatesList;
            System.out.println("size " + list.size());
            if (list.size() > 0) {
                viewTemplateName = (String) list.get(0);
            }
        }

        View view = new View();

        // copy field from form to view
        BeanUtils.copyProperties(view, form);

        // These two setters run after the form properties are copied, so they override any
        // template or theme values the form supplied.
        view.setViewTemplate(viewTemplateName);
        view.setTheme(theme.getName());
        log.debug(view.toString());
        // get a new instance of our dao and save the view
        ViewMapDao viewDao = new ViewMapDao();
        // The id assigned by the database is passed on in the "viewId" request attribute, which
        // the public retrieve falls back on when the success forward leads to it.
        int viewId = viewDao.insertView(view);
        request.setAttribute("viewId", new Integer(viewId));

        log.debug("Create - Exit");
        return mapping.findForward("success");
    }

    /**
     * Process the view delete request and then forward to a success.
     *
     * @param mapping The {@link org.apache.struts.action.ActionMapping} used to select this instance
     * @param form The {@link ActionForm} (optional) bean for this request
     * @param request The {@link HttpServletRequest} for this request
     * @return The {@link ActionForward} instance describing where and how control should be forwarded
     */
    @Override
    protected ActionForward delete(ActionMapping mapping, DynaActionForm form, HttpServletRequest request) {
        log.debug("*** Delete Action - Enter ***");
        // The delete form uses the property "id", while most other handlers here use "viewId".
        Integer id = (Integer) form.get("id");
        try {
            ViewMapDao dao = new ViewMapDao();
            // The view row is removed before its display rows; if deleteView throws,
            // deleteDisplaysInView is not reached.
            dao.deleteView(id);

            DisplayMapDao ddao = new DisplayMapDao();
            ddao.deleteDisplaysInView(id);
        } catch (SQLException e) {
            // A database failure is only logged, and the user is still sent to the success
            // forward.
            log.error("Unable to delete view: " + e.getMessage());
        }

        log.debug("*** Delete Action - Exit ***");
        return mapping.findForward("success");
    }

    @Override
    /**
     * overriding the base action method to pull in a full view list
     * from sql database, filtered by letter and search text and sorted by column.
     */ protected ActionForward listFull(ActionMapping mapping, DynaActionForm form, HttpServletRequest request) {
        log.debug("...entering list/all processing block...");

        String theme = (String) form.get("theme");

        // Missing request parameters become empty strings, so the DAO query always receives
        // non-null filter values.
        String letter = request.getParameter("letter");
        String search = request.getParameter("searchText");
        String lastCol = request.getParameter("lastColumn");
        String column = request.getParameter("column");
        column = (column == null) ? "" : column;
        lastCol = (lastCol == null) ? "" : lastCol;
        String order = request.getParameter("order");
        letter = (letter == null) ? "" : letter;
        search = (search == null) ? "" : search;

        // A blank column selects column 0; a non-numeric column parameter throws
        // NumberFormatException here.
        int col = Integer.parseInt(((column == null) || "".equals(column)) ? "0" : column);
        // Sorting defaults to ascending when no order is given.
        order = (((order == null) || "".equals(order)) ? "asc" : order);
        // Clicking a different column than last time restarts at ascending; clicking the same
        // column keeps the order that was requested. Example: column "2", lastColumn "2", order
        // "desc" stays "desc"; column "3", lastColumn "2", order "desc" becomes "asc".
        order = ((lastCol.equals(column)) ? order : "asc");
        // curOrder is the opposite of the order in use and is published as "order", so the page's
        // next click on the same column flips the sort; with order "asc", curOrder is "desc".
        String curOrder = "asc".equals(order) ? "desc" : "asc";

        request.setAttribute("letter", letter);
        request.setAttribute("searchText", search);
        request.setAttribute("column", col);
        request.setAttribute("order", curOrder);
        request.setAttribute("lastOrder", order);
        // The column just used is echoed back as lastColumn, so the next request can tell whether
        // the same column was clicked again.
        request.setAttribute("lastColumn", col);
        generateAToZ(request);

        // retrieve our list and put into the
        // context as viewList
        log.debug("ord: " + curOrder + ". Order: " + order);
        List viewList;

        ViewMapDao viewDao = new ViewMapDao();

        // A blank theme lists views of every theme; otherwise the DAO also filters by the theme
        // name.
        if ((theme == null) || "".equals(theme))
            viewList = viewDao.getViewAjaxList(letter, search, col, order);
        else
            viewList = viewDao.getViewAjaxList(letter, search, col, order, theme);

        // make adjustments if filteredList is set
        if (request.getParameter("filteredList") != null)
            viewList = getGroupList(request, viewList);

        // A null result from the DAO is replaced by an empty list, so the page always gets a
        // non-null viewList.
        if (viewList != null)
            log.debug("ViewList Size: " + viewList.size());
        else {
            viewList = new ArrayList();
            log.error("Unable to retrieve any views from db.");
        }

        request.setAttribute("viewList", viewList);
        request.setAttribute("themes", getThemesSorted(request));
        log.debug("...exiting list/all processing block...");

        return mapping.findForward("success");
    }

    /**
     * Process the view list request and then forward to a success.
     *
     * @param mapping The {@link ActionMapping} used to select this instance
     * @param form The {@link ActionForm} (optional) bean for this request
     * @param request The {@link HttpServletRequest} for this request
     * @return The {@link ActionForward} instance describing where and how control should be forwarded
     */
    @Override
    protected ActionForward list(ActionMapping mapping, DynaActionForm form, HttpServletRequest request) {
        log.debug("...entering list/all processing block...");

        String theme = (String) form.get("theme");

        List viewList;

        ViewMapDao viewDao = new ViewMapDao();
        // Unlike listFull, this list applies no letter, search text or sorting; only the optional
        // theme filter.
        if ((theme == null) || "".equals(theme))
            viewList = viewDao.getViewList();
        else
            viewList = viewDao.getViewListByTheme(theme);

        if (viewList != null)
            log.debug("ViewList Size: " + viewList.size());
        else {
            viewList = new ArrayList();
            log.error("Unable to retrieve any views from db.");
        }

        request.setAttribute("viewList", viewList);
        request.setAttribute("themes", getThemesSorted(request));
        log.debug("...exiting list/all processing block...");

        return mapping.findForward("success");
    }

    /**
     * Process a new form request and then forward to a success.
     *
     * @param mapping The {@link ActionMapping} used to select this instance
     * @param form The {@link ActionForm} (optional) bean for this request
     * @param request The {@link HttpServletRequest} for this request
     * @return The {@link ActionForward} instance describing where and how control should be forwarded
     */
    @Override
    protected ActionForward newForm(ActionMapping mapping, DynaActionForm form, HttpServletRequest request) {
        log.debug("New - Enter");
        // Saves a Struts transaction token for this form, so a later submit can be checked for
        // duplicate or out-of-order posts.
        saveToken(request, mapping);
        request.setAttribute("themes", getThemes());
        log.debug("New - Exit");
        return mapping.findForward("success");
    }

    /**
     * Handles the remap, export and exportList actions selected by the mapping parameter.
     *
     * @param mapping {@link ActionMapping}
     * @return {@link ActionForward}, or null when the export was written to the response
     */
    @Override
    protected ActionForward process(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // The action mapping's parameter chooses the operation; any value other than "remap",
        // "export" or "exportList" leads to the failure forward.
        String param = mapping.getParameter();

        if ("remap".equals(param))
            return remap(mapping, form, request);
        else if ("export".equals(param)) {
            try {
                ViewUtil xml = new ViewUtil();

                // The download is offered as view-export.xml, and ViewUtil writes the XML straight
                // into the response writer.
                response.addHeader("Content-Disposition", "filename=view-export.xml");
                response.setContentType("brivivan/xml");
                xml.setWriter(response.getWriter());
                xml.xmlExport(request.getParameter("viewId"));
            } catch (IOException e) {
                log.error(e.getMessage());
            }

            // Returning null tells Struts the response is already written, so no forward is done,
            // including after a logged IOException.
            return null;
        } else if ("exportList".equals(param)) {
            // When no views were ticked, nothing is exported and the user goes back to the success
            // forward.
            String[] views = request.getParameterValues("selectedViews");

            if (views != null) {
                try {
                    ViewUtil xml = new ViewUtil();

                    response.addHeader("Content-Disposition", "filename=view-export.xml");
                    response.setContentType("brivivan/xml");
                    xml.setWriter(response.getWriter());
                    xml.xmlExport(views);
                } catch (IOException e) {
                    log.error(e.getMessage());
                }

                return null;
            } else
                return mapping.findForward("success");
        } else
            return mapping.findForward("failure");
    }

    protected ActionForward remap(ActionMapping mapping, ActionForm form, HttpServletRequest request)
        throws FileNotFoundException, IOException {
        Properties mapData;
        log.debug("remap - Enter()");

        // The form is cast to ViewRemapForm, so this mapping must be configured with that form
        // bean, or a ClassCastException is thrown.
        int viewId = ((ViewRemapForm) form).getViewId();
        FormFile mappingFile = ((ViewRemapForm) form).getMappingFile();

        mapData = new Properties();
        // The uploaded file is read as a Java properties file; an IOException here is not caught
        // and leaves the method.
        mapData.load(mappingFile.getInputStream());

        try {
            DisplayMapDao map = new DisplayMapDao();
            map.remapDisplays(mapData, viewId);
        } catch (SQLException e) {
            ActionErrors actionErrors = new ActionErrors();
            // A database error is shown to the user as a global error whose message key is the
            // exception message, and the failure forward is taken.
            actionErrors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(e.getMessage()));
            saveErrors(request, actionErrors);
            log.error("SQLException: " + e.getMessage());

            return mapping.findForward("failure");
        }

        // place the viewId in the request
        // for the next jsp to use
        request.setAttribute("viewId", new Integer(viewId));

        log.debug("remap - Exit()");
        return mapping.findForward("success");
    }

    /**
     * method to remove a single display object from a view
     *
     * @param mapping {@link ActionMapping}
     * @return {@link ActionForward}
     */
    @Override
    protected ActionForward remove(ActionMapping mapping, DynaActionForm form, HttpServletRequest request)
        throws SQLException {
        log.debug("*** Remove Action - Enter ***");

        // Without a displayId parameter nothing is deleted and the success forward is still
        // returned; a non-numeric value throws NumberFormatException.
        String id = request.getParameter("displayId");
        if (id != null) {
            int displayId = Integer.parseInt(id);
            DisplayMapDao dmdao = new DisplayMapDao();
            dmdao.deleteDisplay(displayId);
        }

        log.debug("*** Remove Action - Exit ***");

        return mapping.findForward("success");
    }

    /**
     * method to retrieve a particular view with all its ViewNavigator and DispCtrl information
     *
     * @param mapping {@link ActionMapping}
     * @return {@link ActionForward}
     */
    @Override
    protected ActionForward retrieve(ActionMapping mapping, DynaActionForm form, HttpServletRequest request)
        throws Exception {
        log.debug("retrieve - Enter()");

        // The viewId form property is used first; if it is null, the "viewId" request attribute
        // left by create, copy or remap is tried.
        Integer viewId = (Integer) form.get("viewId");
        log.debug("Value of ViewID = " + form.get("viewId"));

        // With neither source available, a descriptive global error is saved and the failure
        // forward is returned.
        if (viewId == null) {
            viewId = (Integer) request.getAttribute("viewId");
            if (viewId == null) {
                ActionErrors actionErrors = new ActionErrors();
                actionErrors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("global.error.message.descriptive",
                    "No View ID Found"));
                saveErrors(request, actionErrors);
                return mapping.findForward("failure");
            }
        }

        log.debug("retrieve - Exit()");
        return retrieve(mapping, form, request, viewId);
    }

    /**
     * method to retrieve the previously viewed view with all its ViewNavigator and DispCtrl information
     *
     * @param mapping {@link ActionMapping}
     * @return {@link ActionForward}
     */
    @Override
    protected ActionForward retrievePrevious(ActionMapping mapping, DynaActionForm form, HttpServletRequest request)
        throws Exception {
        // The previous view id arrives as a request parameter; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String pviewId = request.getParameter("prevViewId");
        if (pviewId == null) {
            ActionErrors actionErrors = new ActionErrors();
            actionErrors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("global.error.message.descriptive",
                "No View ID Found"));
            saveErrors(request, actionErrors);
            return mapping.findForward("failure");
        } else
            return retrieve(mapping, form, request, Integer.valueOf(pviewId));
    }

    private ActionForward retrieve(ActionMapping mapping, DynaActionForm form, HttpServletRequest request,
        Integer viewId) throws Exception {
        log.debug(" Retrieve - Enter(viewId)");

        log.debug("viewId = " + viewId);

        Map themeObjects = null;

        ViewMapDao vdao = new ViewMapDao();
        // A missing view gives the failure forward before any request attributes or form fields
        // are set.
        View view = vdao.getView(viewId);

        if (view == null)
            return mapping.findForward("failure");

        request.setAttribute("themeDescription", view.getThemeDescription());

        ThemeMapDao thm = new ThemeMapDao();
        Theme theme = thm.getTheme(view.getTheme());

        DisplayMapDao ddao = new DisplayMapDao();
        // Nested views and controls are fetched as two separate lists and later exposed as
        // displayViewList and displayControlList.
        List viewNavList = ddao.getViewsInView(viewId, true);
        log.debug("retrieved " + viewNavList.size() + " View Navigators");
        List ctrlList = ddao.getDisplaysInView(viewId, true);
        log.debug("retrieved " + ctrlList.size() + " Display Controls");

        // control names with their category for the page
        ControlMapDao cdao = new ControlMapDao();
        SortedMap<String, Integer> controlNameList = cdao.getControlNameListWithCategory();
        request.setAttribute("controlNames", controlNameList);

        FlashMapDao flashtempdao = new FlashMapDao();

        List viewFlashTemplateList = flashtempdao.getFlashTemplateViewsListByTheme(view.getTheme());
        List viewNavsFlashTemplateList = flashtempdao.getFlashTemplateViewNavsListByTheme(view.getTheme());
        List dispCtrlsFlashTemplateList = flashtempdao.getFlashTemplateDispCtrlsListByTheme(view.getTheme());

        request.setAttribute("viewFlashTemplates", viewFlashTemplateList);
        request.setAttribute("viewNavsFlashTemplates", viewNavsFlashTemplateList);
        request.setAttribute("DispCtrlsFlashTemplates", dispCtrlsFlashTemplateList);

        // The view's properties are copied into the form before its do_* maps are filled, and
        // viewId is then set explicitly from the view's id.
        BeanUtils.copyProperties(form, view);
        form.set("viewId", new Integer(view.getId()));
        // set the display lists in the request
        request.setAttribute("displayViewList", viewNavList);
        request.setAttribute("displayControlList", ctrlList);

        // set the attributes for the DispNavs and DispCtrls
        themeObjects = (Map) form.get("do_templates");
        // These maps come from the form itself, so the values put into them below are what the
        // edit page shows and posts back to update.
        Map flashObjects = (Map) form.get("do_flashTemplates");
        Map graphicObjects = (Map) form.get("do_graphics");
        Map fireControlIds = (Map) form.get("do_fireControlIds");

        DisplayObject obj = null;
        // Each nested view fills four maps, keyed by its display object id as a string;
        // fireControlId is stored as text, for example 7 becomes "7".
        Iterator iterator = viewNavList.iterator();
        while (iterator.hasNext()) {
            obj = (DisplayObject) iterator.next();

            String id = Integer.toString(obj.getId());

            themeObjects.put(id, obj.getDisplayTemplate());
            flashObjects.put(id, obj.getFlashTemplate());
            graphicObjects.put(id, obj.getGraphic());
            fireControlIds.put(id, Integer.toString(obj.getFireControlId()));
        }

        // Controls fill the template, flash template and graphic maps but not do_fireControlIds.
        iterator = ctrlList.iterator();
        while (iterator.hasNext()) {
            obj = (DisplayObject) iterator.next();

            String id = Integer.toString(obj.getId());

            themeObjects.put(id, obj.getDisplayTemplate());
            flashObjects.put(id, obj.getFlashTemplate());
            graphicObjects.put(id, obj.getGraphic());
        }

        // The view template choices and custom graphics both come from the view's theme.
        request.setAttribute("viewTemplates", FileUtilities.getTemplatesList(theme, "view"));

        request.setAttribute("graphics", FileUtilities.getCustomGraphics(theme));

        log.debug("Retrieve - Exit(viewId)");
        return mapping.findForward("success");
    }

    @Override
    protected ActionForward copy(ActionMapping mapping, DynaActionForm form, HttpServletRequest request)
        throws SQLException {
        log.debug("view copy - Enter()");

        // Like delete, copy reads the view id from the form property "id", falling back to the
        // request attribute.
        Integer viewId = (Integer) form.get("id");

        if (viewId == null) {
            viewId = (Integer) request.getAttribute("viewId");
            if (viewId == null) {
                ActionErrors actionErrors = new ActionErrors();
                actionErrors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("global.error.message.descriptive",
                    "No View ID Found"));
                saveErrors(request, actionErrors);
                return mapping.findForward("failure");
            }
        }

        ViewMapDao vdao = new ViewMapDao();
        View view = vdao.getView(viewId);
        // The same View object is inserted again as a new row; its id is then replaced with the
        // new id so later code refers to the copy.
        int copiedViewId = vdao.insertView(view);
        view.setId(copiedViewId);

        DisplayMapDao ddao = new DisplayMapDao();
        // Each nested view display is re-inserted with inView pointing at the copy; the ids
        // returned by those inserts are not kept.
        List dispObjs = ddao.getViewsInView(viewId, true);
        log.debug("Size of Display Object " + dispObjs.size());
        Iterator iterator = dispObjs.iterator();
        while (iterator.hasNext()) {
            DisplayObject displayObject = (DisplayObject) iterator.next();
            displayObject.setInView(copiedViewId);
            ddao.insertDisplayObject(displayObject);
        }
        // Controls are copied the same way, after nested views, so both kinds of display belong to
        // the new view.
        List ctrls = ddao.getDisplaysInView(viewId, true);
        log.debug("Size of Display Object " + ctrls.size());
        iterator = ctrls.iterator();
        while (iterator.hasNext()) {
            DisplayObject displayObject = (DisplayObject) iterator.next();
            displayObject.setInView(copiedViewId);
            ddao.insertDisplayObject(displayObject);
        }

        log.debug("view copy - Exit()");
        // The new view's id and a "copyview" flag are left in the request for the page reached by
        // the success forward.
        request.setAttribute("viewId", new Integer(copiedViewId));
        request.setAttribute("copyview", "true");
        return mapping.findForward("success");
    }

    /**
     * this method updates the View and its ViewNavigator and DispCtrl information based on
     * what is present in the form.
     *
     * @param mapping {@link ActionMapping}
     * @return false if the view does not exist, true otherwise
     */
    @Override
    protected boolean update(ActionMapping mapping, DynaActionForm form, HttpServletRequest request)
        throws SQLException, Exception {
        log.debug("Update - Enter");

        // get the View from the DB
        int viewId = ((Integer) form.get("viewId"))
            .intValue();

        ViewMapDao vdao = new ViewMapDao();
        View view = vdao.getView(viewId);

        // Returning false tells the caller that no view with that id exists; nothing is written in
        // that case.
        if (view == null)
            return false;

        // copy field values from form to view
        BeanUtils.copyProperties(view, form);

        // update the view in db
        vdao.updateView(view);

        // Nested views and controls are merged into one list, because both are updated from the
        // same do_* maps keyed by display object id.
        DisplayMapDao ddao = new DisplayMapDao();
        List dispViews = ddao.getViewsInView(viewId, true);
        dispViews.addAll(ddao.getDisplaysInView(viewId, true));

        Map names = (Map) form.get("do_names");
        Map templates = (Map) form.get("do_templates");
        Map flashObjects = (Map) form.get("do_flashTemplates");
        Map displayOrders = (Map) form.get("do_displayOrders");
        Map graphicObjects = (Map) form.get("do_graphics");
        Map fireControlIds = (Map) form.get("do_fireControlIds");

        DisplayObject displayObject = null;
        Iterator iterator = dispViews.iterator();
        while (iterator.hasNext()) {
            displayObject = (DisplayObject) iterator.next();

            // The key is the display object id as a string, the same form retrieve used when it
            // filled the maps.
            String key = String.valueOf(displayObject.getId());

            // A field changes only when the form posted a value for this display object; absent
            // keys leave the stored value as it is.
            if (names.containsKey(key))
                displayObject.setName((String) names.get(key));

            if (templates.containsKey(key))
                displayObject.setDisplayTemplate((String) templates.get(key));

            if (flashObjects.containsKey(key))
                displayObject.setFlashTemplate((String) flashObjects.get(key));

            // Display orders arrive as text; a non-numeric value throws NumberFormatException and
            // stops the update partway through.
            if (displayOrders.containsKey(key))
                displayObject.setDisplayOrder(Integer.parseInt((String) displayOrders.get(key)));

            // An empty graphic string is stored as null, which clears the graphic instead of
            // saving a blank name.
            if (graphicObjects.containsKey(key)) {
                String graphic = (String) graphicObjects.get(key);

                if (graphic != null && graphic.length() > 0)
                    displayObject.setGraphic(graphic);
                else
                    displayObject.setGraphic(null);
            }

            // The fire control id is reset on every object: a missing or empty value sets it to 0.
            // Controls get no do_fireControlIds entry from retrieve, so they end up with 0 unless
            // the page posts one.
            String fireControlId = (String) fireControlIds.get(key);
            if (fireControlId != null && fireControlId.length() > 0)
                displayObject.setFireControlId(Integer.parseInt(fireControlId));
            else
                displayObject.setFireControlId(0);

            ddao.updateDisplayObject(displayObject);
        }

        // This array lists display object ids to delete; they are removed after the updates above
        // have been saved.
        String remove[] = (String[]) form.get("removeDisplayControls");

        for (String number : remove) {
            // Entries that cannot be parsed become -1, and any id that is not positive is skipped.
            int id = BrivivanUtils.convertStringToInt(number, -1);
            if (id > 0)
                ddao.deleteDisplay(id);
        }

        // update the other display order attributes if a control was deleted
        if (remove.length > 0) {
            // Any non-empty removal list, even one with only skipped entries, renumbers all
            // remaining controls in the order the DAO returns them.
            List ctrls = ddao.getDisplayControlListByView(viewId);

            // Numbering restarts at 1 with no gaps. Example: controls with orders 1, 2 and 4 after
            // a removal are saved as 1, 2 and 3.
            int iCount = 1;
            iterator = ctrls.iterator();
            while (iterator.hasNext()) {
                displayObject = (DisplayObject) iterator.next();
                displayObject.setDisplayOrder(iCount++);
                ddao.updateDisplayObject(displayObject);
            }

            // also renumber the view navigators
            ctrls = ddao.getViewsInView(viewId, true);

            // Nested views get their own 1-based sequence, separate from the controls.
            iCount = 1;
            iterator = ctrls.iterator();
            while (iterator.hasNext()) {
                displayObject = (DisplayObject) iterator.next();
                displayObject.setDisplayOrder(iCount++);
                ddao.updateDisplayObject(displayObject);
            }
        }

        log.debug("Update - Exit");
        return true;
    }
}
