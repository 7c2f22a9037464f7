/*
 * Timers are built from year, month, day, weekday and time fields. The tests check the kind each
 * combination makes and the instant getScheduleTime returns, read back through a local Calendar.
 * Most expected dates come from the clock when the test runs, so they move with the day, and a run
 * that falls on the exact boundary second can fail. A separate test covers compareTo ordering by
 * control name.
 */
package com.brivivan.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivivan.util.DateUtil;

import java.util.Calendar;

import org.junit.Test;

/**
 * When a timer runs next (getScheduleTime) and which kind of timer its fields make.
 */
public class TimerControlTest {

	/**
	 * A null date part leaves that field open, while hour, minute and second are always given.
	 */
	private static TimerControl timer(Integer year, Integer month, Integer day, Integer weekday, int h, int m, int s) {
		TimerControl t = new TimerControl();
		t.setYear(year);
		t.setMonth(month);
		t.setDay(day);
		t.setWeekday(weekday);
		t.setHour(h);
		t.setMin(m);
		t.setSec(s);
		return t;
	}

	private static Calendar next(TimerControl t) {
		Calendar c = Calendar.getInstance();
		c.setTime(t.getScheduleTime());
		return c;
	}

	/**
	 * Calendar months are zero-based, so one is added to compare them with the 1–12 month passed
	 * to timer().
	 */
	private static void assertAt(Calendar c, int year, int month, int day, int h, int m, int s) {
		assertEquals(year, c.get(Calendar.YEAR));
		assertEquals(month, c.get(Calendar.MONTH) + 1);
		assertEquals(day, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(h, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(m, c.get(Calendar.MINUTE));
		assertEquals(s, c.get(Calendar.SECOND));
	}

	@Test
	public void aYearMakesASingleFireTimerAtThatExactDateEvenWhenPast() {
		TimerControl once = timer(2031, 3, 15, null, 10, 20, 30);
		assertTrue(once.isSingleFireControl());
		assertFalse(once.isDaily() || once.isWeekly() || once.isYearly() || once.isMonthly());
		assertAt(next(once), 2031, 3, 15, 10, 20, 30);
		// a past date is not moved on
		assertAt(next(timer(2001, 6, 1, null, 12, 0, 0)), 2001, 6, 1, 12, 0, 0);
	}

	@Test
	public void aMonthAndDayMakeAYearlyTimerMovedToNextYearOncePassed() {
		// The year comes from the clock, because a yearly timer's expected year depends on whether
		// its date has passed.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		TimerControl newYear = timer(null, 1, 1, null, 0, 0, 0);
		assertTrue(newYear.isYearly());
		assertFalse(newYear.isSingleFireControl());
		// On any moment of year Y after midnight of January 1, that instant has gone, so the timer
		// points to January 1 of Y + 1.
		assertAt(next(newYear), year + 1, 1, 1, 0, 0, 0);
		// December 31 at 23:59:59 is still ahead on every earlier moment of Y, so this timer stays
		// in Y.
		assertAt(next(timer(null, 12, 31, null, 23, 59, 59)), year, 12, 31, 23, 59, 59);
	}

	@Test
	public void noDateOrTheDailyWeekdayRunsTodayOrElseTomorrow() {
		// Example at 14:30 on day D: later is 15:30 on D, and earlier is 13:30 on D + 1, because a
		// time already past today is expected to run tomorrow.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 1);
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.HOUR_OF_DAY, -1);
		earlier.add(Calendar.DAY_OF_MONTH, 1);
		// The null weekday and the daily id from DateUtil must both make the same daily timer.
		for (Integer weekday : new Integer[] {null, DateUtil.getDayDailyId()}) {
			// Seconds are set to 0, which can move the target back by up to 59 seconds, but it
			// stays ahead of now because later is a full hour on.
			TimerControl t = timer(null, null, null, weekday, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 0);
			assertTrue(t.isDaily());
			assertFalse(t.isWeekly());
			Calendar c = next(t);
			assertAt(c, later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH),
					later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 0);
			c = next(timer(null, null, null, weekday, earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE), 0));
			assertAt(c, earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH) + 1, earlier.get(Calendar.DAY_OF_MONTH),
					earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE), 0);
		}
	}

	@Test
	public void aDayAloneMakesAMonthlyTimerThatRunsTodayWhileItsTimeIsAhead() {
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 5);
		// Only the day of the month is given, five minutes ahead of now, and the test expects a
		// monthly timer from that alone.
		TimerControl t = timer(null, null, later.get(Calendar.DAY_OF_MONTH), null, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 0);
		assertTrue(t.isMonthly());
		// asked many times, so that the clock moves on during some of the calls
		for (int i = 0; i < 2000; i++) {
			// Every call must return this month's instant. A call that drifts to next month while
			// the target is still ahead fails here.
			assertAt(next(t), later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH),
					later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 0);
		}
	}

	@Test
	public void timersSortByControlNameWithNoNameFirst() {
		TimerControl named = new TimerControl();
		named.setControlName("Lamp");
		TimerControl unnamed = new TimerControl();
		assertTrue(named.compareTo(unnamed) > 0);
		assertTrue(unnamed.compareTo(named) < 0);
		// Two timers with no name compare as equal.
		assertEquals(0, unnamed.compareTo(new TimerControl()));
	}

	@Test
	public void aWeekdayRunsOnThatDayWithinTheComingWeek() {
		long now = System.currentTimeMillis();
		// Calendar.SUNDAY to SATURDAY are consecutive constants, so the loop tries every weekday
		// once.
		for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
			TimerControl t = timer(null, null, null, weekday, 12, 0, 0);
			assertTrue(t.isWeekly());
			assertFalse(t.isDaily());
			Calendar c = next(t);
			// DateUtil.getDay(weekday) is only the failure message, naming the day that went
			// wrong.
			assertEquals(DateUtil.getDay(weekday), weekday, c.get(Calendar.DAY_OF_WEEK));
			assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
			// The comparison with milliseconds means WEEK is in milliseconds. A weekday matching
			// today whose noon has passed must land a week on, and one still ahead must land
			// today.
			assertTrue(c.getTimeInMillis() > now && c.getTimeInMillis() <= now + TimerControl.WEEK);
		}
	}
}
