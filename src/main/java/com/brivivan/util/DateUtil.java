/*
 * Holds fixed lookup tables for day names, month names and the numeric choices for day-of-month,
 * hour and minute/second pickers, all built once when the class loads. Field initializers run
 * first, in textual order, and then the static block fills the name maps and builds the ordered
 * lists from them. DAILY and the maps must therefore stay declared above that block. Callers get
 * read-only views of the shared lists.
 */
package com.brivivan.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DateUtil {
   
   private static final HashMap<Integer, String> DAYS = new HashMap<Integer, String>(); 
   private static final ArrayList<DayObject> DAYS_LIST = new ArrayList<DayObject>(8);
   private static final HashMap<Integer, String> MONTHS = new HashMap<Integer, String>(); 
   private static final ArrayList<MonthObject> MONTHS_LIST = new ArrayList<MonthObject>(12);
   /**
    * Built by getRangeValueList during field initialization, before the static block runs: (1, 31)
    * yields 31 values, (0, 23) yields 24 and (0, 59) yields 60.
    */
   private static final ArrayList<Integer> DAYS_OPTIONS = getRangeValueList(1, 31);
   private static final ArrayList<Integer> HOURS_OPTIONS = getRangeValueList(0, 23);
   private static final ArrayList<Integer> MIN_SEC_OPTIONS = getRangeValueList(0, 59);
   /**
    * Pseudo-day appended after Saturday. Its id 8 is one past Calendar.SATURDAY (7), so it cannot
    * collide with a real day key.
    */
   private static final DayObject DAILY = new DayObject(new Integer(8), "Daily");
   
   /**
    * Utility class. No instances allowed, please.
    */
   private DateUtil() { }

   /**
    * Builds an <code>ArrayList</code> of <code>Integer</code> values
    * beginning with <code>start</code> value and ending with <code>end</code> value.
    * @param start The first <code>Integer</code> value to be used.
    * @param end The last <code>Integer</code> value to be used.
    * @return An <code>ArrayList</code> of <code>Integer</code> values.
    */
   public static ArrayList<Integer> getRangeValueList(int start, int end) 
   {
      ArrayList<Integer> list = new ArrayList<Integer>();
      
      // Inclusive at both ends. When start exceeds end the loop never runs and an empty list is
      // returned.
      for (int i = start; i <= end; i++) {
         list.add(new Integer(i));
      }
      list.trimToSize();
      return list;
   }

   /**
    * Turns a missing lookup into an empty string, so getDay and getMonth never return null for
    * unknown keys.
    */
   private static String checkString(String s)
   {
      String t = "";
      if (s != null) {
         t = s;
      }
      return t;
   }

   static {
      DAYS.put(new Integer(java.util.Calendar.SUNDAY), "Sunday");
      DAYS.put(new Integer(java.util.Calendar.MONDAY), "Monday");
      DAYS.put(new Integer(java.util.Calendar.TUESDAY), "Tuesday");
      DAYS.put(new Integer(java.util.Calendar.WEDNESDAY), "Wednesday");
      DAYS.put(new Integer(java.util.Calendar.THURSDAY), "Thursday");
      DAYS.put(new Integer(java.util.Calendar.FRIDAY), "Friday");
      DAYS.put(new Integer(java.util.Calendar.SATURDAY), "Saturday");
      // Calendar day constants run from SUNDAY = 1 to SATURDAY = 7, so i covers every key and the
      // list comes out in Sunday-first order before DAILY is added last.
      for (int i=1; i<=DAYS.size(); i++) {
         DAYS_LIST.add(new DayObject(new Integer(i), getDay(i)));
      }
      DAYS_LIST.add(DAILY);
      
      // Calendar months are zero-based, so one is added to key the map from 1 for January through
      // 12 for December, matching the 1-based loop below.
      MONTHS.put(new Integer(java.util.Calendar.JANUARY+1), "January");
      MONTHS.put(new Integer(java.util.Calendar.FEBRUARY+1), "February");
      MONTHS.put(new Integer(java.util.Calendar.MARCH+1), "March");
      MONTHS.put(new Integer(java.util.Calendar.APRIL+1), "April");
      MONTHS.put(new Integer(java.util.Calendar.MAY+1), "May");
      MONTHS.put(new Integer(java.util.Calendar.JUNE+1), "June");
      MONTHS.put(new Integer(java.util.Calendar.JULY+1), "July");
      MONTHS.put(new Integer(java.util.Calendar.AUGUST+1), "August");
      MONTHS.put(new Integer(java.util.Calendar.SEPTEMBER+1), "September");
      MONTHS.put(new Integer(java.util.Calendar.OCTOBER+1), "October");
      MONTHS.put(new Integer(java.util.Calendar.NOVEMBER+1), "November");
      MONTHS.put(new Integer(java.util.Calendar.DECEMBER+1), "December");
      for (int i=1; i<=MONTHS.size(); i++) {
         MONTHS_LIST.add(new MonthObject(new Integer(i), getMonth(i)));
      }
   }
   
   /**
    * Returns a read-only view of the shared list rather than a copy, so any attempt to modify it
    * throws UnsupportedOperationException.
    */
   public static Collection<MonthObject> getMonthsList() {
      return Collections.unmodifiableCollection(MONTHS_LIST);
   }

   public static String getMonth(int i) {
      return checkString(MONTHS.get(new Integer(i)));
   }

   public static Collection<DayObject> getDaysList() {
      return Collections.unmodifiableCollection(DAYS_LIST);
   }
   
   public static String getDay(int i) {
      return checkString(DAYS.get(new Integer(i)));
   }

   public static Integer getDayDailyId() {
      return DAILY.getId();
   }
   
   public static List<Integer> getDaysOptions() {
      return Collections.unmodifiableList(DAYS_OPTIONS);
   }
   
   public static List<Integer> getHoursOptions() {
      return Collections.unmodifiableList(HOURS_OPTIONS);
   }
   
   public static List<Integer> getMinSecOptions() {
      return Collections.unmodifiableList(MIN_SEC_OPTIONS);
   }
}
