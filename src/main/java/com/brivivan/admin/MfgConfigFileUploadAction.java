/*
 * Handles the admin upload of a manufacturer configuration file. With no action or action=form it
 * prepares the selection page; with action=upload it copies the uploaded file to a temporary file
 * and hands it to a parser chosen by the selected manufacturer. The parser class name is read from
 * the manufacturer record and instantiated by reflection. After a successful parse the server is
 * told to reset and the temporary file is removed. Sessions that are not admin get the loginAdmin
 * forward without any other work.
 */
package com.brivivan.admin;

import com.brivivan.common.MfgBean;
import com.brivivan.db.sql.HardwareMapDao;
import com.brivivan.db.sql.MfgMapDao;
import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.parser.Parser;
import com.brivivan.server.Authenticator;
import com.brivivan.util.BrivivanUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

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

public class MfgConfigFileUploadAction extends Action {

    private static final Logger log = Logger.getLogger(MfgConfigFileUploadAction.class);
    
    public ActionForward execute(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {

        ActionErrors errors = new ActionErrors();
        // Starts at form so a request whose action is neither form nor upload still forwards to
        // the form page.
        String mappingValue = "form";
        
        // only allow admins, as judged by the server-side authenticator
        if (Authenticator.isAdmin(request.getSession())) {
            
            String action = request.getParameter("action");
            
            // A missing action parameter is treated as a request for the form.
            if (action == null) {
                action = "form";
                mappingValue = action;
                log.debug("MfgConfigFileUploadAction:  Processing " + action + " action");
            }
            
            final MfgConfigFileUploadForm myform = (MfgConfigFileUploadForm)form;

            if (action.equals("form")) {
                log.debug("Form Action - Enter");
                mappingValue = "form";
                final MfgMapDao mfgDao = new MfgMapDao();
                final ThemeMapDao themeDao = new ThemeMapDao();
                final HardwareMapDao hardwareMapDao = new HardwareMapDao();
                // A new MfgBean replaces any the form held, and the three lists are put on the
                // request for the page to offer.
                final MfgBean bean = new MfgBean();
                myform.setMfgBean(bean);
                request.setAttribute("manufacturers", mfgDao.getMfgList());
                request.setAttribute("themes", themeDao.getThemes());
                request.setAttribute("devices", hardwareMapDao.getHardwareList());
                log.debug("Form Action - Exit");
            }

            if (action.equals("upload")) {
                log.debug("Upload Action - Enter");
                if (form instanceof MfgConfigFileUploadForm) {
                    // Process the FormFile
                    String mfgId = myform.getMfgBean().getMfgId();
                    final String parserClass = 
                        new MfgMapDao().getMfgBean(mfgId).getParserClass();
                    log.debug("...parser class is " + parserClass);
                    log.debug("...mfg name = " + mfgId);
                    // set encoding
                    if ("utf-8".equalsIgnoreCase(request.getCharacterEncoding())) {
                        response.setContentType("text/html; charset=utf-8");
                    }
                    
                    log.debug("**** Hardware Device: " + myform.getHardwareDevice());
                    log.debug("**** Theme: " + myform.getTheme());
                    
                    // Prep the parser and process the file
                    FormFile myFile = myform.getTheFile();
                    log.debug("**** File Name: " + myFile.getFileName());
                    log.debug("**** Content Type: " + myFile.getContentType());
                    log.debug("**** File Size: " + myFile.getFileSize());


                    // Copy the uploaded data to a temporary file
                    InputStream stream;
                    try {
                        // Get the InputStream to read from.
                        stream = myFile.getInputStream();

                        // createTempFile makes a uniquely named file with the temp prefix and .tmp
                        // suffix in the platform's default temporary directory.
                        File tempFile = File.createTempFile("temp", ".tmp");
                        OutputStream bos 
                            = new FileOutputStream(tempFile);
                        int bytesRead = 0;
                        byte[] buf = new byte[8192];
                        // Copies until read returns -1, writing only the bytes just read, so a
                        // short chunk is never padded. Example: if each read fills the buffer, a
                        // 20000-byte upload is written as 8192, 8192 and 3616 bytes.
                        while ((bytesRead = stream.read(buf, 0, 8192))
                                != -1) {
                            bos.write(buf, 0, bytesRead);
                        }

                        // Both streams are closed before the parser is given the temporary file,
                        // so every written byte is on disk first.
                        bos.close();
                        stream.close();
                        
                        String absolutePath = tempFile.getAbsolutePath();
                        log.debug("Temp File: " + absolutePath);
                        
                        log.debug("...invoking parser, parsing config file, and populating db...");
                        log.debug("Create class: " + parserClass);
                        // The class needs a public no-argument constructor and must implement
                        // Parser; a failure to instantiate or a wrong type lands in the general
                        // Exception handler below.
                        final Parser parser = 
                            (Parser) Class.forName(parserClass).newInstance();

                        // setup the parser
                        parser.setFileInput(
                                tempFile, 
                                myFile.getFileName(), 
                                myform.getHardwareDevice(),
                                myform.getTheme());
                        // and do the parse
                        parser.parse();
                        // tell the server it needs to regenerate the data
                        BrivivanUtils.sendToBrivivanServerSystemReset();
                        // remove the uploaded file now that it's parsed
                        tempFile.delete();
                    } catch (FileNotFoundException fnfe) {
                        // FileNotFoundException must be caught ahead of IOException, of which it
                        // is a subclass; the message names the uploaded file.
                        log.error("Could not find file: " + myFile.getFileName());
                        errors.add(
                                ActionErrors.GLOBAL_ERROR, 
                                new ActionError("Could not find file: " + myFile.getFileName()));
                        saveErrors(request, errors);
                        return mapping.findForward("failure");
                    } catch (IOException ioex) {
                        // The exception text itself becomes the ActionError key, unlike the
                        // general handler below, which uses the mfgupload.parse.error key.
                        log.error("IOException occurred: " + ioex.getMessage());
                        errors.add(
                                ActionErrors.GLOBAL_ERROR, 
                                new ActionError("IOException occurred: " + ioex.getMessage()));
                        saveErrors(request, errors);
                        return mapping.findForward("failure");
                    } catch (ClassNotFoundException e) {
                        // A missing parser class only logs and forwards to failure; no error is
                        // saved for the page.
                        if(parserClass != null){
                            log.error("Parser class not found: " + parserClass);
                        }
                        else{
                            log.error("Class not found");
                        }
                        return mapping.findForward("failure");
                    } catch(Exception e){
                        // Any other failure, such as a parse error or a class that is not a
                        // Parser, saves the mfgupload.parse.error message under the global
                        // property and forwards to failure.
                        log.error(Arrays.toString(e.getStackTrace()));
                        log.error("Unable to parse file. Wrong format? (Please remove the failed import using the upload manager)");
                        errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("mfgupload.parse.error"));
                        saveErrors( request , errors );
                        return mapping.findForward("failure");
                    }

                    // The upload is released only on the success path, since every handler above
                    // has already returned.
                    myFile.destroy();

                    mappingValue = "success";
                    log.debug("Upload Action - Exit");
                } // form instanceof (MfgConfigFileUploadForm)
            } //end upload action
            
            if( !errors.isEmpty() ) {
                mappingValue = mapping.getInput();
                log.error("Action Errors redirecting mapping to " + mappingValue);
                return( new ActionForward(mappingValue) );
            }
            
        } else {// isAdmin
            log.debug("Not an admin user");
            // Users that are not admin get the loginAdmin forward; the action parameter is never
            // read for them.
            mappingValue = "loginAdmin";
        }
        log.debug(" Forwarding to " + mappingValue + " page");
        log.debug(" execute() - Exit");
        return mapping.findForward(mappingValue);
    }
}
