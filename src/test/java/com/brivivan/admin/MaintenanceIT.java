/*
 * Drives the admin maintenance and communication log pages over HTTP as a logged-in admin and
 * checks each page against values computed in the test JVM: the MAC address, what
 * EthernetInterface reads for eth0, and the nameservers. The script-backed actions (application
 * restart, eth0 restart, software update) are judged by the script output the page echoes back.
 * Refresh data is judged by counting reset requests in the server log before and after the post.
 * The log file is the only state the tests share.
 */
package com.brivivan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.WebClient;
import com.brivivan.util.EthernetInterface;
import com.brivivan.util.GetMacAddress;
import com.brivivan.util.NetworkInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Test;

/**
 * The maintenance screen and the communication log screen. The scripts are the stand-ins from
 * stubs/bin installed in /opt/brivivan/bin; the network interface form is never submitted here.
 */
public class MaintenanceIT {

	/**
	 * Relative to the working directory; the whole file is read on each check, so its size grows
	 * the cost of each count.
	 */
	private static final File LOG = new File("target/catalina/logs/brivivan.log");

	/**
	 * Counts occurrences, overlapping ones included, because the search resumes one character
	 * after each hit: count("aaa", "aa") is 2. Returns 0 when part is absent.
	 */
	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	@Test
	public void pageShowsTheMacAddressAndWhatIfconfigGives() throws Exception {
		String page = WebClient.admin().get("/MaintenanceRetrieve.do");
		String mac = GetMacAddress.getMacAddress();
		assertTrue(page, page.contains("<td class=\"privateMacAddress\">" + mac + "</td>"));
		assertTrue(page, page.contains("<td class=\"publicMacAddress\">" + mac + "</td>"));
		// this machine's ifconfig prints a newer format than NetworkInterface parses, so this is
		// usually "none"; either way the page shows what NetworkInterface reads
		String eth0 = new EthernetInterface("eth0").getAddress();
		// An empty eth0 address is shown as "none" in the table cell, while the form field below
		// carries the empty string as is.
		assertTrue(page, page.contains("<td class=\"privateAddress\">" + (eth0.length() < 1 ? "none" : eth0) + "</td>"));
		assertTrue(page, page.contains("name=\"ethernet-address\" value=\"" + eth0 + "\""));
		// The nameservers sit inside a textarea, so they are compared HTML-escaped.
		assertTrue(page, page.contains(">" + StringEscapeUtils.escapeHtml(NetworkInterface.getNameservers()) + "</textarea>"));
	}

	@Test
	public void restartApplicationRunsTheScriptAndShowsItsOutput() throws Exception {
		WebClient admin = WebClient.admin();
		String page = admin.post("/MaintenanceRestartApplication.do", "message", "restart from MaintenanceIT");
		assertEquals(200, admin.status);
		assertTrue(page, page.contains("Message: restart from MaintenanceIT"));
		assertTrue(page, page.contains("stand-in app_restart.sh: would restart the Brivivan application"));
		page = admin.post("/MaintenanceRestartEth0.do", "message", "eth0 from MaintenanceIT");
		assertTrue(page, page.contains("stand-in eth_restart.sh: would restart network interface eth0"));
	}

	@Test
	public void refreshDataResetsTheServer() throws Exception {
		// Taken before the post so that earlier resets in the same log do not count; readAllBytes
		// throws if the log does not exist yet.
		int before = count(new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8), "XServer?reset=true");
		WebClient admin = WebClient.admin();
		String page = admin.post("/MaintenanceRefreshData.do");
		assertTrue(page, page.contains("Done."));
		String log = new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
		// The log is read right after the response with no waiting, so the reset must already be
		// logged when the page returns.
		assertTrue(count(log, "XServer?reset=true") > before);
	}

	@Test
	public void softwareUpdateNeedsThePasswordForTheScript() throws Exception {
		WebClient admin = WebClient.admin();
		assertTrue(admin.post("/MaintenanceUpdate.do", "password", "admin").contains("Done."));
		// An empty password is refused, and the refusal page still carries the maintenance table
		// with the MAC address.
		String refused = admin.post("/MaintenanceUpdate.do", "password", "");
		assertTrue(refused, refused.contains("The update failed."));
		assertTrue(refused, refused.contains("class=\"privateMacAddress\""));
	}

	@Test
	public void communicationLogScreenOpens() throws Exception {
		WebClient admin = WebClient.admin();
		assertTrue(admin.get("/CommlogList.do").contains("<h2>Communication log</h2>"));
		assertEquals(200, admin.status);
	}
}
