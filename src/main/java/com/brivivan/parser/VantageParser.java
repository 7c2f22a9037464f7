/*
 * Turns a Vantage Q project text export into views, commands, controls, display records and state
 * determiners, using the creation and lookup methods inherited from Parser. parse() reads the file
 * line by line and hands each "keyword: fields" line to a handler. Floor and room lines open views
 * that later device lines fill. Station, device and Thermostat lines set the master and station
 * IDs that later button and contact handlers put in front of their addresses. Handlers that read
 * ahead return false, so parse() works on the line they stopped at rather than reading past it;
 * setFileInput must run before parse().
 */
package com.brivivan.parser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class VantageParser extends Parser implements BrivivanParser {

	/**
	 * Handlers return this to tell parse() to read the next line itself after the handler
	 * finishes.
	 */
	private static final boolean ADVANCE_LINE = true;

	/**
	 * Returned by handlers that have already read ahead, so the next unprocessed line is already
	 * waiting in m_curr_line.
	 */
	private static final boolean DO_NOT_ADVANCE_LINE = false;

	private static Logger log = Logger.getLogger(VantageParser.class);

	/**
	 * Prefix of every category name. A room line appends a space and the room name, so room
	 * "Kitchen" gives "Vantage Q -  Kitchen", with two spaces because the prefix already ends in
	 * one.
	 */
	private static String DEFAULT_CATEGORY = "Vantage Q - ";

	/**
	 * Category looked up for every command and control created. Each room line replaces it, and it
	 * keeps that value until the next room line.
	 */
	protected String currentCategory = DEFAULT_CATEGORY;

	/**
	 * View of the most recent room, where device displays are placed; 0 until the first room line.
	 */
	protected int current_metal_viewid = 0;

	protected String current_metal_view_name = "";

	/**
	 * Next display position in the current room view; each room line resets it.
	 */
	protected int current_metal_view_displayrecord_sortorder_next = 0;

	protected int current_metal_status_viewid = 0;

	protected int current_metal_status_view_displayrecord_sortorder_next = 0;

	/**
	 * Current floor view. Rooms are linked from it only while it is non-zero, so rooms that come
	 * before any floor line are not linked.
	 */
	protected int current_metal_floor_viewid = 0;

	protected int current_metal_floor_view_displayrecord_sortorder_next = 0;

	/**
	 * Main view, found or created by getMainViewId() on the first floor line. Floors are linked
	 * from it, and so are newly created thermostat and security views.
	 */
	protected int main_metal_viewid = 0;

	protected int main_metal_view_displayrecord_sortorder_next = 0;

	/**
	 * Next display position in the lighting view for load, dimmer and relay displays. It starts at
	 * 0 and is shared by all three load handlers.
	 */
	protected int current_lighting_view_sortorder_next = 0;

	private static final String MAIN_METAL_VIEW_NAME = "Main View";

	/**
	 * Security view, looked up or created on the first top-level BCnt line.
	 */
	protected int current_metal_security_viewid = 0;

	protected int current_metal_security_view_displayrecord_sortorder_next = 0;

	/**
	 * Holds the same text as THERMOSTATS_METAL_VIEW_NAME, so the thermostat and security lookups
	 * by name both ask for "Therm/Security".
	 */
	protected static final String MAIN_SECURITY_VIEW = "Therm/Security";

	/**
	 * Thermostat list view, looked up or created on the first Thermostat line; each thermostat's
	 * own view is linked from it.
	 */
	protected int main_metal_thermostat_viewid = 0;

	protected int main_metal_thermostat_view_displayrecord_sortorder_next = 0;

	private static final String THERMOSTATS_METAL_VIEW_NAME = "Therm/Security";

	/**
	 * View of the thermostat being parsed, replaced by each Thermostat line.
	 */
	protected int current_metal_thermostat_viewid = 0;

	/**
	 * Display position counter for thermostat views. Nothing resets it when a new thermostat view
	 * is created, so a later thermostat's displays continue the numbering where the previous one
	 * stopped.
	 */
	protected int current_metal_thermostat_viewid_displayrecord_sortorder_next = 0;

	protected int current_metal_status_thermostat_viewid = 0;

	protected int current_metal_status_thermostat_view_displayrecord_sortorder_next = 0;

	/**
	 * Lighting view, created at the start of every parse() call.
	 */
	protected int main_lighting_viewid = 0;

	protected int main_lighting_view_sortorder_next = 0;

	protected static final String MAIN_LIGHTING_VIEW_NAME = "Vantage Lights";

	/**
	 * Button view, created at the start of every parse() call; every button display is also added
	 * here.
	 */
	protected int main_btn_viewid = 0;

	/**
	 * Next display position in the button view, advanced once per button line.
	 */
	protected int main_btn_view_sortorder_next = 0;

	protected static final String MAIN_BTN_VIEW_NAME = "Vantage Buttons";

	/**
	 * Station ID from the most recent Station, device or Thermostat line; null until one is seen.
	 */
	protected String m_curr_stationID = null;

	/**
	 * Master ID, set from the same lines as m_curr_stationID.
	 */
	protected String m_curr_masterID = null;

	/**
	 * Line currently being handled. parse() and the read-ahead handlers share it, so whoever reads
	 * last leaves the next line to process here.
	 */
	protected String m_curr_line = null;

	protected BufferedReader m_input = null;

	/**
	 * Indentation level of the last line read: 1 plus the number of leading two-space pairs, as
	 * worked out by readLine().
	 */
	protected int m_level = 1;

	private String uploadFileName;

	@Override
	public void setFileInput(File inFile, String uploadFileName, String hardId, String themeArg) throws FileNotFoundException {
		// The reader decodes with the platform default charset and buffers 8192 characters;
		// readLine() then pulls from it one character at a time.
		m_input = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)), 8192);
		this.uploadFileName = uploadFileName;
		// Empty strings keep the inherited defaults. A hardId that is not a number makes parseInt
		// throw NumberFormatException before any parsing starts.
		if (hardId.length() != 0) {
			hardwareDeviceId = Integer.parseInt(hardId);
		}
		if (themeArg.length() != 0) {
			theme = themeArg;
		}
	}

	@Override
	public void parse() {
		log.debug("parse() - Enter");
		// A negative device ID ends parsing before any record is created.
		if (hardwareDeviceId < 0) {
			return;
		}

		boolean autoAdvanceLine = true;

		// Sets the upload key before any record is written, so every record created below is made
		// after it.
		setUploadKey("VantageQ", this.uploadFileName);

		// Create Vantage Lighting View Always
		main_lighting_viewid = this.createViewRecord(MAIN_LIGHTING_VIEW_NAME,
				"view_Dynamic.vm", "view_Dynamic", theme, 10);
		main_lighting_view_sortorder_next = 1;

		// Create Vantage Button View Always
		main_btn_viewid = this.createViewRecord(MAIN_BTN_VIEW_NAME,
				"view_Dynamic.vm", "view_Dynamic", theme, 10);
		main_btn_view_sortorder_next = 1;

		// Reads the first line ahead of the loop; each pass handles m_curr_line and then reads the
		// next one only if the branch allows it.
		m_curr_line = readLine();
		while (m_curr_line != null) {
			// Reset on each pass so that only the branch taken for this line can stop the
			// read-ahead.
			autoAdvanceLine = true;
			int find = m_curr_line.indexOf(':');
			// Lines without a colon, including blank ones, are skipped.
			if (find == -1) {
				m_curr_line = readLine();
				continue;
			}
			// Splits at the first colon only, so any later colons stay in postColon. For example,
			// "Room: Kitchen" gives preColon "Room" and postColon "Kitchen".
			String preColon = m_curr_line.substring(0, find).trim();
			String postColon = m_curr_line.substring(find + 1).trim();

			// Project, address and phone lines are accepted and ignored. A keyword that matches no
			// branch also falls through, and the loop moves to the next line.
			if (preColon.equalsIgnoreCase("project")
					|| preColon.equalsIgnoreCase("address")
					|| preColon.equalsIgnoreCase("phone")) {
			} else if (preColon.equalsIgnoreCase("floor")) {
				log.debug("parse() - floor");
				// create (or retrieve) the main metal view record
				if (main_metal_viewid == 0) {
					this.getMainViewId();
				}
				// The floor view is named "<name> Floor", and its counter restarts at 1, so rooms
				// are numbered from 1 within each floor.
				current_metal_floor_viewid = createViewRecord(postColon
						+ " Floor", "view_Dynamic.vm", "view_Dynamic", theme,
						10);
				current_metal_floor_view_displayrecord_sortorder_next = 1;
				// Always be putting this floor in the main metal view
				createDisplayRecord(postColon,
						main_metal_view_displayrecord_sortorder_next,
						"navigator_default.vm", "navigator_default", "",
						current_metal_floor_viewid, 0, main_metal_viewid);
				main_metal_view_displayrecord_sortorder_next++;
			} else if (preColon.equalsIgnoreCase("room")) {
				log.debug("parse() - room");
				// A room outside any floor is only logged. Its view is still created, but no floor
				// links to it.
				if (current_metal_floor_viewid == 0) {
					log
							.debug("Error: creating a room view not in a floor view");
				}
				// Every command and control created after this line is filed under this room's
				// category.
				currentCategory = DEFAULT_CATEGORY + " " + postColon;
				// nothing resets this, any view that want it's own category
				// will set this first
				current_metal_viewid = createViewRecord(postColon + " Room",
						"view_Dynamic.vm", "view_Dynamic", theme, 10);
				current_metal_view_name = postColon;
				current_metal_view_displayrecord_sortorder_next = 1;

				// Always be putting this room in it's containing floor metal
				// view
				if (current_metal_floor_viewid != 0) {
					// Links the room view from its floor view, in the order the room lines appear.
					this.createDisplayRecord(postColon,
							current_metal_floor_view_displayrecord_sortorder_next,
							"view_navigator.vm", "navigator_default", "",
							current_metal_viewid, 0, current_metal_floor_viewid);

					current_metal_floor_view_displayrecord_sortorder_next++;
				}
				current_metal_view_displayrecord_sortorder_next++;
			} else if (preColon.equalsIgnoreCase("load")) {
				log.debug("parse() - load");
				autoAdvanceLine = parseLoad(postColon);
			} else if (preColon.equalsIgnoreCase("Station")) {
				log.debug("parse() - " + preColon);
				// Takes the third and fourth comma fields as master and station IDs, untrimmed.
				// StringTokenizer skips empty fields, so "a,,b" counts as two fields, and fewer
				// than four fields throws NoSuchElementException.
				StringTokenizer splitter = new StringTokenizer(postColon, ",");
				// skip the first two fields
				splitter.nextToken();
				splitter.nextToken();
				m_curr_masterID = splitter.nextToken();
				m_curr_stationID = splitter.nextToken();
			} else if (preColon.equalsIgnoreCase("Dimmer")
					|| preColon.equalsIgnoreCase("RFDimmer")
					|| preColon.equalsIgnoreCase("PowerDimmer")
					|| preColon.equalsIgnoreCase("LcdSta")
					|| preColon.equalsIgnoreCase("Lcd320Sta")
					|| preColon.equalsIgnoreCase("Lcd320CSta")
					|| preColon.equalsIgnoreCase("Lcd320CRFSta")
					|| preColon.equalsIgnoreCase("RelaySP")
					|| preColon.equalsIgnoreCase("CntIn")
					|| preColon.equalsIgnoreCase("DINContactInput")
					|| preColon.equalsIgnoreCase("Strip")) {
				log.debug("parse() - " + preColon);
				// Device lines carry the master and station IDs in their second and third fields,
				// also untrimmed.
				StringTokenizer splitter = new StringTokenizer(postColon, ",");
				// skip the name field
				splitter.nextToken();
				m_curr_masterID = splitter.nextToken();
				m_curr_stationID = splitter.nextToken();
			} else if (preColon.equalsIgnoreCase("Btn")
					|| preColon.equalsIgnoreCase("BtnS")
					|| preColon.equalsIgnoreCase("BStrip")
					|| preColon.equalsIgnoreCase("BSlave")) {
				log.debug("parse() - " + preColon);
				// parseButton always reads ahead past its nested lines, so this branch never reads
				// the next line itself.
				autoAdvanceLine = parseButton(postColon);
			} else if (preColon.equalsIgnoreCase("DimmerLoad")
					|| preColon.equalsIgnoreCase("SPRelay")) {
				log.debug("parse() - " + preColon);
				// Both load handlers take only three address fields, while parseLoad takes four.
				autoAdvanceLine = parseDimmerLoad(postColon);
			} else if (preColon.equalsIgnoreCase("DimmedLoad")
					|| preColon.equalsIgnoreCase("HVRelay")
					|| preColon.equalsIgnoreCase("Relay")) {
				log.debug("parse() - " + preColon);
				autoAdvanceLine = parseDimmedLoad(postColon);
			} else if (preColon.equalsIgnoreCase("BtnCfg")) {
				// A BtnCfg line at the top level creates nothing.
				log.debug("parse() - " + preColon);
			} else if (preColon.equalsIgnoreCase("Thermostat")) {
				log.debug("parse() - " + preColon);

				// Create a Thermostat View (metal), if it's not created yet
				if (this.main_metal_thermostat_viewid == 0) {
					// Looks the view up by name first, so an existing view is reused and its
					// numbering continues. A new view is created only when the lookup returns 0.
					this.main_metal_thermostat_viewid = getViewID(THERMOSTATS_METAL_VIEW_NAME);
					this.main_metal_thermostat_view_displayrecord_sortorder_next = getViewSortNext(this.main_metal_thermostat_viewid);
					if (this.main_metal_thermostat_viewid == 0) {
						this.main_metal_thermostat_viewid = createViewRecord(
								THERMOSTATS_METAL_VIEW_NAME,
								"thermostat_view.vm", "view_Dynamic", theme, 10);
						this.main_metal_thermostat_view_displayrecord_sortorder_next = 1;

						// Link the thermostat view from the main metal view
						this
								.createDisplayRecord(
										THERMOSTATS_METAL_VIEW_NAME,
										this.main_metal_view_displayrecord_sortorder_next,
										"therm_side_navigator.vm",
										"navigator_Therm", "",
										this.main_metal_thermostat_viewid, 0,
										this.main_metal_viewid);
						this.main_metal_view_displayrecord_sortorder_next++;
					}
				}
				parseThermostat(postColon);
				// parseThermostat always stops on a line it has not handled, or at end of file, so
				// parse() must not read again.
				autoAdvanceLine = DO_NOT_ADVANCE_LINE;
			} else if (preColon.equalsIgnoreCase("BCnt")) {
				log.debug("parse() - " + preColon);
				autoAdvanceLine = parseDryContact(postColon);
			}
			if (autoAdvanceLine) {
				m_curr_line = readLine();
			}
		}
		log.debug("parse() - Exit");
	}

	/**
	 * Looks up "Main View" by name and continues its sort order. If the lookup returns 0, it
	 * creates the view from main_view.vm with numbering starting at 1; it checks main_metal_viewid
	 * again itself, so extra calls change nothing.
	 */
	private void getMainViewId() {
		if (main_metal_viewid == 0) {
			main_metal_viewid = getViewID(MAIN_METAL_VIEW_NAME);
			main_metal_view_displayrecord_sortorder_next = getViewSortNext(main_metal_viewid);
			if (main_metal_viewid == 0) {
				main_metal_viewid = this.createViewRecord(MAIN_METAL_VIEW_NAME,
						"main_view.vm", "main_view", theme, 10);
				main_metal_view_displayrecord_sortorder_next = 1;
			}
		}
	}

	/**
	 * Creates the commands, controls and displays for a load line.
	 */
	private boolean parseLoad(String inString) {
		StringTokenizer splitter = new StringTokenizer(inString, ",");
		String loadName = splitter.nextToken().trim();
		StringBuffer address = new StringBuffer();
		// Builds the address from four fields. For example, "Hall, 1, 2, 3, 4" gives "1 2 3 4",
		// the query "VGB# 1 2 3 4" and the level command "VLB 1 2 3 4 {1} 1". Fewer than five
		// fields throws NoSuchElementException.
		address.append(splitter.nextToken().trim()).append(" ").append(
				splitter.nextToken().trim()).append(" ").append(
				splitter.nextToken().trim()).append(" ").append(
				splitter.nextToken().trim());
		int stateCommandObtainID = createCommandRecord(loadName + " QUERY",
				loadName, address.toString(), true, "VGB# " + address,
				getCommandCategoryId(this.currentCategory));
		int levelCommand = createCommandRecord(loadName, loadName, address
				.toString(), true, "VLB " + address + " {1} 1",
				getCommandCategoryId(this.currentCategory));

		// The status control holds only the query, at position 1. The slider control holds the
		// level command at position 1 and the query at position 2.
		int statusControl = createControlRecord(loadName, "status",
				stateCommandObtainID, getControlCategoryId(currentCategory));
		createControlCommandLink(statusControl, stateCommandObtainID, 1);

		int sldControl = createControlRecord(loadName, "Sequential",
				stateCommandObtainID, getControlCategoryId(currentCategory));
		createControlCommandLink(sldControl, stateCommandObtainID, 2);
		createControlCommandLink(sldControl, levelCommand, 1);
		// The same slider control is shown twice: once in the current room view and once in the
		// lighting view.
		createDisplayRecord(loadName, this.current_metal_view_displayrecord_sortorder_next,
				"sld.vm", "sld", "", 0, sldControl, this.current_metal_viewid);
		this.current_metal_view_displayrecord_sortorder_next++;

		createDisplayRecord(loadName, this.current_lighting_view_sortorder_next,
				"sld.vm", "sld", "", 0, sldControl, this.main_lighting_viewid);
		this.current_lighting_view_sortorder_next++;

		// Both determiners read "[state]" for the status control and are then linked to the slider
		// control as well.
		createControlDeterminerLink(sldControl, createStateDeterminerRecord(
				"LO " + address.toString() + " [state]", "", "", statusControl));
		createControlDeterminerLink(
				sldControl,
				createStateDeterminerRecord("RGB# " + address.toString()
						+ " [state]", "", "", statusControl));
		return ADVANCE_LINE;
	}

	/**
	 * Creates the commands, controls and displays for a button line.
	 */
	private boolean parseButton(String inString) {

		// The tokenizer is built from inString before readLine() replaces m_curr_line, so the
		// button's own fields survive the read-ahead.
		StringTokenizer splitter = new StringTokenizer(inString, ",");

		// skip the nested BtnCfg blocks
		m_curr_line = readLine();

		// The BtnCfg block under a button line is indented deeper than level 4 and is skipped
		// here, up to the end of the file at most. On exit m_curr_line already holds the next
		// unconsumed line, which is why this method returns false so parse() does not read past it.
		while (m_curr_line != null && m_level > 4) {
			if (m_level == 5) {
				if (m_curr_line.indexOf("BtnCfg:") >= 0) {
				}
			} else if (m_level == 6) {
			}
			m_curr_line = readLine();
		}

		String buttonName = splitter.nextToken().trim();
		// Uses the IDs from the last Station or device line. If none has been seen, string
		// concatenation gives "null null".
		String stationAddress = m_curr_masterID + ' ' + m_curr_stationID;
		String address = splitter.nextToken().trim();
		String fullAddress = stationAddress + ' ' + address;
		// The press command sits at position 1 of the control and the query at position 2.
		int pressCommand = createCommandRecord(buttonName + " cmd", buttonName,
				fullAddress, true, "VSW# " + fullAddress + " 6",
				getCommandCategoryId(this.currentCategory));
		int stateCommandObtainID = createCommandRecord(buttonName + " query",
				buttonName, fullAddress, true, "VLS# " + fullAddress,
				getCommandCategoryId(this.currentCategory));
		int sltControl = createControlRecord(buttonName, "Sequential",
				stateCommandObtainID, getControlCategoryId(this.currentCategory));
		createControlCommandLink(sltControl, pressCommand, 1);
		createControlCommandLink(sltControl, stateCommandObtainID, 2);
		createDisplayRecord(buttonName, this.current_metal_view_displayrecord_sortorder_next,
				"btn.vm", "btn", "", 0, sltControl, this.current_metal_viewid);
		this.current_metal_view_displayrecord_sortorder_next++;

		createDisplayRecord(buttonName, this.main_btn_view_sortorder_next,
				"btn.vm", "btn", "", 0, sltControl, this.main_btn_viewid);
		this.main_btn_view_sortorder_next++;

		// Three fixed-value RLS# replies, mapped to on, off and blink images.
		createStateDeterminerRecord("RLS# " + fullAddress + " 1", "on",
						"green_led.gif", sltControl);
		createStateDeterminerRecord("RLS# " + fullAddress + " 0", "off",
						"red_led.gif", sltControl);
		createStateDeterminerRecord("RLS# " + fullAddress + " 2", "blink",
						"green_led_blink.gif", sltControl);
		int addressAsInt;
		try {
			// Addresses above 8 are capped at 8, and a non-numeric address falls back to 1. The
			// address must be at least 1, because 0 would make substring(0, -1) throw.
			addressAsInt = Integer.parseInt(address);
			if (addressAsInt > 8) {
				addressAsInt = 8;
			}
		} catch (NumberFormatException nfe) {
			System.out.println("Couldn't convert address " + nfe);
			addressAsInt = 1;
		}
		// Builds an eight-position mask with the button's bit counted from the right. For address
		// 3, leftFilter is "....." and rightFilter is "..", giving ".....1.." as the pattern.
		String fullFilter = "........";
		String rightFilter = fullFilter.substring(0, addressAsInt - 1);
		String leftFilter = fullFilter.substring(addressAsInt);

		// With address 12, capped to 8, rightFilter has seven dots and leftFilter is empty, so the
		// pattern is "1.......". With a fallback of 1, the pattern is ".......1".
		createStateDeterminerRecord("LE " + stationAddress + " HEX2BIN["+leftFilter+"1"+rightFilter+"] HEX2BIN["+fullFilter+"*]","patternMatch", "on", "green_led.gif", sltControl);
		createStateDeterminerRecord("LE " + stationAddress + " HEX2BIN["+leftFilter+"0"+rightFilter+"] HEX2BIN["+fullFilter+"*]","patternMatch", "off", "red_led.gif", sltControl);
		// The blink pattern skips a ".." field and checks the button's bit in the following
		// HEX2BIN field.
		createStateDeterminerRecord("LE " + stationAddress + " .. HEX2BIN["+leftFilter+"1"+rightFilter+"*]","patternMatch", "blink", "green_led_blink.gif", sltControl);
		return DO_NOT_ADVANCE_LINE;
	}

	/**
	 * Builds a query command, a level command, a status control and a slider control for a
	 * three-part address. For example, "Lamp, 5, 6, 7" gives "VGC# 5 6 7" and "VLC 5 6 7 {1} 1".
	 * The slider is shown in the room view and the lighting view.
	 */
	private boolean parseDimmedLoad(String inString) {
		StringTokenizer splitter = new StringTokenizer(inString, ",");
		String loadName = splitter.nextToken().trim();
		String addressPart1 = splitter.nextToken().trim();
		String addressPart2 = splitter.nextToken().trim();
		String addressPart3 = splitter.nextToken().trim();
		StringBuffer address = new StringBuffer();
		address.append(addressPart1).append(' ').append(addressPart2).append(
				' ').append(addressPart3);

		int stateCommandObtainID = createCommandRecord(loadName + " QUERY",
				loadName, address.toString(), true, "VGC# " + address,
				getCommandCategoryId(this.currentCategory));
		int levelCommand = createCommandRecord(loadName, loadName,
				address.toString(), true, "VLC " + address + " {1} 1",
				getCommandCategoryId(this.currentCategory));

		int statusControl = createControlRecord(loadName, "status",
				stateCommandObtainID, getControlCategoryId(currentCategory));
		createControlCommandLink(statusControl, stateCommandObtainID, 1);

		int sldControl = createControlRecord(loadName, "Sequential",
				stateCommandObtainID, getControlCategoryId(currentCategory));
		createControlCommandLink(sldControl, stateCommandObtainID, 2);
		createControlCommandLink(sldControl, levelCommand, 1);
		createDisplayRecord(loadName, this.current_metal_view_displayrecord_sortorder_next,
				"sld.vm", "sld", "", 0, sldControl, this.current_metal_viewid);
		this.current_metal_view_displayrecord_sortorder_next++;

		createDisplayRecord(loadName, this.current_lighting_view_sortorder_next,
				"sld.vm", "sld", "", 0, sldControl, this.main_lighting_viewid);
		this.current_lighting_view_sortorder_next++;

		createControlDeterminerLink(sldControl, createStateDeterminerRecord(
				"LS " + address.toString() + " [state]", "", "", statusControl));
		createControlDeterminerLink(
				sldControl,
				createStateDeterminerRecord("RGC# " + address.toString()
						+ " [state]", "", "", statusControl));
		return ADVANCE_LINE;
	}

	/**
	 * Produces the same command strings, controls, displays and determiners as parseDimmedLoad for
	 * the same fields. Only the local names differ, so both keyword groups are handled the same
	 * way.
	 */
	private boolean parseDimmerLoad(String inString) {
		StringTokenizer splitter = new StringTokenizer(inString, ",");
		String name = splitter.nextToken().trim();
		String addressPart1 = splitter.nextToken().trim();
		String addressPart2 = splitter.nextToken().trim();
		String addressPart3 = splitter.nextToken().trim();
		StringBuffer address = new StringBuffer();
		address.append(addressPart1).append(' ').append(addressPart2).append(
				' ').append(addressPart3);

		int stateCommandObtainID = createCommandRecord(name + " QUERY", name,
				address.toString(), true, "VGC# " + address,
				getCommandCategoryId(this.currentCategory));
		int levelCommand = createCommandRecord(name, name,
				address.toString(), true, "VLC " + address + " {1} 1",
				getCommandCategoryId(this.currentCategory));

		int statusControl = createControlRecord(name, "status",
				stateCommandObtainID, getControlCategoryId(currentCategory));
		createControlCommandLink(statusControl, stateCommandObtainID, 1);

		int sldControl = createControlRecord(name, "Sequential",
				stateCommandObtainID, getControlCategoryId(currentCategory));
		createControlCommandLink(sldControl, stateCommandObtainID, 2);
		createControlCommandLink(sldControl, levelCommand, 1);
		createDisplayRecord(name, this.current_metal_view_displayrecord_sortorder_next,
				"sld.vm", "sld", "", 0, sldControl, this.current_metal_viewid);
		this.current_metal_view_displayrecord_sortorder_next++;

		createDisplayRecord(name, this.current_lighting_view_sortorder_next,
				"sld.vm", "sld", "", 0, sldControl, this.main_lighting_viewid);
		this.current_lighting_view_sortorder_next++;

		createControlDeterminerLink(sldControl, createStateDeterminerRecord(
				"LS " + address.toString() + " [state]", "", "", statusControl));
		createControlDeterminerLink(
				sldControl,
				createStateDeterminerRecord("RGC# " + address.toString()
						+ " [state]", "", "", statusControl));

		return ADVANCE_LINE;
	}

	/**
	 * Creates a read-only contact status from the current master and station IDs plus the line's
	 * second field. For example, master 1, station 2 and "Door, 3" give "VGS# 1 2 3".
	 */
	private boolean parseDryContact(String inString) {
		StringTokenizer splitter = new StringTokenizer(inString, ",");
		String name = splitter.nextToken().trim();
		String addr = splitter.nextToken().trim();
		StringBuffer address = new StringBuffer();
		address.append(m_curr_masterID).append(' ').append(m_curr_stationID)
				.append(' ').append(addr);
		int stateCommandObtainID = createCommandRecord(name, name, address
				.toString(), true, "VGS# " + address, getCommandCategoryId(this.currentCategory));
		int statusControl = createControlRecord(name, "status",
				stateCommandObtainID, getControlCategoryId(this.currentCategory));
		createControlCommandLink(statusControl, stateCommandObtainID, 1);
		createDisplayRecord(name, this.current_metal_view_displayrecord_sortorder_next,
				"dcc.vm", "dcc", "", 0, statusControl, this.current_metal_viewid);
		this.current_metal_view_displayrecord_sortorder_next++;

		createStateDeterminerRecord("RGS# " + address.toString() + " 1", "on",
						"plug_on.gif", statusControl);
		createStateDeterminerRecord("RGS# " + address.toString() + " 0", "off",
						"plug_off.gif", statusControl);
		createStateDeterminerRecord("RGS# " + address.toString() + " 2",
						"unknown", "plug_unknown.gif", statusControl);
		// SW replies map only on and off. The RGS# replies above also carry an unknown state for
		// 2.
		createStateDeterminerRecord("SW " + address.toString() + " 1", "on",
				"plug_on.gif", statusControl);
		createStateDeterminerRecord("SW " + address.toString() + " 0", "off",
				"plug_off.gif", statusControl);

		// On the first contact, looks up the "Therm/Security" view by name, or creates it and
		// links it from the main view. Later contacts reuse the stored ID.
		if (current_metal_security_viewid == 0) {
			this.current_metal_security_viewid = getViewID(MAIN_SECURITY_VIEW);
			this.current_metal_security_view_displayrecord_sortorder_next = getViewSortNext(current_metal_security_viewid);
			if (this.current_metal_security_viewid == 0) {
				this.current_metal_security_viewid = createViewRecord(
						MAIN_SECURITY_VIEW, "security_view.vm", "security_view",
						theme, 10);
				this.current_metal_security_view_displayrecord_sortorder_next = 1;

				// Link the security view from the main metal view
				createDisplayRecord(MAIN_SECURITY_VIEW,
						main_metal_view_displayrecord_sortorder_next,
						"security_side_navigator.vm", "security_side_navigator", "",
						current_metal_security_viewid, 0, main_metal_viewid);
				main_metal_view_displayrecord_sortorder_next++;
			}
		}
		
		// Every top-level contact is shown twice: once in its room view and once in the security
		// view.
		createDisplayRecord(name, this.current_metal_security_view_displayrecord_sortorder_next,
				"dcc.vm", "dcc", "", 0, statusControl, this.current_metal_security_viewid);
		this.current_metal_security_view_displayrecord_sortorder_next++;
		return ADVANCE_LINE;
	}

	/**
	 * Builds a view for one thermostat and links it from the thermostat list view. It then creates
	 * status commands and controls that query numbered VGH# fields, and reads ahead through the
	 * lines that follow for temperature sensors and contacts. It returns the thermostat's name and
	 * leaves m_curr_line on the first line it did not handle, or null at end of file.
	 */
	private String parseThermostat(String inString) {

		log.debug("parseThermostat - start");
		StringTokenizer splitter = new StringTokenizer(inString, ",");
		String thermostatName = splitter.nextToken().trim();

		// now create thermostat view
		this.current_metal_thermostat_viewid = createViewRecord(thermostatName,
				"therm_status_view.vm", "view_Thermostat_List", theme, 10);
		createDisplayRecord(thermostatName,
				this.main_metal_thermostat_view_displayrecord_sortorder_next,
				"therm_navigator.vm", "navigator_Therm_List", "",
				this.current_metal_thermostat_viewid, 0,
				this.main_metal_thermostat_viewid);
		this.main_metal_thermostat_view_displayrecord_sortorder_next++;

		// These IDs are trimmed and replace the current ones, so contacts inside this block and
		// any top-level lines after it use this thermostat's address.
		m_curr_masterID = splitter.nextToken().trim();
		m_curr_stationID = splitter.nextToken().trim();
		String stationAddress = m_curr_masterID + " " + m_curr_stationID;
		boolean outdoor_sensor_found = false;

		// Create thermostat controls and commands
		// Indoor Temperature, control-command, display
		int indoor_temp_command = createCommandRecord("Indoor Temp",
				thermostatName, stationAddress, true, "VGH# " + stationAddress + " 13",
				getCommandCategoryId(currentCategory));
		int indoor_temp_control = createControlRecord("Indoor Temp", "status",
				indoor_temp_command, true, getControlCategoryId(currentCategory));
		createControlCommandLink(indoor_temp_control, indoor_temp_command, 1);
		createStateDeterminerRecord("RGH# " + stationAddress + " 13 [state]", "", "",
				indoor_temp_control);
		createDisplayRecord("Indoor Temp",
				this.current_metal_thermostat_viewid_displayrecord_sortorder_next,
				"therm_value.vm", "Therm_Temp_Status", "", 0,
				indoor_temp_control, this.current_metal_thermostat_viewid);
		this.current_metal_thermostat_viewid_displayrecord_sortorder_next++;

		createDisplayRecord(thermostatName,
				this.main_metal_thermostat_view_displayrecord_sortorder_next,
				"therm_temp.vm", "Therm_Temp_Status", "", 0,
				indoor_temp_control, this.main_metal_thermostat_viewid);
		this.main_metal_thermostat_view_displayrecord_sortorder_next++;

		// Heat Setpoint Day
		int heat_setpoint_day_command = createCommandRecord(
				"Heat Setpoint Day", thermostatName, stationAddress, true, "VGH# "
						+ stationAddress + " 5", getCommandCategoryId(currentCategory));
		int heat_setpoint_day_control = createControlRecord(
				"Heat Setpoint Day", "status", heat_setpoint_day_command, true,
				getControlCategoryId(currentCategory));
		createControlCommandLink(heat_setpoint_day_control,
				heat_setpoint_day_command, 2);
		createStateDeterminerRecord("RGH# " + stationAddress + " 5 [state]", "", "",
				heat_setpoint_day_control);

		// Heat Setpoint Night
		int heat_setpoint_night_command = createCommandRecord(
				"Heat Setpoint Night", thermostatName, stationAddress, true,
				"VGH# " + stationAddress + " 6", getCommandCategoryId(currentCategory));
		int heat_setpoint_night_control = createControlRecord(
				"Heat Setpoint Night", "status", heat_setpoint_night_command,
				true, getControlCategoryId(currentCategory));
		
		createControlCommandLink(heat_setpoint_night_control,
				heat_setpoint_night_command, 3);
		createStateDeterminerRecord("RGH# " + stationAddress + " 6 [state]", "", "",
				heat_setpoint_night_control);

		// Cool Setpoint Day
		int cool_setpoint_day_command = createCommandRecord(
				"Cool Setpoint Day", thermostatName, stationAddress, true, "VGH# "
						+ stationAddress + " 7", getCommandCategoryId(currentCategory));
		int cool_setpoint_day_control = createControlRecord(
				"Cool Setpoint Day", "status", cool_setpoint_day_command, true,
				getControlCategoryId(currentCategory));
		createControlCommandLink(cool_setpoint_day_control,
				cool_setpoint_day_command, 4);
		createStateDeterminerRecord("RGH# " + stationAddress + " 7 [state]", "", "",
				cool_setpoint_day_control);

		// Cool Setpoint Night
		int cool_setpoint_night_command = createCommandRecord(
				"Cool Setpoint Night", thermostatName, stationAddress, true,
				"VGH# " + stationAddress + " 8", getCommandCategoryId(currentCategory));
		int cool_setpoint_night_control = createControlRecord(
				"Cool Setpoint Night", "status", cool_setpoint_night_command,
				true, getControlCategoryId(currentCategory));
		createControlCommandLink(cool_setpoint_night_control,
				cool_setpoint_night_command, 5);
		createStateDeterminerRecord("RGH# " + stationAddress + " 8 [state]", "", "",
				cool_setpoint_night_control);

		// Day/Night Status
		int day_night_status_command = createCommandRecord("Day/Night Status",
				thermostatName, stationAddress, true, "VGH# " + stationAddress + " 9",
				getCommandCategoryId(currentCategory));
		int day_night_status_control = createControlRecord("Day/Night Status",
				"status", day_night_status_command, true,
				getControlCategoryId(currentCategory));
		createControlCommandLink(day_night_status_control,
				day_night_status_command, 6);
		createDisplayRecord("Day/Night Status",
				this.current_metal_thermostat_viewid_displayrecord_sortorder_next,
				"therm_value.vm", "Therm_Auto", "", 0, day_night_status_control,
				this.current_metal_thermostat_viewid);
		this.current_metal_thermostat_viewid_displayrecord_sortorder_next++;
		// Day/Night, fan and operation mode map fixed reply values to state names instead of
		// reading "[state]".
		createStateDeterminerRecord("RGH# " + stationAddress + " 9 1", "Night",
				"Night", day_night_status_control);
		createStateDeterminerRecord("RGH# " + stationAddress + " 9 0", "Day", "Day",
				day_night_status_control);

		// Fan Status
		int fan_status_command = createCommandRecord("Fan Mode",
				thermostatName, stationAddress, true, "VGH# " + stationAddress + " 10",
				getCommandCategoryId(currentCategory));
		int fan_status_control = createControlRecord("Fan Mode", "status",
				fan_status_command, true, getControlCategoryId(currentCategory));
		createControlCommandLink(fan_status_control, fan_status_command, 7);
		createDisplayRecord("Fan Mode",
				this.current_metal_thermostat_viewid_displayrecord_sortorder_next,
				"therm_value.vm", "Therm_Fan_Toggle", "", 0, fan_status_control,
				this.current_metal_thermostat_viewid);
		this.current_metal_thermostat_viewid_displayrecord_sortorder_next++;
		createStateDeterminerRecord("RGH# " + stationAddress + " 10 1", "on", "on",
				fan_status_control);
		createStateDeterminerRecord("RGH# " + stationAddress + " 10 0", "Auto",
				"Auto", fan_status_control);

		// Operation Status
		int operation_status_command = createCommandRecord("Operation Mode",
				thermostatName, stationAddress, true, "VGH# " + stationAddress + " 11",
				getCommandCategoryId(currentCategory));
		int operation_status_control = createControlRecord("Operation Mode",
				"status", operation_status_command, true,
				getControlCategoryId(currentCategory));
		createControlCommandLink(operation_status_control,
				operation_status_command, 8);
		createDisplayRecord("Operation Mode",
				this.current_metal_thermostat_viewid_displayrecord_sortorder_next,
				"therm_value.vm", "Therm_Auto", "", 0,
				operation_status_control,
				this.current_metal_thermostat_viewid);
		this.current_metal_thermostat_viewid_displayrecord_sortorder_next++;
		createStateDeterminerRecord("RGH# " + stationAddress + " 11 0", "off", "",
				operation_status_control);
		createStateDeterminerRecord("RGH# " + stationAddress + " 11 1", "Cool", "",
				operation_status_control);
		createStateDeterminerRecord("RGH# " + stationAddress + " 11 2", "Heat", "",
				operation_status_control);
		createStateDeterminerRecord("RGH# " + stationAddress + " 11 3", "Auto", "",
				operation_status_control);

		m_curr_line = readLine();
		// Reads ahead through the block that follows the Thermostat line.
		while (m_curr_line != null) {
			// Blank lines and lines without a colon are skipped, as in parse().
			if (m_curr_line.indexOf(':') != -1) {
				int find = m_curr_line.indexOf(':');
				String preColon = m_curr_line.substring(0, find).trim();
				String postColon = m_curr_line.substring(find + 1).trim();

				// Only a sensor type of "10" in the second field marks an outdoor sensor, which
				// adds an outdoor temperature display after the loop.
				if (preColon.equalsIgnoreCase("TempSensor")) {
					StringTokenizer preColonSplitter = new StringTokenizer(
							postColon, ",");
					// skip the sensor number
					preColonSplitter.nextToken();
					String tmpSensorType = preColonSplitter.nextToken().trim();
					if (tmpSensorType.equals("9")) {
						// Indoor temp sensor
					} else if (tmpSensorType.equals("10")) {
						// Outdoor temp sensor
						outdoor_sensor_found = true;
					}
				} else if (preColon.equalsIgnoreCase("bcnt")) {
					// A contact inside a thermostat block goes only into the thermostat's view. It
					// gets no security view entry, no SW determiners and no images.
					StringTokenizer preColonSplitter = new StringTokenizer(
							postColon, ",");
					String name = preColonSplitter.nextToken().trim();
					String addr = preColonSplitter.nextToken().trim();

					StringBuffer address = new StringBuffer();
					address.append(m_curr_masterID).append(" ").append(
							m_curr_stationID).append(" ").append(addr);
					int stateCommandObtainID = createCommandRecord(name, name,
							address.toString(), true, "VGS# " + address,
							getCommandCategoryId(currentCategory));
					int statusControl = createControlRecord(name, "status",
							stateCommandObtainID, true, getControlCategoryId(currentCategory));
					createControlCommandLink(statusControl,
							stateCommandObtainID, 1);

					createDisplayRecord(name,
							this.current_metal_thermostat_viewid_displayrecord_sortorder_next,
							"dcc.vm", "dcc", "", 0, statusControl,
							this.current_metal_thermostat_viewid);
					this.current_metal_thermostat_viewid_displayrecord_sortorder_next++;

					createStateDeterminerRecord("RGS# " + address.toString()
							+ " 1", "on", "", statusControl);
					createStateDeterminerRecord("RGS# " + address.toString()
							+ " 0", "off", "", statusControl);
					createStateDeterminerRecord("RGS# " + address.toString()
							+ " 2", "unknown", "", statusControl);
				} else if (preColon.equalsIgnoreCase("btncfg")) {
					// ignore it
				} else {
					// fall out now
					break;
				}
			}
			// read next line
			m_curr_line = readLine();
		}
		// Outdoor temperature is added after the block, so it always comes last in the
		// thermostat's view, with link position 9.
		if (outdoor_sensor_found) {
			int outdoor_temp_command = createCommandRecord("Outdoor Temp",
					thermostatName, stationAddress, true, "VGH# " + stationAddress + " 12",
					getCommandCategoryId(currentCategory));
			int outdoor_temp_control = createControlRecord("Outdoor Temp",
					"status", outdoor_temp_command, true,
					getControlCategoryId(currentCategory));
			createControlCommandLink(outdoor_temp_control,
					outdoor_temp_command, 9);
			createDisplayRecord("Outdoor Temp",
					this.current_metal_thermostat_viewid_displayrecord_sortorder_next,
					"therm_value.vm", "Therm_Temp_Status", "", 0,
					outdoor_temp_control, this.current_metal_thermostat_viewid);
			this.current_metal_thermostat_viewid_displayrecord_sortorder_next++;
		}

		log.debug("parseThermostat() - end");
		// parse() ignores this return value.
		return thermostatName;
	}

	/**
	 * Reads one line up to '\n' or '\r' and records its indentation in m_level before trimming it.
	 * It returns null only at end of file with nothing read, or after an IOException.
	 */
	private String readLine() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		try {
			b = m_input.read();
			while (b != -1) {
				char ch = (char) b;
				// The character after '\r' is dropped without being checked, so "\r\n" is consumed
				// as one line ending.
				if (ch == '\r') {
					m_input.read();
					break;
				} else if (ch == '\n') {
					break;
				}
				baos.write(b);
				b = m_input.read();
			}
			// Only an end of file with nothing read gives null, so a final line with no line
			// ending is still returned.
			if (b == -1 && baos.size() == 0)
				return null;
			// Counts leading two-space pairs on the raw text, before trimming. With four leading
			// spaces, the level goes to 2 and then 3, and stops when six spaces no longer match at
			// the start. A line whose only double space is in the middle stays at level 1.
			StringBuffer nestString = new StringBuffer().append("  ");
			m_level = 1;
			if (baos.toString().indexOf(nestString.toString()) < 0) {
				m_level = 1;
			} else {
				while (baos.toString().indexOf(nestString.toString()) == 0) {
					m_level++;
					nestString.append("  ");
				}
			}
			// Trimming after the count removes the indentation, so handlers see only the content.
			String ans = baos.toString().trim();
			if (ans == null)
				ans = new String();
			return ans;
		} catch (IOException e) {
			// An IOException is printed and null is returned, which ends the parse loop as if the
			// file had ended.
			System.out.println("Got an ioexception: " + e);
		}
		return null;
	}
}
