/*
 * Handles the admin page that imports or exports Brivivan data as XML, and the Struts mapping
 * parameter picks which one runs. Only admin sessions get through; anyone else goes to the
 * loginAdmin forward. An import reads the uploaded file through DbMaintenance. If that import
 * reports no errors, the server is asked for a system reset. An export writes XML straight into
 * the response and returns no forward.
 */
package com.brivivan.admin;

import com.brivivan.server.Authenticator;
import com.brivivan.util.DbMaintenance;
import com.brivivan.util.BrivivanUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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

public class XmlImportExportAction extends Action {

	private static final Logger log = Logger.getLogger(XmlImportExportAction.class);

	/**
	 * This handles a request to import Brivivan data or export it.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		HttpSession session = request.getSession();
		
		
		// This stays "form" when the mapping parameter matches none of the three actions, or when
		// an import hits an IOException, so the user lands back on the form.
		String forward = "form";

		if (Authenticator.isAdmin(session)) {
			
			String action = mapping.getParameter();
			log.debug("Processing " + action + " action");

			if (action.equals("form")) {
				forward = action;

			} else if ("import".equals(action)) {
				try {
					XmlImportForm importForm = (XmlImportForm) form;
					DbMaintenance maintenance = new DbMaintenance();
					String fileName = importForm.getFile().getFileName();
					// A null name, or one that does not end in lowercase ".xml", is refused before
					// the upload stream is opened; for example, data.XML is rejected.
					if (fileName == null || !fileName.endsWith(".xml")) {
						
						log.error("Invalid xml file for import.");
						ActionErrors errors = new ActionErrors();
						errors.add("org.apache.struts.action.GLOBAL_MESSAGE", 
								new ActionError("xmlimport.filetype.invalid"));
						saveErrors(request, errors);
						return mapping.findForward("failure");
					}
					
					InputStream is = importForm.getFile().getInputStream();
					maintenance.setReader(new InputStreamReader(is));
					maintenance.xmlImport();
					is.close();
					
					// A non-null string means the import reported problems. It is shown as one
					// global message, and the system reset is skipped.
					String errors = maintenance.getErrorsAsHtmlString();
					if (errors != null)	{
						
						ActionErrors actionErrors = new ActionErrors();
						actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", 
								new ActionError("global.error.message.descriptive", errors));
						saveErrors(request, actionErrors);
						return mapping.findForward("failure");
					}
					
					//Data has been imported successfully so force a system reset.
					BrivivanUtils.sendToBrivivanServerSystemReset();
					forward = "success";

				} catch (IOException e) {
					log.error(e.getMessage());
				}
				
				
			} else if ("export".equals(action)) {
				
				try {
					DbMaintenance maintenance = new DbMaintenance();
					
					response.addHeader("Content-Disposition", "filename=export.xml");
					response.setContentType("brivivan/xml");
					maintenance.setWriter(response.getWriter());
					maintenance.xmlExport();
					
				} catch (IOException e) {
					log.error(e.getMessage());
				}
				// Null tells Struts the response has already been written, so no page is forwarded
				// after an export, even one that failed with an IOException.
				return null;
			}
		} else {
			log.debug("Not an admin user");
			forward = "loginAdmin";
		}

		log.debug(" execute() - Exit");
		return mapping.findForward(forward);
	}
}
