/*
 * Carries the upload for one view: the view's numeric id and the properties file that Struts
 * parsed from the multipart request, held as a FormFile.
 */
package com.brivivan.admin;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Upload form of a view's display remapping properties file.
 */
public class ViewRemapForm extends ActionForm {
    private int viewId;
    private FormFile mappingFile;

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public FormFile getMappingFile() {
        return mappingFile;
    }

    public void setMappingFile(FormFile mappingFile) {
        this.mappingFile = mappingFile;
    }
}
