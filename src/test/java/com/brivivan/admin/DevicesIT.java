package com.brivivan.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivivan.it.TestDb;
import com.brivivan.it.WebClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Devices: the hardware screens, commands sent through /XServer to an IP and a serial device (both
 * ending at EchoServer, which echoes them back as answers), a reset between two sends, and a
 * response mask applied to an answer. The answers (EchoServer's echoes) are read from the
 * communication log.
 */
public class DevicesIT {

	/**
	 * Defaults to 4999; SERIAL_PORT moves with it, so echo.port 5001 gives serial port 43 and
	 * /dev/ttyS42.
	 */
	static final String ECHO_PORT = System.getProperty("echo.port", "4999");
	/** The serial port whose /dev/ttyS name the socat stand-in takes; 41 (/dev/ttyS40) for 4999. */
	static final int SERIAL_PORT = 41 + Integer.parseInt(ECHO_PORT) - 4999;
	/**
	 * The log grows across tests, so each test looks for texts holding a word made by unique().
	 */
	static final String LOG = "target/catalina/logs/brivivan.log";

	@Test
	public void hardwareScreensCreateEditAndDeleteIpAndSerialDevices() throws Exception {
		WebClient admin = WebClient.admin();
		String ip = unique("HwIp"), serial = unique("HwSp");

		// an empty name comes back to the form of its type with the error
		String page = admin.post("/HardwareCreate.do", form(admin, "/HardwareNewIP.do", "type", "IP", "name", " ",
				"mode", "LOCKSTEP", "host", "127.0.0.1", "port", ECHO_PORT));
		assertTrue(page, page.contains("Name required.") && page.contains("<h1>IP device</h1>"));
		page = admin.post("/HardwareCreate.do", form(admin, "/HardwareNewSerial.do", "type", "SERIAL", "name", "",
				"mode", "LOCKSTEP", "serialPort", "2"));
		assertTrue(page, page.contains("Name required.") && page.contains("Serial Port 8"));

		String ipId = createIp(admin, ip, "LOCKSTEP");
		page = admin.post("/HardwareCreate.do", form(admin, "/HardwareNewSerial.do", "type", "SERIAL", "name", serial,
				"mode", "LISTENER", "serialPort", String.valueOf(SERIAL_PORT + 1), "baudRate", "19200", "parity", "2", "flowControlIn", "4",
				"flowControlOut", "8"));
		String spId = TestDb.value("select hardware_id from hardware where name = ?", serial);
		// Serial port N is shown as /dev/ttyS(N-1), so port SERIAL_PORT + 1 appears as
		// /dev/ttyS<SERIAL_PORT>.
		assertTrue(page, page.contains(ip) && page.contains(serial) && page.contains("/dev/ttyS" + SERIAL_PORT));
		// Flow control is stored as two numbers and their sum is checked: flow_in 4 + flow_out 8 =
		// 12.
		assertEquals("SERIAL " + (SERIAL_PORT + 1) + " 19200 2 12", TestDb.value("select concat_ws(' ', type, serial_port, baud, parity,"
				+ " flow_in + flow_out) from hardware where hardware_id = ?", spId));

		// edit: the stored values come back on the form of the type, and the update is stored
		page = admin.get("/HardwareRetrieveIP.do?hardwareId=" + ipId);
		assertTrue(page, page.contains("value=\"" + ip + "\"") && page.contains("HardwareUpdate.do"));
		admin.post("/HardwareUpdate.do", "hardwareId", ipId, "type", "IP", "name", ip + "x", "mode", "LISTENER",
				"host", "127.0.0.1", "port", ECHO_PORT, "timeout", "3000");
		assertEquals(ip + "x LISTENER", TestDb.value("select concat_ws(' ', name, mode) from hardware where hardware_id = ?", ipId));
		page = admin.get("/HardwareRetrieveSerial.do?hardwareId=" + spId);
		assertTrue(page, page.contains("value=\"19200\"") && page.contains("<option value=\"2\" selected=\"selected\">Even</option>"));

		admin.get("/HardwareDelete.do?id=" + ipId);
		page = admin.get("/HardwareDelete.do?id=" + spId);
		// Each delete returns the device list; after both, neither name is listed and no row is
		// left.
		assertFalse(page, page.contains(ip) || page.contains(serial));
		assertEquals("0", TestDb.value("select count(*) from hardware where hardware_id in (?, ?)", ipId, spId));
	}

	@Test
	public void ipCommandReachesEchoServerAndItsAnswerSetsTheControlState() throws Exception {
		WebClient admin = WebClient.admin();
		String word = unique("LAMP");
		String hw = createIp(admin, word, "LOCKSTEP");
		try {
			String cmd = command(hw, word + " ON");
			// The '=' determiner expects the echo "<word> ON" exactly and names its state
			// on<word>.
			determiner(word, word + " ON", "=", "on" + word);
			send(cmd);
			assertTrue(logged("IP data received " + word + " ON", 10000));
			assertTrue(logged("IP response = " + word + " ON", 10000));
			assertTrue(logged("State determined to be: on" + word, 10000));
		} finally {
			admin.get("/HardwareDelete.do?id=" + hw);
		}
	}

	@Test
	public void ipCommandReachesADeviceWhoseHostIsAName() throws Exception {
		WebClient admin = WebClient.admin();
		String word = unique("NAMED");
		admin.post("/HardwareCreate.do", form(admin, "/HardwareNewIP.do", "type", "IP", "name", word, "mode", "LOCKSTEP",
				"host", "localhost", "port", ECHO_PORT, "timeout", "3000"));
		String hw = TestDb.value("select hardware_id from hardware where name = ?", word);
		assertNotNull(hw);
		try {
			send(command(hw, word + " ON"));
			assertTrue(logged("IP data received " + word + " ON", 10000));
		} finally {
			admin.get("/HardwareDelete.do?id=" + hw);
		}
	}

	@Test
	public void serialCommandReachesEchoServerThroughThePseudoTerminal() throws Exception {
		// Serial port SERIAL_PORT opens this device, one below its number.
		String dev = "/dev/ttyS" + (SERIAL_PORT - 1);
		Process socat = null;
		// An existing device is reused; socat is started, and later destroyed, only when this test
		// made the link.
		if (!new File(dev).exists()) {
			// socat links a pseudo-terminal at dev to EchoServer's TCP port, so serial writes come
			// back as echoes.
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dev, "tcp:127.0.0.1:" + ECHO_PORT)
					.redirectErrorStream(true).start();
			// Waits at most 50 × 100 ms = 5 s for the link; a link still missing then shows in the
			// assertions.
			for (int i = 0; i < 50 && !new File(dev).exists(); i++) {
				Thread.sleep(100);
			}
		}
		WebClient admin = WebClient.admin();
		String word = unique("FAN");
		String page = admin.post("/HardwareCreate.do", form(admin, "/HardwareNewSerial.do", "type", "SERIAL",
				"name", word, "mode", "LOCKSTEP", "serialPort", String.valueOf(SERIAL_PORT), "timeout", "3000"));
		String hw = TestDb.value("select hardware_id from hardware where name = ?", word);
		try {
			assertTrue(page, page.contains(dev));
			send(command(hw, word + " ON"));
			assertTrue(logged("Send Command (" + dev + ") --> " + word + " ON", 10000));
			assertTrue(logged("Serial response = " + word + " ON", 10000));
		} finally {
			admin.get("/HardwareDelete.do?id=" + hw);
			// the reset closes the serial connection before the pseudo-terminal goes
			new WebClient().get("/XServer?reset=true");
			if (socat != null) {
				socat.destroy();
			}
		}
	}

	@Test
	public void afterAResetASecondCommandStillReachesTheIpDevice() throws Exception {
		WebClient admin = WebClient.admin();
		String word = unique("RST");
		String hw = createIp(admin, word, "LOCKSTEP");
		try {
			send(command(hw, word + " ONE"));
			assertTrue(logged("IP data received " + word + " ONE", 10000));
			WebClient server = new WebClient();
			// The reset between the two sends must answer 200 and leave the IP device reachable
			// for the second command.
			server.get("/XServer?reset=true");
			assertEquals(200, server.status);
			send(command(hw, word + " TWO"));
			assertTrue(logged("IP data received " + word + " TWO", 10000));
		} finally {
			admin.get("/HardwareDelete.do?id=" + hw);
		}
	}

	@Test
	public void responseMaskTurnsAnAnswerIntoTheKeyOfItsDeterminer() throws Exception {
		WebClient admin = WebClient.admin();
		String word = unique("SET");
		String hw = createIp(admin, word, "LOCKSTEP");
		try {
			// the determiner's pattern matches the answer, but only the masked answer finds it:
			// without the mask the lookup key would be "<word> 3%"
			determiner(word, word + " . 47", "patternMatch", "set" + word);
			String cmd = command(hw, word + " 3 47");
			admin.get("/ResponseMaskNew.do");
			// The mask is stored under the word alone as its response key.
			String page = admin.post("/ResponseMaskCreate.do", "responseKey", word, "mask", word + " _ X");
			assertTrue(page, page.contains(word + " _ X"));
			String id = TestDb.value("select response_id from response_mask where response_key = ?", word);
			assertTrue(admin.get("/ResponseMaskRetrieve.do?responseId=" + id).contains("value=\"" + word + " _ X\""));

			// masks are read again on the reset that admin changes send
			new WebClient().get("/XServer?reset=true");
			send(cmd);
			assertTrue(logged("IP response = " + word + " 3 47", 10000));
			assertTrue(logged("State determined to be: set" + word, 10000));

			admin.get("/ResponseMaskDelete.do?id=" + id);
			assertFalse(admin.get("/ResponseMaskList.do").contains(word));
		} finally {
			admin.get("/HardwareDelete.do?id=" + hw);
			new WebClient().get("/XServer?reset=true");
		}
	}

	@Test
	public void maskWordsPastTheEndOfTheAnswerTakeNothing() throws Exception {
		// the second X has no answer word to take, so the key is the answer itself
		String word = maskedAnswer(" X X");
		// The state comes from the determiner expecting "<word> 3", the answer unchanged.
		assertTrue(logged("State determined to be: mask" + word, 10000));
	}

	@Test
	public void maskDotsPastTheEndOfTheAnswerStay() throws Exception {
		// no key matches, but the answer is taken without failing the send
		maskedAnswer(" ....");
	}

	/** Sends "<word> 3" to EchoServer under the mask "<word><maskTail>"; returns the word. */
	private static String maskedAnswer(String maskTail) throws Exception {
		WebClient admin = WebClient.admin();
		String word = unique("MSK");
		String hw = createIp(admin, word, "LOCKSTEP");
		try {
			// '=' on "<word> 3", the answer exactly as EchoServer sends it back.
			determiner(word, word + " 3", "=", "mask" + word);
			String cmd = command(hw, word + " 3");
			// Written straight into the table; the reset that follows makes the server read it.
			TestDb.update("insert into response_mask (response_key, mask) values (?, ?)", word, word + maskTail);
			new WebClient().get("/XServer?reset=true");
			send(cmd);
			assertTrue(logged("IP response = " + word + " 3", 10000));
		} finally {
			// The mask row is removed and masks are read again even when an assertion fails, so no
			// later test meets it.
			TestDb.update("delete from response_mask where response_key = ?", word);
			admin.get("/HardwareDelete.do?id=" + hw);
			new WebClient().get("/XServer?reset=true");
		}
		return word;
	}

	/** Creates an IP device at EchoServer through the form and returns its id. */
	private static String createIp(WebClient admin, String name, String mode) throws Exception {
		admin.post("/HardwareCreate.do", form(admin, "/HardwareNewIP.do", "type", "IP", "name", name, "mode", mode,
				"host", "127.0.0.1", "port", ECHO_PORT, "timeout", "3000"));
		String id = TestDb.value("select hardware_id from hardware where name = ?", name);
		assertNotNull(id);
		return id;
	}

	/** The new form's transaction token, followed by the given fields. */
	private static String[] form(WebClient admin, String newPath, String... fields) throws Exception {
		// The Struts transaction token, lower-case hex, is read from the new form; a page without
		// it fails here.
		Matcher m = Pattern.compile("TOKEN\" value=\"([0-9a-f]+)\"").matcher(admin.get(newPath));
		assertTrue(m.find());
		// Two slots more for the token's field name and value; fields stay as alternating name,
		// value pairs.
		String[] all = new String[fields.length + 2];
		all[0] = "org.apache.struts.taglib.html.TOKEN";
		all[1] = m.group(1);
		System.arraycopy(fields, 0, all, 2, fields.length);
		return all;
	}

	/** A command that expects an answer, in a category of its own; returns its id. */
	private static String command(String hardwareId, String text) throws Exception {
		TestDb.update("insert into category (name) values (?)", text);
		String cat = TestDb.value("select max(category_id) from category where name = ?", text);
		TestDb.update("insert into command (name, hardware_device_id, returns_response, command, category_id)"
				+ " values (?, ?, 1, ?, ?)", text, hardwareId, text, cat);
		return TestDb.value("select max(command_id) from command where name = ?", text);
	}

	/** A control with one string determiner. */
	private static void determiner(String name, String expected, String comparator, String state) throws Exception {
		TestDb.update("insert into control (name, control_type, control_category) values (?, 'STATUS', 1)", name);
		String control = TestDb.value("select max(control_id) from control where name = ?", name);
		TestDb.update("insert into determiners (conversion_type, expected_response, comparator, state)"
				+ " values (4, ?, ?, ?)", expected, comparator, state);
		String det = TestDb.value("select max(determiner_id) from determiners where state = ?", state);
		TestDb.update("insert into control_determiners (control_id, determiner_id) values (?, ?)", control, det);
	}

	private static void send(String commandId) throws Exception {
		WebClient server = new WebClient();
		server.get("/XServer?commandId=" + commandId);
		assertEquals(200, server.status);
	}

	private static String unique(String prefix) {
		// nanoTime mod 10^9 in base 36 is at most six characters (36^6 > 10^9); digits become Q,
		// so the suffix is letters only and distinct times can give the same name.
		return prefix + Long.toString(System.nanoTime() % 1000000000L, 36).toUpperCase().replaceAll("[0-9]", "Q");
	}

	/** Waits until the communication log holds the text. */
	private static boolean logged(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// do-while checks at least once, even for millis 0; a missing log counts as not yet
		// holding the text.
		do {
			// The whole log is read on each pass, every 200 ms, until the deadline.
			if (Files.exists(Paths.get(LOG))
					&& new String(Files.readAllBytes(Paths.get(LOG)), StandardCharsets.UTF_8).contains(text)) {
				return true;
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
