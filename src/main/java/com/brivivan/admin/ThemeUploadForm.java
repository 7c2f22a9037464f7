package com.brivivan.admin;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * This is a simple javabean version of ActionForm
 * used with struts framework.
 * defines three fields and their getter/setter methods:
 * the property "themeName" of type String, the property
 * "theFile" of type FormFile and the property "error"
 * of type String.
 */
public class ThemeUploadForm extends ActionForm {
    /**
     * Key under which the size error is reported.
     */
    public static final String ERROR_PROPERTY_MAX_LENGTH_EXCEEDED = "org.apache.struts.webapp.upload.MaxLengthExceeded";

    private FormFile theFile;
    private String themeName;
    private String error;

    public FormFile getTheFile() {
        return (theFile);
    }

    public void setTheFile(FormFile file) {
        theFile = file;
    }

    public String getThemeName() {
        return (themeName);
    }

    public void setThemeName(String name) {
        themeName = name;
    }

    public String getError() {
        return (error);
    }

    public void setError(String err) {
        this.error = err;
    }


    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // Null means no errors. The attribute is set by the Struts upload handler when the request
        // was larger than the configured maximum.
        ActionErrors errors = null;
        final Boolean maxLengthExceeded = (Boolean) request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
        if (maxLengthExceeded != null && maxLengthExceeded.booleanValue()) {
            errors = new ActionErrors();
            errors.add(ERROR_PROPERTY_MAX_LENGTH_EXCEEDED, new ActionError("maxLengthExceeded"));
        }
        return errors;
    }

}
