/*
 * Holds the single file uploaded for a configuration import, as the FormFile that Struts fills
 * from the multipart request.
 */
package com.brivivan.admin;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Upload form of the configuration import.
 */
public class XmlImportForm extends ActionForm {
    private FormFile file;

    public FormFile getFile() {
        return file;
    }

    public void setFile(FormFile file) {
        this.file = file;
    }
}
