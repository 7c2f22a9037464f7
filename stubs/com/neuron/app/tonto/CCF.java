/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto. It is not the real library and does not read the real binary CCF layout.
 */
package com.neuron.app.tonto;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A CCF file holding devices, their buttons and the buttons' IR code actions.
 * <p>
 * File layout read by this stand-in: UTF-8 text (malformed UTF-8 is an error), one record per
 * line, lines end in LF or CRLF.
 * <pre>
 * line 1:  TONTO-CCF 1                       header, exactly this text (a leading BOM is allowed)
 * then, fields separated by one TAB character each:
 *   DEVICE&lt;TAB&gt;name                       starts a new device
 *   BUTTON&lt;TAB&gt;name                       adds a button to the last DEVICE
 *   IRCODE&lt;TAB&gt;name&lt;TAB&gt;hex code          adds an IR code action to the last BUTTON
 * blank lines and lines starting with '#' are ignored.
 * </pre>
 * Names may be empty and may contain spaces; a one-character button name is kept as that
 * character (symbol buttons, e.g. char 165 for Power). The hex code is whitespace separated groups of
 * exactly four hex digits, for example "0000 006D 0022 0002 0157 00AC ..."; it is stored as
 * upper case groups joined by single spaces. A file with no DEVICE record loads, and then
 * getFirstDevice returns null.
 * <p>
 * A missing file throws FileNotFoundException; a wrong header, an unknown record, a wrong field
 * count, a BUTTON before any DEVICE, an IRCODE before any BUTTON or a bad hex code throws
 * IOException naming the line.
 */
public class CCF {

	static final String HEADER = "TONTO-CCF 1";

	private List<CCFDevice> devices = new ArrayList<CCFDevice>();

	public CCF() {
	}

	/**
	 * Reads the file at path, replacing anything loaded before. On failure the previous contents
	 * are kept.
	 */
	public void load(String path) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(path), StandardCharsets.UTF_8.newDecoder()));
		try {
			devices = parse(in, path);
		} finally {
			in.close();
		}
	}

	/**
	 * The first device in the file, or null when the file holds none.
	 */
	public CCFDevice getFirstDevice() {
		return devices.isEmpty() ? null : devices.get(0);
	}

	List<CCFDevice> getDevices() {
		return Collections.unmodifiableList(devices);
	}

	private static List<CCFDevice> parse(BufferedReader in, String path) throws IOException {
		List<CCFDevice> result = new ArrayList<CCFDevice>();
		String header = in.readLine();
		if (header != null && header.startsWith("\uFEFF")) {
			header = header.substring(1);
		}
		if (header == null || !HEADER.equals(stripCR(header))) {
			throw new IOException("Not a CCF file (bad header): " + path);
		}

		String deviceName = null;
		List<CCFButton> buttons = null;
		String buttonName = null;
		List<CCFAction> actions = null;

		String line;
		int lineNo = 1;
		while ((line = in.readLine()) != null) {
			lineNo++;
			line = stripCR(line);
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t", -1);
			String where = path + " line " + lineNo;
			if ("DEVICE".equals(f[0])) {
				checkFields(f, 2, where);
				if (buttonName != null) {
					buttons.add(new CCFButton(buttonName, actions.toArray(new CCFAction[0])));
				}
				if (deviceName != null) {
					result.add(new CCFDevice(deviceName, buttons.toArray(new CCFButton[0])));
				}
				deviceName = f[1];
				buttons = new ArrayList<CCFButton>();
				buttonName = null;
				actions = null;
			} else if ("BUTTON".equals(f[0])) {
				checkFields(f, 2, where);
				if (deviceName == null) {
					throw new IOException("BUTTON before any DEVICE at " + where);
				}
				if (buttonName != null) {
					buttons.add(new CCFButton(buttonName, actions.toArray(new CCFAction[0])));
				}
				buttonName = f[1];
				actions = new ArrayList<CCFAction>();
			} else if ("IRCODE".equals(f[0])) {
				checkFields(f, 3, where);
				if (buttonName == null) {
					throw new IOException("IRCODE before any BUTTON at " + where);
				}
				actions.add(new ActionIRCode(new CCFIRCode(f[1], normalizeCode(f[2], where))));
			} else {
				throw new IOException("Unknown record '" + f[0] + "' at " + where);
			}
		}
		if (buttonName != null) {
			buttons.add(new CCFButton(buttonName, actions.toArray(new CCFAction[0])));
		}
		if (deviceName != null) {
			result.add(new CCFDevice(deviceName, buttons.toArray(new CCFButton[0])));
		}
		return result;
	}

	private static void checkFields(String[] f, int count, String where) throws IOException {
		if (f.length != count) {
			throw new IOException(f[0] + " needs " + count + " TAB separated fields at " + where);
		}
	}

	private static String normalizeCode(String code, String where) throws IOException {
		String[] words = code.trim().split("\\s+");
		if (words.length == 0 || words[0].length() == 0) {
			throw new IOException("Empty IR code at " + where);
		}
		StringBuilder sb = new StringBuilder();
		for (String w : words) {
			if (!w.matches("[0-9A-Fa-f]{4}")) {
				throw new IOException("Bad IR code word '" + w + "' at " + where);
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(w.toUpperCase());
		}
		return sb.toString();
	}

	private static String stripCR(String line) {
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}
}
