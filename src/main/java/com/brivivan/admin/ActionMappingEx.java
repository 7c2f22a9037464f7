/*
 * Struts action mapping with one extra string property, the submit URI, which starts empty and is
 * read and written through its getter and setter.
 */
package com.brivivan.admin;

import org.apache.struts.action.ActionMapping;

public class ActionMappingEx extends ActionMapping 
{
    /** Default Constructor */
    public ActionMappingEx()
    { }

    public String getSubmitURI()
    { return submitURI; }
    public void setSubmitURI(String submitURI)
    { this.submitURI = submitURI; }
    
    private static final long serialVersionUID = -3198850193787805030L;
    /** submit uri */
    private String submitURI="";
}
