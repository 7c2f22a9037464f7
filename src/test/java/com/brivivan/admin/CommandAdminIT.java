/*
 * Exercises the command admin pages against the EchoServer hardware row. Each test gets a fresh
 * admin session, a unique name prefix and its own category from setUp. tearDown deletes control
 * links, then commands, then the category, so no row is left pointing at a deleted one. Helpers
 * create commands through the form with a fresh token, look up ids by name, and collect command
 * names from list pages in page order.
 */
package com.brivivan.admin;

import static com.brivivan.admin.CategoryAdminIT.TOKEN;
import static com.brivivan.admin.CategoryAdminIT.createCategory;
import static com.brivivan.admin.CategoryAdminIT.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Commands through the admin screens, on the EchoServer device: create, list, edit, delete,
 * add to a control, test-send.
 */
public class CommandAdminIT {

	private WebClient admin;
	private String prefix;
	private String category;
	private String echoDevice;

	@Before
	public void setUp() throws Exception {
		admin = WebClient.admin();
		prefix = "cmd" + System.nanoTime();
		category = createCategory(admin, prefix + "cat", "0");
		echoDevice = TestDb.value("select hardware_id from hardware where name = 'EchoServer'");
	}

	@After
	public void tearDown() throws Exception {
		TestDb.update("delete from control_commands where command_id in (select command_id from command where category_id = ?)", category);
		TestDb.update("delete from command where category_id = ?", category);
		TestDb.update("delete from category where category_id = ?", category);
	}

	/** Creates a command through the new/create screens; returns the page create leads to. */
	private String create(String name, String command) throws Exception {
		String form = admin.get("/CommandNew.do");
		return admin.post("/CommandCreate.do", TOKEN, token(form), "name", name, "description", "d", "address", "A1",
				"hardwareDeviceId", echoDevice, "command", command, "categoryId", category);
	}

	private String idOf(String name) throws Exception {
		return TestDb.value("select command_id from command where name = ?", name);
	}

	private List<String> listedNames(String page) {
		List<String> names = new ArrayList<String>();
		// Matches the text of each edit link, so the list holds the names in the order the page
		// shows them.
		Matcher m = Pattern.compile("CommandRetrieve.do\\?commandId=\\d+\">([^<]*)<").matcher(page);
		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

	@Test
	public void createsCommandsAndListsThemByCategoryLetterAndColumn() throws Exception {
		String edit = create(prefix + "B", "B {0}");
		// create leads to the new command's edit page
		assertTrue(edit, edit.contains("name=\"commandId\" value=\"" + idOf(prefix + "B") + "\""));
		create(prefix + "A", "A {0}");
		// This name starts with a different letter, so the letter filter below leaves it out while
		// the text search still finds it.
		create("x" + prefix, "X {0}");
		assertEquals("1", TestDb.value("select count(*) from command where name = ? and hardware_device_id = ? and address = 'A1'",
				prefix + "A", echoDevice));

		// letter=c together with the category filter keeps only names starting with c. With column
		// and lastColumn equal, order picks the sort direction.
		String list = admin.get("/CommandList.do?filter=" + category + "&letter=c&column=0&lastColumn=0&order=asc");
		assertEquals(java.util.Arrays.asList(prefix + "A", prefix + "B"), listedNames(list));
		// the same column again with the order link flips it
		list = admin.get("/CommandList.do?filter=" + category + "&letter=c&column=0&lastColumn=0&order=desc");
		assertEquals(java.util.Arrays.asList(prefix + "B", prefix + "A"), listedNames(list));
		assertTrue(listedNames(admin.get("/CommandList.do?searchText=" + prefix)).contains("x" + prefix));
	}

	@Test
	public void editsAndDeletesACommand() throws Exception {
		create(prefix + "E", "E {0}");
		String id = idOf(prefix + "E");
		String edit = admin.get("/CommandRetrieve.do?commandId=" + id);
		assertTrue(edit, edit.contains("value=\"E {0}\""));
		// A checkbox posted as on must be stored as returns_response 1, and the other fields must
		// replace the values set at create.
		admin.post("/CommandUpdate.do", "commandId", id, "name", prefix + "E2", "description", "d2", "address", "B7",
				"hardwareDeviceId", echoDevice, "command", "E2 {0}", "categoryId", category, "returnsResponse", "on");
		assertEquals(prefix + "E2|B7|E2 {0}|1", TestDb.value(
				"select concat(name, '|', address, '|', command, '|', returns_response) from command where command_id = ?", id));

		admin.get("/CommandDelete.do?id=" + id);
		assertNull(TestDb.value("select name from command where command_id = ?", id));
	}

	@Test
	public void addsChosenCommandsToAControlAnsweringTheAjaxCall() throws Exception {
		create(prefix + "1", "1");
		create(prefix + "2", "2");
		// Uses control id 999999, for which no control is made. The select page must still offer
		// the category's commands, and the link rows added here are removed in tearDown through
		// their command ids.
		String page = admin.get("/CommandSelect.do?controlId=999999&filter=" + category);
		assertTrue(page, page.contains("value=\"" + idOf(prefix + "2") + "\""));
		String answer = admin.post("/CommandAdd.do", "controlId", "999999", "IDs", idOf(prefix + "1"),
				"IDs", idOf(prefix + "2"), "ajax", "true");
		// With ajax set, the add answers with a bare number instead of a page.
		assertTrue(answer, answer.trim().matches("\\d+"));
		assertEquals("2", TestDb.value("select count(*) from control_commands where control_id = 999999 and command_id in (?, ?)",
				idOf(prefix + "1"), idOf(prefix + "2")));
	}

	@Test
	public void testSendsTheCommandWithTheValueToTheDevice() throws Exception {
		// The command text holds {0} and {1}. The test send must fill them with the address A1 and
		// the posted value 42, giving TEST prefix A1 42, which TestDb.echoed waits for up to a
		// limit of 10000.
		create(prefix + "T", "TEST " + prefix + " {0} {1}");
		String page = admin.post("/CommandTest.do", "commandId", idOf(prefix + "T"), "value", "42");
		assertTrue(page, page.contains("Edit command"));
		assertTrue(TestDb.echoed("TEST " + prefix + " A1 42", 10000));
	}

	@Test
	public void testSendWithNoCommandChosenSaysSo() throws Exception {
		// When no commandId is posted, the page must say so instead of failing.
		String page = admin.post("/CommandTest.do", "value", "42");
		assertTrue(page, page.contains("No Command ID Found"));
	}

	@Test
	public void aSecondSubmitOfTheSameCreateFormGivesTheTokenError() throws Exception {
		String token = token(admin.get("/CommandNew.do"));
		admin.post("/CommandCreate.do", TOKEN, token, "name", prefix + "D", "command", "D", "categoryId", category);
		String page = admin.post("/CommandCreate.do", TOKEN, token, "name", prefix + "D", "command", "D", "categoryId", category);
		assertTrue(page, page.contains("already submitted"));
		// The refused second submit must not lead on to an edit page, and only one row may exist.
		assertFalse(page, page.contains("Edit command"));
		assertEquals("1", TestDb.value("select count(*) from command where name = ?", prefix + "D"));
	}
}
