/*
 * Names the two ways a condition's result joins the running result. It also maps stored strings to
 * these values and builds option lists for display.
 */
package com.brivivan.controls;

import com.brivivan.util.OptionUtil;

import java.util.ArrayList;

public enum ConditionalJoinType {
	AND("and","AND"),  OR("or","OR");
	
	private final String type;
	
	private final String description;
	
	ConditionalJoinType(String type, String desc){
		this.type=type;
		this.description=desc;
	}
	
    public String getType() {
		return type;
	}
    
    public String getDescription() {
    	return this.description;
    }

	/**
	 * Matching is exact and case-sensitive, so "AND" and null both fall back to AND.
	 */
	public static ConditionalJoinType getJoinTypeByType(String type) {
            if(type != null) {
            	for (ConditionalJoinType join: ConditionalJoinType.values()){
            		if (type.equals(join.getType())){
						return join;
					}
            	}
            }

            return AND;
    }	
	
	public boolean eval(boolean x,boolean y) {
		switch (this) { 
		case AND:
			// Uses the non-short-circuit & and | operators; the caller has already computed both
			// operands.
			return (x & y);
		case OR:
			return (x | y);
		default:
			return false;
		}
	}

	@Override
	public String toString(){
		return this.getDescription();
	}

	/**
	 * Options follow declaration order, AND then OR, each pairing its lowercase type with its
	 * uppercase description.
	 */
	public static Object getOptionUtilList() {
		ConditionalJoinType[] types = ConditionalJoinType.values();
		java.util.List<OptionUtil> listOptions = new ArrayList<OptionUtil>();

		for (int i=0;i<types.length;i++){
			listOptions.add(new OptionUtil(types[i].getType(), types[i].getDescription()));
		}

		return listOptions;

	}
	
}
