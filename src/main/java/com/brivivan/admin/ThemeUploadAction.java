package com.brivivan.admin;

import com.brivivan.db.sql.FlashMapDao;
import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.util.FileUtilities;
import com.brivivan.util.FlashThemeUpload;
import com.brivivan.util.ZipUtils;
import com.brivivan.view.Theme;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
import org.apache.struts.upload.FormFile;

/**
 * ThemeUploadAction is the controller for Theme import functionality
 * resulting from the ThemeUpload jsp. An uploaded zip archive is unzipped
 * into the user themes location and the Theme is stored in the database.
 * An uploaded xml file supplies the flash templates of an existing Theme.
 * The theme description is supplied by the user in ThemeUpload jsp.
 */
public class ThemeUploadAction extends Action {
    private static final Logger log = Logger.getLogger(ThemeUploadAction.class);

    /**
     * This is the main controller method called from the Struts
     * framework.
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
        if (isCancelled(request)) {
            return (mapping.findForward("cancel"));
        }

        ActionErrors actionErrors = new ActionErrors();
        String mappingValue = "form";
        HttpSession session = request.getSession();
        // The location always ends in a separator so that theme names can be appended directly,
        // e.g. "themes/" + "blue".
        String themesLocation = BrivivanProperties.getPropertyValue("User Themes Location");

        if (themesLocation == null) themesLocation = BrivivanProperties.THEME_USER_DEFAULT_LOC;
        if (!themesLocation.endsWith(File.separator)) themesLocation += File.separator;

        if (!Authenticator.isAdmin(session)) {
            log.debug("Not an admin user");
            mappingValue = "loginAdmin";
        } else {
            String action = request.getParameter("action");
            // An action parameter that is present but is not "upload" leaves mappingValue at "form".
            if (action == null) {
                action = "form";
                mappingValue = action;
                log.debug("ThemeUploadAction:  Processing " + mappingValue + " action");
            }

            if ((action.equals("upload")) && (form instanceof ThemeUploadForm)) {
                if ("UTF-8".equalsIgnoreCase(request.getCharacterEncoding())) {
                    response.setContentType("text/html; charset=UTF-8");
                }

                ThemeUploadForm uploadForm = (ThemeUploadForm) form;

                if ((uploadForm.getThemeName() != null) && (uploadForm.getThemeName().length() > 0)) {
                    FormFile file = uploadForm.getTheFile();

                    log.debug("**** File Name: " + file.getFileName());
                    log.debug("**** Content Type: " + file.getContentType());
                    log.debug("**** File Size: " + file.getFileSize());

                    String theme = "";
                    String suffix = "";

                    if (file.getFileSize() > 0) {
                        String filename = file.getFileName();
                        theme = filename;

                        // Only a logged error; processing continues and the temp file is still
                        // written.
                        if ((filename == null) || ("".equalsIgnoreCase(filename))) {
                            log.error("No theme name.");
                            actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.no.themename"));
                        } else {
                            // Splits at the last dot, e.g. "blue.v2.zip" gives theme "blue.v2" and
                            // suffix ".zip". The suffix is put on the temp file so the type check
                            // below can read it from the temp file name.
                            int index = theme.lastIndexOf('.');
                            if (index >= 0) {
                                suffix = theme.substring(index);
                                theme = theme.substring(0, index);
                            }

                            log.debug("Theme Name: " + theme);
                            log.debug("File Suffix: " + suffix);
                        }
                        mappingValue = "success";

                        File tempFile = File.createTempFile("temp", suffix);

                        try {
                            int BUFFER_SIZE = 8192;
                            InputStream stream = file.getInputStream();
                            final OutputStream fileOut = new FileOutputStream(tempFile);
                            // The buffer has one spare byte; reads never ask for more than
                            // BUFFER_SIZE.
                            byte[] buffer = new byte[BUFFER_SIZE + 1];
                            int count = 0;

                            while ((count = stream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                fileOut.write(buffer, 0, count);
                            }

                            fileOut.close();
                            stream.close();


                            String tempFileName = tempFile.getAbsolutePath();
                            log.debug("Temp File: " + tempFileName);

                            if (tempFileName.endsWith(".zip")) {
                                // The name comes from the uploaded file, so it is checked to
                                // resolve below the themes location before deleteTree removes
                                // anything there.
                                if (!isInsideThemesLocation(themesLocation, theme)) {
                                    throw new IllegalArgumentException("themeupload.theme.invalid");
                                }
                                // The name is validated before the old theme folder is removed, so
                                // a rejected upload leaves that folder in place.
                                validateThemeUpload(theme);
                                FileUtilities.deleteTree(themesLocation + theme);
                                handleZipFile(tempFileName, themesLocation, theme, uploadForm.getThemeName());
                            } else if (tempFileName.endsWith(".xml")) {                               
                                handleXmlFile(tempFileName, uploadForm.getThemeName());
                            } else {                                
                                throw new IllegalArgumentException("themeupload.filetype.invalid");
                            }
                        } catch (FileNotFoundException fnfe) {
                            uploadForm.setError(fnfe.getMessage());
                            log.error(fnfe.getMessage());

                            return (null);
                        } catch (IOException ioe) {
                            uploadForm.setError(ioe.getMessage());
                            log.error(ioe.getMessage());

                            return (null);
                        } catch (IllegalArgumentException iae) {
                            uploadForm.setError(iae.getMessage());
                            log.error(iae.getMessage());

                            ActionErrors errors = new ActionErrors();

                            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(iae.getMessage()));
                            saveErrors(request, errors);

                            return (mapping.findForward("failure"));
                        } finally {
                            // Runs on every path, including the early returns, so the temp file
                            // never outlives the request.
                            tempFile.delete();
                        }
                    }

                    file.destroy();
                    mappingValue = "success";
                }
            }
        }

        if (!actionErrors.isEmpty()) {
            mappingValue = mapping.getInput();
            log.error("Action Errors redirecting mapping to " + mappingValue);
        }

        log.debug(" Forwarding to " + mappingValue + " page");
        log.debug(" execute() - Exit");

        return (mapping.findForward(mappingValue));
    }

    /**
     * Returns true if the theme folder lies below the themes location.
     */
    private boolean isInsideThemesLocation(String themesLoc, String theme) throws IOException {
        String base = new File(themesLoc).getCanonicalPath();
        if (!base.endsWith(File.separator)) base += File.separator;
        String target = new File(themesLoc, theme).getCanonicalPath();
        // Canonical paths resolve ".." and links. The length check rejects a name that resolves to
        // the base itself, such as "" or ".".
        return target.startsWith(base) && target.length() > base.length();
    }

    /**
     * This method rejects the upload if a theme with the supplied Theme Name
     * already exists and was not created by a user.
     * The name supplied is derived from the name of the zip file selected by
     * the user.
     */
    private void validateThemeUpload(String themeName) {
        log.debug("validateThemeUpload() - Enter");
        ThemeMapDao themeMapDao = new ThemeMapDao();
        Theme oldTheme = themeMapDao.getTheme(themeName);

        //Check if theme with name = themeName exists and
        //if so check if it created by a user.
        if ((oldTheme != null) && (oldTheme.isUserCreated() == false)) {
            throw new IllegalArgumentException("themeupload.theme.invalid");
        }

        log.debug("validateThemeUpload() - Exit");
    }

    /**
     * This method unzips the zip file into the appropriate directory
     * and updates the Theme data in the database.
     */
    private void handleZipFile(String tempFile, String themesLoc, String theme, String displayName) {
        try {
            ZipUtils zipUtils = new ZipUtils();

            zipUtils.unzip(tempFile, themesLoc, theme, true);
            addThemeToDB(theme, displayName);
        } catch (Exception e) {
            log.error("Exception while unzipping " + tempFile + ": " + e.toString());
            throw new IllegalArgumentException("exception");
        }
    }

    /**
     * This method scans the xml and creates the flash templates associated with the flash theme being imported.
     */
    private void handleXmlFile(String xmlFile, String themeName) throws IOException{
		log.debug("handleXmlFile() - Enter");
		
		ThemeMapDao themeMapDao = new ThemeMapDao();
		// The given name is matched against descriptions first, then against theme names.
		Theme existingTheme = themeMapDao.getThemeByDescription(themeName);
		
		try{
		   if(existingTheme == null){
		   	 existingTheme = themeMapDao.getTheme(themeName);
		   	 if(existingTheme == null)
		   	 	throw new IllegalArgumentException("themeupload.theme.notexist");
		   }
			
		   FileReader fr = new FileReader(xmlFile);
		   FlashThemeUpload factory = new FlashThemeUpload();
		   factory.setReader(fr);
		   factory.setTheme(existingTheme.getName());
		   factory.flashUpload();
		} catch(IOException e) {
		   log.error("Exception while upload flash templates " + xmlFile + ": " + e.toString());
		   throw e;
		}		
		log.debug("handleXmlFile() - Exit");		
	}
    
    /**
     * This method inserts the information supplied (themeName and themeDescription)
     * in the database for the theme, replacing an existing theme of the same name
     * and removing that theme's flash templates.
     *
     * @param displayName user-supplied theme description
     * @param theme       theme name derived from the theme zip file
     * @throws Exception if something goes wrong
     */
    private void addThemeToDB(String theme, String displayName) throws Exception {
        Theme themeObj = Theme.getBlankTheme();

        themeObj.setName(theme);
        themeObj.setDescription(displayName);
        
        ThemeMapDao themeMapDao = new ThemeMapDao();
        Theme delObj = themeMapDao.getTheme(theme);
        
        // Replacing deletes the old row and inserts a new one, so the theme gets a new id. The old
        // theme's flash templates are removed by name after the insert.
        if(delObj != null)
        	themeMapDao.deleteTheme(delObj.getThemeId());
               
        themeObj.setThemeId(themeMapDao.insertTheme(themeObj));
        
        FlashMapDao flashMapDao = new FlashMapDao();
        
        if(delObj != null)
        	flashMapDao.deleteFlashTemplateByTheme(delObj.getName());
    }
}
