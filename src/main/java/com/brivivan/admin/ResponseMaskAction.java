/*
 * Manages response masks stored through ResponseMaskMapDao, with separate methods to create,
 * delete, list, prepare a new form, load one mask into the form and update one from it. Values
 * move between the DynaActionForm and a ResponseMask bean by BeanUtils property copying, so form
 * property names must match the bean's. retrieve and update look the mask up by the responseId
 * field, while delete reads a field named id.
 */
package com.brivivan.admin;

import com.brivivan.common.ResponseMask;
import com.brivivan.db.sql.ResponseMaskMapDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * The action to manage response masks.
 */
public class ResponseMaskAction extends BaseAction {
  
  /**
   * Name of the form field holding the mask's id for retrieve and update.
   */
  private String PARAM_RESPONSE_ID = "responseId";
  
  /**
   * Constructor for this action class.
   */
  public ResponseMaskAction() {
    super(Logger.getLogger(ResponseMaskAction.class));
  }
  
  protected ActionForward create(
      ActionMapping mapping,
      DynaActionForm form,
      HttpServletRequest request) throws Exception {
    
    log.debug("Create - Enter");
    
    log.debug("...starting insert transaction...");
    ResponseMask mask = new ResponseMask();
    // Copies the matching form properties onto the new bean; the id returned by the insert is then
    // set on it.
    BeanUtils.copyProperties(mask, form);
    ResponseMaskMapDao dao = new ResponseMaskMapDao();
    mask.setResponseId(dao.insertResponseMask(mask));

    log.debug("Create - Exit");
    return mapping.findForward("success");
  }

  protected ActionForward delete(
      ActionMapping mapping,
      DynaActionForm actionForm,
      HttpServletRequest request) throws SQLException {
    
    log.debug("Delete - Enter");
    
    // Deletion reads the id field, not responseId, so the delete form must supply id.
    Integer id = (Integer) actionForm.get("id");
    ResponseMaskMapDao dao = new ResponseMaskMapDao();
    dao.deleteResponseMask(id);
    
    log.debug("Delete - Exit");
    return mapping.findForward("success");
  }

  protected ActionForward list(
      ActionMapping mapping,
      DynaActionForm actionForm,
      HttpServletRequest request) {
    
    log.debug("List - Enter");
    
    ResponseMaskMapDao dao = new ResponseMaskMapDao();
    List maskList = dao.getResponseMaskList();

    // A null list from the DAO is replaced by an empty one, so the page always finds a list under
    // maskList.
    if (maskList != null) {
      log.debug("maskList Size: " + maskList.size());
    } else {
      maskList = new ArrayList();
      log.error("Unable to retrieve any response masks from db.");
    }
    
    request.setAttribute("maskList", maskList);

    log.debug("List - Exit");
    return mapping.findForward("success");
  }

  protected ActionForward newForm(
      ActionMapping mapping,
      DynaActionForm actionForm,
      HttpServletRequest request) {
    
    log.debug("New - Enter");
    // saveToken stores a transaction token in the session, so a later submit can be checked for
    // duplicates.
    saveToken(request, mapping);
    log.debug("New - Exit");
    return mapping.findForward("success");
  }

  protected ActionForward retrieve(
      ActionMapping mapping,
      DynaActionForm form,
      HttpServletRequest request) throws Exception {
    
    log.debug("Retrieve - Enter");
    
    Integer id = (Integer) form.get(PARAM_RESPONSE_ID);

    // A missing id forwards to failure before any lookup.
    if (id == null) {
        log.debug("Response Mask id is null");
        return mapping.findForward("failure");
    }
    
    ResponseMask mask;
    ResponseMaskMapDao dao = new ResponseMaskMapDao();
    mask = dao.getResponseMask(id);
    // copyProperties takes the destination first, so here the form receives the mask's values, the
    // reverse of create.
    BeanUtils.copyProperties(form, mask);
    
    log.debug("Retrieve - Exit");
    return mapping.findForward("success");
  }

  protected boolean update(
      ActionMapping mapping,
      DynaActionForm form,
      HttpServletRequest request) throws Exception {

    log.debug("Update - Enter");

    Integer id = (Integer) form.get(PARAM_RESPONSE_ID);
    ResponseMaskMapDao dao = new ResponseMaskMapDao();
    ResponseMask mask = dao.getResponseMask(id);
    
    // Values from the form's property map overwrite those loaded from the database before the
    // whole mask is written back.
    BeanUtils.populate(mask, form.getMap());
    dao.updateResponseMask(mask);
    
    log.debug("Update - Exit");

    // Always returns true; a failure surfaces only as a thrown exception.
    return true;
  }
}
