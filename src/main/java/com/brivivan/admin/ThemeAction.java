package com.brivivan.admin;

import com.brivivan.common.FlashTemplate;
import com.brivivan.common.Upload;
import com.brivivan.db.sql.DisplayMapDao;
import com.brivivan.db.sql.FlashMapDao;
import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.db.sql.UploadMapDao;
import com.brivivan.db.sql.ViewMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.util.FileUtilities;
import com.brivivan.util.BrivivanUtils;
import com.brivivan.view.DisplayObject;
import com.brivivan.view.Theme;
import com.brivivan.view.View;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * The ThemeAction class controls the ThemeMap and the ViewMap POJO objects.
 */
public class ThemeAction extends BaseAction {
    private String UPLOAD_TYPE = "ThemeCopy";
    private String REMOVE_COOKIE = "removeThemeCookie";

    public ThemeAction() {
        super(Logger.getLogger(ThemeAction.class));
    }

    /**
     * This is the main action called from the Struts framework.
     *
     * @param mapping  the actionMapping created from struts-config.xml
     * @param form     the ActionForm created from struts-config.xml
     * @param request  the servlet request we are processing
     * @param response the servlet response we are creating
     * @return an ActionForward that tells Struts where go next
     * @throws Exception if anything goes wrong
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        // A mapping parameter means Struts dispatch: BaseAction routes the request to a method
        // such as copy or list, and none of the action handling below runs.
        if (mapping.getParameter() != null) {
            return super.execute(mapping, form, request, response);
        }
        log.debug("execute() - Enter");

        HttpSession session = request.getSession();
        ActionErrors errors = new ActionErrors();
        String forward;

        if (Authenticator.isAdmin(session)) {
            String action;
            forward = "list";
            action = request.getParameter("action");

            log.debug("action = " + action);

            // A missing or empty action falls back to the theme list, so every admin request ends
            // on a known page.
            if (action == null) action = "list";
            if (action.length() == 0) action = "list";
            if (action.equals(REMOVE_COOKIE)) {
                // Expires the default theme cookie by sending it back with max age zero, then
                // shows the list.
                Cookie cookie = new Cookie("cookieDefaultTheme", "");
                cookie.setMaxAge(0);
                response.addCookie(cookie);
                action = "list";
            }

            // "form" only selects the blank form page; it matches none of the DAO branches below.
            if (action.equals("form")) {
                forward = action;
            }

            // Any failure in a branch is only logged, and the forward already chosen ("list", or
            // "form") is used. The user sees no error.
            try {
                ThemeMapDao themeMapDao = new ThemeMapDao();

                if (action.equals("list")) {
                    forward = list(request, themeMapDao);
                } else if (action.equals("create")) {
                    // A form that is not a DynaActionForm throws ClassCastException, which the
                    // catch below logs.
                    forward = create((DynaActionForm) form, request, themeMapDao);
                } else if (action.equals("retrieve")) {
                    forward = retrieve((DynaActionForm) form, request, themeMapDao);
                } else if (action.equals("update")) {
                    forward = update((DynaActionForm) form, request, themeMapDao);
                } else if (action.equals("delete")) {
                    forward = delete(request, themeMapDao);
                }
            }

            catch (Exception e) {
                log.error(e);
            }

        } else {
            forward = "loginAdmin";
            log.debug("Not an admin user");
            return (mapping.findForward(forward));
        }

        // errors is never filled in this method, so this branch does not change the forward here.
        if (!errors.isEmpty()) {
            forward = mapping.getInput();
            log.error("Action Errors redirecting mapping to " + forward);
        }

        log.debug(" Forwarding to " + forward + " page");
        log.debug("execute() - Exit");
        return (mapping.findForward(forward));
    }

    /*
	 * Copy is called from the struts dispatch on the mapping parameter "copy". It copies the flash
	 * templates, views, display objects and view files of one theme to another theme.
	 */
    @SuppressWarnings("unchecked")
	protected ActionForward copy(ActionMapping mapping, DynaActionForm form, HttpServletRequest request) throws SQLException {

        log.debug("...entering copy processing block...");

        Integer fromId = (Integer) form.get("from");
        Integer toId = (Integer) form.get("to");

        ThemeMapDao themeMapDao = new ThemeMapDao();
        Theme fromTheme = themeMapDao.getTheme(fromId.intValue());
        Theme toTheme = themeMapDao.getTheme(toId.intValue());

        //copy flashTemplates of selected theme to other theme
        FlashMapDao flashMapDao = new FlashMapDao();
        List<FlashTemplate> flashList = flashMapDao.getFlashTemplateListByTheme(fromTheme.getName());
        for (FlashTemplate flashTemplate : flashList) {
            // The copy constructor keeps the source row intact; only the copy is retargeted and
            // inserted, and it takes the id the insert returns.
            FlashTemplate flashCopy = new FlashTemplate(flashTemplate);
            flashCopy.setTheme(toTheme.getName());
            flashCopy.setFlashId(flashMapDao.insertFlashTemplate(flashCopy));
            log.debug("added FlashTemplate - " + flashCopy);
        }

        ViewMapDao viewMapDao = new ViewMapDao();
        List<View> views = viewMapDao.getViewListByTheme(fromTheme.getName());
        log.debug("Copying Views = " + views.size());
        if (views.size() > 0) {
            HashMap<Integer, Integer> viewIdMap = new HashMap<Integer, Integer>() ;
            // All views and display objects of one copy share one upload record, labelled with
            // both theme descriptions.
            int uploadKey = prepareForUpload("Copy From " + fromTheme.getDescription() + " To " + toTheme.getDescription());
            log.debug("created uploadKey: " + uploadKey);
            for (View copyView : views) {
                log.debug("copying View - " + copyView);
                // The source id is read before setId overwrites it with the new row's id, because
                // the source id is the key into viewIdMap.
                int keyId = copyView.getId();
                copyView.setTheme(toTheme.getName());
                copyView.setUploadKey(uploadKey);
                try {
                    copyView.setId(viewMapDao.insertView(copyView));
                    viewIdMap.put(new Integer(keyId), new Integer(copyView.getId()));
                } catch (SQLException e) {
                    log.error("Unable to insert View: " + e.getMessage());
                }
                
                log.debug("added View - " + copyView);
            }

            // The source views are read again because the loop above overwrote the ids and themes
            // of the objects in the first list.
            List<View> sourceViews = viewMapDao.getViewListByTheme(fromTheme.getName());
            for (View view : sourceViews) {
                int originalId = view.getId();
                log.debug("processing view #" + originalId);
                DisplayMapDao displayMapDao = new DisplayMapDao();
                List<DisplayObject> displayInViewObjs = displayMapDao.getViewsInView(originalId, true);
                log.debug("DisplayInView size: " + displayInViewObjs.size());
                for (DisplayObject displayInViewObj : displayInViewObjs) {
                    log.debug("copying DisplayView - " + displayInViewObj.getName());
                    // Both ends of a nested view are remapped, e.g. viewId 12 -> 57 and inView 10
                    // -> 55. A view id outside the copied theme is kept as stored.
                    if (viewIdMap.containsKey(displayInViewObj.getViewId()))
                        displayInViewObj.setViewId(viewIdMap.get(displayInViewObj.getViewId()));
                    displayInViewObj.setInView(viewIdMap.get(displayInViewObj.getInView()));
                    displayInViewObj.setUploadKey(uploadKey);
                    displayInViewObj.setId(displayMapDao.insertDisplayObject(displayInViewObj));
                }
                List<DisplayObject> displayInControlObjs = displayMapDao.getDisplayControlListByView(view.getId());
                log.debug("DisplayControl size: " + displayInControlObjs.size());
                for (DisplayObject displayInControlObj : displayInControlObjs) {
                    log.debug("copying DisplayControl - " + displayInControlObj.getName());
                    // A control object only has its containing view remapped; its own view id is
                    // left as stored.
                    displayInControlObj.setInView(viewIdMap.get(displayInControlObj.getInView()));
                    displayInControlObj.setUploadKey(uploadKey);
                    displayInControlObj.setId(displayMapDao.insertDisplayObject(displayInControlObj));
                    log.debug("added DisplayControl - " + displayInControlObj.getName() + " - " + displayInControlObj.getId());
                }
            }
        }

        String fromDir = fromTheme.getRealThemeLocation() + BrivivanProperties.THEME_DIR_VIEW;
        String toDir = toTheme.getRealThemeLocation() + BrivivanProperties.THEME_DIR_VIEW;

        log.info("FROMDIR = " + fromDir);
        log.info("TODIR   = " + toDir);

        // Files are copied after the database rows, then the server is asked for a system reset so
        // it reloads the changed themes.
        FileUtilities.copyTemplateDir(new File(fromDir), new File(toDir));
        BrivivanUtils.sendToBrivivanServerSystemReset();

        log.debug("...exiting copy processing block...");

        return mapping.findForward("success");
    }

    /**
     * Puts the list of all themes into the request.
     *
     * @param request     the servlet request we are processing
     * @param themeMapDao the ThemeMapDao used to read the themes
     * @return The name of view page this action should return.
     */
    public String list(HttpServletRequest request, ThemeMapDao themeMapDao) {
        log.debug("...entering list/all processing block...");
        // A null result from the DAO is replaced by an empty list so the page can always iterate
        // the "list" attribute.
        List<Theme> list = themeMapDao.getThemes();
        if (list == null) {
            list = new ArrayList<Theme>();
        }
        log.debug("Themes list size: " + list.size());
        request.setAttribute("list", list);
        log.debug("...exiting list/all processing block...");

        return "list";
    }

    /**
     * List is called from the struts dispatch to mapping parameter.
     *
     * @param mapping: struts ActionMapping for this form.
     * @param form:    the struts ActionForm class with all the properties for this Action.
     * @param request: HTTPRequest passed to this ThemeAction instance.
     * @return The ActionForward for the "success" page.
     */
    protected ActionForward list(ActionMapping mapping, DynaActionForm form, HttpServletRequest request) {
        log.debug("...entering list/all processing block...");

        List<Theme> list = new ThemeMapDao().getThemes();
        if (list == null) {
            list = new ArrayList<Theme>();
        }
        log.debug("Themes list size: " + list.size());
        request.setAttribute("list", list);
        log.debug("...exiting list/all processing block...");

        return mapping.findForward("success");
    }

    /**
     * Creates a theme from the form properties.
     *
     * @param form     the struts ActionForm class with all the properties for this Action.
     * @param request  the servlet request we are processing
     * @param themeMap the ThemeMapDao of this application.
     * @return The success page to return.
     */
    public String create(DynaActionForm form, HttpServletRequest request, ThemeMapDao themeMap) throws SQLException,
            InvocationTargetException, IllegalAccessException {
        Theme theme = new Theme();
        // Form properties are copied by matching names onto a fresh Theme; the id returned by the
        // insert replaces any id taken from the form.
        BeanUtils.copyProperties(theme, form);
        theme.setThemeId(themeMap.insertTheme(theme));
        return (list(request, themeMap));
    }

    /**
     * @param form     the struts ActionForm class with all the properties for this Action.
     * @param request  the servlet request we are processing
     * @param themeMap the ThemeMapDao of this application.
     * @return The success page to return.
     */
    public String retrieve(DynaActionForm form, HttpServletRequest request, ThemeMapDao themeMap) throws InvocationTargetException,
            IllegalAccessException {
        String themeIdStr = request.getParameter("themeId");
        // Without a themeId there is nothing to load, so the list is shown instead. A non-numeric
        // id throws NumberFormatException.
        if ((themeIdStr == null) || (themeIdStr.length() == 0)) {
            return (list(request, themeMap));
        }

        //load the theme and all themes
        Theme theme = themeMap.getTheme(Integer.valueOf(themeIdStr).intValue());
        List<Theme> themes = themeMap.getThemes();

        if (themes == null) {
            themes = new ArrayList<Theme>();
        }

        String filterTheme = (String) form.get("filterTheme");
        // When no filter is chosen, the views shown are those of the retrieved theme itself.
        if (filterTheme == null || filterTheme.length() < 1) {
            filterTheme = theme.getName();
            form.set("filterTheme", filterTheme);
        }

        //populate the form with the theme
        BeanUtils.copyProperties(form, theme);

        ViewMapDao viewDao = new ViewMapDao();
        List<View> list = viewDao.getViewListByTheme(filterTheme);
        if (list == null) {
            list = new ArrayList<View>();
        }

        request.setAttribute("themes", themes);
        request.setAttribute("views", list);

        return "retrieve";
    }

    /**
     * @param form     the struts ActionForm class with all the properties for this Action.
     * @param request  the servlet request we are processing
     * @param themeMap the ThemeMapDao of this application.
     * @return The success page to return.
     */
    public String update(DynaActionForm form, HttpServletRequest request, ThemeMapDao themeMap) throws SQLException,
            InvocationTargetException, IllegalAccessException {
        String themeIdStr = (String) form.get("themeId");

        // The stored theme is loaded first so Theme properties with no matching form field keep
        // their stored values after the copy.
        Theme theme = themeMap.getTheme(Integer.valueOf(themeIdStr).intValue());

        BeanUtils.copyProperties(theme, form);
        themeMap.updateTheme(theme);
        return (list(request, themeMap));
    }

    /**
     * @param request     the servlet request we are processing
     * @param themeMapDao the ThemeMapDao of this application.
     * @return The success page to return.
     */
    public String delete(HttpServletRequest request, ThemeMapDao themeMapDao) throws SQLException{
        String themeIdStr = request.getParameter("themeId");
        if ((themeIdStr == null) || (themeIdStr.length() == 0)) {
            return (list(request, themeMapDao));
        }

        Integer id = Integer.valueOf(themeIdStr);
        
        Theme theme = themeMapDao.getTheme(id.intValue());
    
        // The theme directory is removed before the database row; if deleteTheme then fails, the
        // row stays and its files are already gone.
        FileUtilities.deleteTree(theme.getRealThemeLocation());
        
        themeMapDao.deleteTheme(id);
        

        return (list(request, themeMapDao));
    }

    /**
     * This creates the upload record and returns the key.
     */
    private int prepareForUpload(String label) throws SQLException {
        log.debug("prepareForUpload() - Enter");
        Upload upload = new Upload();
        // -1 marks a record that does not exist yet; the key used afterwards is the one
        // insertUpload returns.
        upload.setUploadId(-1);
        upload.setCreator(UPLOAD_TYPE);
        upload.setDescription(label);
        UploadMapDao uploadMapDao = new UploadMapDao();
        int uploadKey = uploadMapDao.insertUpload(upload);
        log.debug("prepareForUpload() - Exit");
        return uploadKey;
    }
}
