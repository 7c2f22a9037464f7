/*
 * Integration tests that drive the timer admin screens over HTTP as a logged-in admin, check the
 * stored rows through TestDb, and count timer firings in the server log. Setup builds a category,
 * one EchoServer command, a sequential control and the link between them, all named with a
 * per-instance tag. Each test creates timers whose ids collect in a list, and cleanUp deletes
 * those timers through the delete screen before removing the setup rows. Firings are counted only
 * in the part of the log written after the byte offset recorded at setup, and waiting is done by
 * polling the log every 200 ms up to a deadline.
 */
package com.brivivan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Timers as an admin drives them: the screens, enable/disable, copy, and timers firing a control
 * whose command goes to EchoServer. Firings are counted in the program's log, where TimerControl.run
 * logs each one.
 */
public class TimerIT {

	/**
	 * Path relative to the working directory; both the offset taken at setup and every firing
	 * count read this file.
	 */
	private static final String LOG = "target/catalina/logs/brivivan.log";

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own nanoTime suffix
	 * and its rows can be found and deleted by name without touching other rows.
	 */
	private final String tag = "TIMERIT" + System.nanoTime();
	/**
	 * Filled by timerId and, for the copy, by hand; cleanUp deletes every id listed here.
	 */
	private final List<Integer> timers = new ArrayList<Integer>();
	private WebClient admin;
	private int controlId;
	private long logStart;

	/** A sequential control with one command on the seed's EchoServer device. */
	@Before
	public void control() throws Exception {
		admin = WebClient.admin();
		// Log size before the test starts; logSinceStart skips these bytes so firings from earlier
		// tests are not counted.
		logStart = Files.size(Paths.get(LOG));
		TestDb.update("insert into category (name, top_level) values (?, 1)", tag);
		// The command text is the tag itself, which is what the repeating-timer test later looks
		// for in the echoed data.
		TestDb.update("insert into command (name, hardware_device_id, command, category_id) select ?, hardware_id, ?, "
				+ "(select category_id from category where name = ?) from hardware where name = 'EchoServer'", tag, tag, tag);
		TestDb.update("insert into control (name, control_type, control_category) values (?, 'sequential', 1)", tag);
		controlId = Integer.parseInt(TestDb.value("select control_id from control where name = ?", tag));
		TestDb.update("insert into control_commands (control_id, command_id, sort_order) "
				+ "values (?, (select command_id from command where name = ?), 1)", controlId, tag);
	}

	@After
	public void cleanUp() throws Exception {
		// Timers go first, through the application's delete screen, then the setup rows in the
		// reverse of their insert order: link, control, command, category.
		for (int id : timers) {
			admin.get("/TimerDelete.do?id=" + id);
		}
		TestDb.update("delete from control_commands where control_id = ?", controlId);
		TestDb.update("delete from control where control_id = ?", controlId);
		TestDb.update("delete from command where name = ?", tag);
		TestDb.update("delete from category where name = ?", tag);
	}

	@Test
	public void createListUpdateAndDeleteATimerAndRefuseADoubleSubmit() throws Exception {
		String form = admin.get("/TimerNew.do");
		// The new form must offer the repeat choice with value 8, labelled Daily.
		assertTrue(form, form.contains("<option value=\"8\">Daily</option>"));
		// Repeat 0, no date, weekday 2 (Calendar.MONDAY), at 08:15:00; the Friday update below
		// uses 6, which is Calendar.FRIDAY.
		String[] fields = timerFields("Weekly " + tag, 0, null, 2, 8, 15, 0);
		String edit = admin.post("/TimerCreate.do", withToken(form, fields));
		// Looking up the id also registers it for cleanUp, so the timer is removed even if an
		// assertion below fails.
		int id = timerId("Weekly " + tag);
		assertTrue(edit, edit.contains("Edit timer " + id));
		// the same form again: the token is used up, nothing is saved
		String again = admin.post("/TimerCreate.do", withToken(form, fields));
		assertTrue(again, again.contains("This form was already submitted"));
		assertEquals("1", TestDb.value("select count(*) from timer where name = ?", "Weekly " + tag));

		// a Monday timer's next run is a Monday, within the coming week
		assertEquals(Calendar.MONDAY, nextRun(admin.get("/TimerList.do"), id).get(Calendar.DAY_OF_WEEK));
		// The update posts no token; the timer id pair is put in front of the same kind of field
		// list.
		admin.post("/TimerUpdate.do", concat(new String[] {"timerId", "" + id},
				timerFields("Friday " + tag, 0, null, 6, 8, 15, 0)));
		String list = admin.get("/TimerListFull.do?searchText=" + tag);
		assertTrue(list, list.contains("Friday " + tag));
		assertEquals(Calendar.FRIDAY, nextRun(list, id).get(Calendar.DAY_OF_WEEK));

		admin.get("/TimerDelete.do?id=" + id);
		assertNull(TestDb.value("select timer_id from timer where timer_id = ?", id));
		assertFalse(admin.get("/TimerList.do").contains(tag));
	}

	@Test
	public void repeatingTimerFiresOncePerPeriodAfterAResetAndStopsWhenDisabled() throws Exception {
		// Repeat 1, starting three seconds from now with no date.
		int id = create("Every1 " + tag, 1, 3, null);
		// EchoServer answers with what it got, and the program logs that answer
		long end = System.currentTimeMillis() + 10000;
		while (!logSinceStart().contains("IP data received " + tag) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue("EchoServer got the command", logSinceStart().contains("IP data received " + tag));
		// At least two firings within four more seconds show the timer repeats.
		waitFor(id, 2, 4000);
		admin.get("/XServer?reset=true");
		// The baseline is taken after the reset request, so the window counts only firings that
		// follow it.
		int before = fired(id);
		Thread.sleep(3000);
		// three firings in three seconds; twice per period would give about six
		int inWindow = fired(id) - before;
		// Allowing 2 to 4 absorbs a firing falling just inside or outside either end of the
		// three-second window.
		assertTrue("fired " + inWindow + " times in 3 s", inWindow >= 2 && inWindow <= 4);

		// The form sends the timer as a selected checkbox together with the disable button's name
		// and label.
		admin.post("/TimerChangeStatus.do", "timerControlId", "" + id, "disable", "Disable selected");
		assertEquals("0", TestDb.value("select active from timer where timer_id = ?", id));
		// A short pause lets a firing already under way reach the log before the baseline is read.
		Thread.sleep(300);
		before = fired(id);
		Thread.sleep(2000);
		assertEquals(before, fired(id));
		assertTrue(admin.get("/TimerList.do").contains("<td>false</td>"));
	}

	@Test
	public void singleFireTimerFiresOnceAndRemovesItself() throws Exception {
		// Repeat 0 with today's date, three seconds ahead.
		int id = create("Once " + tag, 0, 3, Calendar.getInstance());
		waitFor(id, 1, 10000);
		// Polls the row up to 20 times at 200 ms, about four seconds, for the timer to delete
		// itself.
		for (int i = 0; i < 20 && TestDb.value("select timer_id from timer where timer_id = ?", id) != null; i++) {
			Thread.sleep(200);
		}
		assertNull(TestDb.value("select timer_id from timer where timer_id = ?", id));
		// One more second with no new log line shows it fired exactly once.
		Thread.sleep(1000);
		assertEquals(1, fired(id));
	}

	@Test
	public void copyGivesASecondRunningTimer() throws Exception {
		// Repeat 2, four seconds ahead; the copy keeps the same name.
		int id = create("Copied " + tag, 2, 4, null);
		String copy = admin.get("/TimerCopy.do?timerId=" + id);
		// Ordered by id, the original is first and the copy second, since both rows share the
		// name.
		List<String> ids = TestDb.column("select timer_id from timer where name = ? order by timer_id", "Copied " + tag);
		assertEquals(2, ids.size());
		int copyId = Integer.parseInt(ids.get(1));
		// The copy was not found through timerId, so it is registered for cleanUp here.
		timers.add(copyId);
		assertTrue(copy, copy.contains("Edit timer " + copyId));
		// The copy must fire on its own, and the original must keep firing too.
		waitFor(copyId, 1, 8000);
		waitFor(id, 1, 3000);
	}

	@Test
	public void xserverTimerIdStartsAndStopsATimerChangedInTheDatabase() throws Exception {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.SECOND, 2);
		// The row is written straight to the table at two seconds from now, repeating every
		// second; the XServer request with its id follows.
		TestDb.update("insert into timer (name, control_id, hour, min, sec, repeatInterval, active) values (?, ?, ?, ?, ?, 1, 1)",
				"Reload " + tag, controlId, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
		int id = timerId("Reload " + tag);
		// A fresh client with no admin login makes the request.
		new WebClient().get("/XServer?timerId=" + id);
		waitFor(id, 2, 8000);

		// The change is again made only in the database, then announced with the same request;
		// after a 300 ms settle, two seconds must pass with no new firing.
		TestDb.update("update timer set active = 0 where timer_id = ?", id);
		new WebClient().get("/XServer?timerId=" + id);
		Thread.sleep(300);
		int before = fired(id);
		Thread.sleep(2000);
		assertEquals(before, fired(id));
	}

	// helpers

	/** Creates a timer through the new form, starting inSeconds from now (on that date, if given). */
	private int create(String name, int repeat, int inSeconds, Calendar date) throws Exception {
		// Only the time of day is sent unless a date is given, taken from now plus the offset.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.SECOND, inSeconds);
		String[] fields = timerFields(name, repeat, date, 0, start.get(Calendar.HOUR_OF_DAY),
				start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
		admin.post("/TimerCreate.do", withToken(admin.get("/TimerNew.do"), fields));
		return timerId(name);
	}

	/**
	 * Alternating field names and values as the timer form posts them; an absent date or weekday 0
	 * becomes an empty string, and the month gets +1 because Calendar months start at 0.
	 */
	private String[] timerFields(String name, int repeat, Calendar date, int weekday, int hour, int min, int sec) {
		return new String[] {"name", name, "controlId", "" + controlId, "controlValue", "on",
			"year", date == null ? "" : "" + date.get(Calendar.YEAR),
			"month", date == null ? "" : "" + (date.get(Calendar.MONTH) + 1),
			"day", date == null ? "" : "" + date.get(Calendar.DAY_OF_MONTH),
			"weekday", weekday == 0 ? "" : "" + weekday,
			"hour", "" + hour, "min", "" + min, "sec", "" + sec, "repeatInterval", "" + repeat, "active", "true"};
	}

	/**
	 * Pulls the Struts token out of the fetched form and puts it in front of the fields; a form
	 * without one fails the test here.
	 */
	private static String[] withToken(String form, String[] fields) {
		Matcher m = Pattern.compile("name=\"org.apache.struts.taglib.html.TOKEN\" value=\"([^\"]+)\"").matcher(form);
		assertTrue(form, m.find());
		return concat(new String[] {"org.apache.struts.taglib.html.TOKEN", m.group(1)}, fields);
	}

	private static String[] concat(String[] a, String[] b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Fails the test if no timer has that name; otherwise records the id for cleanUp and returns
	 * it.
	 */
	private int timerId(String name) throws Exception {
		String id = TestDb.value("select timer_id from timer where name = ?", name);
		assertTrue("timer " + name + " saved", id != null);
		timers.add(Integer.parseInt(id));
		return Integer.parseInt(id);
	}

	/** The "Next run" column of the timer's row, as a date. */
	private static Calendar nextRun(String list, int id) throws Exception {
		// Lazily matches from this timer's link to the first following cell in Date.toString form:
		// day, month, day of month, time, zone and year.
		Matcher m = Pattern.compile("timerId=" + id + "\">[\\s\\S]*?<td>(\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\w+ \\d{4})</td>")
				.matcher(list);
		assertTrue(list, m.find());
		Calendar next = Calendar.getInstance();
		// Locale.US is needed so the English day and month abbreviations parse whatever the
		// default locale.
		next.setTime(new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US).parse(m.group(1)));
		// Integer division truncates, so 6.5 days ahead gives 6 and passes, while exactly 7 days
		// fails.
		long days = (next.getTimeInMillis() - System.currentTimeMillis()) / 86400000L;
		assertTrue(m.group(1), days >= 0 && days < 7);
		return next;
	}

	private String logSinceStart() throws Exception {
		byte[] log = Files.readAllBytes(Paths.get(LOG));
		// If the log is now shorter than the saved offset, the whole file is read instead.
		int from = log.length >= logStart ? (int) logStart : 0;
		return new String(log, from, log.length - from, StandardCharsets.UTF_8);
	}

	/** How many times the program has logged this timer firing since the test began. */
	private int fired(int id) throws Exception {
		// A firing counts only when a line carries this timer and control pair and also the words
		// "firing at".
		String line = "timerId(" + id + ") controlId(" + controlId + ")";
		int n = 0;
		for (String l : logSinceStart().split("\n")) {
			if (l.contains(line) && l.contains("firing at")) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Polls every 200 ms until the count reaches the target or the time runs out, then asserts on
	 * a fresh count.
	 */
	private void waitFor(int id, int firings, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (fired(id) < firings && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue("timer " + id + " fired " + fired(id) + " times", fired(id) >= firings);
	}
}
