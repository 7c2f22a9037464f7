/*
 * Admin action for categories that overrides BaseAction's create, delete, list, new, retrieve and
 * update handlers, reading and writing through CategoryMapDao and copying between the form and an
 * XCategory bean with BeanUtils. newForm saves a transaction token that create must find, and
 * create clears it, so a form displayed once can create only once. The list, new and retrieve
 * pages also receive the full category list as "categories".
 */
package com.brivivan.admin;

import com.brivivan.common.XCategory;
import com.brivivan.db.sql.CategoryMapDao;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public final class CategoryAction extends BaseAction {
    public CategoryAction() {
        super(Logger.getLogger(CategoryAction.class));
    }


    protected ActionForward create(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request)
        throws SQLException, Exception {
            log.debug("Create - Enter");

            //Reject a double submit with a token error.
            if(!isTokenValid(request, mapping)) {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.token")); //$NON-NLS-1$
                saveErrors(request, errors);
                return mapping.findForward("invalidToken");
            }
            // The token is cleared before the insert, so a resubmitted form fails the check even
            // if this insert throws.
            resetToken(request, mapping);
            CategoryMapDao dao = new CategoryMapDao();
            XCategory category = new XCategory();
            // Form fields are copied onto a fresh bean by matching property name; the id returned
            // by the insert is then set on it.
            BeanUtils.populate(category, form.getMap());
            category.setId(dao.insertCategory(category));
            log.debug("category name = " + category.getName());
            log.debug("Create - Exit");
            return mapping.findForward("success");        
    }
    
    protected ActionForward delete(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws SQLException{
            // Delete reads the "id" field, while retrieve and update read "categoryId"; it has no
            // token check, and execute makes no cancel check for delete.
            Integer categoryId = (Integer)form.get("id");
            CategoryMapDao dao = new CategoryMapDao();
            dao.deleteCategory(categoryId);
            return mapping.findForward("success");
    }
    
    protected ActionForward list(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) {
            log.debug("...entering list/all processing block...");
            setCategoriesRequest(request);
            log.debug("...exiting list/all processing block...");
            return mapping.findForward("success");
    }
        
    protected ActionForward newForm(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request)
        {    
            log.debug("New - Enter");
            // Saves the token that create later checks, then lists the categories for the
            // new-category page.
            saveToken(request, mapping);
            setCategoriesRequest(request);
            log.debug("New - Exit");
            return mapping.findForward("success");
    }
        
    protected ActionForward retrieve(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request)
        {
            log.debug("Retrieve - Enter");
            Integer categoryId = (Integer)form.get("categoryId");
            CategoryMapDao dao = new CategoryMapDao();
            XCategory category = dao.getCategory(categoryId);
            // An unknown id gives an empty bean, so the form receives the bean's default values
            // instead of keeping earlier ones.
            if(category == null) {
                category = new XCategory();
            }

            // Copy failures are only logged at debug level; the page is shown with whatever was
            // copied.
            try {
                BeanUtils.copyProperties(form, category);
            }catch (IllegalAccessException e) {
                log.debug(e);
            }
            catch (InvocationTargetException e) {
                log.debug(e);
            }
            setCategoriesRequest(request);
            log.debug("Retrieve - Exit");
            return mapping.findForward("success");
    }
    protected boolean update(
        ActionMapping mapping,
        DynaActionForm form,
        HttpServletRequest request) throws SQLException, Exception  {
            log.debug("Update - Enter");
            Integer categoryId = (Integer)form.get("categoryId");
            CategoryMapDao dao = new CategoryMapDao();
            XCategory category = dao.getCategory(categoryId);
            // Form values overwrite the stored category's fields; a category whose id is not found
            // fails the update.
            if(category == null) {
                return false;
            }
            BeanUtils.populate(category, form.getMap());
            log.debug("parentId = " + category.getParentId());
            // A category whose parent id equals its own id is not written, yet update still
            // returns true, so execute forwards as on success.
            if(category.getId() != category.getParentId()) {
                dao.updateCategory(category);
            }
            log.debug("Update - Exit");
            return true;
    }
    /**
     * Publishes every category from CategoryMapDao as "categories"; list, newForm and retrieve
     * call it.
     */
    private void setCategoriesRequest(HttpServletRequest request)
    {
        CategoryMapDao dao = new CategoryMapDao();
        request.setAttribute("categories", dao.getCategoryList());
    }
}
