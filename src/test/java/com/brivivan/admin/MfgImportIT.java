package com.brivivan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/**
 * Imports the sample file of each manufacturer format through the upload form, as an admin does,
 * then reads the rows stamped with the upload's key, the user pages and the upload manager.
 * Every test uploads under its own file name and deletes its uploads again.
 */
public class MfgImportIT {

	private static final String[] KEYED_TABLES = {"command", "control", "control_commands",
			"control_determiners", "determiners", "display", "view", "category", "control_category"};

	private final WebClient admin;

	public MfgImportIT() throws Exception {
		admin = WebClient.admin();
	}

	@Test
	public void vantageImportMakesItsRoomViewControlsAndLinks() throws Exception {
		String file = unique("vantage.txt");
		int key = upload("Vantage", "vantage.txt", file);
		try {
			List<String> views = names("view", key);
			assertTrue(views.toString(), views.containsAll(Arrays.asList(
					"Vantage Lights", "Vantage Buttons", "Vq First Floor", "Vq Kitchen Room")));
			assertEquals("[Vq Back Door, Vq Dinner, Vq Kitchen Cans, Vq Kitchen Cans]", names("control", key).toString());
			assertEquals("[VGB# 1 2 3 4, VGS# 2 5 7, VLB 1 2 3 4 {1} 1, VLS# 2 5 3, VSW# 2 5 3 6]",
					commands(key).toString());
			assertEquals("every command goes to the chosen device", "0", TestDb.value(
					"select count(*) from command where upload_key = ? and hardware_device_id <> ?", key, echoServerId()));
			assertEquals("6", count("control_commands", key));
			// 2 links from the load's determiners to its slider plus 13 made with the determiners
			assertEquals("15", count("control_determiners", key));

			// the same file again reuses its upload and replaces its rows
			assertEquals(key, upload("Vantage", "vantage.txt", file));
			assertEquals("5", count("command", key));

			String room = TestDb.value("select view_id from view where upload_key = ? and name = 'Vq Kitchen Room'", key);
			String page = WebClient.login("user", "user", "default").get("/view?action=display&viewId=" + room);
			assertTrue(page, page.contains("<h1>Vq Kitchen Room</h1>") && page.contains("Vq Kitchen Cans")
					&& page.contains("Vq Dinner") && page.contains("Vq Back Door"));
		} finally {
			delete(key);
		}
	}

	@Test
	public void eleganceImportMakesLoadButtonAndSceneControls() throws Exception {
		int key = upload("CentraLite", "elegance.txt", unique("elegance.txt"));
		try {
			assertEquals("[Cl Evening, Cl Hall Button, Cl Hall Light, Cl Hall Light sld]", names("control", key).toString());
			assertEquals("[^C03, ^D03, ^E012{1}01, ^F012, ^F012, ^I007, ^J007, delay 100]",
					commands(key).toString());
			assertEquals("[.K012.*, ^K01200, ^K012[state], ^K012[state]]", sorted(TestDb.column(
					"select expected_response from determiners where upload_key = ?", key)).toString());
			assertEquals("8", count("control_commands", key));
			String lights = TestDb.value("select view_id from view where upload_key = ? and name = 'Centralite Lights'", key);
			String page = WebClient.login("user", "user", "default").get("/view?action=display&viewId=" + lights);
			assertTrue(page, page.contains("Cl Hall Light sld"));
		} finally {
			delete(key);
		}
	}

	@Test
	public void liteJetImportKeepsTheSceneThatFollowsAButtonBlock() throws Exception {
		int key = upload("CentraLite", "litejet.txt", unique("litejet.txt"));
		try {
			assertEquals("[Lj Den Button, Lj Den Lamp, Lj Den Lamp sld, Lj Movie]", names("control", key).toString());
			assertEquals("toggle", TestDb.value("select control_type from control where upload_key = ? and name = 'Lj Movie'", key));
			assertEquals("[^C04, ^D04]", TestDb.column("select c.command from command c join control_commands cc "
					+ "on cc.command_id = c.command_id join control k on k.control_id = cc.control_id "
					+ "where k.upload_key = ? and k.name = 'Lj Movie' order by cc.sort_order", key).toString());
		} finally {
			delete(key);
		}
	}

	@Test
	public void starLiteImportMakesFloorRoomDeviceAndSceneRows() throws Exception {
		int key = upload("StarLite", "starlite.sl", unique("starlite.sl"));
		try {
			List<String> views = names("view", key);
			assertTrue(views.toString(), views.containsAll(Arrays.asList(
					"Sl Upstairs", "Sl Upstairs status", "Sl Bedroom", "Sl Bedroom status")));
			assertEquals("[Sl Bed Lamp, Sl Bed Lamp, Sl Goodnight]", names("control", key).toString());
			assertEquals("[^C008, ^D008, ^E005{1}01, ^F005, ^T00501]",
					commands(key).toString());
			assertEquals("5", count("control_commands", key));
			assertEquals("[DEV005[state]]", TestDb.column(
					"select expected_response from determiners where upload_key = ?", key).toString());
			String bedroom = TestDb.value("select view_id from view where upload_key = ? and name = 'Sl Bedroom'", key);
			String page = WebClient.login("user", "user", "default").get("/view?action=display&viewId=" + bedroom);
			assertTrue(page, page.contains("<h1>Sl Bedroom</h1>") && page.contains("Sl Bed Lamp"));
		} finally {
			delete(key);
		}
	}

	@Test
	public void xmlImportMakesViewsNavigatorControlCommandsAndDeterminer() throws Exception {
		int key = upload("XML", "xmldevice.xml", unique("xmldevice.xml"));
		try {
			assertEquals("[Xml Garden, Xml Porch]", names("view", key).toString());
			assertEquals("[Xml Porch Light]", names("control", key).toString());
			String control = TestDb.value("select control_id from control where upload_key = ?", key);
			assertEquals("Xml Porch Light query", TestDb.value("select c.name from command c join control k "
					+ "on k.state_command_id = c.command_id where k.control_id = ?", control));
			assertEquals("[XML PORCH ON]", TestDb.column("select c.command from command c join control_commands cc "
					+ "on cc.command_id = c.command_id where cc.control_id = ? and cc.upload_key = ?", control, key).toString());
			assertEquals("XML PORCH ON", TestDb.value("select d.expected_response from determiners d join control_determiners cd "
					+ "on cd.determiner_id = d.determiner_id where cd.control_id = ? and cd.upload_key = ?", control, key));
			String porch = TestDb.value("select view_id from view where upload_key = ? and name = 'Xml Porch'", key);
			String garden = TestDb.value("select view_id from view where upload_key = ? and name = 'Xml Garden'", key);
			WebClient user = WebClient.login("user", "user", "default");
			assertTrue(user.get("/view?action=display&viewId=" + garden).contains("viewId=" + porch + "\">Xml Porch"));
			assertTrue(user.get("/view?action=display&viewId=" + porch).contains("Xml Porch Light"));
		} finally {
			delete(key);
		}
	}

	@Test
	public void deletingAnUploadRemovesAllItsRowsAndLeavesTheOthers() throws Exception {
		String vantageFile = unique("vantage.txt");
		int vantage = upload("Vantage", "vantage.txt", vantageFile);
		int xml = upload("XML", "xmldevice.xml", unique("xmldevice.xml"));
		try {
			String list = admin.get("/UploadManagerList.do");
			assertTrue(list, list.contains("Imported from file: " + vantageFile));

			list = delete(vantage);
			assertFalse(list, list.contains(vantageFile));
			assertEquals(null, TestDb.value("select upload_id from uploads where upload_id = ?", vantage));
			for (String table : KEYED_TABLES) {
				assertEquals(table, "0", count(table, vantage));
			}
			assertEquals("[Xml Garden, Xml Porch]", names("view", xml).toString());
			assertEquals("1", count("control_commands", xml));
			assertEquals("1", count("control_determiners", xml));
		} finally {
			delete(xml);
		}
	}

	@Test
	public void aFileOfAnotherFormatGivesTheParseError() throws Exception {
		String file = unique("wrong.txt");
		String page = upload("/MfgUpload.do?action=upload", "StarLite", "vantage.txt", file);
		assertTrue(page, page.contains("The file could not be read by the chosen manufacturer's parser."));
		// the failed import is removed with the upload manager
		String key = TestDb.value("select upload_id from uploads where description = ?", "Imported from file: " + file);
		delete(Integer.parseInt(key));
	}

	private static String unique(String name) {
		return "i10-" + UUID.randomUUID() + "-" + name;
	}

	private String upload(String path, String mfg, String sample, String fileName) throws Exception {
		admin.get("/MfgUploadForm.do");
		return admin.postFile(path, "theFile", fileName, sample(sample),
				"mfgBean.mfgId", mfg, "hardwareDevice", echoServerId(), "theme", "default");
	}

	/** Uploads and returns the key of the upload, which the upload manager then lists. */
	private int upload(String mfg, String sample, String fileName) throws Exception {
		String page = upload("/MfgUpload.do?action=upload", mfg, sample, fileName);
		assertTrue(page, page.contains("Imported from file: " + fileName));
		return Integer.parseInt(TestDb.value("select upload_id from uploads where description = ?",
				"Imported from file: " + fileName));
	}

	private String delete(int key) throws Exception {
		return admin.get("/UploadManagerList.do?action=delete&uploadId=" + key);
	}

	private static String echoServerId() throws Exception {
		return TestDb.value("select min(hardware_id) from hardware where name = 'EchoServer'");
	}

	private static List<String> names(String table, int key) throws Exception {
		return sorted(TestDb.column("select name from " + table + " where upload_key = ?", key));
	}

	private static List<String> commands(int key) throws Exception {
		return sorted(TestDb.column("select command from command where upload_key = ?", key));
	}

	private static List<String> sorted(List<String> values) {
		Collections.sort(values);
		return values;
	}

	private static String count(String table, int key) throws Exception {
		return TestDb.value("select count(*) from " + table + " where upload_key = ?", key);
	}

	private static byte[] sample(String name) throws Exception {
		try (InputStream in = MfgImportIT.class.getResourceAsStream("/imports/" + name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
