/*
 * Drives the manufacturer import as an admin would: the upload form is fetched, the file is posted
 * as multipart with a manufacturer id and the EchoServer hardware id, and the upload's numeric key
 * is found by its "Imported from file: <name>" description. Every row an import creates carries
 * that key in upload_key, so the assertions query tables by key, and the upload manager's delete
 * action removes them again in each finally block. File names embed a random UUID, so each
 * description matches one upload. Sample files come from the classpath under /imports/, while
 * inline texts exercise the parsers' edge cases.
 */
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

	/**
	 * The tables whose rows carry upload_key; after an upload is deleted, each must hold zero rows
	 * for its key.
	 */
	private static final String[] KEYED_TABLES = {"command", "control", "control_commands",
			"control_determiners", "determiners", "display", "view", "category", "control_category"};

	/**
	 * JUnit creates a new instance for every test method, so each test logs in with its own admin
	 * session.
	 */
	private final WebClient admin;

	public MfgImportIT() throws Exception {
		admin = WebClient.admin();
	}

	@Test
	public void vantageImportMakesItsRoomViewControlsAndLinks() throws Exception {
		String file = unique("vantage.txt");
		// The file name is kept so the same file can be uploaded again below.
		int key = upload("Vantage", "vantage.txt", file);
		try {
			List<String> views = names("view", key);
			assertTrue(views.toString(), views.containsAll(Arrays.asList(
					"Vantage Lights", "Vantage Buttons", "Vq First Floor", "Vq Kitchen Room")));
			// Names are sorted and duplicates kept, so two controls here share the name Vq Kitchen
			// Cans.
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
			// Five matches the five commands listed above, so the second import replaced the rows
			// under the same key instead of adding to them.
			assertEquals("5", count("command", key));

			String room = TestDb.value("select view_id from view where upload_key = ? and name = 'Vq Kitchen Room'", key);
			// The room is opened as a plain user with the default theme, through the page users
			// see.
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
			// Sorted in String order, so '.' sorts before '^'.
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
			// Ordered by sort_order, so this checks the order of the scene's commands as well as
			// the set.
			assertEquals("[^C04, ^D04]", TestDb.column("select c.command from command c join control_commands cc "
					+ "on cc.command_id = c.command_id join control k on k.control_id = cc.control_id "
					+ "where k.upload_key = ? and k.name = 'Lj Movie' order by cc.sort_order", key).toString());
		} finally {
			delete(key);
		}
	}

	@Test
	public void liteJetImportKeepsEveryLoadAndButtonOfABlock() throws Exception {
		// One block holds two loads, one dimmer and one not, and two buttons; each must become its
		// own control.
		int key = importText("CentraLite", "CentraLite LiteJet configuration export\n[LOADS]\nLOAD_5_NAME=Lj Den Lamp\n"
				+ "LOAD_5_DIMMER=Y\nLOAD_6_NAME=Lj Hall Lamp\nLOAD_6_DIMMER=N\n[BUTTONS]\nBUTTON_9_ADDRESS=009\n"
				+ "BUTTON_9_NAME=Lj Den Button\nBUTTON_9_TOGGLE/CONTACT=Toggle\nBUTTON_10_ADDRESS=010\n"
				+ "BUTTON_10_NAME=Lj Hall Button\nBUTTON_10_TOGGLE/CONTACT=Toggle\n", unique("litejet-block.txt"));
		// a last line without a line ending is read too
		int endKey = importText("CentraLite", "CentraLite LiteJet configuration export\n[SCENE 05-Party]\nNAME=Lj Party",
				unique("litejet-end.txt"));
		try {
			assertEquals("[Lj Party]", names("control", endKey).toString());
			assertEquals("[Lj Den Button, Lj Den Lamp, Lj Den Lamp sld, Lj Hall Button, Lj Hall Lamp, Lj Hall Lamp sld]",
					names("control", key).toString());
			assertEquals("[^E5{1}01, ^E6{1}01, ^I009, ^I010]", sorted(TestDb.column("select command from command"
					+ " where upload_key = ? and (command like '^E%' or command like '^I%')", key)).toString());
		} finally {
			delete(key);
			delete(endKey);
		}
	}

	@Test
	public void vantageImportReadsSpacedButtonsThermostatContactsStrayLinesAndAnEndInAButtonBlock() throws Exception {
		// The text mixes a button number written after ", ", two load line spellings, a thermostat
		// with a contact under it, and the unrecognised line "zone notes" before the last load.
		int key = importText("Vantage", "Project: Sample House\nFloor: Vq Upper\nRoom: Vq Study\n"
				+ "Station: Keypad,Vq Study,2,5\nBtn: Vq Reading, 3\nDimmedLoad: Vq Desk, 2, 5, 4\n"
				+ "DimmerLoad: Vq Shelf, 2, 5, 6\nThermostat: Vq Study Therm,3,4\n"
				+ "BCnt: Vq Window,2\nzone notes\nLoad: Vq Study Lamp,1,2,3,5\n", unique("vantage-study.txt"));
		// The file ends inside a button block, on an indented BtnCfg line.
		int endKey = importText("Vantage", "Room: Vq Attic\nStation: Keypad,Vq Attic,2,6\nBtn: Vq Attic Fan,1\n"
				+ "        BtnCfg: 2\n", unique("vantage-end.txt"));
		int lastKey = importText("Vantage", "Room: Vq Porch\nBCnt: Vq Gate,3", unique("vantage-last.txt"));
		try {
			// button 3, written after ", ", is the third bit of the keypad's mask
			assertEquals("1", TestDb.value("select count(*) from determiners where upload_key = ? and expected_response"
					+ " = 'LE 2 5 HEX2BIN[.....1..] HEX2BIN[........*]'", key));
			// One VGC# command for each of the two loads on station 2 5, at addresses 4 and 6.
			assertEquals("[VGC# 2 5 4, VGC# 2 5 6]", sorted(TestDb.column("select command from command"
					+ " where upload_key = ? and command like 'VGC#%'", key)).toString());
			// a contact under a thermostat tells unknown (2) from off (0)
			assertEquals("RGS# 3 4 2 2", TestDb.value("select expected_response from determiners where upload_key = ?"
					+ " and state = 'unknown'", key));
			assertTrue(names("control", key).contains("Vq Study Lamp"));
			assertTrue(names("control", endKey).contains("Vq Attic Fan"));
			// a last line without a line ending is read too
			assertEquals("[Vq Gate]", names("control", lastKey).toString());
		} finally {
			delete(key);
			delete(endKey);
			delete(lastKey);
		}
	}

	@Test
	public void starLiteImportPlacesRoomsAndDevicesWhoseFloorOrRoomWasNotKept() throws Exception {
		// The floor element has no name and the device names room 9, which the file never defines;
		// the room view and the device control must still be made.
		int key = importText("StarLite", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataSet>\n"
				+ "<Floors><FloorID>1</FloorID></Floors>\n"
				+ "<Rooms><RoomID>2</RoomID><RoomName>Sl Den</RoomName><FloorNum>1</FloorNum></Rooms>\n"
				+ "<Devices><DeviceID>3</DeviceID><DeviceType>2</DeviceType><Name>Sl Den Lamp</Name><TomCatID>4</TomCatID>"
				+ "<Room>9</Room><Active>true</Active><Captured>true</Captured></Devices>\n</DataSet>\n",
				unique("starlite-nofloor.sl"));
		try {
			assertTrue(names("view", key).contains("Sl Den"));
			assertTrue(names("control", key).contains("Sl Den Lamp"));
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
			// Two controls share the device's name, and the scene adds the third.
			assertEquals("[Sl Bed Lamp, Sl Bed Lamp, Sl Goodnight]", names("control", key).toString());
			assertEquals("[^C008, ^D008, ^E005{1}01, ^F005, ^T00501]",
					commands(key).toString());
			assertEquals("5", count("control_commands", key));
			// A single determiner for the whole upload, matching the device's state answer.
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
			// The garden view's navigator links to the porch view by its id.
			assertTrue(user.get("/view?action=display&viewId=" + garden).contains("viewId=" + porch + "\">Xml Porch"));
			assertTrue(user.get("/view?action=display&viewId=" + porch).contains("Xml Porch Light"));
		} finally {
			delete(key);
		}
	}

	@Test
	public void xmlImportGoesOnPastEmptyNamesAndIds() throws Exception {
		// Views, controls, commands and determiners with empty names or empty Xml ids sit among
		// valid ones; the import must not stop at them, and the valid control must still reach its
		// view and determiner.
		int key = importText("XML", "<?xml version=\"1.0\"?>\n<XmlDevice>\n<CategoryName>XmlParser</CategoryName>\n<Views>\n"
				+ "<View><Name></Name><ViewXmlId>30</ViewXmlId></View>\n"
				+ "<View><Name>Xml Shed</Name><ViewXmlId></ViewXmlId></View>\n"
				+ "<View><Name>Xml Hall</Name><ViewXmlId>31</ViewXmlId><ViewNavigator><Name>Xml Nowhere</Name>"
				+ "<TargetViewXmlId></TargetViewXmlId></ViewNavigator></View>\n</Views>\n<Controls>\n"
				+ "<Control><Name>Xml Loose</Name><ControlXmlId></ControlXmlId><Type>sequential</Type></Control>\n"
				+ "<Control><Name>Xml Hall Light</Name><ControlXmlId>40</ControlXmlId><Type>sequential</Type>"
				+ "<OnView><ViewXmlId></ViewXmlId></OnView><OnView><ViewXmlId>31</ViewXmlId><SortOrder>1</SortOrder></OnView>"
				+ "</Control>\n</Controls>\n<Commands>\n<Command><Name>Xml Hall on</Name><CommandString>XML HALL ON</CommandString>"
				+ "<OnControl><ControlXmlId></ControlXmlId></OnControl></Command>\n</Commands>\n<Determiners>\n"
				+ "<Determiner><Comparator>=</Comparator><ExpectedResponse>XML HALL ON</ExpectedResponse><State>on</State>"
				+ "<OnControl><ControlXmlId></ControlXmlId></OnControl><OnControl><ControlXmlId>40</ControlXmlId></OnControl>"
				+ "</Determiner>\n</Determiners>\n</XmlDevice>\n", unique("xml-empty.xml"));
		try {
			String control = TestDb.value("select control_id from control where upload_key = ? and name = 'Xml Hall Light'", key);
			// The control is placed through the display table, whose in_view column names the
			// view.
			assertEquals("Xml Hall", TestDb.value("select v.name from view v join display d on d.in_view = v.view_id"
					+ " where d.control_id = ? and d.upload_key = ?", control, key));
			assertEquals("XML HALL ON", TestDb.value("select d.expected_response from determiners d join control_determiners cd"
					+ " on cd.determiner_id = d.determiner_id where cd.control_id = ? and cd.upload_key = ?", control, key));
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

			// The delete action answers with the upload manager list, which must no longer name
			// the file.
			list = delete(vantage);
			assertFalse(list, list.contains(vantageFile));
			// No upload row is left, so the lookup yields null.
			assertEquals(null, TestDb.value("select upload_id from uploads where upload_id = ?", vantage));
			for (String table : KEYED_TABLES) {
				assertEquals(table, "0", count(table, vantage));
			}
			// The second upload's rows stay untouched by the first one's deletion.
			assertEquals("[Xml Garden, Xml Porch]", names("view", xml).toString());
			assertEquals("1", count("control_commands", xml));
			assertEquals("1", count("control_determiners", xml));
		} finally {
			delete(xml);
		}
	}

	@Test
	public void aFileOfAnotherFormatGivesTheParseError() throws Exception {
		// The Vantage sample is given to each of two other parsers in turn.
		for (String mfg : new String[] {"StarLite", "XML"}) {
			String file = unique("wrong.txt");
			// The raw upload is used here because importBytes asserts that the import succeeded.
			String page = upload("/MfgUpload.do?action=upload", mfg, sample("vantage.txt"), file);
			assertTrue(page, page.contains("The file could not be read by the chosen manufacturer's parser."));
			// the unreadable file is refused before an upload is made for it
			assertEquals(mfg, "0", TestDb.value("select count(*) from uploads where description = ?",
					"Imported from file: " + file));
		}
	}

	/**
	 * The random UUID makes each file name, and so each upload description, distinct across tests
	 * and runs.
	 */
	private static String unique(String name) {
		return "i10-" + UUID.randomUUID() + "-" + name;
	}

	private String upload(String path, String mfg, byte[] content, String fileName) throws Exception {
		// The form is fetched in the same session first, then the file is posted as field theFile
		// with the manufacturer id, the EchoServer hardware id and the default theme.
		admin.get("/MfgUploadForm.do");
		return admin.postFile(path, "theFile", fileName, content,
				"mfgBean.mfgId", mfg, "hardwareDevice", echoServerId(), "theme", "default");
	}

	/** Uploads and returns the key of the upload, which the upload manager then lists. */
	private int upload(String mfg, String sample, String fileName) throws Exception {
		return importBytes(mfg, sample(sample), fileName);
	}

	/** Uploads the given text as a file, checks that it was imported and returns the upload's key. */
	private int importText(String mfg, String text, String fileName) throws Exception {
		// The text is sent as UTF-8 bytes.
		return importBytes(mfg, text.getBytes("UTF-8"), fileName);
	}

	private int importBytes(String mfg, byte[] content, String fileName) throws Exception {
		String page = upload("/MfgUpload.do?action=upload", mfg, content, fileName);
		assertTrue(page, page.contains("Imported from file: " + fileName));
		// Looks up the key by the description, which the unique file name makes single.
		return Integer.parseInt(TestDb.value("select upload_id from uploads where description = ?",
				"Imported from file: " + fileName));
	}

	private String delete(int key) throws Exception {
		// Deletion is a GET to the upload manager list with action=delete.
		return admin.get("/UploadManagerList.do?action=delete&uploadId=" + key);
	}

	private static String echoServerId() throws Exception {
		// Takes the lowest id when several devices are named EchoServer, and null when none is.
		return TestDb.value("select min(hardware_id) from hardware where name = 'EchoServer'");
	}

	private static List<String> names(String table, int key) throws Exception {
		// Sorted so assertions do not depend on row order.
		return sorted(TestDb.column("select name from " + table + " where upload_key = ?", key));
	}

	private static List<String> commands(int key) throws Exception {
		return sorted(TestDb.column("select command from command where upload_key = ?", key));
	}

	private static List<String> sorted(List<String> values) {
		// Sorts the given list in place and returns that same list. String order puts '.' and
		// uppercase letters before '^', and '^' before lowercase, so "delay 100" follows the ^
		// commands.
		Collections.sort(values);
		return values;
	}

	private static String count(String table, int key) throws Exception {
		// Returns the count as a string, which the tests compare with string literals.
		return TestDb.value("select count(*) from " + table + " where upload_key = ?", key);
	}

	private static byte[] sample(String name) throws Exception {
		// getResourceAsStream returns null for a missing resource, so a wrong sample name fails
		// with a NullPointerException at the first read.
		try (InputStream in = MfgImportIT.class.getResourceAsStream("/imports/" + name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns -1 at the end of the stream; with a 4096-byte buffer a read
			// never returns 0.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
