/*
 * A scheduled timer task that, when fired, executes one control with a stored value through the
 * server singleton. Its year, month, day and weekday fields decide the recurrence kind reported by
 * isDaily, isWeekly, isMonthly and isYearly. getScheduleTime combines them with hour, minute and
 * second into the next firing Date. A set year makes the timer one-shot, so run asks the server to
 * delete it after firing. compareTo orders timers by control name.
 */
package com.brivivan.controls;

import com.brivivan.server.BrivivanServer;
import com.brivivan.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TimerControl extends TimerTask implements Comparable<TimerControl>
{
    private static final Logger log = Logger.getLogger(TimerControl.class);

    /**
     * Millisecond units, e.g. DAY = 24 * 60 * 60 * 1000 = 86,400,000 and WEEK = 604,800,000.
     */
    public static final long SECOND = 1 * 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;

    private int timerId;
    private String name;
    private int controlId;
    private String controlName;
    /**
     * Passed as is to execControl in run, so a timer with no value executes its control with null.
     */
    private String controlValue = null;

    // specific date
    //   year NULL and month/day set = yearly
    //   year/month NULL and day set = monthly
    //   year/month/day/weekday unset or weekday set to the daily id = daily
    //   weekday set (only) = weekly
    private Integer year = null;
    private Integer month = null;
    private Integer day = null;
    /**
     * Fed directly to Calendar.DAY_OF_WEEK in getScheduleTime, where 1 is Sunday and 7 is
     * Saturday.
     */
    private Integer weekday = null;

    // time
    private int hour;
    /**
     * Default to 0, so an unset time means midnight; the setters keep them within 0-23 and 0-59.
     */
    private int min;
    private int sec;

    // repeat
    private long repeatInterval = 0;

    // active (enabled)
    private boolean active = true;

    @Override
    public void run()
    {
        // log message to info log so its always shown
        log.info("TimerControl " + toString() + " firing at " + new java.util.Date());

        // get instance of the brivivan server
        BrivivanServer xserver = BrivivanServer.getInstance();

        // execute the control
        xserver.execControl(getControlId(), getControlValue());

        log.debug("TimerControl " + getTimerId()
            + " executed using control " + getControlId()
            + " with value (" + getControlValue() + ")");

        // Only timers with a year are one-shot; daily, weekly, monthly and yearly timers stay
        // registered after firing.
        if (isSingleFireControl())
        {
            log.debug("TimerControl completed - being deleted");

            // yes, delete it from memory
            xserver.deleteTimerControl(getTimerId());
        }
    }

    public int getTimerId()
    {
        return timerId;
    }

    public void setTimerId(int timerId)
    {
        this.timerId = timerId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getControlId()
    {
        return controlId;
    }

    public void setControlId(int controlId)
    {
        this.controlId = controlId;
    }

    public String getControlName()
    {
        return controlName;
    }

    public void setControlName(String controlName)
    {
        this.controlName = controlName;
    }

    public String getControlValue()
    {
        return controlValue;
    }

    public void setControlValue(String controlValue)
    {
        this.controlValue = controlValue;
    }

    public Integer getYear()
    {
        return year;
    }

    public void setYear(Integer year)
    {
        // Null passes validation and clears the year; an out-of-range value such as 1999 is
        // ignored, and the previous year is kept.
        if (isValidInteger(2000, 3000, year))
            this.year = year;
    }

    public Integer getMonth()
    {
        return month;
    }

    public String getMonthStr()
    {
        if (getMonth() == null)
            return "";

        return DateUtil.getMonth(getMonth());
    }

    public void setMonth(Integer month)
    {
        if (isValidInteger(1, 12, month))
            this.month = month;
    }

    public Integer getDay()
    {
        return day;
    }

    public void setDay(Integer day)
    {
        if (isValidInteger(1, 31, day))
            this.day = day;
    }

    public Integer getWeekday()
    {
        return weekday;
    }

    public String getWeekdayStr()
    {
        if (getWeekday() == null)
            return "";

        return DateUtil.getDay(getWeekday());
    }

    public void setWeekday(Integer weekday)
    {
        // values below 1 are treated as unset
        if ((weekday != null) && (weekday < 1))
            weekday = null;

        // upper bound comes from the configured days list
        if (isValidInteger(1, DateUtil.getDaysList().size(), weekday))
            this.weekday = weekday;
    }

    public int getHour()
    {
        return hour;
    }

    public void setHour(int hour)
    {
        // Out-of-range values are silently dropped, e.g. setHour(24) keeps the current hour.
        if (isValidInt(0, 23, hour))
            this.hour = hour;
    }

    public int getMin()
    {
        return min;
    }

    public void setMin(int min)
    {
        if (isValidInt(0, 59, min))
            this.min = min;
    }

    public int getSec()
    {
        return sec;
    }

    public void setSec(int sec)
    {
        if (isValidInt(0, 59, sec))
            this.sec = sec;
    }

    public long getRepeatInterval()
    {
        return repeatInterval;
    }

    public void setRepeatInterval(long repeatInterval)
    {
        this.repeatInterval = repeatInterval;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Every setter accepts null, so all three fields are cleared; the weekday is left untouched.
     */
    public void clearSpecificDate()
    {
        setYear(null);
        setMonth(null);
        setDay(null);
    }

    public boolean isDateEmpty()
    {
        if ((getYear() == null) && (getMonth() == null) && (getDay() == null))
            return true;

        return false;
    }

    public boolean isDaily()
    {
        // Daily either when nothing at all is set, or when the weekday holds DateUtil's daily id.
        if (
            ((getWeekday() == null) && isDateEmpty()) || (isDailyWeekdaySet()))
            return true;

        return false;
    }

    public boolean isDailyWeekdaySet()
    {
        // Calling equals on the daily id means a null weekday gives false instead of throwing.
        if (DateUtil.getDayDailyId().equals(getWeekday()))
            return true;

        return false;
    }

    public boolean isWeekly()
    {
        if ((getWeekday() != null) && (getWeekday() <= 7))
            return true;

        return false;
    }

    public boolean isMonthly()
    {
        if ((getYear() == null) && (getMonth() == null) && (getDay() != null))
            return true;

        return false;
    }

    public boolean isYearly()
    {
        // A set year rules out yearly; such a timer is a single-fire date instead.
        if ((getYear() == null) && (getMonth() != null) && (getDay() != null))
            return true;

        return false;
    }

    public boolean isSingleFireControl()
    {
        if (getYear() != null)
            return true;

        return false;
    }

    public Date getScheduleTime()
    {
        // Starts from the current moment, so every field not set below keeps today's value,
        // including milliseconds.
        Calendar rightNow = Calendar.getInstance();
        // Lenient mode lets out-of-range fields roll over, e.g. day 31 set in a 30-day month lands
        // on the 1st of the following month.
        rightNow.setLenient(true);

        // Daily timers keep today's date and only get their time of day set.
        if (!isDaily())
            {
                if (getYear() != null)
                    rightNow.set(Calendar.YEAR, getYear());

                // Calendar months are zero-based, so a stored month of 3 becomes index 2.
                if (getMonth() != null)
                    rightNow.set(Calendar.MONTH, getMonth() - 1);

                if (getDay() != null)
                {
                    rightNow.set(Calendar.DAY_OF_MONTH, getDay());

                    // move a monthly date on to next month if its day has passed; a day of today
                    // is left to the time-of-day check below
                    if ((getMonth() == null) && (getDay() < Calendar.getInstance().get(Calendar.DAY_OF_MONTH)))
                        rightNow.add(Calendar.MONTH, 1); 
                }

                // Setting DAY_OF_WEEK picks that day within the current week, which may lie in the
                // past; the passed-time check below adds 7 days.
                if (getWeekday() != null)
                    rightNow.set(Calendar.DAY_OF_WEEK, getWeekday());
            }

        rightNow.set(Calendar.HOUR_OF_DAY, getHour());
        rightNow.set(Calendar.MINUTE, getMin());
        rightNow.set(Calendar.SECOND, getSec());

        // Example: a daily 08:00 timer computed at 09:30 moves to 08:00 tomorrow. A one-shot date
        // with a year in the past matches no branch and is returned as is.
        if (isTimeAlreadyPassed(rightNow))
        {
            // move to the next occurrence if the time has already passed
            if (isDaily())
                {
                    rightNow.add(Calendar.DAY_OF_MONTH, 1);
                }
            else if (getWeekday() != null)
                {
                    rightNow.add(Calendar.DAY_OF_MONTH, 7);
                }
            else if (isMonthly())
                {
                    rightNow.add(Calendar.MONTH, 1);
                }
            else if (isYearly())
                {
                    rightNow.add(Calendar.YEAR, 1);
                }
        }

        return rightNow.getTime();
    }

    private boolean isTimeAlreadyPassed(Calendar testTime)
    {
        // Strictly after, so a time equal to now is not yet counted as passed.
        if (Calendar.getInstance().after(testTime))
            return true;

        return false;
    }

    private boolean isValidInt(int min, int max, int testInt)
    {
        if ((testInt <= max) && (testInt >= min))
            return true;

        return false;
    }

    private boolean isValidInteger(int min, int max, Integer testInt)
    {
        // Null counts as valid, which is how the Integer setters accept clearing.
        if (testInt == null)
            return true;

        return isValidInt(min, max, testInt.intValue());
    }

    /**
     * Orders by control name only, so two timers on controls with the same name compare as 0, and
     * a null name sorts as "".
     */
    @Override
    public int compareTo(TimerControl control)
    {
        // protect in case control name is null
        String controlName1 = getControlName();

        String controlName2 = control.getControlName();

        if (controlName1 == null)
            controlName1 = "";

        if (controlName2 == null)
            controlName2 = "";

        return (controlName1.compareTo(controlName2));
    }

    @Override
    public String toString()
    {
        // note: chosen not to call super.toString() since it
        // displays gobbledy-gook

        StringBuffer str = new StringBuffer("TimerControl:");

        str.append("  timerId(").append(getTimerId()).append(")");
        str.append(" controlId(").append(getControlId()).append(")");
        str.append(" date (").append(getMonth()).append("/").append(getDay()).append("/").append(getYear()).append("");
        str.append(") weekday (").append(getWeekday()).append("");
        str.append(") time (").append(getHour()).append(":").append(getMin()).append(":").append(getSec());
        str.append(") repeatInterval (").append(getRepeatInterval());
        str.append(") isActive? ").append(isActive());

        return str.toString();
    }
}
