package com.brivivan.controls;

import com.brivivan.admin.BrivivanProperties;

/**
 * 
 * Simple class that represents the attributes of the base Control object.
 * 
 */
public class ControlBase {

	private int id;
	private String name;
	private ControlType controlType;
	private String graphic;
	private int stateCommandId;
	private String stateCommandName;

	private boolean forceLockstep;
	
	private int execControlId;
	private String exeControlValue;

	private int categoryId;
	private String categoryName;

	private int uploadKey;
	/**
	 * Constructor
	 * 
	 */
	public ControlBase() {
		// New controls default to category 1, not 0, and to ControlType NONE.
		setId(0);
		setName("");
		setControlType(ControlType.NONE);
		setGraphic("");
		setStateCommandId(0);
		setStateCommandName("");
		setForceLockstep(false);
		setExecControlId(0);
		setCategoryId(1);
		setCategoryName("");
	}

	/**
	 * CTOR
	 * 
	 * @param controlBase
	 */
	public ControlBase(ControlBase controlBase) {
		setControlType(controlBase.getControlType());
		setId(controlBase.getId());
		setName(controlBase.getName());
		setGraphic(controlBase.getGraphic());
		setStateCommandId(controlBase.getStateCommandId());
		setStateCommandName(controlBase.getStateCommandName());
		setForceLockstep(controlBase.isForceLockstep());
		setExecControlId(controlBase.getExecControlId());
		setCategoryId(controlBase.getCategoryId());
		setCategoryName(controlBase.getCategoryName());
		setExeControlValue(controlBase.getExeControlValue());
		setUploadKey(controlBase.getUploadKey());
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param controlType
	 */
	public ControlBase(String name, ControlType controlType) {
		this();
		setName(name);
		setControlType(controlType);
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		if (name == null) {
			name = "";
		}

		this.name = name;
	}

	/**
	 * @return the graphic
	 */
	public String getGraphic() {
		return graphic;
	}

	/**
	 * @param graphic
	 *            the graphic to set
	 */
	public void setGraphic(String graphic) {
		this.graphic = graphic;
	}

	/**
	 * @return the type of control this is
	 */
	public ControlType getControlType() {
		return controlType;
	}

	/**
	 * Sets the controlType
	 * 
	 * @param controlType
	 */
	public void setControlType(ControlType controlType) {
		this.controlType = controlType;
	}

	/**
	 * Set the controlType based on the string representation of the control
	 * 
	 * @param type
	 */
	public void setControlType(String type) {
		// An unknown type string gives NONE, which the factory turns into an EmptyControl.
		this.setControlType(ControlType.getControlTypeByType(type));
	}

	/**
	 * Return the description
	 * 
	 * @return
	 */
	public String getControlTypeDesc() {
		// Throws if controlType was set to null directly.
		return getControlType().getDescription();
	}

	/**
	 * Set the ControlType based on it's description
	 * 
	 * @param controlTypeDesc
	 */
	public void setControlTypeDesc(String controlTypeDesc) {
		this.setControlType(ControlType.getControlTypeByDesc(controlTypeDesc));
	}

	/**
	 * @return the stateCommandId
	 */
	public int getStateCommandId() {
		return stateCommandId;
	}

	/**
	 * @param stateCommandId
	 *            the stateCommandId to set
	 */
	public void setStateCommandId(int stateCommandId) {
		this.stateCommandId = stateCommandId;
	}

	/**
	 * @return the stateCommandName
	 */
	public String getStateCommandName() {
		return stateCommandName;
	}

	/**
	 * @param stateCommandName
	 *            the stateCommandName to set
	 */
	public void setStateCommandName(String stateCommandName) {

		if (stateCommandName == null) {
			stateCommandName = "";
		}

		this.stateCommandName = stateCommandName;
	}

	/**
	 * @return the forceLockstep
	 */
	public boolean isForceLockstep() {
		return forceLockstep;
	}

	/**
	 * @param forceLockstep
	 *            the forceLockstep to set
	 */
	public void setForceLockstep(boolean forceLockstep) {
		this.forceLockstep = forceLockstep;
	}

	public int getExecControlId() {
		return execControlId;
	}

	/**
	 * A value of 0 or less means no control to run; ConditionalControl logs an error and runs
	 * nothing.
	 */
	public void setExecControlId(int execControlId) {
		this.execControlId = execControlId;
	}

	public String getExeControlValue() {
		return exeControlValue;
	}

	public void setExeControlValue(String exeControlValue) {
		this.exeControlValue = exeControlValue;
	}

	/**
	 * @return the categoryId
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param categoryName
	 *            the categoryName to set
	 */
	public void setCategoryName(String categoryName) {
		if (categoryName == null) {
			categoryName = "";
		}

		this.categoryName = categoryName;
	}

	public int getUploadKey() {
		return uploadKey;
	}

	public void setUploadKey(int uploadKey) {
		this.uploadKey = uploadKey;
	}

	
	@Override
	public String toString() {

		StringBuilder buff = new StringBuilder();
		buff.append("ControlBase: " + BrivivanProperties.LINEFEED)
				.append("\t\t\t\t id: \t" + getId() + BrivivanProperties.LINEFEED)
				.append("\t\t\t   name:\t" + getName() + BrivivanProperties.LINEFEED)
				.append("     controlType:\t" + getControlType()  + BrivivanProperties.LINEFEED)
				.append("\t stateCommandId:\t" + getStateCommandId() + BrivivanProperties.LINEFEED)
				.append("   forceLockstep:    " + isForceLockstep() + BrivivanProperties.LINEFEED)
				.append("stateCommandName:" + getStateCommandName() + BrivivanProperties.LINEFEED)
				.append("    categoryName:" + getCategoryName() + BrivivanProperties.LINEFEED)
				.append("   execControlId:" + getExecControlId() + BrivivanProperties.LINEFEED)
				.append("execControlValue:" + getExeControlValue());
		return (buff.toString());
	}

}
