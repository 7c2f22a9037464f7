/*
 * Holds the fields of the .ccf upload page for Struts: the uploaded file, the target hardware
 * device, the address, the view and the IR repeat count. After an upload it also holds the report
 * lines that CCFUploadAction copies in from IRLoader. validate flags only uploads that Struts
 * marked as over its size limit.
 */
package com.brivivan.pronto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Form for uploading a .ccf file via struts.
 */
public class CCFUploadForm extends ActionForm {

    public static final String ERROR_PROPERTY_MAX_LENGTH_EXCEEDED =
            "org.apache.struts.webapp.upload.MaxLengthExceeded";

    private FormFile ccfFile;
    /**
     * Null until an upload is processed; it then holds IRLoader's report, or a single message when
     * the uploaded file was empty.
     */
    private List<String> irCommandList;
    /**
     * IRLoader refuses to load when this is below 1 or the address is null or empty, and then
     * returns only its failure line.
     */
    private int hardwareDeviceId;
    private String address;
    private String description;
    /**
     * A value of -1, which comes from the None view entry, means no view link is made.
     */
    private int viewId;      
    private int repeatCount;

    
    public FormFile getCcfFile() {
        return ccfFile;
    }

    public void setCcfFile(FormFile ccfFile) {
        this.ccfFile = ccfFile;
    }  

    public void setIRCommandList(List<String> irCommandList) { this.irCommandList = irCommandList; }
    public List<String> getIRCommandList() { return irCommandList; }
    
    public int getHardwareDeviceId() {
		return hardwareDeviceId;
	}

	public void setHardwareDeviceId(int hardwareDeviceId) {
		this.hardwareDeviceId = hardwareDeviceId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int irRepeat) {
		this.repeatCount = irRepeat;
	}

	/**
     *
     * @param mapping mapping
     * @param request request parameter
     * @return {@link org.apache.struts.action.ActionErrors}
     */
    public ActionErrors validate(ActionMapping mapping,
                                 HttpServletRequest request) {

        // Struts sets the request attribute to a Boolean; an absent attribute gives false.
        String maxLengthExceededText = String.valueOf(request.getAttribute("org.apache.struts.upload.MaxLengthExceeded"));
        Boolean maxLengthExceeded = Boolean.valueOf(maxLengthExceededText);
        // Stays null when the limit was not exceeded, so no errors are reported; otherwise one
        // error is stored under ERROR_PROPERTY_MAX_LENGTH_EXCEEDED.
        ActionErrors errors = null;
        if (maxLengthExceeded.booleanValue()) {
            errors = new ActionErrors();
            ActionError error =
                    new ActionError("maxLengthExceeded");
            errors.add(ERROR_PROPERTY_MAX_LENGTH_EXCEEDED, error);
        }

        return errors;
    }   
	
}
