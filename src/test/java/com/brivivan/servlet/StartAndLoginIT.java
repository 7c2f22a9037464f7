package com.brivivan.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.WebClient;

import org.junit.Test;

/**
 * The started webapp: login page, admin menu, the user pages in HTML and XML, a wrong password.
 */
public class StartAndLoginIT {

	@Test
	public void contextRootShowsTheLoginWithTheThemes() throws Exception {
		WebClient client = new WebClient();
		String page = client.get("");
		assertEquals(200, client.status);
		assertTrue(page.contains("name=\"password\""));
		assertTrue(page.contains("<option value=\"default\">"));
		// the server answers its own /XServer
		client.get("/XServer");
		assertEquals(200, client.status);
	}

	@Test
	public void adminReachesTheAdminMenuAndLogsOut() throws Exception {
		WebClient admin = WebClient.admin();
		assertTrue(admin.get("/Login.do?action=adminPage").contains("Brivivan Administration"));
		admin.get("/Login.do?action=logout");
		assertFalse(admin.get("/Login.do?action=adminPage").contains("Brivivan Administration"));
	}

	@Test
	public void userSeesTheDefaultViewInHtmlAndXml() throws Exception {
		WebClient user = WebClient.login("user", "user", "default");
		String html = user.get("/view?action=display");
		assertTrue(html, html.contains("<h1>Main</h1>"));
		assertFalse(html, html.contains("class=\"errors\""));

		String xml = user.get("/xml?action=display");
		assertTrue(user.contentType.startsWith("text/xml"));
		assertTrue(xml, xml.contains("<view id=\"1\" name=\"Main\""));
	}

	@Test
	public void wrongPasswordShowsTheLoginAgain() throws Exception {
		WebClient client = WebClient.login("user", "wrong", "default");
		assertTrue(client.url.endsWith("/Login.do"));
		String page = client.get("/view?action=display");
		assertTrue(page.contains("name=\"password\""));
		assertFalse(page.contains("<h1>Main</h1>"));
	}
}
