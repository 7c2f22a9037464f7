/*
 * Base Struts action for admin pages: execute sends non-admin sessions to the login forward, then
 * dispatches on the mapping's parameter string to one overridable handler per operation, each of
 * which forwards to "failure" unless a subclass overrides it. Struts transaction tokens are also
 * kept under a session key built from the concrete class name, so each subclass has its own token.
 * Paging helpers cut theme, category and detail lists into numbered groups and publish group, prev
 * and next attributes on the request for the pages to render.
 */
package com.brivivan.admin;

import com.brivivan.common.XCategory;
import com.brivivan.db.sql.ControlCategoryMapDao;
import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.util.BrivivanUtils;
import com.brivivan.view.Theme;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.struts.action.DynaActionForm;

public class BaseAction extends Action {
    /**
     * Constructor...
     * 
     * @param l - Logger for derived classes
     */
    protected BaseAction(Logger l) {
        super();
        log = l;
    }

    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception {
        baseLog.debug("execute() - Enter");

        // Handlers run only for admin sessions, so none of them needs its own admin check.
        if (!Authenticator.isAdmin(request.getSession())) {
            baseLog.error("User is not Admin. Sending to login page."); //$NON-NLS-1$
            return mapping.findForward("loginAdmin");
        }

        // Exposes the requested URI so the page can post back to the same action.
        request.setAttribute("actionURI", request.getRequestURI());

        // The parameter configured on the mapping names the operation; names matched below go to
        // the handler of that name, and any other name falls through to process.
        String action = mapping.getParameter();
        baseLog.debug("action = " + action);
        try {
            if (action.equals("list")) {
                return list(mapping, (DynaActionForm) form, request);
            }

            if (action.equals("listFull")) {
                return listFull(mapping, (DynaActionForm) form, request);
            }
                       
            if (action.equals("new")) {
                return newForm(
                    mapping,
                    (DynaActionForm) form,
                    request);
            }

            if (action.equals("listcopy")) {
                return listcopy(mapping, (DynaActionForm) form, request);
            }

            if (action.equals("copy")) {
                // copy, create, update and add test for a cancel submission first, so a cancelled
                // form never reaches its handler.
                if(isCancelled(request)) {
                    return (mapping.findForward("cancel"));
                }
                return copy(mapping, (DynaActionForm) form, request);
            }

            if (action.equals("create")) {
                if(isCancelled(request)) {
                    return (mapping.findForward("cancel"));
                }
                return create(mapping, (DynaActionForm)form, request);
            }

            if (action.equals("retrieve")) {
                return retrieve(
                    mapping,
                    (DynaActionForm) form,
                    request);
            }
            if (action.equals("retrievePrevious")) {
                return retrievePrevious(
                    mapping,
                    (DynaActionForm) form,
                    request);
            }
            if (action.equals("update")) {
                if(isCancelled(request)) {
                    return (mapping.findForward("cancel"));
                }
                
                // update reports success as a boolean rather than a forward; false goes straight
                // to the failure forward.
                if(!update(mapping, (DynaActionForm)form, request)) {
                    return mapping.findForward("failure");
                }
                
                // After a successful update, the first forward name in the array from findForwards
                // that also appears as a request parameter decides the next page, so a submit
                // button named after a forward can choose it. Example: a request with addItem=x
                // and a mapping that defines an addItem forward goes there; with no match it goes
                // to success.
                String[] forNames = mapping.findForwards();
                for (int i = 0; i < forNames.length; i++) {
                    if(request.getParameter(forNames[i]) != null) {
                        return mapping.findForward(forNames[i]);
                    }
                }
                return mapping.findForward("success");
            }
            if (action.equals("delete")) {
                return delete(
                    mapping,
                    (DynaActionForm) form,
                    request);
            }
            if (action.equals("remove")) {
                return remove(
                    mapping,
                    (DynaActionForm) form,
                    request);
            }
            if (action.equals("add")) {
                if(isCancelled(request)) {
                    return (mapping.findForward("cancel"));
                }
                return add(
                    mapping,
                    (DynaActionForm) form,
                    request);
            }
            // Lets a subclass handle an operation name that matches none of the built-in ones.
            return process(mapping, form, request, response);
        } catch (Exception e) {
            // The error is logged and a global "exception" message is saved on the request, but
            // the exception is still rethrown, so the framework's exception handling decides the
            // response.
            baseLog.error(e);

            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("exception"));
            saveErrors(request, errors);
            throw e;
        } finally {
            baseLog.debug("execute() - Exit");
        }

    }

    /**
     * Each default handler below forwards to failure; a subclass overrides only the operations it
     * supports.
     */
    protected ActionForward list(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) {
        return mapping.findForward("failure");
    }
    
    protected ActionForward listFull(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) {
        return mapping.findForward("failure");
    }

    protected ActionForward newForm(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) {
        return mapping.findForward("failure");
    }
    protected ActionForward copy(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws SQLException, Exception {
        return mapping.findForward("failure");
    }
    protected ActionForward listcopy(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) {
        return mapping.findForward("failure");
    }
    protected ActionForward create(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws SQLException, Exception {
        return mapping.findForward("failure");
    }
    protected ActionForward retrieve(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws Exception {
        return mapping.findForward("failure");
    }
    protected ActionForward retrievePrevious(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws Exception {
        return mapping.findForward("failure");
    }
    /**
     * Default update reports failure, which execute turns into the failure forward.
     */
    protected boolean update(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws SQLException, Exception
        {
        return false;
    }
    protected ActionForward delete(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws SQLException, Exception {
        return mapping.findForward("failure");
    }
    protected ActionForward remove(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws SQLException, Exception {
        return mapping.findForward("failure");
    }
    protected ActionForward add(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws SQLException, Exception {
        return mapping.findForward("failure");
    }
    protected ActionForward process(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        return mapping.findForward("failure");
    }

    /**
     * Copies the token saved under this class's session key into the standard Struts token slot
     * before the superclass compares it with the token in the request, so tokens saved by other
     * action classes in the same session do not interfere. Without an existing session the check
     * fails.
     */
    protected boolean isTokenValid(
        HttpServletRequest request,
        ActionMapping mapping) {

        HttpSession session = request.getSession(false);
        if (session == null) {
            return (false);
        }

        // Retrieve the transaction token from our session
        session.setAttribute(
            org.apache.struts.Globals.TRANSACTION_TOKEN_KEY,
            session.getAttribute(getTokenName()));

        // false leaves the stored token in place; callers clear it with resetToken once they
        // accept the submission.
        return super.isTokenValid(request, false);
    }
    
    /**
     * Clears the standard Struts token and this class's copy; the standard one is cleared even
     * when there is no session to hold the copy.
     */
    protected void resetToken(
        HttpServletRequest request,
        ActionMapping mapping) {
        super.resetToken(request);

        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        session.removeAttribute(getTokenName());
    }

    /**
     * Generates a fresh token through Struts and copies it under this class's key, so a later
     * isTokenValid from the same class finds it.
     */
    protected void saveToken(
        HttpServletRequest request,
        ActionMapping mapping) {
        super.saveToken(request);

        // Stash the transaction token in our session
        HttpSession session = request.getSession();
        session.setAttribute(
            getTokenName(),
            session.getAttribute(
                org.apache.struts.Globals.TRANSACTION_TOKEN_KEY));
    }

    private String getTokenName() {
        // Example: CategoryAction stores its token as "TOKEN_com.brivivan.admin.CategoryAction".
        return TOKEN_PREFIX + getClass().getName();
    }

    private static final org.apache.log4j.Logger baseLog =
        org.apache.log4j.Logger.getLogger(BaseAction.class);

    /**
     * Logger supplied by the subclass constructor.
     */
    protected org.apache.log4j.Logger log;
    
    private static final String TOKEN_PREFIX = "TOKEN_";
    
    /**
     * Placeholder entry with an empty name that stands for every theme; getThemesSorted puts it
     * first.
     */
    private Theme createAllThemeOption() {
        Theme allTheme = new Theme();
        allTheme.setName("");
        allTheme.setDescription("All Themes");
        return allTheme;
    }

    /**
     * Available themes with the admin theme taken out; List.remove matches by equals, and the list
     * from the DAO is changed in place.
     */
    List<Theme> getThemes() {
        ThemeMapDao dao = new ThemeMapDao();
        List tlist = dao.getAvailableThemes();
        tlist.remove(dao.getAdminTheme());
        
        return tlist;
    }
    
    /**
     * Returns one page of themes, with the "All Themes" entry at index 0 of the first page; the
     * "group" parameter picks the page and defaults to 1. Example: GROUP_SIZE 10 and 14 themes
     * gives 15 entries and 2 groups; group 2 returns entries 10 to 14, sets prev=1 and no next.
     */
    List<Theme> getThemesSorted(HttpServletRequest request) {
        List tlist = getThemes();
        tlist.add(0, createAllThemeOption());
        int pageSize=BrivivanProperties.GROUP_SIZE;
        int groupToDisplay;
        groupToDisplay = BrivivanUtils.convertStringToInt(request.getParameter("group"), 1);
        int groupTotal = getGroupsNumber(tlist, pageSize);
        ArrayList groupList = (ArrayList)getGroup(tlist, pageSize, groupToDisplay);
        if (groupToDisplay > 1) {
            request.setAttribute("prev", groupToDisplay - 1);
        }
        if (groupToDisplay < groupTotal && groupTotal > 0) {
            request.setAttribute("next", groupToDisplay + 1);
        }
        request.setAttribute("group", groupToDisplay);
        return groupList;
    }   
    
    /**
     * Ceiling division of the list size by the page size. Example: 25 items at page size 10 gives
     * 2 plus 1 for the remainder, so 3 groups; an empty list gives 0, and a page size of zero
     * throws ArithmeticException.
     */
    protected int getGroupsNumber(List list, int pageSize)
    {
        int groupTotal = list.size()/pageSize; 
        groupTotal += list.size()%pageSize != 0 ? 1 : 0;
        return groupTotal;
    }
    
    /**
     * Copies the items of the 1-based group, indexes (group-1)*pageSize through group*pageSize-1,
     * stopping at the end of the list. Example: page size 10, group 3 and 25 items copy indexes 20
     * to 24. A group of 0 or less, or past the last group, gives an empty list; the result is a
     * new list holding the same elements.
     */
    protected List getGroup(List list, int pageSize, int group)
    {
        ArrayList groupList = new ArrayList();
        int index = (group - 1) * pageSize;
        while(index >= 0 && index <= (group * pageSize) - 1 && index < list.size())
        {
            groupList.add(list.get(index));
            index++;
        }
        return groupList;
    }
    
    /**
     * Publishes "letters" as the 26 one-letter strings A to Z, built from char codes 65 through
     * 90.
     */
    protected void generateAToZ(HttpServletRequest request)
    {
        String s;
        ArrayList list = new ArrayList();
        for (int i = 65; i <= 90; i++) {
            s = String.valueOf((char)i);
            list.add(s);
        }
        request.setAttribute("letters", list);
        
    }
    /**
     * 
     * @param catSelected id of the selected category
     */
    protected void setControlGroupedCategoriesRequest(HttpServletRequest request, int catSelected)
    {
       // Pages the control categories, with an "All" entry put first, into "groupedCategories" and
       // sets the group, prev and next attributes, using the same rules as getThemesSorted.
       int pageSize=BrivivanProperties.GROUP_SIZE;
       List sortedCategories = getControlCategorySorted();
       sortedCategories.add(0, XCategory.createDefaultDisplayCategory("All"));
      
       int groupToDisplay = BrivivanUtils.convertStringToInt(request.getParameter("group"), 1);
       // -99 asks for the group that holds the selected category
       if(groupToDisplay == -99 && catSelected != 0)
       {  
           // The index counts the "All" entry put first, so with page size 10 a category at index
           // 12 falls in group 12/10+1 = 2. If the id is not found, groupToDisplay stays -99 and
           // getGroup returns an empty page.
           for(int i=0; i<sortedCategories.size(); i++)
           {
               XCategory xc = (XCategory)sortedCategories.get(i);
               if(xc.getId() == catSelected)
               {
                   groupToDisplay = (i/pageSize) + 1;
                   break;
               }
           }
        } 
       int groupTotal = getGroupsNumber(sortedCategories, pageSize);
       if (groupToDisplay > 1) {
           request.setAttribute("prev", groupToDisplay - 1);
       }
       if (groupToDisplay < groupTotal && groupTotal > 0) {
           request.setAttribute("next", groupToDisplay + 1);
       }
       request.setAttribute("group", groupToDisplay);
       request.setAttribute("groupedCategories", getGroup(sortedCategories,
                            pageSize, groupToDisplay));

    }
    
    protected void setCommandGroupedCategoriesRequest(HttpServletRequest request, int catSelected)
    {
       // Builds the same paging from the same control category list as
       // setControlGroupedCategoriesRequest, with the same attribute names and the same -99
       // lookup.
       int pageSize=BrivivanProperties.GROUP_SIZE;
       List sortedCategories = getControlCategorySorted();
       sortedCategories.add(0, XCategory.createDefaultDisplayCategory("All"));
      
       int groupToDisplay = BrivivanUtils.convertStringToInt(request.getParameter("group"), 1);
       // -99 asks for the group that holds the selected category
       if(groupToDisplay == -99 && catSelected != 0)
       {  
           for(int i=0; i<sortedCategories.size(); i++)
           {
               XCategory xc = (XCategory)sortedCategories.get(i);
               if(xc.getId() == catSelected)
               {
                   groupToDisplay = (i/pageSize) + 1;
                   break;
               }
           }
        } 
       int groupTotal = getGroupsNumber(sortedCategories, pageSize);
       if (groupToDisplay > 1) {
           request.setAttribute("prev", groupToDisplay - 1);
       }
       if (groupToDisplay < groupTotal && groupTotal > 0) {
           request.setAttribute("next", groupToDisplay + 1);
       }
       request.setAttribute("group", groupToDisplay);
       request.setAttribute("groupedCategories", getGroup(sortedCategories,
                            pageSize, groupToDisplay));

    }

    protected void setControlCategoriesRequest(HttpServletRequest request,
                                               boolean addAll)
    {
        // Publishes the whole control category list, unpaged, as "categories", with "All" first
        // when addAll is set.
        List controlCategories = getControlCategorySorted();
        if(addAll)
            controlCategories.add(0, XCategory.createDefaultDisplayCategory("All"));
        request.setAttribute("categories", controlCategories);
    }    
    private List<XCategory> getControlCategorySorted()
    {
        ControlCategoryMapDao dao = new ControlCategoryMapDao();
        return dao.getControlCategoryList();
    }
    
     protected List getGroupList(HttpServletRequest request, List actionDetails)
     {
         // Pages a caller-supplied list by LIST_SIZE and the "groupList" parameter; the attribute
         // names end in "List", so this paging can share a page with the group paging above.
         int pageSize=BrivivanProperties.LIST_SIZE;
         int groupToDisplay = BrivivanUtils.convertStringToInt(request.getParameter("groupList"), 1);
         
         int groupTotal = getGroupsNumber(actionDetails, pageSize);
         if (groupToDisplay > 1) {
             request.setAttribute("prevList", groupToDisplay - 1);
         }
         if (groupToDisplay < groupTotal && groupTotal > 0) {
             request.setAttribute("nextList", groupToDisplay + 1);
         }
         request.setAttribute("groupList", groupToDisplay);
         return getGroup(actionDetails,pageSize,groupToDisplay);
     }
}
