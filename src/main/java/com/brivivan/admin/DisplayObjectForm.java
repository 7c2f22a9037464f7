package com.brivivan.admin;

import com.brivivan.view.DisplayObject;

import java.util.List;

import org.apache.struts.action.ActionForm;

/**
 * DisplayObjectForm - follows JavaBeans conventions.
 */
public class DisplayObjectForm extends ActionForm {

    /**
     * The command string.
     */
    private String action;

    /**
     * The id string.
     */
    private String displayId;

    /**
     * The DisplayObject.
     */
    private DisplayObject displayObject;

    /**
     * The display object list.
     */
    private List displayObjectList;

    /**
     * The view list.
     */
    private List viewList;
   
    /**
     * The control list.
     */    
    private List controlList;      

    /**
     * The view id.
     */
    private int viewId = 0;
   
    /**
     * Returns the action string.
     * @return String
     */
    public String getAction() {
      return action;
    }
   
    /**
     * Sets the action string.
     * @param action The action to set
     */
    public void setAction(final String action) {
      this.action = action;
    }
   
    /**
     * Returns the displayId string.
     * @return String
     */
    public String getDisplayId() {
      return displayId;
    }
   
    /**
     * Sets the displayId string.
     * @param displayId The displayId to set
     */
    public void setDisplayId(final String displayId) {
      // DisplayObjectAction reads displayId from the request parameter as an int, not from this
      // field.
      this.displayId = displayId;
    }

    /**
     * Returns the displayObject object.
     * @return DisplayObject
     */
    public DisplayObject getDisplayObject() {
      return displayObject;
    }

    /**
     * Sets the displayObject object.
     * @param object The object to set
     */
    public void setDisplayObject(final DisplayObject object) {
      // DisplayObjectAction puts a DisplayObject here for views and a DisplayControl otherwise.
      // Create and update store whatever object is held here.
      this.displayObject = object;
    }

    /**
     * Returns the display list.
     * @return List
     */
    public List getDisplayObjectList() {
      return displayObjectList;
    }

    /**
     * Sets the display list.
     * @param list The list to set
     */
    public void setDisplayObjectList(final List list) {
      // This list is replaced on every list request and after every successful change.
      this.displayObjectList = list;
    }

    /**
     * Returns the view list.
     * @return List
     */
    public List getViewList() {
      return viewList;
    }

    /**
     * Sets the view list.
     * @param viewList The viewList to set.
     */
    public void setViewList(final List viewList) {
      this.viewList = viewList;
    }

    /**
     * Gets the control list.
     */
    public List getControlList() {
      return controlList;
    }

    /**
     * Set the control list.
     * @param controlList The controlList to set.
     */
    public void setControlList(final List controlList) {
      this.controlList = controlList;
    }

    /**
     * Returns the viewId object.
     * @return int
     */
    public int getViewId() {
      return viewId;
    }

    /**
     * Sets the viewId object.
     * @param viewId The viewId to set
     */
    public void setViewId(final int viewId) {
      // DisplayObjectAction calls this only with a nonzero viewId. In session scope an earlier
      // value stays when a request has no viewId. 0 means no view.
      this.viewId = viewId;
    }
}
