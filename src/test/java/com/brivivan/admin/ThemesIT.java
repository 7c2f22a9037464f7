/*
 * Integration tests of theme handling: theme zips are built in memory from the default theme's
 * templates, uploaded through the admin form, and checked in the database, in the unpacked files
 * under the deployed webapp, and on user pages. Each theme name is made unique per run because all
 * tests share one database and one theme directory. uploadWithDefaultView chains the upload, a
 * view inserted straight into the table and a theme form update, and returns the new id. Each test
 * removes what it created in a finally block, through the admin delete plus a direct delete of
 * leftover views.
 */
package com.brivivan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;
import com.brivivan.util.FileUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Themes as the admin and the user drive them: upload a theme zip and use it on the user pages,
 * pick it by cookie, copy a theme, upload flash templates, and the refused uploads.
 */
public class ThemesIT {

	/**
	 * THEMES is the deployed app's theme directory, where uploads are unpacked; DEFAULT is the
	 * source copy read to build the zips.
	 */
	private static final String THEMES = "target/catalina/webapps/Brivivan/themes/";
	private static final String DEFAULT = "src/main/webapp/themes/default/";

	private static String unique(String prefix) {
		// nanoTime modulo 10^8 written in base 36 gives a short suffix of at most six characters,
		// since 36^6 exceeds 10^8.
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}

	/** A theme zip shaped like the default theme, with a main.vm that marks its pages. */
	private static byte[] themeZip(String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// The theme name is added as a class on each h1, so pages drawn by this theme can be told
		// apart from the default.
		String main = new String(Files.readAllBytes(Paths.get(DEFAULT + "main.vm")), StandardCharsets.UTF_8);
		// Template names carry the theme name, as view/<name>_view.vm in place of default_view.vm.
		String[][] entries = {
				{ "main.vm", main.replace("<h1>", "<h1 class=\"" + name + "\">") },
				{ "view/" + name + "_view.vm", read(DEFAULT + "view/default_view.vm") },
				{ "viewnav/" + name + "_viewnav.vm", read(DEFAULT + "viewnav/default_viewnav.vm") },
				{ "displaycontrol/" + name + "_display.vm", read(DEFAULT + "displaycontrol/default_display.vm") } };
		for (String[] entry : entries) {
			// Every entry sits under a top folder named after the theme, so the zip unpacks into
			// one directory.
			zip.putNextEntry(new ZipEntry(name + "/" + entry[0]));
			zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		// Closing writes the zip's central directory; bytes taken before it would not be a
		// readable archive.
		zip.close();
		return bytes.toByteArray();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	private static String upload(WebClient admin, String fileName, byte[] content, String themeName) throws Exception {
		return admin.postFile("/ThemeUploadForm.do?action=upload", "theFile", fileName, content, "themeName", themeName);
	}

	/** Uploads a theme zip and gives it a view 'Start' as its default view, through the theme form. */
	private static String uploadWithDefaultView(WebClient admin, String name) throws Exception {
		String list = upload(admin, name + ".zip", themeZip(name), "Desc " + name);
		assertTrue(list, list.contains("<h1>Themes</h1>") && list.contains(">" + name + "</a>"));
		String id = TestDb.value("select theme_id from theme where name = ?", name);
		// The view is tied to its theme by name, not by id, and uses main.vm as its template.
		TestDb.update("insert into view (name, description, template, theme) values ('Start', 'x', 'main.vm', ?)", name);
		// The theme is new, so this view is its only one.
		String viewId = TestDb.value("select view_id from view where theme = ?", name);
		String form = admin.get("/ThemeList.do?action=retrieve&themeId=" + id);
		// The theme form must offer the new view as a default view choice before it can be picked.
		assertTrue(form, form.contains("<option value=\"" + viewId + "\">Start</option>"));
		// The whole form is posted again with its other fields unchanged, only defaultView being
		// set.
		admin.post("/ThemeList.do", "action", "update", "themeId", id, "name", name, "description", "Desc " + name,
				"visible", "on", "userCreated", "on", "locationOverride", "", "defaultView", viewId);
		assertEquals(viewId, TestDb.value("select default_view from theme where theme_id = ?", id));
		return id;
	}

	/** Deletes the theme as the admin does, then any of its views still left. */
	private static void delete(WebClient admin, String id, String name) throws Exception {
		admin.get("/ThemeList.do?action=delete&themeId=" + id);
		// Removes any views the admin delete leaves behind, so later runs start clean.
		TestDb.update("delete from view where theme = ?", name);
	}

	@Test
	public void uploadedThemeZipDrawsTheUserPageAndIsDeleted() throws Exception {
		WebClient admin = WebClient.admin();
		String name = unique("up");
		String id = uploadWithDefaultView(admin, name);
		assertEquals("1", TestDb.value("select is_user_created from theme where theme_id = ?", id));
		assertTrue(new File(THEMES + "customthemes/" + name + "/view/" + name + "_view.vm").isFile());

		// Logging in with the new theme must show its marked h1 with 'Start', the view made its
		// default.
		WebClient user = WebClient.login("user", "user", name);
		String page = user.get("/view?action=display");
		assertTrue(page, page.contains("<h1 class=\"" + name + "\">Start</h1>"));

		// The view has no displays, so the delete removes the theme row, that view and the
		// unpacked folder.
		admin.get("/ThemeList.do?action=delete&themeId=" + id);
		assertNull(TestDb.value("select name from theme where theme_id = ?", id));
		// its view 'Start' has no displays and goes with it
		assertNull(TestDb.value("select view_id from view where theme = ?", name));
		assertFalse(new File(THEMES + "customthemes/" + name).exists());
	}

	@Test
	public void storedThemeCookieChoosesTheThemeAtTheNextLoginAndAdminRemovesIt() throws Exception {
		WebClient admin = WebClient.admin();
		String name = unique("ck");
		String id = uploadWithDefaultView(admin, name);
		try {
			// A fresh client: the first login asks to store the theme in a cookie, the second asks
			// for 'default', and the page must still come from the stored theme.
			WebClient user = new WebClient();
			user.get("/Login.do");
			user.post("/Login.do", "action", "verifyIdentity", "username", "user", "password", "user", "theme", name,
					"themeCookie", "storeTheme");
			user.get("/Login.do?action=logout");
			user.post("/Login.do", "action", "verifyIdentity", "username", "user", "password", "user", "theme",
					"default");
			String page = user.get("/view?action=display");
			assertTrue(page, page.contains("<h1 class=\"" + name + "\">"));

			String removed = setCookieOfRemoveThemeCookie();
			// A cleared cookie: empty value and Max-Age=0.
			assertTrue(removed, removed.startsWith("cookieDefaultTheme=;") && removed.contains("Max-Age=0"));
		} finally {
			delete(admin, id, name);
		}
	}

	/** The Set-Cookie header of removeThemeCookie, asked for in a fresh admin session. */
	private static String setCookieOfRemoveThemeCookie() throws Exception {
		// Raw connections are used to read the Set-Cookie headers directly; this first GET only
		// yields a session cookie, keeping the name=value part before ';'.
		HttpURLConnection con = (HttpURLConnection) new URL(WebClient.BASE + "/Login.do").openConnection();
		String session = con.getHeaderField("Set-Cookie").split(";")[0];
		con = (HttpURLConnection) new URL(WebClient.BASE + "/Login.do").openConnection();
		// Redirects are not followed, so the login response's own Set-Cookie can be read.
		con.setInstanceFollowRedirects(false);
		con.setRequestProperty("Cookie", session);
		con.setDoOutput(true);
		// The raw form body is sent; getResponseCode then completes the request.
		con.getOutputStream().write("action=verifyIdentity&username=admin&password=admin&theme=admin".getBytes());
		con.getResponseCode();
		String renewed = con.getHeaderField("Set-Cookie");
		// Keeps a session id issued at login if there is one, else the earlier one.
		session = renewed != null ? renewed.split(";")[0] : session;
		con = (HttpURLConnection) new URL(WebClient.BASE + "/ThemeList.do?action=removeThemeCookie").openConnection();
		con.setRequestProperty("Cookie", session);
		assertEquals(200, con.getResponseCode());
		List<String> cookies = con.getHeaderFields().get("Set-Cookie");
		assertNotNull(cookies);
		for (String cookie : cookies) {
			if (cookie.startsWith("cookieDefaultTheme")) {
				return cookie;
			}
		}
		// With no theme cookie, the full header list is returned so the caller's assertion shows
		// it.
		return cookies.toString();
	}

	@Test
	public void copyOfTheDefaultThemeShowsItsViewsInTheNewTheme() throws Exception {
		WebClient admin = WebClient.admin();
		String name = unique("cp");
		assertTrue(admin.get("/ThemeList.do?action=form").contains("<h1>New theme</h1>"));
		admin.post("/ThemeList.do", "action", "create", "themeId", "", "name", name, "description", "Desc " + name,
				"visible", "on", "userCreated", "on", "locationOverride", "");
		String id = TestDb.value("select theme_id from theme where name = ?", name);
		assertNotNull(id);
		try {
			assertTrue(admin.get("/ThemeCopyForm.do").contains("<option value=\"" + id + "\">Desc " + name));
			// Copies the default theme into the new one, by theme ids.
			admin.post("/ThemeCopy.do", "from", TestDb.value("select theme_id from theme where name = 'default'"),
					"to", id);
			assertEquals(200, admin.status);
			String form = admin.get("/ThemeList.do?action=retrieve&themeId=" + id);
			String mainId = TestDb.value("select view_id from view where theme = ? and name = 'Main'", name);
			// The theme form lists each view of the theme as "<id> Name".
			assertTrue(form, form.contains("<li>" + mainId + " Main</li>"));
			// Template files are copied too, keeping the default theme's file names.
			assertTrue(new File(THEMES + "customthemes/" + name + "/view/default_view.vm").isFile());
		} finally {
			delete(admin, id, name);
		}
	}

	@Test
	public void copyKeepsANestedViewThatPointsOutsideTheThemeAndCopiesFlashTemplates() throws Exception {
		WebClient admin = WebClient.admin();
		String from = unique("fr"), to = unique("to");
		for (String name : new String[] { from, to }) {
			TestDb.update("insert into theme (name, description, is_visible, is_user_created) values (?, ?, 1, 1)",
					name, "Desc " + name);
		}
		TestDb.update("insert into view (name, template, theme) values ('Outer', 'main.vm', ?)", from);
		String outer = TestDb.value("select view_id from view where theme = ?", from);
		// The display sits in the view Outer but points to view 1, which does not belong to the
		// source theme.
		TestDb.update("insert into display (name, view_id, in_view) values ('ToDefault', 1, ?)", outer);
		TestDb.update("insert into flash_templates (theme, type, template) values (?, 'view', 'f.swf')", from);
		String fromId = TestDb.value("select theme_id from theme where name = ?", from);
		String toId = TestDb.value("select theme_id from theme where name = ?", to);
		try {
			admin.post("/ThemeCopy.do", "from", fromId, "to", toId);
			assertEquals(200, admin.status);
			String copied = TestDb.value("select view_id from view where theme = ?", to);
			// The copied display must still point to view 1, not to a view of the new theme.
			assertEquals("1", TestDb.value("select view_id from display where name = 'ToDefault' and in_view = ?", copied));
			// Flash template rows are copied to the target theme as well.
			assertEquals("f.swf", TestDb.value("select template from flash_templates where theme = ?", to));
		} finally {
			delete(admin, fromId, from);
			delete(admin, toId, to);
		}
	}

	@Test
	public void flashTemplateXmlIsAddedToTheNamedTheme() throws Exception {
		WebClient admin = WebClient.admin();
		String name = unique("fl");
		TestDb.update("insert into theme (name, description, is_visible, is_user_created) values (?, ?, 1, 1)",
				name, "Desc " + name);
		String id = TestDb.value("select theme_id from theme where name = ?", name);
		try {
			// The XML lists flash templates by name and type; the upload's themeName carries the
			// description, "Desc " + name, which picks the theme.
			String xml = "<?xml version=\"1.0\"?>\n<flash_theme>\n <template name=\"nav.swf\" type=\"viewnav\"/>\n"
					+ " <template name=\"button.swf\" type=\"displaycontrol\"/>\n</flash_theme>\n";
			String list = upload(admin, "templates.xml", xml.getBytes(StandardCharsets.UTF_8), "Desc " + name);
			assertTrue(list, list.contains("<h1>Themes</h1>"));
			// Ordered by type, so the list compares as one fixed string.
			assertEquals("[displaycontrol button.swf, viewnav nav.swf]", TestDb.column(
					"select concat(type, ' ', template) from flash_templates where theme = ? order by type", name)
					.toString());
		} finally {
			delete(admin, id, name);
		}
	}

	@Test
	public void refusedUploadsShowTheErrorAndTheNextGoodUploadSucceeds() throws Exception {
		WebClient admin = WebClient.admin();
		String name = unique("rf");
		// A .txt file is refused with the message naming the two accepted kinds.
		String page = upload(admin, "notes.txt", "hello".getBytes(StandardCharsets.UTF_8), "Desc " + name);
		assertTrue(page, page.contains("<h1>Upload a theme</h1")
				&& page.contains("Only .zip theme files or .xml flash template files can be uploaded."));
		// a file without a name is refused too, and must not hold back later uploads
		page = upload(admin, "", "hello".getBytes(StandardCharsets.UTF_8), "Desc " + name);
		assertTrue(page, page.contains("<h1>Upload a theme</h1"));

		page = upload(admin, name + ".zip", themeZip(name), "Desc " + name);
		String id = TestDb.value("select theme_id from theme where name = ?", name);
		try {
			assertTrue(page, page.contains("<h1>Themes</h1>"));
			assertNotNull(id);
			assertTrue(new File(THEMES + "customthemes/" + name + "/main.vm").isFile());
			// without a description the form comes back, after a good upload too
			page = upload(admin, name + "b.zip", themeZip(name + "b"), "");
			assertTrue(page, page.contains("<h1>Upload a theme</h1"));
			assertNull(TestDb.value("select theme_id from theme where name = ?", name + "b"));
		} finally {
			delete(admin, id, name);
		}
	}

	@Test
	public void aBrokenZipIsReportedAndAddsNoTheme() throws Exception {
		WebClient admin = WebClient.admin();
		String name = unique("bz");
		byte[] zip = themeZip(name);
		try {
			// Only the first half of the bytes is sent, which loses the zip's central directory
			// and makes unpacking fail.
			String page = upload(admin, name + ".zip", Arrays.copyOf(zip, zip.length / 2), "Desc " + name);
			assertTrue(page, page.contains("<h1>Upload a theme</h1")
					&& page.contains("An error occurred while processing the request; see the log."));
			assertNull(TestDb.value("select theme_id from theme where name = ?", name));
		} finally {
			// Removes any partly unpacked files whether or not the assertions passed.
			FileUtilities.deleteTree(THEMES + "customthemes/" + name);
		}
	}

	@Test
	public void uploadOverABuiltInThemeIsRefusedAndLeavesItsFiles() throws Exception {
		WebClient admin = WebClient.admin();
		for (String builtIn : new String[] { "default", "admin" }) {
			// A marker file under customthemes/<builtIn> shows whether a refused upload touched
			// that folder.
			File keep = new File(THEMES + "customthemes/" + builtIn + "/keep.txt");
			keep.getParentFile().mkdirs();
			Files.write(keep.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
			try {
				String page = upload(admin, builtIn + ".zip", themeZip(builtIn), "Hijack");
				assertTrue(page, page.contains("That theme name belongs to a built-in theme and cannot be replaced."));
				assertTrue(keep.isFile());
				// The built-in theme must keep its flag of 0, not user-created.
				assertEquals("0", TestDb.value("select is_user_created from theme where name = ?", builtIn));
				assertNull(TestDb.value("select name from theme where description = 'Hijack'"));
			} finally {
				keep.delete();
				// Removes the folder afterwards; File.delete removes a directory only when it is
				// empty.
				keep.getParentFile().delete();
			}
		}
		// The built-in theme's own files under themes/default must still be there.
		assertTrue(new File(THEMES + "default/main.vm").isFile());
		assertTrue(new File(THEMES + "default/view/default_view.vm").isFile());
	}
}
