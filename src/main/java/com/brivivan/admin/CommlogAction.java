/*
 * Struts action whose list handler writes one debug entry and one error entry and returns the
 * success forward, without reading the form or setting request attributes.
 */
package com.brivivan.admin;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class CommlogAction extends BaseAction {
	public CommlogAction() {
		super(Logger.getLogger(CommlogAction.class));
	}
	
    @Override
    protected ActionForward list(ActionMapping mapping,
                                 DynaActionForm form,
                                 HttpServletRequest request) {
        log.debug("Update - Enter");
        log.error("Page not done yet");
		log.debug("Update - Exit");
        return mapping.findForward("success");
    }	
}
