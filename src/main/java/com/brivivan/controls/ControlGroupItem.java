/*
 * Describes one condition in a conditional control's chain. It records an optional control whose
 * state is tested, a comparator and comparison value, the join type that combines it with earlier
 * items, and its position. ConditionalControl sorts items with compareTo, then reads each item's
 * comparator, compValue, stateControlId and joinType in turn.
 */
package com.brivivan.controls;

import com.brivivan.util.GroupLogicComparator;

public class ControlGroupItem implements Comparable<ControlGroupItem> {

    private int itemId;
    private int controlId;
    private String controlStateName;
    /**
     * A positive value makes ConditionalControl compare that control's current state against
     * compValue. A value of 0 or less makes it evaluate compValue alone.
     */
    private int stateControlId; 
    private GroupLogicComparator comparator;
    private String compValue;
    /**
     * Applied between the running result and this item's evaluation. The first item is joined to
     * an initial true.
     */
    private ConditionalJoinType joinType;
    private int sortOrder;
    private int uploadKey;

    public String getControlStateName() {
        return controlStateName;
    }

    public void setControlStateName(String controlStateName) {
        this.controlStateName = controlStateName;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getControlId() {
        return controlId;
    }

    public void setControlId(int controlId) {
        this.controlId = controlId;
    }

    public int getStateControlId() {
        return stateControlId;
    }

    public void setStateControlId(int stateControlId) {
        this.stateControlId = stateControlId;
    }
   
    public GroupLogicComparator getComparator() {
        return comparator;
    }

    public void setComparator(GroupLogicComparator comparator) {
        this.comparator = comparator;
    }

    public void setComparator(String comparator) {
        this.setComparator(GroupLogicComparator.getComparatorByType(comparator));
    }

    public String getCompValue() {
        return compValue;
    }

    public void setCompValue(String compValue) {
        this.compValue = compValue;
    }

    public ConditionalJoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(ConditionalJoinType joinType) {
        this.joinType = joinType;
    }

    /**
     * Any string other than exactly "and" or "or", and null too, becomes AND.
     */
    public void setJoinType(String joinType) {
        this.setJoinType(ConditionalJoinType.getJoinTypeByType(joinType));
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

    @Override
    public int compareTo(ControlGroupItem other) {
        // Orders ascending by sortOrder, and equal sortOrder values compare as 0. Because
        // Collections.sort is stable, items with equal sortOrder keep their loaded order.
        int retVal = 0;
        int sortOrderThis = this.getSortOrder();
        int sortOrderObj = other.getSortOrder();

        if (sortOrderThis > sortOrderObj) {
            retVal = 1;
        } else if (sortOrderThis < sortOrderObj) {
            retVal = -1;
        }
        return retVal;
    }

    @Override
    public String toString() {

        StringBuilder buff = new StringBuilder();
        buff.append("[ControlGroupItem [" + itemId + "] ");
        buff.append("[" + controlId + "]");
        buff.append("[" + stateControlId + "]");
        buff.append("[" + compValue + "]");
        buff.append("["+ sortOrder + "]");
        buff.append("["+ uploadKey + "] ");
        buff.append("[" + comparator.getType() + "] ]");
     
        return buff.toString();
    }
}
