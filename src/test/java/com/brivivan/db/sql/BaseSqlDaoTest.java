/*
 * Runs the upload and theme DAOs against the MariaDB database named by TestDb.DB, configured once
 * for the class through ServiceLocator. Results are read back through TestDb's own connections, so
 * they show what reached the database. One test takes an upload row through insert, read, update
 * and delete. The other checks that work left uncommitted survives the DAO closing its connection,
 * then restores the previous default theme.
 */
package com.brivivan.db.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.common.Upload;
import com.brivivan.it.TestDb;
import com.brivivan.server.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaseSqlDaoTest {

	@BeforeClass
	public static void testMode() {
		// The settings are passed as properties text in a stream, the input configureDriverManager
		// takes. The credentials match those in TestDb.connect.
		String props = "driver=org.mariadb.jdbc.Driver\nurl=jdbc:mariadb://localhost:3306/" + TestDb.DB
				+ "\nusername=brivivan\npassword=brivivan\n";
		ServiceLocator.getInstance().configureDriverManager(new ByteArrayInputStream(props.getBytes(StandardCharsets.UTF_8)));
		ServiceLocator.getInstance().setTestMode(true);
	}

	@Test
	public void insertReadUpdateDeleteThroughBaseSqlDao() throws Exception {
		UploadMapDao dao = new UploadMapDao();
		Upload upload = new Upload();
		upload.setCreator("BaseSqlDaoTest");
		// nanoTime makes the description unique, so the read-back cannot match a row left by an
		// earlier run.
		upload.setDescription("round trip " + System.nanoTime());
		int key = dao.insertUpload(upload);
		assertTrue(key > 0);

		Upload stored = dao.getUpload(key);
		assertEquals(upload.getDescription(), stored.getDescription());
		stored.setDescription("changed");
		dao.updateUpload(stored);
		// TestDb reads on its own connection, so the change must have reached the database and not
		// only the Upload object.
		assertEquals("changed", TestDb.value("select description from uploads where upload_id = ?", key));

		dao.deleteUpload(key);
		// A null here means the query found no row for that key.
		assertNull(TestDb.value("select upload_id from uploads where upload_id = ?", key));
	}

	@Test
	public void closingTheConnectionKeepsUncommittedWork() throws Exception {
		// A new default theme clears the flag on the others through clearDefaultTheme, which never
		// commits: closing its connection must keep that work.
		String defaultTheme = TestDb.value("select name from theme where is_default_theme = 1");
		com.brivivan.view.Theme theme = new com.brivivan.view.Theme();
		theme.setName("dao" + System.nanoTime());
		theme.setDescription("BaseSqlDaoTest");
		theme.setDefaultTheme(true);
		int id = new ThemeMapDao().insertTheme(theme);
		try {
			// Only the new theme may still carry the flag, which shows the other flags were
			// cleared and stayed cleared after the connection closed.
			assertEquals(java.util.Arrays.asList(theme.getName()),
					TestDb.column("select name from theme where is_default_theme = 1"));
		} finally {
			// Cleanup sits in finally, so a failed assertion does not leave the test theme as the
			// default.
			TestDb.update("delete from theme where theme_id = ?", id);
			TestDb.update("update theme set is_default_theme = 1 where name = ?", defaultTheme);
		}
	}
}
