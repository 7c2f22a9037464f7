/*
 * Tests the control, determiner and condition screens as an administrator uses them; rows that the
 * screens don't make are written to the database directly through TestDb. Each instance prefixes
 * every name it creates with a short base-36 tag from System.nanoTime, so rows from different runs
 * stay apart. Commands are inserted on the EchoServer hardware row in a category named by the tag.
 * show places a control on the default theme's Main view, and execute runs it as the user. Most
 * tests delete their controls in a finally block.
 */
package com.brivivan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The control screens as an administrator uses them, and the controls run from the user page.
 * The commands of the controls are made in the database on the EchoServer hardware row (the
 * command screens are another area's).
 */
public class ControlsIT {

	/**
	 * Taking nanoTime modulo 100000000 and writing it in base 36 gives at most six characters
	 * after the C; a remainder of 1000000 gives CLFLS.
	 */
	private final String tag = "C" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

	private static String token(String page) {
		Matcher m = Pattern.compile("TOKEN\" value=\"([0-9a-f]+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/**
	 * Runs a query that returns a single value and parses it as an int. A null result fails with
	 * the SQL as its message, and a non-numeric one throws.
	 */
	private static int id(String sql, Object... params) throws Exception {
		String v = TestDb.value(sql, params);
		assertNotNull(sql, v);
		return Integer.parseInt(v);
	}

	/** A control made on the new-control screen; its id. */
	private static int newControl(WebClient admin, String name, String typeDesc) throws Exception {
		// Posts the create form with a token from a fresh new-control page. The returned page must
		// show the name in a field, and the id is then looked up by that unique name.
		String page = admin.post("/ControlCreate.do", "org.apache.struts.taglib.html.TOKEN", token(admin.get("/ControlNew.do")),
				"name", name, "controlTypeDesc", typeDesc, "categoryId", "1", "graphic", name + ".gif");
		assertTrue(page, page.contains("value=\"" + name + "\""));
		return id("select control_id from control where name = ?", name);
	}

	/** A command on the EchoServer linked to the control; its command id. */
	private int command(int controlId, String text, int order) throws Exception {
		int commandId = command(text);
		// sort_order sets where the link sits among the control's commands; the toggle test later
		// changes one through the edit screen.
		TestDb.update("insert into control_commands (control_id, command_id, sort_order) values (?, ?, ?)", controlId, commandId, order);
		return commandId;
	}

	/** A command on the EchoServer in the test's category; its command id. */
	private int command(String text) throws Exception {
		// The tag category is made with the first command of a test instance and reused
		// afterwards, so every command of one test shares it.
		if (TestDb.value("select category_id from category where name = ?", tag) == null) {
			TestDb.update("insert into category (name, parent_id, top_level) values (?, 0, 1)", tag);
		}
		TestDb.update("insert into command (name, description, address, hardware_device_id, returns_response, command, category_id) "
				+ "values (?, '', '', (select hardware_id from hardware where name = 'EchoServer'), 1, ?, "
				+ "(select category_id from category where name = ?))", text, text, tag);
		// max(command_id) picks the newest command with this text, which is the row just inserted
		// even when texts repeat.
		return id("select max(command_id) from command where command = ?", text);
	}

	/** A toggle of "tag name ON"/"OFF" with a state command and on/off determiners. */
	private int toggle(WebClient admin, String name) throws Exception {
		int c = newControl(admin, name, "Toggle Control");
		command(c, name + " ON", 1);
		command(c, name + " OFF", 2);
		int state = command(c, name, 3);
		TestDb.update("update control set state_command_id = ? where control_id = ?", state, c);
		for (String s : new String[] {"ON", "OFF"}) {
			// Each determiner turns a response equal to name ON or name OFF into state on or off
			// with its graphic; it is found again by max over that response so it can be linked to
			// the control.
			TestDb.update("insert into determiners (conversion_type, expected_response, comparator, state, graphic_state) "
					+ "values (4, ?, '=', ?, ?)", name + " " + s, s.toLowerCase(), s.toLowerCase() + ".gif");
			TestDb.update("insert into control_determiners (control_id, determiner_id) values (?, (select max(determiner_id) "
					+ "from determiners where expected_response = ?))", c, name + " " + s);
		}
		return c;
	}

	private static void show(int controlId, String name) throws Exception {
		// Puts the control on the default theme's Main view with sort order 90 and the
		// default_display.vm template; the toggle test checks that deleting the control removes
		// this row.
		TestDb.update("insert into display (name, sort_order, template, view_id, control_id, in_view) values (?, 90, "
				+ "'default_display.vm', 0, ?, (select view_id from view where name = 'Main' and theme = 'default'))", name, controlId);
	}

	/**
	 * Runs the control through the user page on the default theme's Main view; the returned page
	 * is not checked.
	 */
	private static String execute(WebClient user, int controlId) throws Exception {
		return user.get("/view?action=execute&viewId=" + TestDb.value("select view_id from view where name = 'Main' and theme = 'default'")
				+ "&controlId=" + controlId);
	}

	/** Waits until the user page shows the control's state. */
	private static boolean showsState(WebClient user, String name, String state) throws Exception {
		// Polls the display page up to 25 times, 200 ms apart (about five seconds), because the
		// state only appears once the device has answered.
		for (int i = 0; i < 25; i++) {
			if (user.get("/view?action=display").contains(name + "</span>: <span class=\"state\">" + state + "<")) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	/**
	 * Deletes through the admin screen. An id of 0, left when a copy fails, simply becomes one
	 * more request.
	 */
	private static void delete(WebClient admin, int... controlIds) throws Exception {
		for (int c : controlIds) {
			admin.get("/ControlDelete.do?id=" + c);
		}
	}

	@Test
	public void controlCategoryIsCreatedRenamedAndDeleted() throws Exception {
		WebClient admin = WebClient.admin();
		assertTrue(admin.get("/ControlCategoryList.do").contains("General"));
		// Create, update and delete all post to ControlCategoryList.do, and the action parameter
		// chooses between them; create is sent with categoryId 0.
		admin.post("/ControlCategoryList.do", "action", "create", "categoryId", "0", "name", tag, "parentId", "1");
		int id = id("select category_id from control_category where name = ? and parent_id = 1", tag);
		assertTrue(admin.get("/ControlCategoryList.do?action=retrieve&categoryId=" + id).contains("value=\"" + tag + "\""));
		// The update moves the category from parent 1 to parent 0 as well as renaming it.
		String list = admin.post("/ControlCategoryList.do", "action", "update", "categoryId", String.valueOf(id), "name", tag + "x", "parentId", "0");
		assertTrue(list.contains(tag + "x"));
		assertEquals("0", TestDb.value("select parent_id from control_category where category_id = ?", id));
		admin.get("/ControlCategoryList.do?action=delete&categoryId=" + id);
		assertNull(TestDb.value("select name from control_category where category_id = ?", id));
	}

	@Test
	public void toggleMadeOnTheScreensRunsFromTheUserPageAndShowsItsState() throws Exception {
		WebClient admin = WebClient.admin();
		String name = tag + "LAMP";
		String form = admin.get("/ControlNew.do");
		// The fields are kept in an array so that the exact same form, token included, can be
		// posted a second time.
		String[] fields = {"org.apache.struts.taglib.html.TOKEN", token(form), "name", name, "controlTypeDesc", "Toggle Control", "categoryId", "1"};
		admin.post("/ControlCreate.do", fields);
		// the same form sent again: the token error, no second control
		assertTrue(admin.post("/ControlCreate.do", fields).contains("already submitted"));
		assertEquals("1", TestDb.value("select count(*) from control where name = ?", name));
		int c = id("select control_id from control where name = ?", name);
		try {
			// The given orders put the state command first and ON second, so the edit page must
			// show ON's link at order 2.
			int on = command(c, name + " ON", 2);
			command(c, name + " OFF", 3);
			int state = command(c, name, 1);
			// upload_key is set only in the database; the concat check below shows that the update
			// keeps the 7.
			TestDb.update("update control set upload_key = 7 where control_id = ?", c);
			String onLink = TestDb.value("select table_id from control_commands where command_id = ?", on);
			String page = admin.get("/ControlRetrieve.do?controlId=" + c);
			assertTrue(page, page.contains("name=\"commandsDisplayOrder(" + onLink + ")\" value=\"2\""));
			// The update posts both controlId and id, plus each command's order as an indexed
			// field named by its control_commands table_id; ON moves from 2 to 1.
			admin.post("/ControlUpdate.do", "controlId", "" + c, "id", "" + c, "name", name, "controlTypeDesc", "Toggle Control",
					"categoryId", "1", "graphic", "lamp.gif", "stateCommandId", "" + state, "commandsDisplayOrder(" + onLink + ")", "1");
			assertEquals(state + " lamp.gif 7", TestDb.value("select concat(state_command_id, ' ', graphic, ' ', upload_key) from control where control_id = ?", c));
			assertEquals("1", TestDb.value("select sort_order from control_commands where table_id = ?", onLink));

			// determiners made from the control's page, with their graphics
			for (String s : new String[] {"ON", "OFF"}) {
				// Each determiner gets its own token from a new-determiner page opened for this
				// control; fireControlId is posted as 0.
				String det = admin.post("/DeterminerCreate.do", "org.apache.struts.taglib.html.TOKEN", token(admin.get("/DeterminerNew.do?controlId=" + c)),
						"controlId", "" + c, "conversionType", "4", "expectedResponse", name + " " + s, "comparator", "=",
						"state", s.toLowerCase(), "graphicState", s.toLowerCase() + ".gif", "fireControlId", "0");
				// the new determiner opens for editing
				assertTrue(det, det.contains("value=\"" + name + " " + s + "\"") && det.contains("name=\"determinerId\""));
			}
			assertEquals("2", TestDb.value("select count(*) from control_determiners where control_id = ?", c));

			show(c, name);
			// A second session logs in as the plain user with the default theme, to run the
			// control from the user page.
			WebClient user = WebClient.login("user", "user", "default");
			// EchoServer answers each command with its text, which the determiners turn into the state
			execute(user, c);
			assertTrue(showsState(user, name, "on"));
			// The same request a second time must end in off, after the first ended in on.
			execute(user, c);
			assertTrue(showsState(user, name, "off"));
		} finally {
			delete(admin, c);
		}
		// Once the control is deleted, the display row made by show must be gone as well.
		assertNull(TestDb.value("select control_id from display where control_id = ?", c));
	}

	@Test
	public void copyMakesANewControlWithItsOwnCommandsAndDeterminers() throws Exception {
		WebClient admin = WebClient.admin();
		String name = tag + "SEQ";
		int c = newControl(admin, name, "Sequential Control");
		// copy starts at 0 so that the finally delete has a value even if the copy fails before
		// its id is found.
		int copy = 0;
		try {
			// both commands are chosen from the control's page and it comes back to the control
			int a = command(name + " A");
			int state = command(name + " ?");
			// The control page links to command selection for this control, and that page offers
			// the state command as a choice.
			assertTrue(admin.get("/ControlRetrieve.do?controlId=" + c).contains("<a href=\"CommandSelect.do?controlId=" + c + "\">"));
			assertTrue(admin.get("/CommandSelect.do?controlId=" + c).contains("value=\"" + state + "\""));
			// Without ajax, adding commands returns to the control's page, which must show the
			// control id and the added state command.
			String added = admin.post("/CommandAdd.do", "controlId", "" + c, "IDs", "" + a, "IDs", "" + state);
			assertTrue(added, added.contains("name=\"controlId\" value=\"" + c + "\"") && added.contains(name + " ?"));
			assertEquals("2", TestDb.value("select count(*) from control_commands where control_id = ?", c));
			TestDb.update("update control set state_command_id = ? where control_id = ?", state, c);
			TestDb.update("insert into determiners (conversion_type, expected_response, comparator, state) values (4, ?, '=', 'a')", name + " A");
			String det = TestDb.value("select max(determiner_id) from determiners where expected_response = ?", name + " A");
			// Links the determiner inserted above to the control through the add screen.
			admin.post("/DeterminerAdd.do", "controlId", "" + c, "IDs", det);
			assertTrue(admin.get("/ControlListCopy.do").contains(name));
			// The copy is found as the highest control id with the same name, and the client must
			// have been redirected to the copy's edit page.
			String page = admin.post("/ControlCopy.do", "controlId", "" + c);
			copy = id("select max(control_id) from control where name = ?", name);
			assertTrue(copy != c);
			assertTrue(admin.url.endsWith("ControlRetrieve.do?controlId=" + copy));
			assertTrue(page.contains(name + " A"));
			assertEquals("2", TestDb.value("select count(*) from control_commands where control_id = ?", copy));
			// the copy's state command is its own copy of the state command
			assertEquals(name + " ?", TestDb.value("select m.command from control k join command m on m.command_id = k.state_command_id "
					+ "where k.control_id = ? and m.command_id <> ?", copy, state));
			// The copy's determiner must be a new row with the same expected response, not the
			// original determiner.
			assertEquals(name + " A", TestDb.value("select d.expected_response from control_determiners cd join determiners d "
					+ "on d.determiner_id = cd.determiner_id where cd.control_id = ? and d.determiner_id <> ?", copy, det));
		} finally {
			delete(admin, c, copy);
		}
	}

	@Test
	public void conditionalControlRunsItsActionOnlyWhenItsConditionsHold() throws Exception {
		WebClient admin = WebClient.admin();
		// Two toggles supply the conditions, a sequential control is the action, and the
		// conditional control joins them.
		int a = toggle(admin, tag + "A");
		int b = toggle(admin, tag + "B");
		int action = newControl(admin, tag + "ACT", "Sequential Control");
		int cond = newControl(admin, tag + "IF", "Conditional Control");
		try {
			command(action, tag + " ALARM", 1);
			// the action's state shows that EchoServer received (and echoed) its command
			TestDb.update("insert into determiners (conversion_type, expected_response, comparator, state) values (4, ?, '=', 'rang')", tag + " ALARM");
			TestDb.update("insert into control_determiners (control_id, determiner_id) values (?, (select max(determiner_id) "
					+ "from determiners where expected_response = ?))", action, tag + " ALARM");
			// The condition list for the conditional control must offer toggle A as a state
			// control before A is added.
			assertTrue(admin.get("/ConditionalControlListFull.do?controlId=" + cond).contains("controlStateId=" + a));
			// Each create request adds one control_group_items row for its state control, and the
			// item ids key the indexed form fields below.
			admin.get("/ConditionalControlCreate.do?controlId=" + cond + "&controlStateId=" + a);
			String page = admin.get("/ConditionalControlCreate.do?controlId=" + cond + "&controlStateId=" + b);
			String itemA = TestDb.value("select item_id from control_group_items where control_id = ? and state_control_id = ?", cond, a);
			String itemB = TestDb.value("select item_id from control_group_items where control_id = ? and state_control_id = ?", cond, b);
			assertTrue(page, page.contains("conditionalDisplayValue(" + itemB + ")"));
			assertTrue(admin.get("/ConditionalActionControlList.do?controlId=" + cond).contains("actionControlId=" + action));
			// Adding the action returns a page whose execControlId field holds the action control.
			page = admin.get("/ConditionalActionControlAdd.do?controlId=" + cond + "&actionControlId=" + action);
			assertTrue(page, page.contains("name=\"execControlId\" value=\"" + action + "\""));

			// The array is changed in place later, so its layout matters. Counting from the end,
			// length-9 is A's value, length-5 is B's join type and length-3 is B's comparator. At
			// first A holds when its state is not off, and B holds when its state equals on.
			String[] save = {"controlId", "" + cond, "id", "" + cond, "name", tag + "IF", "controlTypeDesc", "Conditional Control",
					"categoryId", "1", "stateCommandId", "0", "execControlId", "" + action, "exeControlValue", "5",
					"conditionalDisplayOrder(" + itemA + ")", "1", "conditionalDisplayJoinType(" + itemA + ")", "and",
					"conditionalDisplayComparator(" + itemA + ")", "notEqStr", "conditionalDisplayValue(" + itemA + ")", "off",
					"conditionalDisplayOrder(" + itemB + ")", "2", "conditionalDisplayJoinType(" + itemB + ")", "and",
					"conditionalDisplayComparator(" + itemB + ")", "eqStr", "conditionalDisplayValue(" + itemB + ")", "on"};
			// The saved page must echo exeControlValue 5, which is stored in the control row
			// together with the action id.
			assertTrue(admin.post("/ControlUpdate.do", save).contains("name=\"exeControlValue\" value=\"5\""));
			// each item keeps its own comparator, value and join type
			assertEquals("1 notEqStr off and", TestDb.value("select concat(sort_order, ' ', comparator, ' ', cmp_value, ' ', join_type) "
					+ "from control_group_items where item_id = ?", itemA));
			assertEquals("2 eqStr on and", TestDb.value("select concat(sort_order, ' ', comparator, ' ', cmp_value, ' ', join_type) "
					+ "from control_group_items where item_id = ?", itemB));
			assertEquals(action + " 5", TestDb.value("select concat(exec_control_id, ' ', exec_control_value) from control where control_id = ?", cond));

			show(a, tag + "A");
			show(b, tag + "B");
			show(action, tag + "ACT");
			WebClient user = WebClient.login("user", "user", "default");
			execute(user, a);
			assertTrue(showsState(user, tag + "A", "on"));
			// A is on but B is not: AND is false, the action does not run
			execute(user, cond);
			// A fixed pause gives a wrongly run action time to show. Without it, showsState for
			// unknown would pass at once, because the action starts out unknown.
			Thread.sleep(1500);
			assertTrue(showsState(user, tag + "ACT", "unknown"));
			// joined by OR, B's condition no longer stops the action
			save[save.length - 5] = "or";
			admin.post("/ControlUpdate.do", save);
			// A is not off, so its condition is true; B is not on, so its condition is false. true
			// OR false runs the action, and its determiner reports rang.
			execute(user, cond);
			assertTrue(showsState(user, tag + "ACT", "rang"));
			// a false first item does not stop a later OR that holds
			save[save.length - 9] = "on";
			save[save.length - 3] = "notEqStr";
			admin.post("/ControlUpdate.do", save);
			// The XServer request returns the action's state to unknown, so the next rang must
			// come from this run.
			new WebClient().get("/XServer?controlId=" + action);
			assertTrue(showsState(user, tag + "ACT", "unknown"));
			// Now A not on is false and B not on is true, so false OR true still runs the action.
			execute(user, cond);
			assertTrue(showsState(user, tag + "ACT", "rang"));

			// deleting an item and the action control
			admin.get("/ConditionalControlDelete.do?controlId=" + cond + "&controlItemId=" + itemB);
			// Removing the action sets exec_control_id back to 0, not null.
			admin.get("/ConditionalActionControlDelete.do?controlId=" + cond);
			assertEquals("1", TestDb.value("select count(*) from control_group_items where control_id = ?", cond));
			assertEquals("0", TestDb.value("select exec_control_id from control where control_id = ?", cond));
		} finally {
			// Condition items are deleted directly, before the controls go.
			TestDb.update("delete from control_group_items where control_id = ?", cond);
			delete(admin, a, b, action, cond);
		}
	}

	@Test
	public void conditionItemAndActionLinkRefusedByTheDatabaseAreNotShownAsSaved() throws Exception {
		WebClient admin = WebClient.admin();
		int a = newControl(admin, tag + "SA", "Status Control");
		int action = newControl(admin, tag + "RA", "Sequential Control");
		int cond = newControl(admin, tag + "RF", "Conditional Control");
		// the database refuses new condition items and updates for this conditional control only
		TestDb.update("create trigger " + tag + "i before insert on control_group_items for each row "
				+ "if new.control_id = " + cond + " then signal sqlstate '45000'; end if");
		// Both triggers check control_id only, so other controls stay writable, and the names
		// built from the tag let finally drop them.
		TestDb.update("create trigger " + tag + "u before update on control for each row "
				+ "if new.control_id = " + cond + " then signal sqlstate '45000'; end if");
		try {
			// With the insert refused, create must fall back to the controls page and store no
			// item.
			String page = admin.get("/ConditionalControlCreate.do?controlId=" + cond + "&controlStateId=" + a);
			assertTrue(page, page.contains("<h2>Controls</h2>"));
			// The update on the control row is refused too, so adding the action must also end on
			// the controls page.
			page = admin.get("/ConditionalActionControlAdd.do?controlId=" + cond + "&actionControlId=" + action);
			assertTrue(page, page.contains("<h2>Controls</h2>"));
			assertEquals("0", TestDb.value("select count(*) from control_group_items where control_id = ?", cond));
		} finally {
			// The triggers are dropped in finally so that a failed assertion does not leave the
			// database refusing rows for this id.
			TestDb.update("drop trigger if exists " + tag + "i");
			TestDb.update("drop trigger if exists " + tag + "u");
			delete(admin, a, action, cond);
		}
	}

	@Test
	public void conditionItemWithoutAStateControlKeepsNoStateControlWhenSaved() throws Exception {
		WebClient admin = WebClient.admin();
		int cond = newControl(admin, tag + "IF0", "Conditional Control");
		try {
			// An empty controlStateId must store the item with a NULL state control.
			admin.get("/ConditionalControlCreate.do?controlId=" + cond + "&controlStateId=");
			String item = TestDb.value("select item_id from control_group_items where control_id = ?", cond);
			assertEquals("NULL", TestDb.value("select ifnull(state_control_id, 'NULL') from control_group_items where item_id = ?", item));
			admin.post("/ControlUpdate.do", "controlId", "" + cond, "id", "" + cond, "name", tag + "IF0", "controlTypeDesc",
					"Conditional Control", "categoryId", "1", "stateCommandId", "0", "conditionalDisplayOrder(" + item + ")", "1",
					"conditionalDisplayJoinType(" + item + ")", "and", "conditionalDisplayComparator(" + item + ")", "eqStr",
					"conditionalDisplayValue(" + item + ")", "x");
			// Saving the item's comparator and value must leave its state control NULL.
			assertEquals("NULL eqStr x", TestDb.value("select concat(ifnull(state_control_id, 'NULL'), ' ', comparator, ' ', cmp_value) "
					+ "from control_group_items where item_id = ?", item));
		} finally {
			TestDb.update("delete from control_group_items where control_id = ?", cond);
			delete(admin, cond);
		}
	}

	@Test
	public void pagedListsAnswerForAGroupOfZeroOrLess() throws Exception {
		WebClient admin = WebClient.admin();
		// Groups 0 and -1 are at or below zero, and both list pages must still answer 200.
		admin.get("/ConditionalControlListFull.do?group=0");
		assertEquals(200, admin.status);
		admin.get("/ConditionalActionControlList.do?group=-1");
		assertEquals(200, admin.status);
	}

	@Test
	public void determinerListIsSortedByTheChosenColumnAndDirection() throws Exception {
		WebClient admin = WebClient.admin();
		// The two rows differ only in the last letter of their expected response and their state,
		// so whichever of those column 1 sorts on, A comes before B in ascending order.
		TestDb.update("insert into determiners (conversion_type, expected_response, comparator, state) values (4, ?, '=', 'a'), (4, ?, '=', 'b')",
				tag + "SortA", tag + "SortB");
		try {
			String desc = admin.get("/DeterminerListFull.do?column=1&lastColumn=1&order=desc");
			assertTrue(desc, desc.indexOf(tag + "SortB") >= 0 && desc.indexOf(tag + "SortB") < desc.indexOf(tag + "SortA"));
			String asc = admin.get("/DeterminerListFull.do?column=1&lastColumn=1&order=asc");
			assertTrue(asc, asc.indexOf(tag + "SortA") >= 0 && asc.indexOf(tag + "SortA") < asc.indexOf(tag + "SortB"));
		} finally {
			TestDb.update("delete from determiners where expected_response in (?, ?)", tag + "SortA", tag + "SortB");
		}
	}

	@Test
	public void determinerIsListedEditedLinkedOnceAndDeleted() throws Exception {
		WebClient admin = WebClient.admin();
		int c = newControl(admin, tag + "DET", "Status Control");
		try {
			// No control id is given, so the determiner belongs to no control until it is added
			// below.
			admin.post("/DeterminerCreate.do", "org.apache.struts.taglib.html.TOKEN", token(admin.get("/DeterminerNew.do")),
					"conversionType", "0", "expectedResponse", "42", "comparator", ">=", "state", tag, "fireControlId", "0");
			String det = TestDb.value("select determiner_id from determiners where state = ?", tag);
			assertTrue(admin.get("/DeterminerList.do").contains("determinerId=" + det));
			// The edit page's form posts to the update action under the Brivivan context path.
			assertTrue(admin.get("/DeterminerRetrieve.do?determinerId=" + det).contains("action=\"/Brivivan/DeterminerUpdate.do\""));
			admin.post("/DeterminerUpdate.do", "determinerId", det, "conversionType", "1", "expectedResponse", "43",
					"comparator", "<", "state", tag, "graphicState", "hot.gif", "fireControlId", "0");
			assertEquals("1 43 < hot.gif", TestDb.value("select concat(conversion_type, ' ', expected_response, ' ', comparator, ' ', graphic_state) "
					+ "from determiners where determiner_id = ?", det));
			// a comparator the determiner refuses leaves the stored one
			admin.post("/DeterminerUpdate.do", "determinerId", det, "conversionType", "1", "expectedResponse", "43",
					"comparator", "~", "state", tag, "graphicState", "hot.gif", "fireControlId", "0");
			assertEquals("<", TestDb.value("select comparator from determiners where determiner_id = ?", det));

			// The first ajax add answers with an empty body, a second add of the same determiner
			// answers null, and only one link row is stored.
			assertEquals("", admin.post("/DeterminerAdd.do", "controlId", "" + c, "IDs", det, "ajax", "1").trim());
			assertEquals("null", admin.post("/DeterminerAdd.do", "controlId", "" + c, "IDs", det, "ajax", "1").trim());
			assertEquals("1", TestDb.value("select count(*) from control_determiners where control_id = ?", c));
			assertTrue(admin.get("/ControlRetrieve.do?controlId=" + c).contains("determinerGraphicState(" + det + ")\" value=\"hot.gif\""));
			// ControlRemove unlinks the determiner from the control without deleting it;
			// DeterminerDelete then removes the row itself.
			admin.get("/ControlRemove.do?controlId=" + c + "&determinerId=" + det);
			assertEquals("0", TestDb.value("select count(*) from control_determiners where control_id = ?", c));
			admin.get("/DeterminerDelete.do?id=" + det);
			assertNull(TestDb.value("select state from determiners where determiner_id = ?", det));
		} finally {
			delete(admin, c);
		}
	}
}
