/*
 * Reads a CentraLite Elegance or LiteJet export file line by line and turns its loads, inputs and
 * scenes into view, command, control, state-determiner and display records through the inherited
 * create methods. setFileInput must be called first to open the reader and set the device id and
 * theme; parse then builds the views and picks the format from the first non-empty line. Both
 * formats move through the file with one shared cursor, m_curr_line, and each record reader leaves
 * it on the first line it did not consume. Elegance records are gathered into the loads, inputs
 * and scenes maps and built only after the whole file is read, while each LiteJet record is built
 * as soon as its lines end.
 */
package com.brivivan.parser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parser for CentraLite Elegance and LiteJet export files. Creates views, commands,
 * controls, state determiners and display records for the loads, inputs and scenes found.
 */
public class CentraLiteParser extends Parser implements BrivivanParser
{
	private static final Logger log = Logger.getLogger(CentraLiteParser.class);
	
	// parsing control variables
	protected String defaultCategory = "CentraLite";

	/**
	 * Cursor shared by parse and every gather and build method. It holds the current non-empty,
	 * trimmed line, or null once the input ends or a read fails, and that null ends every loop
	 * that walks the file.
	 */
	protected String m_curr_line = null;

	/**
	 * Set by setFileInput with an 8192-character buffer, and it must be set before parse calls
	 * readLine. parse then reads it through to the end.
	 */
	protected BufferedReader m_input = null;

	/**
	 * readLine sets this to one plus the number of leading two-space groups in the last line read,
	 * so four leading spaces give 3.
	 */
	protected int m_level = 1;
	
	// parsing output variables
	private String uploadFileName;	
	
	/**
	 * Elegance load records, keyed by the address taken from the section header. A later section
	 * with the same address replaces the earlier one. Each value is the field map filled by
	 * gatherLoadDataFromEleganceFormat.
	 */
	private Map loads = new HashMap();
	/**
	 * Elegance input records, keyed by the three-character address computed from the header letter
	 * and number.
	 */
	private Map inputs = new HashMap();
	/**
	 * Elegance scene records, keyed by the text between "[SCENE " and the first '-'. createInputs
	 * looks up toggle-scene inputs here by their zero-padded number, so this map must be filled
	 * before createInputs runs.
	 */
	private Map scenes = new HashMap();
	
	/**
	 * View ids returned by createViewRecord in parse. The lights, buttons and contacts display
	 * records are attached to these views.
	 */
	int defaultLightsViewId;
	
	int defaultButtonsViewId;
	
	int defaultContactsViewId;
	
	/**
	 * Running sort positions for the display records in each view. Each new display takes the
	 * current value and then increments it, so the order follows HashMap iteration rather than
	 * file order.
	 */
	int defaultLightsViewCurrentSortOrder = 0;
	
	int defaultButtonsViewCurrentSortOrder = 0;
	
	int defaultContactsViewCurrentSortOrder = 0;

	/**
	 * Refresh rate passed to every createViewRecord call in parse.
	 */
	private static final int DEFAULT_REFRESH_RATE = 10;

	private static final String MAIN_METAL_VIEW_NAME = "Main View";

	private static final String DEFAULT_VIEW_HTML_TEMPLATE = "room_view.vm";

	private static final String DEFAULT_VIEW_FLASH_TEMPLATE = "room_view";

	/**
	 * parse treats getViewID returning this value as meaning no main view exists. Item display
	 * records also pass it where the navigator display passes the buttons view id.
	 */
	private static final int DEFAULT_VIEW_ID = 0;

	/**
	 * Control id passed for the navigator display, which has no control of its own.
	 */
	private static final int NO_CONTROL_ID = 0;

	private static final String DEFAULT_GRAPHIC = "";

	private static final String DEFAULT_LIGHTS_VIEW_SLIDER_HTML_TEMPLATE = "sld.vm";

	private static final String DEFAULT_LIGHTS_VIEW_SLIDER_FLASH_TEMPLATE = "sld_00to99";

	private static final String DEFAULT_LIGHTS_VIEW_LIGHT_HTML_TEMPLATE = "lgt.vm";

	private static final String DEFAULT_LIGHTS_VIEW_LIGHT_FLASH_TEMPLATE = "lgt";

	private static final String DEFAULT_BUTTONS_VIEW_HTML_TEMPLATE = "btn.vm";

	private static final String DEFAULT_BUTTONS_VIEW_FLASH_TEMPLATE = "btn";

	private static final String DEFAULT_CONTACTS_VIEW_HTML_TEMPLATE = "dcc.vm";

	private static final String DEFAULT_CONTACTS_VIEW_FLASH_TEMPLATE = "dcc";

	  /**
	   * Initialization of the parser system
	   *
	   * @param file the input file for parsing
	   * 
	   * @param uploadFileName the name of the file uploaded for parsing
	   * 
	   * @param deviceIdText the device/group on which this parsing operation is occurring
	   * 
	   * @param theme the current theme used for the uploaded information
	   * 
	   */
	@Override
	public void setFileInput(File file, String uploadFileName, String deviceIdText, String theme) throws FileNotFoundException 
	{
		// An InputStreamReader built without a charset decodes the file with the platform default
		// charset.
		m_input = new BufferedReader(new InputStreamReader(new FileInputStream(file)),8192);

		this.uploadFileName = uploadFileName;

		// Empty text leaves hardwareDeviceId as inherited. Non-numeric text makes Integer.parseInt
		// throw NumberFormatException.
		if(deviceIdText.length()!=0)
			hardwareDeviceId = Integer.parseInt(deviceIdText);
		
		// An empty theme keeps the inherited theme, and every view record created in parse uses
		// it.
		if(theme.length()!=0)
			this.theme = theme;
	}

	  /**
	   * Parse incoming file
	   */
	@Override
	public void parse() 
	{
		// can't parse without a hardware ID
		if(hardwareDeviceId<0)
			return;

		setUploadKey("CentraLite", uploadFileName);
		int mainViewId = 0;
		// The main view is reused by name when it exists. A new one is created only when getViewID
		// returns DEFAULT_VIEW_ID.
		mainViewId = getViewID(MAIN_METAL_VIEW_NAME);
		if(mainViewId==DEFAULT_VIEW_ID)
		{
			mainViewId = createViewRecord(MAIN_METAL_VIEW_NAME, "main_view.vm", "main_view", theme, DEFAULT_REFRESH_RATE);
		}

		// A buttons view is created on every parse and linked from the main view by a navigator
		// display at sort order 0. The lights and contacts views created below get no navigator
		// display here.
		defaultButtonsViewId = createViewRecord("Centralite Buttons", DEFAULT_VIEW_HTML_TEMPLATE, DEFAULT_VIEW_FLASH_TEMPLATE, theme, DEFAULT_REFRESH_RATE);
		createDisplayRecord(MAIN_METAL_VIEW_NAME, 0, "view_navigator.vm", "view_navigator", DEFAULT_GRAPHIC, defaultButtonsViewId, NO_CONTROL_ID, mainViewId);

		defaultLightsViewId = createViewRecord("Centralite Lights", DEFAULT_VIEW_HTML_TEMPLATE, DEFAULT_VIEW_FLASH_TEMPLATE, theme, DEFAULT_REFRESH_RATE);
		defaultContactsViewId = createViewRecord("Centralite Contacts", DEFAULT_VIEW_HTML_TEMPLATE, DEFAULT_VIEW_FLASH_TEMPLATE, theme, DEFAULT_REFRESH_RATE);

		// The first non-empty line identifies the format. Because of indexOf(...)>0, the product
		// name must appear after the line's first character.
		m_curr_line = readLine();

		// what type of file is this?
		// check for Elegance file
		if (m_curr_line.indexOf("Elegance")>0)
		{
			m_curr_line = readLine();

			while (m_curr_line != null)
			{
				// Record readers clear this flag because they already leave m_curr_line on the
				// next unread line. Reading again would drop the header of the following record.
				boolean bReadNewLine = true;

				// A load section header must both start with "[LOAD " and end with ']'.
				if ((m_curr_line.startsWith("[LOAD ")) && (m_curr_line.endsWith("]")))
				{
					gatherLoadDataFromEleganceFormat();
					bReadNewLine = false;
				}

				else if (m_curr_line.equalsIgnoreCase("[Inputs]"))
				{
					// Input sections follow one another until [SCENES], and each
					// gatherInputDataFromEleganceFormat call consumes one section starting at its
					// header. The [SCENES] line itself is then passed over by the normal read at
					// the end of the outer loop.
					m_curr_line = readLine();
					while ((m_curr_line != null) && (!m_curr_line.equalsIgnoreCase("[SCENES]")))
						gatherInputDataFromEleganceFormat();
				}

				else if (m_curr_line.startsWith("[SCENE "))
				{
					gatherSceneDataFromEleganceFormat();
					bReadNewLine = false;
				}

				if (bReadNewLine)
				{
					m_curr_line = readLine();
				}
			} // end while

			// create loads, scenes and inputs
			if (!loads.isEmpty())
				createLoads();
			// Records are built only after the whole file is read, because createInputs looks up
			// scenes that come after the input sections. Each create method is skipped when its
			// map is empty.
			if (!scenes.isEmpty())
				createScenes();
			if (!inputs.isEmpty())
				createInputs();
		} // end Elegance file type processing
		
		// check for LiteJet file
		else if (m_curr_line.indexOf("LiteJet")>0)
		{
			m_curr_line = readLine();

			while (m_curr_line != null)
			{
				boolean bReadNewLine = true;

				// In LiteJet files a record starts at its first "LOAD_n_FIELD=value" line. The load
				// and button builders read up to the next header or the next record's first line and
				// leave it in m_curr_line, so no extra line is read.
				if (m_curr_line.startsWith("LOAD_"))
				{
					buildLoadFromLiteJetFormat();
					bReadNewLine = false;
				}

				else if (m_curr_line.startsWith("BUTTON_"))
				{
					buildInputFromLiteJetFormat(); 
					bReadNewLine = false;
				}
				
				else if (m_curr_line.startsWith("[SCENE "))
				{
					// Unlike loads and buttons, a LiteJet scene starts at a bracketed header.
					// buildSceneFromLiteJetFormat reads up to the next bracketed header.
					buildSceneFromLiteJetFormat();
					bReadNewLine = false;
				}

				if (bReadNewLine)
				{
					// Lines that match none of the prefixes, including other bracketed headers,
					// are passed over one at a time.
					m_curr_line = readLine();
				}
			} // end while
		} // end LiteJet file type processing
		else
		{
			// Any other first line is logged, and nothing is built for the file beyond the views
			// created above.
			log.error("Bad file type: "+m_curr_line);
		}
	} // end parse


	private void gatherLoadDataFromEleganceFormat() 
	{
		// Holds one load's fields under the camel-case keys that createLoads reads. lgtCategory is
		// the fixed category looked up for the load's commands and controls.
		Map loadMap = new HashMap();
		String name = "";
		String address = "";
		loadMap.put("lgtCategory","CentraLite Lgt");
		// For "[LOAD 005]" this takes the text between "[LOAD " and the first ']', giving address
		// "005".
		String sLoadNumAddress = m_curr_line.substring(m_curr_line.indexOf("[LOAD ")+"[LOAD ".length(),m_curr_line.indexOf("]"));
		loadMap.put("address",sLoadNumAddress);
		m_curr_line = readLine();
		// Body lines run until a line that both starts with '[' and ends with ']'. That header
		// stays in m_curr_line for parse.
		while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]"))))
		{
			try
			{
				// In a line without '=', indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException. The catch below skips that line and reads the
				// next.
				String attributeName = m_curr_line.substring(0,m_curr_line.indexOf("="));
				String attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				if (attributeName.equalsIgnoreCase("NAME"))
				{
					name = attribute;
					loadMap.put("name",name);
					// A load with an empty NAME is dropped: the rest of its section is skipped,
					// and the load is never put into loads.
					if (name.length() == 0)
					{
						while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]")))) 
							m_curr_line = readLine();
						return;
					}
				}
				else if (attributeName.equalsIgnoreCase("DIMMER"))
					loadMap.put("dimmer",attribute);
				else if (attributeName.equalsIgnoreCase("ALL ON"))
					loadMap.put("allOn",attribute);
				else if (attributeName.equalsIgnoreCase("ALL OFF"))
					loadMap.put("allOff",attribute);
				else if (attributeName.equalsIgnoreCase("VACATION"))
					loadMap.put("vacation",attribute);
				else if (attributeName.equalsIgnoreCase("SOFT ON"))
					loadMap.put("softOn",attribute);
				else if (attributeName.equalsIgnoreCase("SOFT OFF"))
					loadMap.put("softOff",attribute);
				else if (attributeName.equalsIgnoreCase("ALARM FLASH"))
					loadMap.put("alarmFlash",attribute);
				else if (attributeName.equalsIgnoreCase("DIM RATE"))
					loadMap.put("dimRate",attribute);
				else if (attributeName.equalsIgnoreCase("SOFT RATE"))
					loadMap.put("softRate",attribute);
				else if (attributeName.equalsIgnoreCase("PRESET LEVEL"))
					loadMap.put("presetLevel",attribute);
				else if (attributeName.equalsIgnoreCase("PHASE"))
					loadMap.put("phase",attribute);
				else if (attributeName.equalsIgnoreCase("FAN"))
					loadMap.put("fan",attribute);
				else if (attributeName.equalsIgnoreCase("SHARED"))
					loadMap.put("shared",attribute);
				else if (attributeName.equalsIgnoreCase("AUX2"))
					loadMap.put("aux2",attribute);
				else if (attributeName.equalsIgnoreCase("AUX3"))
					loadMap.put("aux3",attribute);
				else if (attributeName.equalsIgnoreCase("AUX4"))
					loadMap.put("aux4",attribute);
				else if (attributeName.equalsIgnoreCase("LVBRSET_1"))
					loadMap.put("lvbRSet1",attribute);
				else if (attributeName.equalsIgnoreCase("LVBRSET_2"))
					loadMap.put("lvbRSet2",attribute);
				else if (attributeName.equalsIgnoreCase("LVBRSET_3"))
					loadMap.put("lvbRSet3",attribute);
				else if (attributeName.equalsIgnoreCase("LVBRSET_4"))
					loadMap.put("lvbRSet4",attribute);	
				else
					log.error("Bad load field: "+attributeName);

				m_curr_line = readLine();
			}
			catch (StringIndexOutOfBoundsException sioobe)
			{
				m_curr_line = readLine();
			}
		}
		// The load is stored under its address, so when an address repeats only the last section
		// is kept.
		loads.put(loadMap.get("address"),loadMap);
	} // end gatherLoadDataFromEleganceFormat()


	private void gatherInputDataFromEleganceFormat() 
	{
		Map inputMap = new HashMap();
		String name = "";
		String address = "";
		String number = "";
		String toggle = "";
		String loadOrScene = "";
		
		inputMap.put("btnCategory","CentraLite Btn");
		inputMap.put("dccCategory","CentraLite DCC");
		// A header such as "[B3]" gives letter "B" and number "3". Each letter from A to P adds 24
		// times its zero-based position, so B3 becomes 27 and then address "027". Any other letter
		// adds nothing, and a non-numeric number throws NumberFormatException.
		String sLetter = m_curr_line.substring(m_curr_line.indexOf("[")+1,m_curr_line.indexOf("[")+2);
		String sNum = m_curr_line.substring(m_curr_line.indexOf("[")+2,m_curr_line.indexOf("]"));
		int num = Integer.parseInt(sNum);
		if (sLetter.equalsIgnoreCase("A"))
			num += 0;
		else if (sLetter.equalsIgnoreCase("B"))
			num += 24;
		else if (sLetter.equalsIgnoreCase("C"))
			num += 48;
		else if (sLetter.equalsIgnoreCase("D"))
			num += 72;
		else if (sLetter.equalsIgnoreCase("E"))
			num += 96;
		else if (sLetter.equalsIgnoreCase("F"))
			num += 120;
		else if (sLetter.equalsIgnoreCase("G"))
			num += 144;
		else if (sLetter.equalsIgnoreCase("H"))
			num += 168;
		else if (sLetter.equalsIgnoreCase("I"))
			num += 192;
		else if (sLetter.equalsIgnoreCase("J"))
			num += 216;
		else if (sLetter.equalsIgnoreCase("K"))
			num += 240;
		else if (sLetter.equalsIgnoreCase("L"))
			num += 264;
		else if (sLetter.equalsIgnoreCase("M"))
			num += 288;
		else if (sLetter.equalsIgnoreCase("N"))
			num += 312;
		else if (sLetter.equalsIgnoreCase("O"))
			num += 336;
		else if (sLetter.equalsIgnoreCase("P"))
			num += 360;
		// Addresses are three characters long: shorter values are zero-padded on the left, and
		// longer ones are cut to their first three characters.
		address = padLeftWithZeroes(Integer.toString(num),3);
		inputMap.put("address",address);
		
		m_curr_line = readLine();
		// Uses the same end-of-section test as loads: the next line that starts with '[' and ends
		// with ']' stops the loop and is left in m_curr_line.
		while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]"))))
		{
			try
			{
				String attributeName = m_curr_line.substring(0,m_curr_line.indexOf("="));
				String attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				if (attributeName.equalsIgnoreCase("LOAD/SCENE"))
					inputMap.put("loadOrScene",attribute);
				else if (attributeName.equalsIgnoreCase("#"))
					inputMap.put("number",attribute);
				else if (attributeName.equalsIgnoreCase("NAME"))
				{
					name = attribute;
					inputMap.put("name",name);
					// An input with an empty NAME is dropped after its remaining lines are
					// skipped, so it never reaches inputs or createInputs.
					if (name.length() == 0)
					{
						while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]")))) 
							m_curr_line = readLine();
						return;
					}
				}
				else if (attributeName.equalsIgnoreCase("REG/SIM"))
					inputMap.put("regOrSim",attribute);
				else if (attributeName.equalsIgnoreCase("TOGGLE/CONTACT"))
					inputMap.put("toggleOrContact",attribute);
				else if (attributeName.equalsIgnoreCase("UNIT#"))
					inputMap.put("unitNumber",attribute);
				else if (attributeName.equalsIgnoreCase("RAMP"))
					inputMap.put("ramp",attribute);
				else if (attributeName.equalsIgnoreCase("RAISE/LOWER"))
					inputMap.put("raiseOrLower",attribute);
				else if (attributeName.equalsIgnoreCase("SENDACTION"))
					inputMap.put("sendAction",attribute);
				else if (attributeName.equalsIgnoreCase("ACTIVE"))
					inputMap.put("active",attribute);
				else if (attributeName.equalsIgnoreCase("AUXINPUTS_5"))
					inputMap.put("auxInputs5",attribute);
				else if (attributeName.equalsIgnoreCase("AUXNEW_0"))
					inputMap.put("auxNew0",attribute);
				else if (attributeName.equalsIgnoreCase("AUXNEW_1"))
					inputMap.put("auxNew1",attribute);
				else if (attributeName.equalsIgnoreCase("AUXNEW_2"))
					inputMap.put("auxNew2",attribute);
				else
					log.error("Bad Input field: "+attributeName);
	
				m_curr_line = readLine();
			}
			catch (StringIndexOutOfBoundsException sioobe)
			{
				m_curr_line = readLine();
			}
		}
		// Stored under the computed address. Two headers that map to the same number, such as a
		// letter outside A to P, collide, and the later one wins.
		inputs.put(inputMap.get("address"),inputMap);
	} // end gatherInputDataFromEleganceFormat()


	private void gatherSceneDataFromEleganceFormat() 
	{
		Map scenesMap = new HashMap();
		String name = "";
		String address = "";
		scenesMap.put("sceneCategory","CentraLite Scene");
		// For "[SCENE 01-Evening]" the address is "01", the text between "[SCENE " and the first
		// '-'.
		String sSceneNumAddress = m_curr_line.substring(m_curr_line.indexOf("[SCENE ")+"[SCENE ".length(),m_curr_line.indexOf("-"));
		scenesMap.put("address",sSceneNumAddress);
		// This local map shadows the loads field. Scene loads therefore stay inside the scene
		// record under sceneLoads and never reach createLoads.
		Map loads = new HashMap();
		Map load = null;
		m_curr_line = readLine();
		while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]"))))
		{
			String attributeName = "";
			String attribute = "";
			try
			{
				// Scene load lines use '-' instead of '='. "LOAD_12-Kitchen" splits into the name
				// "LOAD_12" and the value "Kitchen".
				if (m_curr_line.trim().startsWith("LOAD_"))
				{
					attributeName = m_curr_line.substring(0,m_curr_line.indexOf("-"));
					attribute = m_curr_line.substring(m_curr_line.indexOf("-")+1).trim();
				}
				else
				{
					attributeName = m_curr_line.substring(0,m_curr_line.indexOf("="));
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				}
			}
			catch (StringIndexOutOfBoundsException sioobe)
			{
				// A line with neither separator is skipped before any field is matched.
				m_curr_line = readLine();
				continue;
			}
			if (attributeName.equalsIgnoreCase("NAME"))
				scenesMap.put("name",attribute);
			else if (attributeName.equalsIgnoreCase("ASCIISCENE"))
				scenesMap.put("asciiScene",attribute);
			else if (attributeName.equalsIgnoreCase("NUMLOADS"))
				scenesMap.put("numLoads",attribute);
			else if (attributeName.equalsIgnoreCase("ASCII"))
				scenesMap.put("ascii",attribute);
			else if (attributeName.equalsIgnoreCase("PORT1"))
				scenesMap.put("port1",attribute);
			else if (attributeName.equalsIgnoreCase("PORT2"))
				scenesMap.put("port2",attribute);
			else if (attributeName.startsWith("LOAD_"))
			{
				// A LOAD_ line starts a new scene load, and the previous one is stored first under
				// "LOAD_" plus its number. Its DIM_LEVEL and RATE lines must follow it.
				if (load != null)
					loads.put("LOAD_"+load.get("LOAD_"),load);
				load = new HashMap();
				// "LOAD_12" keeps only "12", which later builds the state strings in createInputs.
				attributeName = attributeName.substring(attributeName.indexOf("_")+1);
				load.put("LOAD_",attributeName);
				load.put("NAME",attribute);
			}
			else if (attributeName.equalsIgnoreCase("DIM_LEVEL"))
			{
				// A DIM_LEVEL of "100" is stored as "99". Any other value loses its first
				// character, so "050" becomes "50".
				if (attribute.equals("100"))
					load.put("DIM_LEVEL","99");
				else
					load.put("DIM_LEVEL",attribute.substring(1));
			}
			else if (attributeName.equalsIgnoreCase("RATE"))
				load.put("RATE",attribute);
			else
				log.error("Bad Load field: "+attributeName);

			m_curr_line = readLine();
		}
		// The last load has no following LOAD_ line to store it, so it is stored here.
		if ((loads != null) && (load != null))
			loads.put("LOAD_"+load.get("LOAD_"),load);
		scenesMap.put("sceneLoads",loads);
		// The whole scene, including its sceneLoads map, is keyed by its address. A repeated
		// address keeps only the later section.
		scenes.put(scenesMap.get("address"),scenesMap);
	} // end gatherSceneDataFromEleganceFormat()


	private void createLoads()
	{
		Iterator iter = loads.keySet().iterator();
		while (iter.hasNext())
		{
			Map loadMap = (HashMap) loads.get(iter.next());
			String name = (String) loadMap.get("name");
			String address = (String) loadMap.get("address");
			String lgtCategory = (String) loadMap.get("lgtCategory");
	
			// Each load gets a slider control that links the set command first and the query
			// second. It also gets a separate status control with its own query command. Both
			// controls use the same "^K"+address+"[state]" determiner string.
			int sldCommand = createCommandRecord(name+" sld", name, address, false, "^E"+address+"{1}01", getCommandCategoryId(lgtCategory));
			int queryCommand = createCommandRecord(name+" query", name, address, true, "^F"+address, getCommandCategoryId(lgtCategory));
			int sldControl = createControlRecord(name+" sld", "Sequential", queryCommand, getControlCategoryId(lgtCategory));
			createControlCommandLink(sldControl, sldCommand, 1);
			createControlCommandLink(sldControl, queryCommand, 2);
			createStateDeterminerRecord("^K"+address+"[state]", "", "", sldControl);
	
			int lgtCommand = createCommandRecord(name, name+" Light", address, true, "^F"+address, getCommandCategoryId(lgtCategory));
			int lgtControl = createControlRecord(name, "status", lgtCommand, getControlCategoryId(lgtCategory));
			createControlCommandLink(lgtControl, lgtCommand, 1);
			createStateDeterminerRecord("^K"+address+"[state]", "", "", lgtControl);
			
			// Only the slider control is displayed, in the lights view. The status control gets no
			// display record.
			createDisplayRecord(name+" sld", defaultLightsViewCurrentSortOrder++, DEFAULT_LIGHTS_VIEW_SLIDER_HTML_TEMPLATE, DEFAULT_LIGHTS_VIEW_SLIDER_FLASH_TEMPLATE, DEFAULT_GRAPHIC, DEFAULT_VIEW_ID, sldControl, defaultLightsViewId);
		}
	} // end createLoads()


	private void createScenes()
	{
		Iterator iter = scenes.keySet().iterator();
		while (iter.hasNext())
		{
			Map scenesMap = (HashMap) scenes.get(iter.next());
			String name = (String) scenesMap.get("name");
			String address = (String) scenesMap.get("address");
			String sceneCategory = (String) scenesMap.get("sceneCategory");
	
			// The toggle control links the ^C command first and the ^D command second, and passes
			// -1 as its query command. No display record is created for scenes.
			int firstCommand = createCommandRecord(name+" first", name, address, false, "^C"+address, getCommandCategoryId(sceneCategory));
			int secondCommand = createCommandRecord(name+" second", name, address, false, "^D"+address, getCommandCategoryId(sceneCategory));		
			int toggleControl = createControlRecord(name, "toggle", -1, getControlCategoryId(sceneCategory));
			createControlCommandLink(toggleControl, firstCommand, 1);
			createControlCommandLink(toggleControl, secondCommand, 2);
		}
	} // end createScenes()


	private void createInputs()
	{
		Iterator iter = inputs.keySet().iterator();
		while (iter.hasNext())
		{
			Map inputMap = (HashMap) inputs.get(iter.next());
			String toggleOrContact = (String) inputMap.get("toggleOrContact");
			String loadOrScene = (String) inputMap.get("loadOrScene");
			String name = (String) inputMap.get("name");
			String number = (String) inputMap.get("number");
			String address = (String) inputMap.get("address");
			String btnCategory = (String) inputMap.get("btnCategory");
			String dccCategory = (String) inputMap.get("dccCategory");
	
			// The input type comes from the TOGGLE/CONTACT and LOAD/SCENE values, compared without
			// case.
			if ((toggleOrContact.equalsIgnoreCase("Toggle")) && (loadOrScene.equalsIgnoreCase("S")))
			{
				int pressCommand = createCommandRecord(name+" press", name, address, false, "^I"+address, getCommandCategoryId(btnCategory));		
				// Press, "delay 100" and release run as the three steps of a Sequential control,
				// linked in that order.
				int delayCommand = createCommandRecord(name+" delay", name, address, false, "delay 100", getCommandCategoryId(btnCategory));		
				int releaseCommand = createCommandRecord(name+" release", name, address, false, "^J"+address, getCommandCategoryId(btnCategory));		
				int sequentialControl = createControlRecord(name, "Sequential", -1, getControlCategoryId(btnCategory));
				createControlCommandLink(sequentialControl, pressCommand, 1);
				createControlCommandLink(sequentialControl, delayCommand, 2);
				createControlCommandLink(sequentialControl, releaseCommand, 3);
				// The input's # value, padded to two digits, must match a scene address, so "#=1"
				// looks up scene "01". Each load of that scene adds an On determiner built from
				// its load number and dim level: load "12" at "50" gives "^K1250".
				Map scenesMap = (HashMap) scenes.get(padLeftWithZeroes(number,2));
				Map sceneLoads = (HashMap) scenesMap.get("sceneLoads");
				Iterator iterator = sceneLoads.keySet().iterator();
				while (iterator.hasNext())
				{
					Map aScenesMap = (HashMap) sceneLoads.get(iterator.next());
					String loadNum = (String) aScenesMap.get("LOAD_");
					String dimLevel = (String) aScenesMap.get("DIM_LEVEL");
					createStateDeterminerRecord("^K"+loadNum+dimLevel, "=", "On", "green_led.gif", sequentialControl);
				}
				createDisplayRecord(name, defaultButtonsViewCurrentSortOrder++, DEFAULT_BUTTONS_VIEW_HTML_TEMPLATE, DEFAULT_BUTTONS_VIEW_FLASH_TEMPLATE, DEFAULT_GRAPHIC, DEFAULT_VIEW_ID, sequentialControl, defaultButtonsViewId);
			}
			else if ((toggleOrContact.equalsIgnoreCase("Toggle")) && (loadOrScene.equalsIgnoreCase("L")))
			{
				int pressCommand = createCommandRecord(name+" press", name, address, false, "^I"+address, getCommandCategoryId(btnCategory));		
				int delayCommand = createCommandRecord(name+" delay", name, address, false, "delay 100", getCommandCategoryId(btnCategory));		
				int releaseCommand = createCommandRecord(name+" release", name, address, false, "^J"+address, getCommandCategoryId(btnCategory));		
				int sequentialControl = createControlRecord(name, "Sequential", -1, getControlCategoryId(btnCategory));
				createControlCommandLink(sequentialControl, pressCommand, 1);
				createControlCommandLink(sequentialControl, delayCommand, 2);
				createControlCommandLink(sequentialControl, releaseCommand, 3);
				// For # "7" the On pattern is ".K007.*" and the Off string is "^K00700".
				createStateDeterminerRecord(".K"+padLeftWithZeroes(number,3)+".*", "patternMatch", "On", "green_led.gif", sequentialControl);
				createStateDeterminerRecord("^K"+padLeftWithZeroes(number,3)+"00", "=", "Off", "red_led.gif", sequentialControl);
				createDisplayRecord(name, defaultButtonsViewCurrentSortOrder++, DEFAULT_BUTTONS_VIEW_HTML_TEMPLATE, DEFAULT_BUTTONS_VIEW_FLASH_TEMPLATE, DEFAULT_GRAPHIC, DEFAULT_VIEW_ID, sequentialControl, defaultButtonsViewId);
			}
			else if ((toggleOrContact.equalsIgnoreCase("Contact")) && (loadOrScene.equalsIgnoreCase("L")))
			{
				// A contact on a load becomes a status control polled with the "^H" query and
				// shown in the contacts view.
				int queryCommand = createCommandRecord(name, name, address, true, "^H", getCommandCategoryId(dccCategory));
				int statusControl = createControlRecord(name, "status", queryCommand, getControlCategoryId(dccCategory));
				createControlCommandLink(statusControl, queryCommand, 1);
				createStateDeterminerRecord("STRING", "On", "plug_on.gif", statusControl);
				createStateDeterminerRecord(".K"+padLeftWithZeroes(number,3)+".*", "patternMatch", "On", "green_led.gif", statusControl);
				createStateDeterminerRecord("^K"+padLeftWithZeroes(number,3)+"00", "=", "Off", "red_led.gif", statusControl);
				createDisplayRecord(name, defaultContactsViewCurrentSortOrder++, DEFAULT_CONTACTS_VIEW_HTML_TEMPLATE, DEFAULT_CONTACTS_VIEW_FLASH_TEMPLATE, DEFAULT_GRAPHIC, DEFAULT_VIEW_ID, statusControl, defaultContactsViewId);
			}
			else
			{
				// Every other combination, including a Contact on S and any unrecognised value,
				// lands here and creates no records.
				log.error("Bad Input type: Scene and a Contact");
			}
		}
	} // end createInputs()


	private void buildLoadFromLiteJetFormat() 
	{
		String lgtCategory = "CentraLite Lgt";
		String name = "";
		String address = "";
		// From "LOAD_12_NAME=Kitchen" this keeps "12". The loop then takes every following line
		// that starts with "LOAD_12_".
		String sLoadNumAddress = m_curr_line.substring(m_curr_line.indexOf("LOAD_")+"LOAD_".length());
		int loadNumIdx1 = sLoadNumAddress.indexOf("_");
		sLoadNumAddress = sLoadNumAddress.substring(0,loadNumIdx1);

		while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]"))) && m_curr_line.startsWith("LOAD_"+sLoadNumAddress+"_"))
		{
			try
			{
				// The field name sits between the '_' after the load number and the '='.
				// "LOAD_12_DIM RATE=3" gives "DIM RATE".
				String attributeName = m_curr_line.substring(m_curr_line.indexOf("_",m_curr_line.indexOf("LOAD_")+"LOAD_".length())+1,m_curr_line.indexOf("="));
				String attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				// Only NAME changes what is built below. The other listed fields are matched so
				// that they are not logged as bad fields.
				if (attributeName.equalsIgnoreCase("NAME"))
				{
					name = attribute;
					// A name ending with the load number is skipped, together with the rest of its
					// lines, and no records are created.
					if (name.endsWith(sLoadNumAddress))
					{
						while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]"))) && m_curr_line.startsWith("LOAD_"+sLoadNumAddress+"_")) 
							m_curr_line = readLine();
						return;
					}
				}
				else if (attributeName.equalsIgnoreCase("DIMMER"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("ALL ON"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("ALL OFF"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("VACATION"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("SOFT ON"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("SOFT OFF"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("ALARM FLASH"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("DIM RATE"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("SOFT RATE"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("PRESET LEVEL"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else
					log.error("Bad Load field: "+attributeName);

				m_curr_line = readLine();
			}
			catch (StringIndexOutOfBoundsException sioobe)
			{
				m_curr_line = readLine();
			}
		}

		// These records match createLoads, except that the state string is "^F"+number+" [state]"
		// and no display record is made. If no NAME line came, name stays empty.
		int sldCommand = createCommandRecord(name+" sld", name, sLoadNumAddress, false, "^E"+sLoadNumAddress+"{1}01", getCommandCategoryId(lgtCategory));
		int queryCommand = createCommandRecord(name+" query", name, sLoadNumAddress, true, "^F"+sLoadNumAddress, getCommandCategoryId(lgtCategory));
		int sldControl = createControlRecord(name+" sld", "Sequential", queryCommand, getControlCategoryId(lgtCategory));
		createControlCommandLink(sldControl, sldCommand, 1);
		createControlCommandLink(sldControl, queryCommand, 2);
		createStateDeterminerRecord("^F"+sLoadNumAddress+" [state]", "", "", sldControl);

		int lgtCommand = createCommandRecord(name, name+" Light", sLoadNumAddress, true, "^F"+sLoadNumAddress, getCommandCategoryId(lgtCategory));
		int lgtControl = createControlRecord(name, "status", lgtCommand, getControlCategoryId(lgtCategory));
		createControlCommandLink(lgtControl, lgtCommand, 1);
		createStateDeterminerRecord("^F"+sLoadNumAddress+" [state]", "", "", lgtControl);
	} // end buildLoadFromLiteJetFormat()


	private void buildInputFromLiteJetFormat() 
	{
		String btnCategory = "CentraLite Btn";
		String dccCategory = "CentraLite DCC";
		String btnNumAddress = "";
		String name = "";
		String address = "";
		String toggleOrContact = "";
		String loadOrScene = "";
		// "BUTTON_5_NAME=Door" gives input number "5", and the record spans the following lines
		// that start with "BUTTON_5_".
		String sInputNumAddress = m_curr_line.substring(m_curr_line.indexOf("BUTTON_")+"BUTTON_".length());
		int inputNumIdx1 = sInputNumAddress.indexOf("_");
		sInputNumAddress = sInputNumAddress.substring(0,inputNumIdx1);

		while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]"))) && m_curr_line.startsWith("BUTTON_"+sInputNumAddress+"_"))
		{
			try
			{
				String attributeName = m_curr_line.substring(m_curr_line.indexOf("_",m_curr_line.indexOf("BUTTON_")+"BUTTON_".length())+1,m_curr_line.indexOf("="));
				String attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				if (attributeName.equalsIgnoreCase("ADDRESS"))
					address = attribute;
				else if (attributeName.equalsIgnoreCase("LOAD/SCENE"))
					loadOrScene = attribute;
				else if (attributeName.equalsIgnoreCase("#"))
					btnNumAddress = attribute;
				else if (attributeName.equalsIgnoreCase("NAME"))
				{
					name = attribute;
					if (name.endsWith(sInputNumAddress))
					{
						while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]"))) && m_curr_line.startsWith("BUTTON_"+sInputNumAddress+"_"))
							m_curr_line = readLine();
						return;
					}
				}
				else if (attributeName.equalsIgnoreCase("REG/SIM"))
					attribute = attribute;
				else if (attributeName.equalsIgnoreCase("TOGGLE/CONTACT"))
					toggleOrContact = attribute;
				else if (attributeName.equalsIgnoreCase("UNIT#"))
					attribute = attribute;
				else if (attributeName.equalsIgnoreCase("LDRS"))
					attribute = attribute;
				else if (attributeName.equalsIgnoreCase("NRMOPN/CLSD"))
					attribute = attribute;
				else if (attributeName.equalsIgnoreCase("SENDACTION"))
					attribute = attribute;
				else
					log.error("Bad Input field: "+attributeName);
	
				m_curr_line = readLine();
			}
			catch (StringIndexOutOfBoundsException sioobe)
			{
				m_curr_line = readLine();
			}
		}

		// Unlike createInputs, a LiteJet input becomes a button when it is a Toggle or when it
		// targets a scene. Its Sequential control also gets a "^H" query as a fourth link.
		if ((toggleOrContact.equalsIgnoreCase("Toggle")) || (loadOrScene.equalsIgnoreCase("S")))
		{
			int pressCommand = createCommandRecord(name+" press", name, address, false, "^I"+address, getCommandCategoryId(btnCategory));		
			int delayCommand = createCommandRecord(name+" delay", name, address, false, "delay 100", getCommandCategoryId(btnCategory));		
			int releaseCommand = createCommandRecord(name+" release", name, address, false, "^J"+address, getCommandCategoryId(btnCategory));		
			int queryCommand = createCommandRecord(name+" query", name, address, true, "^H", getCommandCategoryId(btnCategory));		
			int sequentialControl = createControlRecord(name, "Sequential", queryCommand, getControlCategoryId(btnCategory));
			createControlCommandLink(sequentialControl, pressCommand, 1);
			createControlCommandLink(sequentialControl, delayCommand, 2);
			createControlCommandLink(sequentialControl, releaseCommand, 3);
			createControlCommandLink(sequentialControl, queryCommand, 4);
		}
		else if ((toggleOrContact.equalsIgnoreCase("Contact")) && (loadOrScene.equalsIgnoreCase("L")))
		{
			// A contact on a load becomes a status control. No display record is created for any
			// LiteJet input.
			int queryCommand = createCommandRecord(name, name, address, true, "^H", getCommandCategoryId(dccCategory));
			int statusControl = createControlRecord(name, "status", queryCommand, getControlCategoryId(dccCategory));
			createControlCommandLink(statusControl, queryCommand, 1);
			createStateDeterminerRecord("STRING", "On", "plug_on.gif", statusControl);
		}
		else
		{
			// Reached for any other pair of TOGGLE/CONTACT and LOAD/SCENE values, including empty
			// ones when the fields are absent. No records are created.
			log.error("Bad Input type: "+toggleOrContact);
		}
	} // end buildInputFromLiteJetFormat()


	private void buildSceneFromLiteJetFormat() 
	{
		String sceneCategory = "Scene";
		String sceneNumAddress = "";
		String sceneNumOrAddress = "";
		String sceneName = "";

		// "[SCENE 03-Evening]" gives scene number "03". A scene whose NAME ends with that number
		// is skipped along with the rest of its section.
		String sSceneNumAddress = m_curr_line.substring(m_curr_line.indexOf("[SCENE ")+"[SCENE ".length());
		int sceneNumIdx1 = sSceneNumAddress.indexOf("-");
		sSceneNumAddress = sSceneNumAddress.substring(0,sceneNumIdx1);

		m_curr_line = readLine();
		while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]"))))
		{
			try
			{
				String attributeName = m_curr_line.substring(0,m_curr_line.indexOf("="));
				String attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);

				// Only NAME affects the records. The other listed fields are matched so that they
				// are not logged.
				if (attributeName.equalsIgnoreCase("NAME"))
				{
					sceneName = attribute;
					if (sceneName.endsWith(sSceneNumAddress))
					{
						while ((m_curr_line != null) && ((!m_curr_line.startsWith("[")) || (!m_curr_line.endsWith("]")))) 
							m_curr_line = readLine();
						return;
					}
				}
				else if (attributeName.equalsIgnoreCase("NUMLOADS"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("TIMEOUT"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("ASCII"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("PORT1"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else if (attributeName.equalsIgnoreCase("PORT2"))
					attribute = m_curr_line.substring(m_curr_line.indexOf("=")+1);
				else
					log.error("Bad Load field: "+attributeName);

				m_curr_line = readLine();
			}
			catch (StringIndexOutOfBoundsException sioobe)
			{
				m_curr_line = readLine();
			}
		}

		// The category "Scene" here differs from the "CentraLite Scene" used for Elegance scenes.
		// Otherwise the commands and toggle control mirror createScenes.
		int firstCommand = createCommandRecord(sceneName+" first", sceneName, sSceneNumAddress, false, "^C"+sSceneNumAddress, getCommandCategoryId(sceneCategory));
		int secondCommand = createCommandRecord(sceneName+" second", sceneName, sSceneNumAddress, false, "^D"+sSceneNumAddress, getCommandCategoryId(sceneCategory));		
		int toggleControl = createControlRecord(sceneName, "toggle", -1, getControlCategoryId(sceneCategory));
		createControlCommandLink(toggleControl, firstCommand, 1);
		createControlCommandLink(toggleControl, secondCommand, 2);
	} // end buildSceneFromLiteJetFormat()


	public String padLeftWithZeroes(String str, int length)
	{
		// Longer input keeps its first characters, so ("1234",3) gives "123". Shorter input gets
		// zeroes in front, so ("7",3) gives "007"; at most 27 zeroes can be added.
		if (str.length() > length)
			return str.substring(0,length);
		else if (str.length() < length)
			return "000000000000000000000000000".substring(0,length-str.length())+str;
		else
			return str;
	}


	/*****************************************************
	 * Read a new line from the input stream.
	 *
	 * @return String containing next valid line
	 */
	private String readLine() 
	{
		// Every caller in this class uses this form, so parsing never sees a blank line.
		return readLine(false);
	} // end readLine()


	private String readLine(boolean empty_lines_allowed) 
	{
		ByteArrayOutputStream out_stream = null;
		int in_byte;
		String readLine = null;

		out_stream = new ByteArrayOutputStream();

		try 
		{
			// Reads one character at a time so that CR, LF and CR+LF endings all end a line. The
			// character after a CR is discarded whatever it is.
			in_byte = m_input.read();
			while (in_byte != -1) 
			{
				char in_char = (char) in_byte;

				// keep reading buffer until CR found
				if (in_char == '\r') 							
				{
					// assume a LF follows and skip it
					m_input.read();
					break;								
				} 
				else if (in_char == '\n') 
				{
					// or assume just a LF
					break;								
				} 

				// and just keep collecting
				out_stream.write(in_char);					
				in_byte = m_input.read();
			}

			// end of file found
			if ((in_byte == -1) && (out_stream.size() == 0)) 								
			{
				// Only an end of file with nothing collected gives null, so a last line without a
				// line ending is still returned.
				readLine = null; 
			}
			else 
			{
				// specifies default tab spacing
				StringBuffer tab_string = new StringBuffer().append("  ");

				// count the leading two-space indents
				m_level = 1;
				// For "    X", "  " is found at 0 and then "    " is found at 0, giving level 3. A
				// line whose only double space is not at the start stays at level 1.
				if (out_stream.toString().indexOf(tab_string.toString()) < 0) 
				{
					m_level = 1;
				}
				else 
				{
					while (out_stream.toString().indexOf(tab_string.toString()) == 0) 
					{
						m_level++;
						tab_string.append("  ");
					}
				}

				// trim leading and trailing whitespace from the buffer
				readLine = out_stream.toString().trim(); 

				// just in case nothing was read in
				if (readLine == null)  								
				{
					readLine = new String();
		        }
			}

		} 
		catch (IOException e) 
		{
			// A read failure is printed to standard output and becomes null, which every caller
			// treats as the end of input.
			System.out.println("IOException: " + e.getLocalizedMessage());
			readLine = null;
		}

		// Lines that are empty after trimming are skipped by reading again, so with
		// empty_lines_allowed false the result is either null or non-empty text.
		if (!empty_lines_allowed && (readLine != null && readLine.length() <= 0)) 
		{
			readLine = readLine(false);
		}

		return readLine;
	} // end readLine(boolean empty_lines_allowed)
 
}
