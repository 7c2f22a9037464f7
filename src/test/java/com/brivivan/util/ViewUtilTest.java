package com.brivivan.util;

import static org.junit.Assert.fail;

import com.brivivan.db.sql.BaseSqlDaoTest;
import com.brivivan.it.TestDb;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * View export: an export that fails part way reaches the caller as an IOException instead of
 * returning as if it had succeeded.
 */
public class ViewUtilTest {

	@BeforeClass
	public static void testMode() {
		BaseSqlDaoTest.testMode();
	}

	@Test
	public void aControlWhoseStateCommandIsGoneFailsTheExport() throws Exception {
		String name = "vu" + System.nanoTime();
		TestDb.update("insert into view (name, theme) values (?, 'default')", name);
		String view = TestDb.value("select view_id from view where name = ?", name);
		TestDb.update("insert into control (name, control_type, state_command_id, control_category) values (?, 'toggle', 999999, 1)", name);
		String control = TestDb.value("select control_id from control where name = ?", name);
		TestDb.update("insert into display (name, in_view, sort_order, control_id) values (?, ?, 1, ?)", name, view, control);
		StringWriter out = new StringWriter();
		try {
			ViewUtil util = new ViewUtil();
			util.setWriter(out);
			util.xmlExport(view);
			fail("the export returned normally with " + out);
		} catch (IOException expected) {
		} finally {
			TestDb.update("delete from display where name = ?", name);
			TestDb.update("delete from control where name = ?", name);
			TestDb.update("delete from view where name = ?", name);
		}
	}
}
