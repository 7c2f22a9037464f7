/*
 * Bean for one action item of a conditional control: row id, owning control id, an optional action
 * id, sort order, upload key and a display name. Items compare by sortOrder alone, so sorting a
 * list puts them in run order.
 */
package com.brivivan.controls;

/**
 * One row of conditional_action_item: a control run by a conditional control, in sort order.
 */
public class ConditionalActionControl implements Comparable<ConditionalActionControl> {
	private int id;
	private int controlId;
	/**
	 * An Integer rather than an int, so a row can carry no action id at all, as null.
	 */
	private Integer actionId;
	private int sortOrder;
	private int uploadKey;
	private String actionName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getControlId() {
		return controlId;
	}

	public void setControlId(int controlId) {
		this.controlId = controlId;
	}

	public Integer getActionId() {
		return actionId;
	}

	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getUploadKey() {
		return uploadKey;
	}

	public void setUploadKey(int uploadKey) {
		this.uploadKey = uploadKey;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/**
	 * Equal sort orders compare as 0 even when the items differ, so a sorted set keyed on this
	 * ordering keeps only one of them.
	 */
	public int compareTo(ConditionalActionControl other) {
		return Integer.compare(sortOrder, other.sortOrder);
	}
}
