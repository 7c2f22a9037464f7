package com.brivivan.controls;

/**
 * class that represents the link between control and command
 */
public class ControlCommand {

	private int id = 0;
	private int controlId = 0;
	private int commandId = 0;
	private int sortOrder = 0;

	private int uploadKey;

	/**
	 * Constructor
	 * 
	 */
	public ControlCommand() {
	}

	/**
	 * Constructor
	 * 
	 * @param controlId
	 * @param commandId
	 */
	public ControlCommand(int controlId, int commandId) {
		// Sort order defaults to 0, so links made this way tie with each other.
		this(controlId, commandId, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param controlId
	 * @param commandId
	 * @param sortOrder
	 */
	public ControlCommand(int controlId, int commandId, int sortOrder) {
		this.setControlId(controlId);
		this.setCommandId(commandId);
		this.setSortOrder(sortOrder);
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
	 * @return the controlid
	 */
	public int getControlId() {
		return controlId;
	}

	/**
	 * @param controlId
	 *            the controlId to set
	 */
	public void setControlId(int controlId) {
		this.controlId = controlId;
	}

	/**
	 * @return the commandId
	 */
	public int getCommandId() {
		return commandId;
	}

	/**
	 * @param commandId
	 *            the commandId to set
	 */
	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	/**
	 * @return the sortOrder
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * @param sortOrder
	 *            the sortOrder to set
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getUploadKey() {
		return uploadKey;
	}

	public void setUploadKey(int key) {
		this.uploadKey = key;
	}

	/**
	 * Shows only the link fields; id and uploadKey are left out.
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("Control: ")
				.append(this.getControlId())
				.append(" links to commandId ")
				.append(this.getCommandId())
				.append(", sort order = ")
				.append(this.getSortOrder());

		return buff.toString();
	}

}
