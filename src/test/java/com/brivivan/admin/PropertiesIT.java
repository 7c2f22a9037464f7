/*
 * Integration tests that drive the running app's property admin screen over HTTP and check the
 * effect in the database, the server log and the pages plain users see. set opens a property's
 * edit form and checks that it has a value field, then submit posts the form back with the token
 * taken from that page. stored reads the value straight from the table, so each test records the
 * old value first and puts it back in a finally block. log reads the whole log file so a test can
 * look only at text written after a known length.
 */
package com.brivivan.admin;

import static com.brivivan.admin.CategoryAdminIT.TOKEN;
import static com.brivivan.admin.CategoryAdminIT.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * System properties and trusted IPs through the admin screen (/PropertiesList.do). Every property
 * changed here is put back through the same screen, since all tests share one database.
 */
public class PropertiesIT {

	/**
	 * log() returns an empty string while this file is missing, so a length taken before the
	 * server writes to it is zero.
	 */
	private static final File LOG = new File("target/catalina/logs/brivivan.log");

	/** Opens the property's form and submits the value; returns the page that follows. */
	private static String set(WebClient admin, String name, String value) throws Exception {
		// Spaces become '+' as in form encoding, so "Slider Speed" is sent as
		// propertyId=Slider+Speed.
		String form = admin.get("/PropertiesList.do?action=retrieve&propertyId=" + name.replace(" ", "+"));
		// Fails at once, with the whole page as the message, if no edit form came back, for
		// example for a misspelt name.
		assertTrue(form, form.contains("name=\"property.propertyValue\""));
		return submit(admin, form, name, value);
	}

	/** Submits the property form as the browser does, with the token the form page carries. */
	private static String submit(WebClient admin, String form, String name, String value) throws Exception {
		// token(form) takes the token from the given form page, so posting one form page twice
		// reuses one token; the duplicate-submit test relies on this.
		return admin.post("/PropertiesList.do", TOKEN, token(form), "action", "update", "property.propertyName", name,
				"property.propertyValue", value);
	}

	private static String stored(String name) throws Exception {
		// Reading the table directly, not through the app, lets a refused update show up as an
		// unchanged stored value.
		return TestDb.value("select property_value from brivivan_properties where property_name = ?", name);
	}

	private static String log() throws Exception {
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void sliderSpeedAndLoggingLevelTakeEffect() throws Exception {
		WebClient admin = WebClient.admin();
		String slider = stored("Slider Speed");
		String level = stored("Logging Level");
		try {
			// below the allowed 150: refused, then a good value right after is taken
			set(admin, "Slider Speed", "100");
			assertEquals(slider, stored("Slider Speed"));
			String list = set(admin, "Slider Speed", "320");
			assertTrue(list, list.contains("<td>320</td>"));
			assertEquals("320", stored("Slider Speed"));
			// The new value must reach a plain user's XML output as slider_rate, not just the
			// admin list.
			String xml = WebClient.login("user", "user", "default").get("/xml?action=display");
			assertTrue(xml, xml.contains("slider_rate=\"320\""));

			// Only log text written after this length is checked, so DEBUG lines from earlier runs
			// do not count.
			int before = log().length();
			set(admin, "Logging Level", "DEBUG");
			assertEquals("DEBUG", stored("Logging Level"));
			// Any request after the change gives the server something to log at the new level.
			admin.get("/PropertiesList.do?action=list");
			// Math.min keeps substring in range if the file is now shorter than before; the checks
			// then see an empty string and fail instead of throwing.
			String added = log().substring(Math.min(before, log().length()));
			assertTrue(added.contains("Logging level set to: DEBUG"));
			// The spaces match DEBUG as a level field of a log line, not only inside the message
			// text.
			assertTrue(added.contains(" DEBUG "));
		} finally {
			set(admin, "Slider Speed", slider);
			set(admin, "Logging Level", level);
		}
		// Checked after the finally block, to show that the restore itself was accepted.
		assertEquals(slider, stored("Slider Speed"));
		assertEquals(level, stored("Logging Level"));
	}

	@Test
	public void valuesOutsideTheRulesAreRefused() throws Exception {
		WebClient admin = WebClient.admin();
		// Each pair is a property name and a value just outside its rules: 149 is one below 150,
		// ports 0 and 65536 lie just outside 1 to 65535.
		String[][] refused = { { "Slider Speed", "149" }, { "Default Device Response Timeout", "99" },
				{ "Brivivan Server Port", "0" }, { "Brivivan Server Port", "65536" }, { "Logging Level", "VERBOSE" },
				{ "Animation", "maybe" }, { "Default Session Timeout", "soon" } };
		for (String[] p : refused) {
			String before = stored(p[0]);
			set(admin, p[0], p[1]);
			assertEquals(p[0] + "=" + p[1], before, stored(p[0]));
		}
		String slider = stored("Slider Speed");
		try {
			set(admin, "Slider Speed", "150");
			assertEquals("150", stored("Slider Speed"));
		} finally {
			set(admin, "Slider Speed", slider);
		}
	}

	@Test
	public void aSecondSubmitOfTheSamePropertyFormChangesNothing() throws Exception {
		WebClient admin = WebClient.admin();
		String slider = stored("Slider Speed");
		try {
			// The form page is fetched once, and both submits carry its one token.
			String form = admin.get("/PropertiesList.do?action=retrieve&propertyId=Slider+Speed");
			submit(admin, form, "Slider Speed", "300");
			assertEquals("300", stored("Slider Speed"));
			// The second post reuses the spent token: the page reports the resubmission and the
			// stored value stays 300.
			String page = submit(admin, form, "Slider Speed", "310");
			assertTrue(page, page.contains("This form was already submitted"));
			assertEquals("300", stored("Slider Speed"));
		} finally {
			set(admin, "Slider Speed", slider);
		}
	}

	@Test
	public void twoAdminsAtOnceEachGetTheirOwnPage() throws Exception {
		final WebClient lister = WebClient.admin();
		final String[] wrong = new String[1];
		// The second session lists properties while the main thread opens the trusted IP form; the
		// first page without the list heading, or any exception, is kept in wrong[0] and ends the
		// loop.
		Thread other = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 40 && wrong[0] == null; i++) {
						String page = lister.get("/PropertiesList.do?action=list");
						wrong[0] = page.contains("<h2>System properties</h2>") ? null : page;
					}
				} catch (Exception e) {
					wrong[0] = e.toString();
				}
			}
		};
		WebClient admin = WebClient.admin();
		other.start();
		try {
			for (int i = 0; i < 40; i++) {
				String page = admin.get("/PropertiesList.do?action=newTrustedIP");
				assertTrue(page, page.contains("<h2>Trusted IP</h2>"));
			}
		} finally {
			// Joined even when an assertion fails, so the thread does not outlive the test and
			// wrong[0] is final when read.
			other.join();
		}
		assertNull(wrong[0], wrong[0]);
	}

	@Test
	public void anErrorDoesNotStickToLaterRequests() throws Exception {
		WebClient admin = WebClient.admin();
		admin.get("/PropertiesList.do?action=list");
		// a retrieve without a property id is an error and goes back to the list
		String page = admin.get("/PropertiesList.do?action=retrieve");
		assertFalse(page, page.contains("name=\"property.propertyValue\""));
		// the next retrieve, from another admin too, shows the form again
		String form = WebClient.admin().get("/PropertiesList.do?action=retrieve&propertyId=Animation");
		assertTrue(form, form.contains("name=\"property.propertyValue\""));
	}

	@Test
	public void trustedIPLogsInWithoutPasswordUntilDeleted() throws Exception {
		// nanoTime makes the description unique, so the id lookup and the final cleanup touch only
		// this test's row.
		String description = "PropertiesIT " + System.nanoTime();
		WebClient admin = WebClient.admin();
		try {
			String form = admin.get("/PropertiesList.do?action=newTrustedIP");
			assertTrue(form, form.contains("value=\"createTrustedIP\""));
			String list = admin.post("/PropertiesList.do", TOKEN, token(form), "action", "createTrustedIP",
					"trustedIP.trustedIP", "127.0.0.1", "trustedIP.description", description);
			assertTrue(list, list.contains(description));
			String id = TestDb.value("select id from trusted_ips where description = ?", description);

			// Empty username and password are expected to log in only because of the trusted
			// address just added.
			WebClient trusted = WebClient.login("", "", "default");
			assertTrue(trusted.get("/view?action=display").contains("<h1>Main</h1>"));

			// Finds this id's delete link in the list page, allowing an &amp;-escaped separator
			// and extra parameters up to the closing quote; the lookahead leaves the quote out of
			// the match.
			Matcher delete = Pattern.compile("action=deleteTrustedIP&(amp;)?trustedIPId=" + id + "(&[^\"]*)?(?=\")").matcher(list);
			assertTrue(list, delete.find());
			// Unescapes &amp; so the link works as a real query string.
			admin.get("/PropertiesList.do?" + delete.group().replace("&amp;", "&"));
			assertEquals("0", TestDb.value("select count(*) from trusted_ips where description = ?", description));
			WebClient refused = WebClient.login("", "", "default");
			assertTrue(refused.get("/view?action=display").contains("name=\"password\""));
		} finally {
			// Deletes by description, so the row goes even if the test failed before deleting it
			// through the screen.
			TestDb.update("delete from trusted_ips where description = ?", description);
		}
	}
}
