package com.brivivan.controls;

import java.util.ResourceBundle;

/**
 * Factory class that delgates to the proper Control sub-classes. Controls
 * should be created from this class. The ControlBase class should contain all
 * fields. Invalid controls will be assigned to the EmptyControl class.
 */
public class ControlFactory {

	protected static ResourceBundle resourceMessages = ResourceBundle
			.getBundle("controlMessages");

	private ControlFactory() {
		super();
	}

	/**
	 * Returns a particular Control based on the ControlType.
	 * 
	 * @param controlBase
	 * @return
	 */
	public static Control createControl(ControlBase controlBase) {
		// A null base gives a null control, so callers must check for it.
		Control control = null;
		if (controlBase != null) {
			// A null controlType here throws NullPointerException from the enum switch.
			switch (controlBase.getControlType()) {
			case SEQUENTIAL:
				control = new SequentialControl(controlBase);
				break;
			case STATUS:
				control = new StatusControl(controlBase);
				break;
			case TOGGLE:
				control = new ToggleControl(controlBase);
				break;
            case CONDITIONAL:
                control = new ConditionalControl(controlBase);
                break;
			default:
				control = new EmptyControl(controlBase);
			}
		}
		return control;
	}
}
