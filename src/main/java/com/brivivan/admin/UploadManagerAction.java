/*
 * Struts action that shows the list of uploads and, when asked, deletes one first. Only admin
 * sessions get through; everyone else is sent to loginAdmin. After a delete it asks the server for
 * a system reset, then always forwards to the list page.
 */
package com.brivivan.admin;

import com.brivivan.db.sql.UploadMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.util.BrivivanUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UploadManagerAction extends Action {

    private final static Logger log = Logger.getLogger(UploadManagerAction.class);

    public ActionForward execute (
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        if (!Authenticator.isAdmin(request.getSession())){
            log.debug("Not an admin user");
            return (mapping.findForward("loginAdmin"));
        }

        String actionToPerform = request.getParameter("action");
        log.debug("action = " + actionToPerform);

        // A missing or empty action parameter falls back to list, which only loads the uploads.
        if(actionToPerform == null || actionToPerform.length() == 0) actionToPerform="list";

        try {
            boolean reload = false;

            UploadMapDao uploadDao = new UploadMapDao();

            //
            // Delete
            //
            if(actionToPerform.equals("delete"))
            {
                String uploadIdStr = request.getParameter("uploadId");
                // Without an uploadId nothing is deleted and no reset is sent.
                if(uploadIdStr!=null)
                {
                    uploadDao.deleteUpload(Integer.parseInt(uploadIdStr));
                    reload = true;
                }
            }

            // The list is fetched after any delete, so the removed upload no longer appears.
            request.setAttribute("uploads",uploadDao.getUploadList());


            if(reload)
            {
                BrivivanUtils.sendToBrivivanServerSystemReset();
            }

        } catch (Exception e) {
            // Any failure, including a non-numeric uploadId, is only logged, and the list forward
            // is still returned.
            log.error(e);
        }

        return(mapping.findForward("list"));

    }
}
