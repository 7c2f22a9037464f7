/*
 * A control that does nothing when executed. ControlFactory returns it for control types without a
 * dedicated class, such as NONE.
 */
package com.brivivan.controls;

/**
 * Represents an empty Control.  
 */
public class EmptyControl extends Control {

    public EmptyControl() {
        super();
    }

    public EmptyControl(ControlBase base) {
        super(base);
    }

    public EmptyControl(String name) {
        super(name, ControlType.NONE);
    }

    /* (non-Javadoc)
     * @see com.brivivan.controls.Control#execControl(java.lang.String)
     */
    @Override
    public void execControl(String value) {
        // Do nothing
    }
}
