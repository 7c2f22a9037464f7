/*
 * Serves every admin request for display objects through one execute method, which reads an action
 * parameter and runs the matching branch: list or all, new, create, retrieve, update, delete or
 * copy. Sessions that are not admin are sent to loginAdmin. A DisplayObjectForm is found or
 * created in the mapping's scope and carries the view and control lists, the object being edited
 * and the object list shown; after a change succeeds, that list is reloaded the same way the list
 * branch chooses it. Changing actions must present the session token saved by the previous
 * response, and a session flag createDone turns a repeated create into a list. Any error replaces
 * the forward with the mapping's input page.
 */
package com.brivivan.admin;

import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.DisplayMapDao;
import com.brivivan.db.sql.ViewMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.view.DisplayControl;
import com.brivivan.view.DisplayObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Management of DisplayObjects.
 */
public final class DisplayObjectAction extends Action {

    /**
     * Common error logging.
     */
    private static final Logger log = Logger.getLogger(DisplayObjectAction.class);

    /**
     * The object type that selects listing of views within a view.
     */
    private String viewObjectType = "view";

    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response.
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward execute(final ActionMapping mapping,
            ActionForm form, final HttpServletRequest request,
            final HttpServletResponse response) {
        log.debug("execute() - Enter");
        // The error messages and the forward name are kept per request
        ActionErrors actionErrors = new ActionErrors();
        String mappingValue = "list";
        // getSession() creates a session when none exists, so the admin check and the createDone
        // flag always have one to read.
        HttpSession session = request.getSession();
        // A user who is not admin gets only the loginAdmin forward; no parameter is read and no
        // token is saved.
        if (!Authenticator.isAdmin(session)) {
            log.debug("Not an admin user");
            mappingValue = "loginAdmin";
        } else {
            try {
                // Struts shares one instance of an Action among requests, so this lock makes
                // concurrent requests to this action run one at a time.
                synchronized (this) {

                    // get needed parameters from request
                    log.debug("...getting dao manager...");

                    String action = request.getParameter("action");
                    log.debug("action = " + action);
                    // A missing action parameter means list.
                    if (action == null) {
                        action = "list";
                        log.debug("Setting action to " + action);
                    }
                    // Extract attributes we will need
                    int displayId = 0;
                    String displayIdText = request.getParameter("displayId");
                    if (displayIdText != null) {
                        // A non-numeric displayId or viewId throws NumberFormatException, which
                        // the outer catch turns into the exception error and a forward to the
                        // input page; absent ones stay 0, which later branches treat as not given.
                        displayId = Integer.parseInt(displayIdText);
                    }
                    String viewIdText = request.getParameter("viewId");
                    int viewId = 0;
                    if (viewIdText != null) {
                        viewId = Integer.parseInt(viewIdText);
                    }
                    String objType = request.getParameter("objType");
                    // Boolean.valueOf yields true only for the text true in any letter case; a
                    // missing parameter gives false.
                    boolean displayViews = Boolean.valueOf(
                            request.getParameter("displayViews")).booleanValue();
                    log.debug("displayViews? = " + displayViews);
                    // Check to see if a form bean already exists for this transaction.
                    // If it does not, create one and store it under the default scope
                    //  specified in the struts-config.xml file.
                    if (form == null) {
                        log.debug(" Creating new DisplayObjectForm bean under key "
                                + mapping.getAttribute());
                        // Create an action form
                        form = new DisplayObjectForm();
                        // The new form is stored under the mapping's attribute name in request
                        // scope when the mapping says so, and in the session otherwise.
                        if ("request".equals(mapping.getScope()))
                            request.setAttribute(mapping.getAttribute(), form);
                        else
                            session.setAttribute(mapping.getAttribute(), form);
                    }
                    // Mask the form object - Making sure the new form is set first...                   
                    DisplayObjectForm displayForm = (DisplayObjectForm) form;
                    // ALL display objects
                    displayForm.setViewList(new ViewMapDao().getViewList());
                    // Both lists are reloaded on every admin request, whatever the action.
                    displayForm.setControlList(new ControlMapDao().getControlList());
                    // Prevent any reentrant create actions
                    Boolean createDone = (Boolean) session.getAttribute("createDone");
                    // createDone is set by a create and cleared by a later action other than list;
                    // while it is true, a create is downgraded to list, so resubmitting the create
                    // page cannot insert the object twice.
                    boolean reentrantCreate = (createDone != null) ? createDone.booleanValue() : false;
                    log.debug("reentrant create = " + reentrantCreate);
                    if (reentrantCreate && action.equalsIgnoreCase("create")) {
                        action = "list";
                    }
                    // A change is made only with the token saved for the page that sent it, so a
                    // forged or repeated submission is refused and the list is shown with the error
                    if ((action.equals("create") || action.equals("update") || action.equals("delete")
                            || action.equals("copy")) && !isTokenValid(request, true)) {
                        // Passing true to isTokenValid also resets the token, so each saved token
                        // admits one changing request; the list loaded after a failure is still
                        // replaced by the input forward because an error is now present.
                        actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.token"));
                        action = "list";
                    }
                    // If session still has an attribute we have a failure
                    // so clear the session attribute...                 
                    if (action != null && !action.equalsIgnoreCase("list")) {
                        // A downgraded create or a request refused for its token keeps the flag
                        // because it is now list; any other action, including all, clears it.
                        session.removeAttribute("createDone");
                    }
                    // Note we need to repopulate the displayList if changes made
                    int modified = 0;
                    // Process the list/all command....
                    if (action.equals("list") || action.equals("all")) {
                        log.debug("...entering list/all processing block...");
                        // list and all load the same objects and differ only in the forward name
                        // chosen here.
                        mappingValue = action;
                        DisplayMapDao dao = new DisplayMapDao();
                        // The list source is picked in this order: the objects of a given view
                        // (its child views when objType is view, case ignored, otherwise its
                        // displays), then all view objects when displayViews is true, else all
                        // display controls; both view listings use the listViews forward.
                        if (viewId != 0) {
                            log.debug("...viewId = " + viewId);
                            if (objType != null &&
                                    objType.equalsIgnoreCase(viewObjectType)) {
                                displayForm.setDisplayObjectList(dao.getViewsInView(viewId, false));
                                mappingValue = "listViews";
                            } else {
                                displayForm.setDisplayObjectList(
                                        dao.getDisplaysInView(viewId, false));
                            }
                        } else if (displayViews) {
                            displayForm.setDisplayObjectList(
                                    dao.getDisplayViewList());
                            mappingValue = "listViews";
                        } else {
                            displayForm.setDisplayObjectList(
                                    dao.getDisplayControlList());
                        }
                        log.debug("...exiting list/all processing block...");
                    }
                    // Process the new command.....
                    if (action.equals("new")) {
                        log.debug("New - Enter");
                        mappingValue = action;
                        // viewId is copied into the form only when given; otherwise a value left
                        // in a session-scoped form from an earlier request stays.
                        if (viewId != 0) {
                            displayForm.setViewId(viewId);
                        }
                        // displayViews decides the kind of object the new form edits: a plain
                        // DisplayObject for views, a DisplayControl otherwise.
                        if (displayViews) {
                            displayForm.setDisplayObject(new DisplayObject());
                        } else {
                            displayForm.setDisplayObject(new DisplayControl());
                        }
                        displayForm.setAction(action);
                        log.debug("New - Exit");
                    }

                    // Process the create command.....
                    if (action.equals("create")) {
                        log.debug("Create - Enter");
                        // A create within a view returns to that view; without a viewId it uses
                        // the create forward.
                        if (viewId == 0) {
                            mappingValue = action;
                        } else {
                            mappingValue = "returnToView";
                        }
                        if (displayForm.getDisplayObject() != null) {
                            DisplayObject displayObject = displayForm.getDisplayObject();
                            int insertDisplayObjectKey = 0;
                            try {
                                insertDisplayObjectKey = (new DisplayMapDao()).insertDisplayObject(displayObject);
                                // The generated key is written back so the object in the form
                                // carries its new id.
                                displayObject.setId(insertDisplayObjectKey);
                                modified = 1;
                            } catch (SQLException e) {
                                log.error("SQL Insert - Error:" + e);
                                actionErrors.add(ActionErrors.GLOBAL_ERROR,
                                        new ActionError("error.dao.insert"));
                            }                            
                        } else {
                            log.error("SQL Update - Error: DisplayObject object is not available");
                            actionErrors.add(ActionErrors.GLOBAL_ERROR,
                                    new ActionError("error.dao.insert"));
                        }
                        // Set even when the insert failed, so a following create is turned into
                        // list until another action clears the flag.
                        session.setAttribute("createDone", Boolean.TRUE);
                        log.debug("Create - Exit");
                    }               

                    // Process the retrieve command.....
                    if (action.equals("retrieve")) {
                        log.debug("Retrieve - Enter");
                        mappingValue = action;
                        if (viewId != 0) {
                            displayForm.setViewId(viewId);
                        }
                        // Loads the object only for a nonzero displayId; 0, the value when the
                        // parameter is absent, gives an error and the input forward.
                        if (displayId != 0) {
                            displayForm.setDisplayObject(
                                    new DisplayMapDao().getDisplayObject(displayId));
                            displayForm.setAction(action);
                        } else {
                            log.error("...display id is null...");
                            actionErrors.add(ActionErrors.GLOBAL_ERROR,
                                    new ActionError("No DisplayObject ID Found"));
                        }
                        log.debug("Retrieve - Exit");
                    }
                    // Process the update command.....
                    if (action.equals("update")) {                   
                        log.debug("Update - Enter");
                        if (viewId == 0) {
                            mappingValue = action;
                        } else {
                            mappingValue = "returnToView";
                        }
                        // Updates whatever object the form holds; a failed update adds
                        // error.dao.insert, the same key used for insert failures.
                        if (displayForm.getDisplayObject() != null) {
                            try {
                                (new DisplayMapDao()).updateDisplayObject(
                                    displayForm.getDisplayObject());
                                modified = 1;
                            } catch (SQLException e) {
                                log.debug("SQL Update - Error:" + e);
                                actionErrors.add(ActionErrors.GLOBAL_ERROR,
                                        new ActionError("error.dao.insert"));
                            }
                        } else {                     
                            log.debug("SQL Update - Error: DisplayObject object is not available");
                            actionErrors.add(ActionErrors.GLOBAL_ERROR,
                                    new ActionError("error.dao.insert"));
                        }
                        log.debug("Update - Exit");
                    }

                    // Process the delete command.....
                    if (action.equals("delete")) {                  
                        log.debug("Delete - Enter");
                        mappingValue = action;
                        // Delete uses the displayId parameter, not the form's object, and needs it
                        // to be nonzero.
                        if (displayId != 0) {
                            try {
                                (new DisplayMapDao()).deleteDisplay(displayId);
                                modified = 1;
                            } catch (SQLException e) {
                                log.debug("SQL Delete - Error:" + e);
                                actionErrors.add(ActionErrors.GLOBAL_ERROR,
                                        new ActionError("error.dao.insert"));
                            }
                        } else {
                            actionErrors.add(ActionErrors.GLOBAL_ERROR,
                                    new ActionError("No DisplayObject ID Found"));
                        }
                        log.debug("Delete - Exit");
                    }

                    // Process the copy command.....
                    if (action.equals("copy")) {
                        log.debug("*** executing copy action block ***");
                        log.debug("*** view id = " + viewId + " ***");
                        // Copy always returns to the view, even when no viewId was given and
                        // nothing is copied.
                        mappingValue = "returnToView";
                        ArrayList list;
                        Enumeration names;
                        // Make sure a view is supplied
                        if (viewId != 0) {
                            list = new ArrayList();
                            names = request.getParameterNames();
                            while (names.hasMoreElements()) {
                                String name = (String) names.nextElement();
                                // Each checked display arrives as a parameter named display_
                                // followed by its id, and the id is the text after the last
                                // underscore, e.g. display_17 gives 17; a non-numeric suffix
                                // throws NumberFormatException and ends the request in the outer
                                // catch.
                                if (name.startsWith("display_")) {
                                    int start = name.lastIndexOf('_') + 1;
                                    list.add(new Integer(
                                            name.substring(start)));
                                }
                            }                       
                            try {
                                DisplayMapDao dao = new DisplayMapDao();
                                int newDisplayKey;
                                int size = list.size();
                                // Copies run one by one into viewId; an SQLException stops the
                                // loop, leaves copies already made in place and reports
                                // error.dao.insert.
                                for (int i = 0; i < size; i++) {
                                    newDisplayKey = dao.copyDisplay(
                                            (Integer) list.get(i),
                                            viewId);
                                    log.debug("Copy: new display key " + newDisplayKey);
                                    modified = 1;
                                }                           
                            } catch (SQLException ex) {
                                log.error("SQL - Error:" + ex);
                                actionErrors.add(ActionErrors.GLOBAL_ERROR,
                                        new ActionError("error.dao.insert"));
                            }                
                        }
                    }           
                    // Reloads the list only after a change succeeded, choosing its source by the
                    // same rules as the list branch so the page shows the current rows.
                    if (modified != 0) {
                        // Refresh display object list if necessary
                        DisplayMapDao dao = new DisplayMapDao();
                        if (viewId != 0) {
                            if (objType != null &&
                                    objType.equalsIgnoreCase(viewObjectType)) {
                                displayForm.setDisplayObjectList(dao.getViewsInView(viewId, false));
                            } else {
                                displayForm.setDisplayObjectList(
                                        dao.getDisplaysInView(viewId, false));
                            }
                        } else if (displayViews) {
                            displayForm.setDisplayObjectList(
                                    dao.getDisplayViewList());
                        } else {
                            displayForm.setDisplayObjectList(
                                    dao.getDisplayControlList());                  
                        }
                    }
                    // Saving the token that the next create, update, delete or copy must send
                    log.debug(" Setting transactional control token");
                    // Reached only when the block completes without throwing, and placed after all
                    // branches so the new token goes out with this response; after an exception no
                    // new token is saved.
                    saveToken(request);
                }
            } catch (Exception e) {
                // Every exception inside the lock, including parse errors and DAO failures outside
                // the inner catches, becomes the generic exception message.
                log.error(e);       
                actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("exception"));
            }
        }
        if (!actionErrors.isEmpty()) {           
            saveErrors(request, actionErrors);
            // Errors from any branch override the chosen forward with the mapping's input page,
            // and the saved errors go with it.
            mappingValue = mapping.getInput();
            log.error("Action Errors redirecting mapping to " + mappingValue);
        }
        log.debug(" Forwarding to " + mappingValue + " page");
        log.debug("execute() - Exit");
        return (mapping.findForward(mappingValue));
    }
}
