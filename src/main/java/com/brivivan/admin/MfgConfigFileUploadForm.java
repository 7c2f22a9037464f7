/*
 * Holds the fields of the manufacturer configuration upload that MfgConfigFileUploadAction reads:
 * the uploaded file, the manufacturer bean, the hardware device and the theme. validate reports
 * only one condition, an upload over the size limit, which it learns from a request attribute
 * rather than from these fields.
 */
package com.brivivan.admin;

import com.brivivan.common.MfgBean;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class MfgConfigFileUploadForm extends ActionForm {

    public static final String ERROR_PROPERTY_MAX_LENGTH_EXCEEDED =
            "org.apache.struts.webapp.upload.MaxLengthExceeded";
    
    private FormFile theFile;
    private String mfgId;
    private MfgBean mfgBean;
    /**
     * Device and theme start empty rather than null, so they can be logged and handed on even if
     * the form never set them.
     */
    private String hardwareDevice = "";
    private String theme = "";

    public FormFile getTheFile() {
        return theFile;
    }

    public void setTheFile(final FormFile theFile) {
        this.theFile = theFile;
    }
    
    public String getMfgId() {
        return mfgId;
    }

    public void setMfgId(String mfgId) {
        this.mfgId = mfgId;
    }

    public MfgBean getMfgBean() {
        return mfgBean;
    }

    public void setMfgBean(MfgBean mfgBean) {
        this.mfgBean = mfgBean;
    }

    public String getHardwareDevice() {
        return hardwareDevice;
    }

    public void setHardwareDevice(String hardwareDevice) {
        this.hardwareDevice = hardwareDevice;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public ActionErrors validate(
            final ActionMapping mapping,
            final HttpServletRequest request) {

        final ActionErrors errors;

        // Struts upload handling sets this attribute when a request exceeds the configured
        // maximum; a missing attribute counts as false.
        final Boolean maxLengthExceeded =
                (Boolean)request.getAttribute(
                        "org.apache.struts.upload.MaxLengthExceeded");
        if ((maxLengthExceeded != null)
                ? maxLengthExceeded.booleanValue()
                : false) {
            errors = new ActionErrors();
            errors.add(
                    ERROR_PROPERTY_MAX_LENGTH_EXCEEDED,
                    new ActionError("maxLengthExceeded"));
        } else {
            // Returning null rather than an empty ActionErrors means no validation errors, which
            // Struts accepts.
            errors = null;
        }

        // Return the current state of the errors.
        return errors;
    }
}
