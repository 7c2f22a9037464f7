/*
 * Integration tests of the whole-configuration export and import screens. Exports are fetched over
 * a plain HttpURLConnection that carries its own session cookie, so the raw bytes can be
 * re-imported and compared byte for byte. Imports go through WebClient.postFile, and results are
 * checked on the reply page and in the database. The tests cover a round trip restoring changed
 * rows, excluded tables that an import leaves alone, a truncated file, and a file without the .xml
 * extension.
 */
package com.brivivan.admin;

import static com.brivivan.admin.CategoryAdminIT.TOKEN;
import static com.brivivan.admin.CategoryAdminIT.createCategory;
import static com.brivivan.admin.CategoryAdminIT.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * Export and import of the whole configuration. An import replaces the rows of every table the
 * file names, so each test imports only an export taken just before (or a file naming excluded
 * tables only) and removes the rows it added itself.
 */
public class XmlImportExportIT {

	private static String importFile(WebClient admin, String fileName, String xml) throws Exception {
		// The XML text is sent as its ISO-8859-1 bytes.
		return admin.postFile("/XmlImport.do", "file", fileName, xml.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The name=value part of the last Set-Cookie seen; null until the first request of a test
	 * instance.
	 */
	private String session;

	/** One request of an admin session kept here; the export comes back as its bytes (ISO-8859-1). */
	private byte[] adminRequest(String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebClient.BASE + path).openConnection();
		// Redirects are not followed, so each response's own Set-Cookie is read here.
		con.setInstanceFollowRedirects(false);
		if (session != null) {
			con.setRequestProperty("Cookie", session);
		}
		if (form != null) {
			// Writing a form body makes the request a POST; without one it stays a GET.
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Asking for the status sends the request, so the headers below are those of the reply.
		con.getResponseCode();
		String cookie = con.getHeaderField("Set-Cookie");
		if (cookie != null) {
			// Only the part before the first ';' is kept, dropping attributes such as the path.
			session = cookie.split(";", 2)[0];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				bytes.write(buf, 0, n);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The first export logs in with two requests, fetching the login page and then posting the
	 * credentials; later calls reuse the saved cookie.
	 */
	private byte[] export() throws Exception {
		if (session == null) {
			adminRequest("/Login.do", null);
			adminRequest("/Login.do", "action=verifyIdentity&username=admin&password=admin&theme=admin");
		}
		return adminRequest("/XmlExport.do", null);
	}

	@Test
	public void anImportedExportRestoresTheConfiguration() throws Exception {
		WebClient admin = WebClient.admin();
		String name = "xml" + System.nanoTime();
		// The returned category id is used for the command's category and for deleting the rows at
		// the end.
		String category = createCategory(admin, name + "cat", "0");
		String device = TestDb.value("select hardware_id from hardware where name = 'EchoServer'");
		TestDb.update("insert into control (name, control_type, control_category) values (?, 'TOGGLE', 1)", name + "ctl");
		// Stays null until an export succeeds, so the finally block only re-imports a real export.
		byte[] saved = null;
		try {
			admin.post("/CommandCreate.do", TOKEN, token(admin.get("/CommandNew.do")), "name", name + "cmd",
					"command", "ON {0}", "address", "A1", "hardwareDeviceId", device, "categoryId", category);
			// The parser count is taken before the round trip, to show the import leaves that
			// table alone.
			String parsers = TestDb.value("select count(*) from mfg_parser");

			saved = export();
			String export = new String(saved, StandardCharsets.ISO_8859_1);
			assertTrue(export, export.contains("<table name=\"control\""));
			// Text values appear in single quotes inside the attribute, and the parser table is
			// absent from the export.
			assertTrue(export, export.contains("name=\"'" + name + "cmd'\""));
			assertTrue(export, export.contains("name=\"'Main'\""));
			assertFalse(export, export.contains("mfg_parser"));

			// change the configuration: delete a control, add a command
			TestDb.update("delete from control where name = ?", name + "ctl");
			admin.post("/CommandCreate.do", TOKEN, token(admin.get("/CommandNew.do")), "name", name + "new",
					"command", "X", "hardwareDeviceId", device, "categoryId", category);
			assertNotNull(TestDb.value("select command_id from command where name = ?", name + "new"));

			String page = admin.postFile("/XmlImport.do", "file", "export.xml", saved);
			assertTrue(page, page.contains("Configuration imported"));
			// A second export after the import must equal the first byte for byte.
			assertTrue(Arrays.equals(saved, export()));
			assertNotNull(TestDb.value("select control_id from control where name = ?", name + "ctl"));
			assertNull(TestDb.value("select command_id from command where name = ?", name + "new"));
			assertEquals(parsers, TestDb.value("select count(*) from mfg_parser"));
			assertTrue(WebClient.login("user", "user", "default").get("/view?action=display").contains("<h1>Main</h1>"));
		} finally {
			if (saved != null) {
				// whatever failed above, the other areas' rows are as they were before the change
				admin.postFile("/XmlImport.do", "file", "export.xml", saved);
			}
			// The rows this test added are removed after the restoring import, with commands
			// before their category.
			TestDb.update("delete from control where name = ?", name + "ctl");
			TestDb.update("delete from command where category_id = ?", category);
			TestDb.update("delete from category where category_id = ?", category);
		}
	}

	@Test
	public void excludedTablesAreNeitherEmptiedNorFilled() throws Exception {
		WebClient admin = WebClient.admin();
		String parsers = TestDb.value("select count(*) from mfg_parser");
		// The file names the parser table with one new row and an empty key table; neither must
		// change.
		String page = importFile(admin, "parsers.xml", "<?xml version=\"1.0\"?>\n<brivivan_export>"
				+ "<table name=\"mfg_parser\"><row mfg_id=\"'Other'\" category_id=\"0\" parser_class=\"'x.Other'\"/></table>"
				+ "<table name=\"brivivan_keys\"/></brivivan_export>");
		assertTrue(page, page.contains("Configuration imported"));
		assertEquals(parsers, TestDb.value("select count(*) from mfg_parser"));
		assertNull(TestDb.value("select mfg_id from mfg_parser where mfg_id = 'Other'"));
		assertNotNull(TestDb.value("select mfg_id from mfg_parser where mfg_id = 'XML'"));
	}

	@Test
	public void aMalformedFileIsReportedAndNotShownAsImported() throws Exception {
		WebClient admin = WebClient.admin();
		// The file stops inside an unclosed table, so parsing fails; the page shows the error and
		// the upload form again.
		String page = importFile(admin, "broken.xml", "<?xml version=\"1.0\"?>\n<brivivan_export><table name=\"brivivan_keys\">");
		assertFalse(page, page.contains("Configuration imported"));
		assertTrue(page, page.contains("Error: ") && page.contains("SAXException"));
		assertTrue(page, page.contains("name=\"file\""));
		// a table that a broken file names keeps its rows
		String name = "broken" + System.nanoTime();
		TestDb.update("insert into category (name, parent_id) values (?, 0)", name);
		try {
			// A truncated file naming the category table must leave the row inserted above in
			// place.
			importFile(admin, "broken.xml", "<?xml version=\"1.0\"?>\n<brivivan_export><table name=\"category\"><row>");
			assertEquals("1", TestDb.value("select count(*) from category where name = ?", name));
		} finally {
			TestDb.update("delete from category where name = ?", name);
		}
	}

	@Test
	public void onlyXmlFilesAreImported() throws Exception {
		WebClient admin = WebClient.admin();
		// Well-formed XML is still refused when the file name does not end in .xml.
		String page = importFile(admin, "export.txt", "<brivivan_export><table name=\"brivivan_keys\"/></brivivan_export>");
		assertTrue(page, page.contains("Only .xml files can be imported."));
		assertTrue(page, page.contains("name=\"file\""));
	}
}
