/*
 * Handles the admin page for importing a .ccf file. Non-admin sessions are sent to loginAdmin, and
 * every admin request gets the hardware list in the devices attribute. With action=upload and a
 * CCFUploadForm, the uploaded file is copied to a temporary file and handed to IRLoader with the
 * form's address, device, view and repeat values. The loader's report lines are stored back on the
 * form, a server reset is sent, and the success forward is chosen. Any other action value puts the
 * view list in the views attribute and keeps the form forward, while I/O failures return to the
 * mapping's input page with a global error.
 */
package com.brivivan.pronto;

import com.brivivan.db.sql.HardwareMapDao;
import com.brivivan.db.sql.ViewMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.util.BrivivanUtils;
import com.brivivan.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Action for uploading a .ccf file into the system.
 */
public class CCFUploadAction extends Action {

    private static final Logger log = Logger.getLogger(CCFUploadAction.class);

    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
            throws Exception {
    	ActionErrors actionErrors =  new ActionErrors();
    	String mappingValue = "form";

    	if (Authenticator.isAdmin(request.getSession())){

	        String action = request.getParameter("action");
	        // The forward name stays "form" unless an upload is processed.
	        if (action == null) {
	            action = "form";
	            mappingValue = action;
	            log.debug("CCFUploadAction:  Processing " + action + " action");
	        }

	        HardwareMapDao dao = new HardwareMapDao();
	        request.setAttribute("devices", dao.getHardwareList());

	        if (action.equals("upload")) {

	            if (form instanceof CCFUploadForm) {
                    // equalsIgnoreCase returns false for a null encoding, so the content type is
                    // set only when the request declared utf-8, in any letter case.
                    if ("utf-8".equalsIgnoreCase(request.getCharacterEncoding()))
                        response.setContentType("text/html; charset=utf-8");
                    CCFUploadForm uploadForm = (CCFUploadForm) form;
                    FormFile myFile = uploadForm.getCcfFile();

                    log.debug("**** File Name: " + myFile.getFileName());
                    log.debug("**** Content Type: " + myFile.getContentType());
                    log.debug("**** File Size: " + myFile.getFileSize());

                    //strip extension
                    String fileName = "";
                    // Everything from the first dot on is dropped, so tv.remote.ccf becomes tv;
                    // IRLoader uses that name as both the category name and the upload
                    // description.
                    if(myFile.getFileName() != null){	
                        int extIndex = myFile.getFileName().indexOf('.');
	                    fileName = extIndex >= 0 ? myFile.getFileName().substring(0, extIndex) : myFile.getFileName();
                    }
                    
	            	try{
		                // retrieve the file data
		                InputStream stream = myFile.getInputStream();

		                // The upload is copied to disk because IRLoader.load reads the CCF from a
		                // file path, not from a stream.
		                File tempFile = File.createTempFile("temp", ".ccf");
		                log.debug("Temp File: " + tempFile.getAbsolutePath());

		                OutputStream bos = new FileOutputStream(tempFile);

		                int bytesRead = 0;

		                byte[] buffer = new byte[8192];

		                // Copies in 8192-byte chunks; read returns -1 at end of stream, and only
		                // bytesRead bytes of the last, possibly partial, chunk are written.
		                while ((bytesRead = stream.read(buffer, 0, 8192)) != -1) {
		                    bos.write(buffer, 0, bytesRead);
		                }

		                bos.close();
		                stream.close();

		                //upload file to server
		                log.debug("Start IRLoader");
		                // A zero-size upload skips IRLoader and reports a single message instead.
		                if(myFile.getFileSize() > 0){
			                IRLoader loader = new IRLoader();		                
			                loader.setAddress(uploadForm.getAddress());
			                loader.setDeviceId(uploadForm.getHardwareDeviceId());
			                loader.setViewId(uploadForm.getViewId());
			                loader.setIrRepeat(uploadForm.getRepeatCount());
			                // load can throw IOException when the CCF cannot be read, and that
			                // exception lands in the IOException catch below.
			                uploadForm.setIRCommandList(loader.load(tempFile.getAbsolutePath(), fileName));
		                }
		                else{
		                	ArrayList<String> results = new ArrayList<String>();
		                	results.add("Unable to find specified file.");
		                	uploadForm.setIRCommandList(results);
		                }
		                log.debug("End IRLoader");

		                tempFile.delete();

		                // tell the server to reset
		                BrivivanUtils.sendToBrivivanServerSystemReset();

	            	}
		            catch(FileNotFoundException ex){
		            	// The error is shown on the input page, the upload form.
		            	String err = "Unable to find file." + ex.getMessage();
		            	log.error(err);
		            	actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("global.error.message.descriptive", err));
		            	saveErrors(request, actionErrors);
		            	return (mapping.findForward(mapping.getInput()));
		            }
		            catch(IOException ex){
		            	// Reached for read, write or CCF load failures other than a missing file;
		            	// FileNotFoundException is a subclass of IOException, so its catch must
		            	// stay above this one.
		            	String err = "Error retrieving file." + ex.getMessage();
		            	log.error(err);
		            	actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("global.error.message.descriptive", err));
		            	saveErrors(request, actionErrors);
		            	return (mapping.findForward(mapping.getInput()));
		            }		  

	                // Dispose of the temporary file
	                myFile.destroy();
	                // Chosen only after a completed upload; a form that is not a CCFUploadForm
	                // leaves the forward at form.
	                mappingValue = "success";
	            }

	        } else {
	            // Views are loaded only when the form is displayed, not for uploads.
	            request.setAttribute("views", getViews());
	        }

	        if(!actionErrors.isEmpty()){
	        	mappingValue = mapping.getInput();
	        	log.error("Action Errors redirecting mapping to " + mappingValue);
	        }
    	}
    	else{
    		log.debug("Not an admin user");
    		mappingValue = "loginAdmin";
    	}
        log.debug(" Forwarding to " + mappingValue + " page");
        log.debug(" execute() - Exit");
        return (mapping.findForward(mappingValue));

    }

    /**
     * Gets a list of views that a category can be associated with
     * @return List of views.
     */
    private List<View> getViews() {
		// A null result from the DAO becomes an empty list so the None entry can still be inserted
		// first. The None entry's id of -1 reaches IRLoader through the form's viewId, and any
		// negative id there skips creating a ControlViewLinker.
		log.debug("getViews() - Enter");
        ViewMapDao dao = new ViewMapDao();
		List<View> views = dao.getViewThemeList();
		if( views == null ){
			views = new ArrayList<View>();
		}
		
        //add None option to drop down list
        View noneView = new View();
        noneView.setId(-1);
        noneView.setName("None | None");
        views.add(0, noneView);
       		
		log.debug("getViews() - Exit");
        return views;
	}
}
