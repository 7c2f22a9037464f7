/*
 * Enum of comparison operators, each carrying a short type code and a display description.
 * getComparatorByType maps a stored code back to a constant, and the OptionUtil methods build
 * choice lists from values() in declaration order. eval(String) handles only BETWEEN, testing
 * whether the current clock time lies inside an "HH:mm-HH:mm" range through getTimeFromString and
 * isBetween. eval(String, String) compares case-insensitively for the two text operators and as
 * integers for the rest.
 */
package com.brivivan.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public enum GroupLogicComparator {
    BETWEEN("btw", "Between"),
    EQUAL("eq", "Equal"),
    EQUAL_STR("eqStr", "Equal (Chars)"),
    NOT_EQUAL("notEq", "NotEqual"),
    NOT_EQUAL_STR("notEqStr", "NotEqual (Chars)"),
    GREATER_THAN("gt", "GreaterThan"),
    GREATER_EQUAL("gte", "GreaterOrEqual"),   
    LESS_EQUAL("lte", "LessOrEqual"),
    LESS_THAN("lt", "LessThan");
    
    private final String type;
    private final String description;
    
    GroupLogicComparator(String type, String description) {
        this.type = type;
        this.description = description;
    }
    
    public String getType() {
        return this.type;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Returns a list of OptionUtils for the values in pe form
     * @return
     */
    public static List getOptionUtilList() {
    	// values() is in declaration order, so the list runs from BETWEEN to LESS_THAN.
    	GroupLogicComparator[] list = values();
    	ArrayList optList = new ArrayList();
    	for(int i=0; i<list.length; i++) {
    		OptionUtil currOpt = new OptionUtil(list[i].getType(), list[i].getDescription());
    		optList.add(currOpt);
    	}
    	
    	return optList;
    }
    
    /**
     * itemsToRemove holds type codes such as "btw", not constants; matching codes are left out of
     * the list.
     */
    public static List getOptionUtilListExcluding(List itemsToRemove) {
    	GroupLogicComparator[] list = values();
    	ArrayList optList = new ArrayList();
    	for(int i=0; i<list.length; i++) {
    		if(!itemsToRemove.contains(list[i].getType())) {
    			OptionUtil currOpt = new OptionUtil(list[i].getType(), list[i].getDescription());
    			optList.add(currOpt);
    		} else {
    			System.out.println("Exclude " + list[i].getType());
    		}
    	}
    	
    	return optList;
    }
    
    /**
     * Returns a GroupLogicComparator based on the 
     * type variable.  
     * @param type
     * @return
     */
    public static GroupLogicComparator getComparatorByType(String type) {
        if (null!=type) {
            for (GroupLogicComparator comp : values()) {
                if (type.equals(comp.getType())) {
                    return comp;
                }
            }
        }
        
        // A null or unknown code falls back to EQUAL rather than null, so callers can't tell an
        // unknown code apart from "eq".
        return GroupLogicComparator.EQUAL;
    }
    
    public boolean eval(String inputTime) {
    	boolean evalSuccess = false;
    	
    	/**First we need to convert the time
    	 *all the time is kept in 24H format  
    	 */
    	if (null!=inputTime) {
			// The input must split into exactly two parts, e.g. "22:00-06:00"; otherwise, or for
			// any constant but BETWEEN, the result is false.
			String[] currentTimes = inputTime.split("-");
			if(currentTimes.length == 2) {    		
				switch (this) {
        	   case BETWEEN: evalSuccess  = isBetween(currentTimes[0], currentTimes[1]);
        	   				break;
        	   default: break; 
				}
			}
    	}
    	
    	return evalSuccess;
    }
    
    
  public boolean eval(String leftSide, String rightSide) {
    	boolean evalSuccess = false;
    	
       if (null!=leftSide
               && null!=rightSide) {
           switch (this) {
           case EQUAL_STR: evalSuccess = leftSide.equalsIgnoreCase(rightSide); break;           
           case NOT_EQUAL_STR: evalSuccess = !leftSide.equalsIgnoreCase(rightSide); break;
           // Numeric comparison means "10" GREATER_THAN "9" is true; non-numeric input on either
           // side, or BETWEEN (which has no inner case), gives false.
           default: 
               // not a text comparison, so compare as integers
               Integer ils = BrivivanUtils.convertStringToInteger(leftSide);
               Integer irs = BrivivanUtils.convertStringToInteger(rightSide);
               if (null!=ils
                       && null!=irs) {
                   switch (this) {
				case GREATER_THAN: evalSuccess = ils > irs; break;
				case GREATER_EQUAL: evalSuccess =(ils>=irs); break;
				case LESS_EQUAL: evalSuccess = ils <= irs; break;
				case LESS_THAN: evalSuccess = ils < irs; break;
				// intValue is used because == on two Integer objects would compare references, not
				// values.
				case EQUAL: evalSuccess = ils.intValue() == irs.intValue(); break;
				case NOT_EQUAL: evalSuccess = ils.intValue() != irs.intValue(); break;				 
                   }
               }
           }
           
       }
   	return evalSuccess;
   }
   
   
   /**
    * Both ends are set on today's date, and after/before are strict, so a time exactly equal to
    * either end is outside the range.
    */
   private boolean isBetween(String fromTime, String toTime) {
   	boolean isBetween = false;
   	   	

   	Calendar fromCal = getTimeFromString(fromTime);
   	Calendar toCal = getTimeFromString(toTime);
   	Calendar currentTime = Calendar.getInstance();
   	   	
   	if(fromCal != null && toCal != null) {
   		/**If the range wraps past midnight, move one end
   		  by a day depending on the current hour
   		 */
   		if(toCal.before(fromCal)) {
   			// For 22:00-06:00 at 02:30, hour 2 <= 6 moves the start back to yesterday 22:00; at
   			// 23:15, 23 > 6 moves the end to tomorrow 06:00. Only hours are compared, so at 06:30
   			// the start moves back and 06:30 falls after the 06:00 end, giving false.
   			if(currentTime.get(Calendar.HOUR_OF_DAY) <= toCal.get(Calendar.HOUR_OF_DAY)) { //already past midnight
   				fromCal.add(Calendar.DATE, -1);
   			} else {
   				toCal.add(Calendar.DATE, 1);
   			}
   		}
   		   		
		if(currentTime.after(fromCal) && currentTime.before(toCal)) {
			isBetween = true;
		}
   		
   	}
   	return isBetween;
   }
   
   
   /**
    * Returns null unless the string has exactly one ":" with both parts parsing as integers; the
    * date comes from the current day.
    */
   private Calendar getTimeFromString(String inTime) {
   	Calendar retTime = null;
   	
   	if(inTime != null) {
       	/**Now let's strip out the string times to convert them
       	   into hours and minutes that we can compare */
       	
       	String[] splitTime = inTime.split(":");
       	
       	if(splitTime.length == 2) {
       		Integer hourInt = BrivivanUtils.convertStringToInteger(splitTime[0]);
       		Integer minInt = BrivivanUtils.convertStringToInteger(splitTime[1]);
       		if(hourInt != null && minInt != null) {
       			retTime = Calendar.getInstance();
       			retTime.set(Calendar.HOUR_OF_DAY, hourInt.intValue());
       			retTime.set(Calendar.MINUTE, minInt.intValue());
       			// Seconds are cleared, but milliseconds keep the value taken from the current
       			// time.
       			retTime.set(Calendar.SECOND, 0);
       			
       		}
       	}
    }
    return retTime;
   }
    @Override
    public String toString() {
        // Returns the description, so concatenation and list rendering show "GreaterThan" rather
        // than GREATER_THAN.
        return this.description;
    }
}
