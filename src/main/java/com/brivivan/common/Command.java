package com.brivivan.common;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.util.MessageParser;

import java.util.ResourceBundle;

/**
 * Command represents a command to be sent to a device. 
 * Each command may or may not have a hardware connection.  Specific communication
 * details are abstracted from this class.
 * 
 *
 */
public class Command implements Comparable<Command> {

	protected static ResourceBundle messages = ResourceBundle.getBundle("commandMessages");
	
	private int commandId;
	
	private String name;
	private String address;
	private boolean returnsResponse;
	
	private int hardwareDeviceId;
	private String hardwareDeviceName;

	private String command;
	private String replacementValue;
	
	private int uniqueCtrlId;
	private int sortOrder;
	
	private String description;
	private int categoryId;
	private String categoryName;
	
	private int uploadKey;
	
	private boolean lockstep = false;

	public Command() {
	}
	
	/**
	 * Create a new Command from an existing one.
	 * @param command source command.
	 */
	public Command(Command command) {
		this.commandId = command.getCommandId();
		this.name = command.getName();
		this.address = command.getAddress();
		this.returnsResponse = command.isReturnsResponse();
		this.hardwareDeviceId = command.getHardwareDeviceId();
		this.hardwareDeviceName = command.getHardwareDeviceName();
		this.command = command.getCommand();
		this.replacementValue = command.getReplacementValue();
		this.sortOrder = command.getSortOrder();
		this.description = command.getDescription();
		this.categoryId = command.getCategoryId();
		this.categoryName = command.getCategoryName();
		this.lockstep = command.isLockstep();
	}
	/**
	 * @return Returns the commandId.
	 */
	public int getCommandId() {
		return commandId;
	}
	/**
	 * @param commandId The commandId to set.
	 */
	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		// Getters turn a null String field into "" so callers never see null here;
		// hardwareDeviceName is the exception and may return null.
		return (this.name == null)? "" : this.name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = (name == null)? "" : name;
	}
	/**
	 * @return Returns the address.
	 */
	public String getAddress() {
		return (this.address == null)? "" : this.address;
	}

	/**
	 * @param address The address to set.
	 */
	public void setAddress(String address) {
		this.address = (address == null)? "" : address;
	}

	/**
	 * @return Returns the returnsResponse.
	 */
	public boolean isReturnsResponse() {
		return returnsResponse;
	}

	/**
	 * @param returnsResponse The returnsResponse to set.
	 */
	public void setReturnsResponse(boolean returnsResponse) {
		this.returnsResponse = returnsResponse;
	}

	/**
	 * @return Returns the command.
	 */
	public String getCommand() {
		return (this.command == null)? "" : this.command;
	}
	/**
	 * @param command The command to set.
	 */
	public void setCommand(String command) {
		this.command = (command == null)? "" : command;
	}

	/**
	 * Get the translated command to be sent to the device.  All substitutions are made based on Address and 
	 * Replacement values and then returned to the caller.
	 * @return String command
	 */
	public String getCommandTranslated () {
		
		String commandValue = MessageParser.parse(
				new String[] { this.address, this.replacementValue }, this.command);
		
		return (commandValue == null)? "" : commandValue;
	}

	/**
	 * @param deviceId The hardwareDeviceId to set.
	 */
	public void setHardwareDeviceId(int deviceId) {
		this.hardwareDeviceId = deviceId;
	}
	/**
	 * @return Returns the hardwareDeviceId.
	 */
	public int getHardwareDeviceId() {
		return hardwareDeviceId;
	}
	
	/**
	 * @return Returns the name of the hardwareDevice.
	 */
	public String getHardwareDeviceName() {
		// Unlike the other String getters, this returns null until a name has been set.
		return hardwareDeviceName;
	}
	/**
	 * Set the name of the hardwareDevice
	 * @param name
	 */
	public void setHardwareDeviceName(String name) {
		this.hardwareDeviceName = (name == null)? "" : name;
	}
	/**
	 * @return Returns the replacementValue.
	 */
	public String getReplacementValue() {
		return (this.replacementValue == null)? "" : this.replacementValue;
	}
	/**
	 * @param replacementValue The replacementValue to set.
	 */
	public void setReplacementValue(String replacementValue) {
		this.replacementValue = (replacementValue == null)? "" : replacementValue;
	}
	
	/**
	 * @return Returns the sortOrder.
	 */
	public int getSortOrder() {
		return sortOrder;
	}
	/**
	 * @param ctrlId The uniqueCtrlId to set.
	 */
	public void setUniqueCtrlId(int ctrlId) {
		this.uniqueCtrlId = ctrlId;
	}
	/**
	 * @return Returns the uniqueCtrlId.
	 */
	public int getUniqueCtrlId() {
		return uniqueCtrlId;
	}

	/**
	 * @param sortOrder The sortOrder to set.
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	/**
	 * @return description
	 */
	public String getDescription() {
		return (description == null)? "" : description;
	}
	/**
	 * @param desc Command description
	 */
	public void setDescription(String desc) {
		this.description = (desc == null)? "" : desc;
	}
	
	/**
	 * @return the id for a specific category if set.
	 */
	public int getCategoryId() {
		return categoryId;
	}
	/**
	 * Set the category id for use in determining if this command belongs to a specific category.
	 * @param id
	 */
	public void setCategoryId(int id) {
		this.categoryId = id;
	}
	
	/**
	 * @return the category name if set.
	 */
	public String getCategoryName() {
		return (categoryName == null)? "" : categoryName;
	}
	/**
	 * Set the category name for use in determining if this command belongs to a specific category by name.
	 * @param name
	 */
	public void setCategoryName(String name) {
		categoryName = (name == null)? "" : name;
	}

	/**
	 * @return Returns the uploadKey.
	 */
	public int getUploadKey() {
		return uploadKey;
	}

	/**
	 * @param uploadKey The uploadKey to set.
	 */
	public void setUploadKey(int uploadKey) {
		this.uploadKey = uploadKey;
	}

	/**
	 * Typically used to indicate that a command was part of a lockstep list or
	 * had one or more lockstep conditions.
	 * 
	 * @return true if command is lockstep.
	 */
	public boolean isLockstep() {
		return this.lockstep;
	}

	/**
	 * Set to true or false that this command object should be treated like a lock-step
	 * command. 
	 * @param lock true will set lockstep mode
	 */
	public void setLockstep(boolean lock) {
		this.lockstep = lock;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Command s) {
		int c = getSortOrder();
		if (c > s.getSortOrder()) {
			c = 1;
		} else if (c < s.getSortOrder()) {
			c = -1;
		} else
			c = 0;
			
		return c;
	}
	
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		
		out.append("Command:").append(BrivivanProperties.LINEFEED);
		out.append("           id: ").append(this.getCommandId()).append(BrivivanProperties.LINEFEED);
		out.append("         name: ").append(this.getName()).append(BrivivanProperties.LINEFEED);
		out.append("  description: ").append(this.getDescription()).append(BrivivanProperties.LINEFEED);
		out.append("      address: ").append(this.getAddress()).append(BrivivanProperties.LINEFEED);
		out.append("  responseExp: ").append(this.isReturnsResponse()).append(BrivivanProperties.LINEFEED);
		out.append("     deviceId: ").append(this.getHardwareDeviceId()).append(BrivivanProperties.LINEFEED);
		out.append("      command: ").append(this.getCommand()).append(BrivivanProperties.LINEFEED);
		// Runs the message translation, so toString depends on MessageParser working.
		out.append(" commandTrans: ").append(this.getCommandTranslated()).append(BrivivanProperties.LINEFEED);
		out.append("    sortOrder: ").append(this.getSortOrder()).append(BrivivanProperties.LINEFEED);
		out.append("   categoryId: ").append(this.getCategoryId()).append(BrivivanProperties.LINEFEED);
		out.append(" categoryName: ").append(this.getCategoryName()).append(BrivivanProperties.LINEFEED);
		out.append("   isLockstep: ").append(this.isLockstep());
		
		return out.toString();
	}
		
}
