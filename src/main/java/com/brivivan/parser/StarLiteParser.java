/*
 * Turns a StarLite house-configuration XML file into view, navigator, command, control and display
 * records through helpers inherited from Parser. setFileInput must run first: it copies the file
 * while emptying a few elements, parses the copy into a DOM and sets the hardware id and theme.
 * parse then creates or reuses a main view and its status view, and makes four passes over the
 * root's children in the order Floors, Rooms, Devices, Scenes. The floor and room passes fill id
 * maps that later passes use to pick each device's parent view. viewsSortOrders hands out display
 * sort orders per view across all passes.
 */
package com.brivivan.parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class StarLiteParser extends Parser implements BrivivanParser
{
	private static final String DEFAULT_CATEGORY = "Default";
	private static final String DEFAULT_NAVIGATOR_FLASH_TEMPLATE = "view_navigator";
	private static final String DEFAULT_NAVIGATOR_GRAPHIC = "";
	private static final String DEFAULT_NAVIGATOR_HTML_TEMPLATE = "bogusValue";
	private static final int DEFAULT_REFRESH_RATE = 10;
	private static final int DEFAULT_SORT_ORDER = 1;
	private static final String DEFAULT_STATUS_FLASH_TEMPLATE = "status_view";
	private static final String DEFAULT_BUTTON_FLASH_TEMPLATE = "btn";
	private static final String DEFAULT_SLIDER_FLASH_TEMPLATE = "sld_00to99";
	private static final String DEFAULT_STATUS_NAVIGATOR_FLASH_TEMPLATE = "view_status_navigator";
	private static final String DEFAULT_STATUS_NAVIGATOR_GRAPHIC = "";
	private static final String DEFAULT_STATUS_NAVIGATOR_HTML_TEMPLATE = "";
	private static final String DEFAULT_STRING_TAG_VALUE = "";
	private static final String DEFAULT_STRING_VALUE = "";
	private static final int DEFAULT_INT_TAG_VALUE = -1;
	private static final String PARSER_NAME = "StarLiteParser";
	private static final String DEFAULT_VIEW_FLASH_TEMPLATE = "room_view";
	/**
	 * Marks an id tag that was never read, so that parseFloor and parseRoom can tell an absent id
	 * from one that was read.
	 */
	private static final String DEFAULT_XML_ID_VALUE = "-1";
	private static final String COMPARATOR_EQUALS = "=";
	private static final String MAIN_METAL_VIEW_NAME = "Main View";
	private static final int NO_CONTROL_ID = 0;
	private static final String NO_DETERMINER_STATE = "";
	private static final String NO_DETERMINER_GRAPHIC_STATE = "";
	private static final String NO_FLOOR_ASSIGNED = "-1";
	private static final String NO_GRAPHIC = "";
	private static final String NO_HTML_TEMPLATE = "";
	private static final String NO_ROOM_ASSIGNED = "-1";
	private static final int NO_STATE_COMMAND_ID = -1;
	/**
	 * Zero has two uses here: parse and parseScene treat it as the "not found" result of
	 * getViewID, and it is the target view of a display that shows a control instead of
	 * navigating.
	 */
	private static final int NO_VIEW_ID = 0;
	private static final boolean RETURNS_RESPONSE_TRUE = true;
	private static final boolean RETURNS_RESPONSE_FALSE = false;
	private static final String SCENE_METAL_VIEW_NAME = "Scenes";
	private static final String ACTIVE_TAG = "Active";
	private static final String CAPTURED_TAG = "Captured";
	private static final String COMMENT_NODE_NAME = "#comment";
	private static final String DEVICES_TAG = "Devices";

	private static final String DEVICE_ID_TAG = "DeviceID";
	private static final String DEVICE_TYPE_TAG = "DeviceType";
	private static final String DIMMER_TAG = "Dimmer";
	private static final String FLOOR_ID_TAG = "FloorID";
	private static final String FLOOR_NAME_TAG = "FloorName";
	/**
	 * A second spelling of the floor name tag. parseFloor accepts either element name for the same
	 * value.
	 */
	private static final String FLLOR_NAME_TAG = "FllorName";
	private static final String FLOOR_NUM_TAG = "FloorNum";
	private static final String FLOOR_TAG = "Floor";
	private static final String FLOORS_TAG = "Floors";
	private static final String NAME_TAG = "Name";
	private static final String ROOM_ID_TAG = "RoomID";
	private static final String ROOM_NAME_TAG = "RoomName";
	private static final String ROOM_TAG = "Room";
	private static final String ROOMS_TAG = "Rooms";
	private static final String SCENE_ID_TAG = "SceneID";
	private static final String TP_PORT_TAG = "TPPort";
	private static final String NUM_LOADS_TAG = "NumLoads";
	private static final String ASCII_TAG = "ASCII";
	private static final String SCENES_TAG = "Scenes";
	private static final String TEXT_NODE_NAME = "#text";
	
	private static final String TOMCAT_ID_TAG = "TomCatID";
	
	/**
	 * These maps are keyed by the FloorID text read in parseFloor and hold the floor view, its
	 * name and its status view. The name becomes the category of devices on that floor. Entries
	 * exist only for floors that had both an id and a name.
	 */
	private Map floorViewIds;
	private Map floorViewNames;
	private Map floorStatusViewIds;
	
	private Document input;
	private static Logger log = Logger.getLogger(StarLiteParser.class);
	/**
	 * parse sets this before any pass runs. Rooms, devices and scenes without a better parent fall
	 * back to it.
	 */
	private int mainViewId;
	private int mainStatusViewId;
	private String uploadFileName;
	/**
	 * Maps a view id to the next sort order to hand out for displays placed in that view (see
	 * getNextSortOrderValue).
	 */
	private Map viewsSortOrders;
	/**
	 * These are the room counterparts of the floor maps, keyed by RoomID text. parseDevice reads
	 * all three when a device names a stored room.
	 */
	private Map roomViewIds;
	private Map roomViewNames;
	private Map roomStatusViewIds;
	
	/**
	 * Positional arguments override the defaults in this order: file path, upload file name,
	 * hardware device id and theme. Arguments past the fourth are ignored. setFileInput runs
	 * before parse, which is the order parse needs.
	 */
	public static void main(String[] args) throws Exception 
	{
		String targetAddress = "Brivivan2/tests/CentraLite/SampleHouse with Floors.sl";
		String uploadFileName = "SampleHouse with Floors.sl";
		String hardwareDeviceIdValue = "1234";
		String themeValue = "Metallic";

		for (int i = 0; i < args.length; i++)
		{
			switch (i) {
				case 0:
					targetAddress = args[0];
					break;
				case 1:
					uploadFileName = args[1];
					break;
				case 2:
					hardwareDeviceIdValue = args[2];
					break;
				case 3:
					themeValue = args[3];
					break;
			}
		}
		
		File input = new File(targetAddress);
		StarLiteParser parser = new StarLiteParser();
		parser.setFileInput(input, uploadFileName, hardwareDeviceIdValue, themeValue);
		parser.parse();
	}
	
	/**
	 * The maps start empty and nothing clears them, so a second parse on the same instance still
	 * sees the first run's floor, room and sort-order entries.
	 */
	public StarLiteParser()
	{
		super();
		this.floorViewIds = new HashMap();
		this.floorViewNames = new HashMap();
		this.floorStatusViewIds = new HashMap();
		this.input = null;
		this.uploadFileName = "";
		this.viewsSortOrders = new HashMap();
		this.roomViewIds = new HashMap();
		this.roomViewNames = new HashMap();
		this.roomStatusViewIds = new HashMap();
	}	
	
	/**
	 * Reads this.input, so setFileInput must have completed successfully first. A negative
	 * hardwareDeviceId ends the run before any record is written.
	 */
	public void parse() 
	{
		String mainViewFlashTemplate = "main_view";
		String mainViewHtmlTemplate = "main_view.vm";
		
		String mainStatusViewFlashTemplate = DEFAULT_STATUS_FLASH_TEMPLATE;
		String mainStatusViewHtmlTemplate = NO_HTML_TEMPLATE;
		
		String mainStatusNavigatorFlashTemplate = DEFAULT_STATUS_NAVIGATOR_FLASH_TEMPLATE;
		String mainStatusNavigatorGraphic = NO_GRAPHIC;
		String mainStatusNavigatorHtmlTemplate = NO_HTML_TEMPLATE;
		
		if (this.hardwareDeviceId < 0)
		{
			log.error("No hardware device specified.");
			return;
		}
		
		this.setUploadKey(PARSER_NAME, this.uploadFileName);
		
		// An existing view called Main View is reused when getViewID returns a non-zero id.
		// Otherwise the view is created with the main_view templates.
		this.mainViewId = this.getViewID(MAIN_METAL_VIEW_NAME);
		if (this.mainViewId == NO_VIEW_ID)
		{
			this.mainViewId = this.createViewRecord(MAIN_METAL_VIEW_NAME, mainViewHtmlTemplate, mainViewFlashTemplate, this.theme, DEFAULT_REFRESH_RATE);

		}
		// Seeds the main view's counter from getViewSortNext. Navigators added in this run then
		// sort after displays the view already has, instead of restarting at 1.
		this.viewsSortOrders.put(this.mainViewId, this.getViewSortNext(this.mainViewId));
		
		this.mainStatusViewId = this.getViewID(MAIN_METAL_VIEW_NAME + " status");
		// The navigator to the status view is created only together with a new status view. A
		// rerun that finds the status view therefore adds no second navigator.
		if (this.mainStatusViewId == NO_VIEW_ID)
		{
			this.mainStatusViewId = this.createViewRecord(MAIN_METAL_VIEW_NAME + " status", mainStatusViewHtmlTemplate, mainStatusViewFlashTemplate, this.theme, DEFAULT_REFRESH_RATE);
			
			// Create linked navigator

			this.createDisplayRecord(
				MAIN_METAL_VIEW_NAME, 
				this.getNextSortOrderValue(this.mainStatusViewId)
				, mainStatusNavigatorHtmlTemplate
				, mainStatusNavigatorFlashTemplate
				, mainStatusNavigatorGraphic
				, this.mainStatusViewId
				, NO_CONTROL_ID
				, this.mainViewId
				);			
		}

		Node root = this.input.getDocumentElement();
		
		// Process Floors
		for(Node section = root.getFirstChild(); section != null; section= section.getNextSibling())
		{
			String sectionName = section.getNodeName();
			
			// Section names match without regard to case, while the field tags inside each section
			// are matched with case.
			if (sectionName.equalsIgnoreCase(FLOORS_TAG))
			{
				this.parseFloor(section);
			}
		}

		// Process Rooms
		for(Node section = root.getFirstChild(); section != null; section= section.getNextSibling())
		{
			String sectionName = section.getNodeName();
			
			if (sectionName.equalsIgnoreCase(ROOMS_TAG))
			{
				this.parseRoom(section);
			}
		}

		// Process Devices
		for(Node section = root.getFirstChild(); section != null; section= section.getNextSibling())
		{
			String sectionName = section.getNodeName();
			
			if (sectionName.equalsIgnoreCase(DEVICES_TAG))
			{
				this.parseDevice(section);
			}
		}

		// Process Scenes
		for(Node section = root.getFirstChild(); section != null; section= section.getNextSibling())
		{
			String sectionName = section.getNodeName();
			
			if (sectionName.equalsIgnoreCase(SCENES_TAG))
			{
				this.parseScene(section);
			}
		}
	}
	
	/**
	 * Reads FloorID and the floor name from the element's children; a later duplicate tag
	 * overwrites an earlier one. When both are present, it creates the floor view with a navigator
	 * in the main view, plus a status view with a navigator inside the floor view, and stores all
	 * three under the floor id.
	 */
	private void parseFloor(Node node)
	{
		String floorName = DEFAULT_STRING_TAG_VALUE;
		String floorNum = DEFAULT_XML_ID_VALUE;

		String floorViewFlashTemplate = DEFAULT_VIEW_FLASH_TEMPLATE;
		String floorViewHtmlTemplate = NO_HTML_TEMPLATE;
		String floorNavigatorFlashTemplate = DEFAULT_NAVIGATOR_FLASH_TEMPLATE;
		String floorNavigatorGraphic = NO_GRAPHIC;
		String floorNavigatorHtmlTemplate = DEFAULT_NAVIGATOR_HTML_TEMPLATE;
		int floorRefreshRate = DEFAULT_REFRESH_RATE;
		
		String floorStatusViewFlashTemplate = DEFAULT_STATUS_FLASH_TEMPLATE;
		String floorStatusViewHtmlTemplate = NO_HTML_TEMPLATE;
		String floorStatusNavigatorFlashTemplate = DEFAULT_STATUS_NAVIGATOR_FLASH_TEMPLATE;
		String floorStatusNavigatorGraphic = NO_GRAPHIC;
		String floorStatusNavigatorHtmlTemplate = NO_HTML_TEMPLATE;
		
		for(Node child = node.getFirstChild(); child != null; child= child.getNextSibling())
		{
			String childName = child.getNodeName();
			
			// Whitespace text nodes and comments between elements are skipped. Any other unknown
			// element falls through the checks and is ignored.
			if (childName.equalsIgnoreCase(TEXT_NODE_NAME)
				|| childName.equalsIgnoreCase(COMMENT_NODE_NAME))
			{
				continue;
			}
			
			if (childName.equals(FLOOR_ID_TAG))
			{
				floorNum = this.getNodeStringValue(child.getFirstChild());
			}
			else if (childName.equals(FLOOR_NAME_TAG) || childName.equals(FLLOR_NAME_TAG))
			{
				floorName = this.getNodeStringValue(child.getFirstChild());
			}
		}

		// A missing name or id creates no records and stores nothing for the floor.
		if (!floorName.equals(DEFAULT_STRING_VALUE)
			&& !floorNum.equals(DEFAULT_XML_ID_VALUE)
		)
		{
			int floorViewId = this.createViewRecord(floorName, floorViewHtmlTemplate, floorViewFlashTemplate, this.theme, floorRefreshRate);
			
			// Create navigator to floor
			
			this.createDisplayRecord(
				floorName, 
				this.getNextSortOrderValue(this.mainViewId)
				, floorNavigatorHtmlTemplate
				, floorNavigatorFlashTemplate
				, floorNavigatorGraphic
				, floorViewId
				, NO_CONTROL_ID
				, this.mainViewId
				);
			
			// Create status view with name including keyword 'status'

			int floorStatusViewId = this.createViewRecord(floorName + " status", floorStatusViewHtmlTemplate, floorStatusViewFlashTemplate, this.theme, floorRefreshRate);
			
			// Create linked navigator

			this.createDisplayRecord(
				floorName, 
				this.getNextSortOrderValue(floorViewId)
				, floorStatusNavigatorHtmlTemplate
				, floorStatusNavigatorFlashTemplate
				, floorStatusNavigatorGraphic
				, floorStatusViewId
				, NO_CONTROL_ID
				, floorViewId
				);

			// Keys are the id text exactly as read, so rooms and devices must give the same
			// string; for example, "2" and "02" are different keys. A repeated FloorID replaces
			// the earlier map entry, but the earlier views remain.
			this.floorViewIds.put(floorNum, floorViewId);
			this.floorViewNames.put(floorNum, floorName);
			this.floorStatusViewIds.put(floorNum, floorStatusViewId);
		}


	}
	
	/**
	 * Follows the same pattern as parseFloor for a room. The room's navigator goes into its
	 * floor's view when FloorNum names a stored floor, and records are created only when both
	 * RoomID and RoomName were read.
	 */
	private void parseRoom(Node node)
	{
		String floorNum = NO_FLOOR_ASSIGNED;
		
		String roomViewFlashTemplate = DEFAULT_VIEW_FLASH_TEMPLATE;
		String roomViewHtmlTemplate = NO_HTML_TEMPLATE;
		String roomNavigatorFlashTemplate = DEFAULT_NAVIGATOR_FLASH_TEMPLATE;
		String roomNavigatorGraphic = NO_GRAPHIC;
		String roomNavigatorHtmlTemplate = DEFAULT_NAVIGATOR_HTML_TEMPLATE;
		int roomRefreshRate = DEFAULT_REFRESH_RATE;
		
		String roomName = DEFAULT_STRING_VALUE;
		String roomNum = DEFAULT_XML_ID_VALUE;

		String roomStatusViewFlashTemplate = DEFAULT_STATUS_FLASH_TEMPLATE;
		String roomStatusViewHtmlTemplate = NO_HTML_TEMPLATE;
		String roomStatusNavigatorFlashTemplate = DEFAULT_STATUS_NAVIGATOR_FLASH_TEMPLATE;
		String roomStatusNavigatorGraphic = NO_GRAPHIC;
		String roomStatusNavigatorHtmlTemplate = NO_HTML_TEMPLATE;

		for(Node child = node.getFirstChild(); child != null; child= child.getNextSibling())
		{
			String childName = child.getNodeName();
			
			if (childName.equalsIgnoreCase(TEXT_NODE_NAME)
				|| childName.equalsIgnoreCase(COMMENT_NODE_NAME))
			{
				continue;
			}
			
			if (childName.equals(ROOM_ID_TAG))
			{
				roomNum = this.getNodeStringValue(child.getFirstChild());
			}
			else if (childName.equals(ROOM_NAME_TAG))
			{
				roomName = this.getNodeStringValue(child.getFirstChild());
			}
			else if (childName.equals(FLOOR_NUM_TAG))
			{
				floorNum = this.getNodeStringValue(child.getFirstChild());
			}
		}
		
		int roomViewParent = this.mainViewId;
		
		// A room naming a floor that was never stored, for example one that had no name, stays
		// under the main view.
		if (!floorNum.equals(NO_FLOOR_ASSIGNED) && this.floorViewIds.containsKey(floorNum))
		{
			roomViewParent = (Integer)this.floorViewIds.get(floorNum);
		}
		
		if (!roomName.equals(DEFAULT_STRING_VALUE)
			&& !roomNum.equals(DEFAULT_XML_ID_VALUE)
		)
		{
			int roomViewId = this.createViewRecord(roomName, roomViewHtmlTemplate, roomViewFlashTemplate, this.theme, roomRefreshRate);
			
			// Create navigator to room
			
			this.createDisplayRecord(
				roomName, 
				this.getNextSortOrderValue(roomViewParent)
				, roomNavigatorHtmlTemplate
				, roomNavigatorFlashTemplate
				, roomNavigatorGraphic
				, roomViewId
				, NO_CONTROL_ID
				, roomViewParent
				);
			
			// Create status view with name including keyword 'status'

			int roomStatusViewId = this.createViewRecord(roomName + " status", roomStatusViewHtmlTemplate, roomStatusViewFlashTemplate, this.theme, roomRefreshRate);
			
			// Create linked navigator

			this.createDisplayRecord(
				roomName, 
				this.getNextSortOrderValue(roomViewId)
				, roomStatusNavigatorHtmlTemplate
				, roomStatusNavigatorFlashTemplate
				, roomStatusNavigatorGraphic
				, roomStatusViewId
				, NO_CONTROL_ID
				, roomViewId
				);
			
			// parseDevice uses these entries to place a device and to take the room name as the
			// category of its commands and controls.
			this.roomViewIds.put(roomNum, roomViewId);
			this.roomViewNames.put(roomNum, roomName);
			this.roomStatusViewIds.put(roomNum, roomStatusViewId);
		}
	}
	
	/**
	 * Collects a device's fields, then creates commands, controls, links and displays according to
	 * DeviceType. Types "0" and "4" get three push buttons and type "2" gets a toggle; types "0"
	 * and "2" also get a query control with a slider. Other types, or a device lacking a name or
	 * TomCatID, produce nothing.
	 */
	private void parseDevice(Node node)
	{
		String roomName = DEFAULT_CATEGORY;
		String roomNum = NO_ROOM_ASSIGNED;
		String floorNum = NO_FLOOR_ASSIGNED;
		

		String commandAddress = DEFAULT_STRING_TAG_VALUE;
		String commandQueryString = DEFAULT_STRING_TAG_VALUE;		
		String commandSliderString = DEFAULT_STRING_TAG_VALUE;		
		String deviceType = DEFAULT_STRING_TAG_VALUE;
		String deviceName = DEFAULT_STRING_VALUE;
		String deviceId = DEFAULT_XML_ID_VALUE;
		int intDeviceId = DEFAULT_INT_TAG_VALUE;
		int intTomCatId = -1;
		

		for(Node child = node.getFirstChild(); child != null; child= child.getNextSibling())
		{
			String childName = child.getNodeName();
			
			if (childName.equalsIgnoreCase(TEXT_NODE_NAME)
				|| childName.equalsIgnoreCase(COMMENT_NODE_NAME))
			{
				continue;
			}
			else if (childName.equals(DEVICE_TYPE_TAG))
			{
				deviceType = this.getNodeStringValue(child.getFirstChild());
			}
			else if (childName.equals(NAME_TAG))
			{
				deviceName = this.getNodeStringValue(child.getFirstChild());
			}
			else if (childName.equals(DEVICE_ID_TAG))
			{
				deviceId = this.getNodeStringValue(child.getFirstChild());
				// A non-numeric DeviceID throws NumberFormatException out of parse.
				intDeviceId = Integer.parseInt(deviceId);
			}
			else if(childName.equals(TOMCAT_ID_TAG))
			{
				String tomCatId = this.getNodeStringValue(child.getFirstChild());
				// This also throws NumberFormatException on non-numeric text. The node address is
				// TomCatID plus one, padded to three digits. For example, TomCatID 4 gives address
				// "5", query "^F005" and slider "^E005{1}01".
				intTomCatId = Integer.parseInt(tomCatId);
		
				commandAddress = String.valueOf(intTomCatId + 1); 

			
				commandQueryString = "^F" + this.padLeft(commandAddress, 3/*NodeID*/);
			
				commandSliderString = "^E" + this.padLeft(commandAddress, 3/*NodeID*/) + "{1}" + "01";
			}
			else if (childName.equals(ROOM_TAG))
			{
				roomNum = this.getNodeStringValue(child.getFirstChild());
			}
			else if (childName.equals(FLOOR_TAG))
			{
				floorNum = this.getNodeStringValue(child.getFirstChild());
			}
			else if (childName.equals(ACTIVE_TAG))
			{
				// The check runs as the tag is met, so a false value returns before any record is
				// made and later children are never read. Captured below works the same way.
				String active = this.getNodeStringValue(child.getFirstChild());
				
				if (active.equalsIgnoreCase("false"))
				{
					return;
				}
			}
			else if (childName.equals(CAPTURED_TAG))
			{
				String captured = this.getNodeStringValue(child.getFirstChild());
				
				if (captured.equalsIgnoreCase("false"))
				{
					return;
				}
			}
			else if (childName.equals(DIMMER_TAG))
			{
				// Read but not used
				
				String dimmer = this.getNodeStringValue(child.getFirstChild());
			}
		}

		int commandId;
		int controlId;

		int deviceViewId;
		int deviceStatusViewId;

		// A room takes priority over a floor, and a device with neither goes to the main view
		// under the Default category. A room or floor id that was never stored counts as none.
		if (!roomNum.equals(NO_ROOM_ASSIGNED) && this.roomViewIds.containsKey(roomNum))
		{
			// The stored room name becomes roomName, which is passed as the category for every
			// command and control this device creates.
			roomName = (String)this.roomViewNames.get(roomNum);
			deviceViewId = (Integer)this.roomViewIds.get(roomNum);
			deviceStatusViewId = (Integer)this.roomStatusViewIds.get(roomNum);
		}
		else if (!floorNum.equals(NO_FLOOR_ASSIGNED) && this.floorViewIds.containsKey(floorNum))
		{
			roomName = (String)this.floorViewNames.get(floorNum);
			deviceViewId = (Integer)this.floorViewIds.get(floorNum);
			deviceStatusViewId = (Integer)this.floorStatusViewIds.get(floorNum);
		}
		else
		{
			roomName = DEFAULT_CATEGORY;
			deviceViewId = this.mainViewId;
			deviceStatusViewId = this.mainStatusViewId;
		}
		
		// A device without a name or a TomCatID creates nothing, because commandAddress and
		// commandQueryString are set only from TomCatID.
		if (!deviceName.equals(DEFAULT_STRING_VALUE)
			&& !commandAddress.equals(DEFAULT_STRING_TAG_VALUE)
			&& !commandQueryString.equals(DEFAULT_STRING_TAG_VALUE)
			&& !roomName.equals(DEFAULT_STRING_VALUE)
		)
		{
			String hexCommand;

			// Creates three buttons named Name, Name Middle and Name Bottom, each addressed by
			// node id plus a two-digit index. TomCatID 4 gives addresses 00501, 00502 and 00503,
			// with commands ^T00501 to ^T00503. Each button gets its own control, with its command
			// at position 1 and a display in the device view.
			if (deviceType.equals("0"))
			{
				for (int i = 1; i <= 3; i++)
				{
					String controlName = deviceName;
					
					switch(i)
					{
						case 1:
							controlName = deviceName;
							break;
						case 2:
							controlName = deviceName + " Middle";
							break;
						case 3:
							controlName = deviceName + " Bottom";
							break;
					}
					
					String nodeId = this.padLeft(String.valueOf(intTomCatId+1), 3);
					String buttonIndex = this.padLeft(String.valueOf(i), 2);

					String buttonAddress = nodeId + buttonIndex;
					
					hexCommand = "^T" + buttonAddress;
	
					commandId = this.createCommandRecord(
						controlName + " cmd", 
						controlName, buttonAddress, 
						RETURNS_RESPONSE_FALSE, 
						hexCommand, 
						this.getCommandCategoryId(roomName)
						);
	
					controlId = this.createControlRecord(
						controlName, 
						"sequential",
						NO_STATE_COMMAND_ID,
						this.getControlCategoryId(roomName)
						);
	
					this.createControlCommandLink(
						controlId, 
						commandId, 
						1);
	
					this.createDisplayRecord(
						controlName, 
						this.getNextSortOrderValue(deviceViewId)
						, NO_HTML_TEMPLATE
						, DEFAULT_BUTTON_FLASH_TEMPLATE
						, NO_GRAPHIC
						, NO_VIEW_ID
						, controlId
						, deviceViewId
						);
				}
				
				// This is the query command
				
				commandId = this.createCommandRecord(
					deviceName + " qry", 
					deviceName, commandAddress, 
					RETURNS_RESPONSE_TRUE, 
					commandQueryString, 
					this.getCommandCategoryId(roomName)
					);

				// The query command is both this control's state command and its link at position
				// 1. The slider command below is linked at position 2 to the same control.
				controlId = this.createControlRecord(
					deviceName, 
					"sequential",
					commandId, 
					this.getControlCategoryId(roomName)
					);

				this.createControlCommandLink(
					controlId, 
					commandId, 
					1);

				// Now create its associated slider command

				commandId = this.createCommandRecord(
						deviceName + " sld", 
						deviceName, commandAddress, 
						RETURNS_RESPONSE_FALSE, 
						commandSliderString, 
						this.getCommandCategoryId(roomName)
						);

				// The slider display that follows lives in the status view but takes its sort
				// order from the device view's counter, sharing one sequence with the device's
				// buttons. The state determiner then compares an expression such as DEV005[state]
				// with an empty state.
				this.createControlCommandLink(
					controlId, 
					commandId, 
					2);

				// Associate the control with the room status view
				
				this.createDisplayRecord(
					deviceName, 
					this.getNextSortOrderValue(deviceViewId)
					, NO_HTML_TEMPLATE
					, DEFAULT_SLIDER_FLASH_TEMPLATE
					, NO_GRAPHIC
					, NO_VIEW_ID
					, controlId
					, deviceStatusViewId
					);
				// Now determine the status of the new status control
				
				this.createStateDeterminerRecord(
					"DEV" + this.padLeft(commandAddress, 3) + "[state]"
					, COMPARATOR_EQUALS
					, NO_DETERMINER_STATE
					, NO_DETERMINER_GRAPHIC_STATE
					, controlId
					);
			}
			
			// Creates a toggle control on address node id plus "01"; TomCatID 4 gives 00501 and
			// ^T00501, shown as a button in the device view. It is followed by the same query,
			// slider and state records as type "0", which use the address built from TomCatID, not
			// the toggle address.
			if (deviceType.equals("2"))
			{
				// Toggle
	
				String nodeId = this.padLeft(String.valueOf(intTomCatId+1), 3);
				String sensorId = "01";
				String toggleAddress =  nodeId + sensorId;
	
				hexCommand = "^T" + toggleAddress ;

				commandId = this.createCommandRecord(
					deviceName + " cmd", 
					deviceName, 
					toggleAddress, 
					RETURNS_RESPONSE_FALSE, 
					hexCommand, 
					this.getCommandCategoryId(roomName)
					);

				controlId = this.createControlRecord(
					deviceName, 
					"toggle", 
					NO_STATE_COMMAND_ID, // Intended - this is a simple toggle
					this.getControlCategoryId(roomName)
					);

				this.createControlCommandLink(
					controlId, 
					commandId, 
					1);

				this.createDisplayRecord(
					deviceName, 
					this.getNextSortOrderValue(deviceViewId)
					, NO_HTML_TEMPLATE
					, DEFAULT_BUTTON_FLASH_TEMPLATE
					, NO_GRAPHIC
					, NO_VIEW_ID
					, controlId
					, deviceViewId
					);
				
				// Status
				
				commandId = this.createCommandRecord(
					deviceName + " qry", 
					deviceName, commandAddress, 
					RETURNS_RESPONSE_TRUE, 
					commandQueryString, 
					this.getCommandCategoryId(roomName)
					);

				controlId = this.createControlRecord(
					deviceName, 
					"sequential",
					commandId, 
					this.getControlCategoryId(roomName)
					);

				this.createControlCommandLink(
					controlId, 
					commandId, 
					1);

				// Now create its associated slider command

				commandId = this.createCommandRecord(
						deviceName + " sld", 
						deviceName, commandAddress, 
						RETURNS_RESPONSE_FALSE, 
						commandSliderString, 
						this.getCommandCategoryId(roomName)
						);

				this.createControlCommandLink(
					controlId, 
					commandId, 
					2);

				// Associate the control with the room status view
				
				this.createDisplayRecord(
					deviceName, 
					this.getNextSortOrderValue(deviceViewId)
					, NO_HTML_TEMPLATE
					, DEFAULT_SLIDER_FLASH_TEMPLATE
					, NO_GRAPHIC
					, NO_VIEW_ID
					, controlId
					, deviceStatusViewId
					);
				// Now determine the status of the new status control
				
				this.createStateDeterminerRecord(
					"DEV" + this.padLeft(commandAddress, 3) + "[state]"
					, COMPARATOR_EQUALS
					, NO_DETERMINER_STATE
					, NO_DETERMINER_GRAPHIC_STATE
					, controlId
					);			

			}
			// Creates the same three buttons as type "0", but no query, slider or state records.
			// commandAddress is overwritten with each button's address here, and nothing after
			// this loop reads it.
			if (deviceType.equals("4"))
			{
				for (int i = 1; i <= 3; i++)
				{
					String controlName = deviceName;
					
					switch(i)
					{
						case 1:
							controlName = deviceName;
							break;
						case 2:
							controlName = deviceName + " Middle";
							break;
						case 3:
							controlName = deviceName + " Bottom";
							break;
					}

					String nodeId = this.padLeft(String.valueOf(intTomCatId+1), 3);
					String buttonIndex = this.padLeft(String.valueOf(i), 2);

					commandAddress =  nodeId + buttonIndex;

					
					hexCommand = "^T" + commandAddress ;
	
					commandId = this.createCommandRecord(
						controlName + " cmd", 
						controlName, commandAddress, 
						RETURNS_RESPONSE_FALSE, 
						hexCommand, 
						this.getCommandCategoryId(roomName)
						);
	
					controlId = this.createControlRecord(
						controlName, 
						"sequential",
						NO_STATE_COMMAND_ID,
						this.getControlCategoryId(roomName)
						);
	
					this.createControlCommandLink(
						controlId, 
						commandId, 
						1);
	
					this.createDisplayRecord(
						controlName, 
						this.getNextSortOrderValue(deviceViewId)
						, NO_HTML_TEMPLATE
						, DEFAULT_BUTTON_FLASH_TEMPLATE
						, NO_GRAPHIC
						, NO_VIEW_ID
						, controlId
						, deviceViewId
						);
				}
			}
		}
	}
	
	/**
	 * Builds one toggle control per scene with two commands: "^C" linked at position 1 and "^D" at
	 * position 2. Both use SceneID plus one, padded to three digits, as the address; SceneID 7
	 * gives 008, ^C008 and ^D008. A scene without a SceneID keeps -1 and gets address 000, and a
	 * non-numeric SceneID throws NumberFormatException.
	 */
	private void parseScene(Node node)
	{
		int sceneId = DEFAULT_INT_TAG_VALUE;
		String sceneName = DEFAULT_STRING_TAG_VALUE;
		
		String sceneFlashTemplate = DEFAULT_VIEW_FLASH_TEMPLATE;
		String sceneHtmlTemplate = NO_HTML_TEMPLATE;
		String sceneNavigatorFlashTemplate = DEFAULT_NAVIGATOR_FLASH_TEMPLATE;
		String sceneNavigatorGraphic = NO_GRAPHIC;
		String sceneNavigatorHtmlTemplate = DEFAULT_NAVIGATOR_HTML_TEMPLATE;
		int sceneRefreshRate = DEFAULT_REFRESH_RATE;
		

		for(Node child = node.getFirstChild(); child != null; child= child.getNextSibling())
		{
			String childName = child.getNodeName();
			
			if (childName.equalsIgnoreCase(TEXT_NODE_NAME)
				|| childName.equalsIgnoreCase(COMMENT_NODE_NAME))
			{
				continue;
			}
			
			if (childName.equals(SCENE_ID_TAG))
			{
				String sceneIdValue = this.getNodeStringValue(child.getFirstChild());
				
				sceneId = Integer.parseInt(sceneIdValue);
			}
			else if (childName.equals(NAME_TAG))
			{
				sceneName = this.getNodeStringValue(child.getFirstChild());
			}
			else if (
				childName.equals(ASCII_TAG)
				|| childName.equals(NUM_LOADS_TAG)
				|| childName.equals(TP_PORT_TAG)
			)
			{
				// Known tags that are currently ignored
			}
		}

		String hexCommandAddress = this.padLeft(String.valueOf(sceneId+1), 3);
		String hexCommand = "^C" + hexCommandAddress;
		String hexAltCommand = "^D" + hexCommandAddress;
		String sceneCategory = SCENE_METAL_VIEW_NAME; 
			
		if (!hexCommandAddress.equals(DEFAULT_STRING_VALUE)
			&& !hexCommand.equals(DEFAULT_STRING_VALUE)
			&& !hexAltCommand.equals(DEFAULT_STRING_VALUE)
			&& !sceneCategory.equals(DEFAULT_STRING_VALUE)
		)
		{
			int commandId;
			int controlId;

			// The Scenes view is looked up by name for every scene. It is created, with its
			// navigator in the main view, only when absent, so the first scene creates it and
			// later scenes reuse it.
			int sceneViewId = this.getViewID(SCENE_METAL_VIEW_NAME);
			
			if (sceneViewId == NO_VIEW_ID)
			{
				// Must assign it to the main Metal view
				
				sceneViewId = this.createViewRecord(SCENE_METAL_VIEW_NAME, sceneHtmlTemplate, sceneFlashTemplate, this.theme, sceneRefreshRate);
				
				// Create navigator to scene view at Metal main level
				
				this.createDisplayRecord(
					SCENE_METAL_VIEW_NAME, 
					this.getNextSortOrderValue(sceneViewId)
					, sceneNavigatorHtmlTemplate
					, sceneNavigatorFlashTemplate
					, sceneNavigatorGraphic
					, sceneViewId
					, NO_CONTROL_ID
					, this.mainViewId
					);
			}
			
			commandId = this.createCommandRecord(
				sceneName + " cmd ^C", 
				sceneName, 
				hexCommandAddress, 
				RETURNS_RESPONSE_FALSE, 
				hexCommand, 
				this.getCommandCategoryId(sceneCategory)
				);

			int altCommandId = this.createCommandRecord(
				sceneName + " cmd ^D", 
				sceneName, 
				hexCommandAddress, 
				RETURNS_RESPONSE_FALSE, 
				hexAltCommand, 
				this.getCommandCategoryId(sceneCategory)
				);
		
			controlId = this.createControlRecord(
				sceneName, 
				"toggle", 
				NO_STATE_COMMAND_ID, // Intended - this is a simple toggle
				this.getControlCategoryId(sceneCategory)
				);

			this.createControlCommandLink(
				controlId, 
				commandId, 
				1);

			this.createControlCommandLink(
				controlId, 
				altCommandId, 
				2);
			
			this.createDisplayRecord(
				sceneName, 
				this.getNextSortOrderValue(sceneViewId)
				, NO_HTML_TEMPLATE
				, DEFAULT_BUTTON_FLASH_TEMPLATE
				, NO_GRAPHIC
				, NO_VIEW_ID
				, controlId
				, sceneViewId
				);
		}

	}
	
	/**
	 * Returns the view's current counter and stores that value plus one. A view not seen before
	 * starts at 1, so two calls for a new view return 1, then 2.
	 */
	private int getNextSortOrderValue(int viewId)
	{				
		int sortOrder = DEFAULT_SORT_ORDER;
		
		if (this.viewsSortOrders.containsKey(viewId))
		{
			sortOrder = (Integer)this.viewsSortOrders.get(viewId);
		}
		
		this.viewsSortOrders.put(viewId, sortOrder + 1);
		
		return sortOrder;
	}

	/**
	 * Left-pads with zeros to exactly size characters and cuts longer values to their first size
	 * characters. For example, ("5", 3) gives "005" and ("1234", 3) gives "123".
	 */
	private String padLeft(String value, int size) {
		if (value.length() > size)
			return value.substring(0, size);
		
		if (value.length() < size)
			return "00000000000000000000000000".substring(0, size - value.length()) + value;
		
		return value;
	}


	/**
	 * Callers pass the first child of a field element. An empty element such as <Name/> has no
	 * child, so the call gets null; the caught NullPointerException yields an empty string, which
	 * callers treat as missing.
	 */
	private String getNodeStringValue(Node node)
	{
		String value = DEFAULT_STRING_VALUE;
		
		try
		{
		   value = node.getNodeValue();
		}
		catch(NullPointerException e)
		{
			value = DEFAULT_STRING_TAG_VALUE;
		}
		
		return value;
	}
	
	/**
	 * A file that is not well-formed XML or cannot be read throws IllegalArgumentException; an id
	 * string that is not numeric throws NumberFormatException.
	 */
	public void setFileInput(File file, String uploadFileName, String hardwareDeviceIdValue, String themeValue) throws FileNotFoundException
	{
		this.uploadFileName = uploadFileName;
		
		// remove data with invalid xml characters
		File temp = this.removeDataWithInvalidXmlCharacters(file);
		
		// The DOM is built from the stripped temporary copy, not the original file. Parser
		// configuration failures are only logged, so input keeps its earlier value.
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			this.input = docBuilder.parse(temp);
		} catch (ParserConfigurationException e) {
			log.debug(e.toString());
		} catch (FactoryConfigurationError e) {
			log.debug(e.toString());
		} catch (SAXException e) {
			log.debug(e.toString());
			throw new IllegalArgumentException(e.toString(), e);
		} catch (IOException e) {
			log.debug(e.toString());
			throw new IllegalArgumentException(e.toString(), e);
		}
		
		// An empty hardware id or theme leaves the value inherited from Parser in place.
		if (hardwareDeviceIdValue.length() != 0)
		{
			this.hardwareDeviceId = Integer.parseInt(hardwareDeviceIdValue);
		}
		
		if (themeValue.length() != 0)
		{
			this.theme = themeValue;
		}
		
	}
	
	// Copies the file to a temp file, blanking out elements whose content may hold invalid xml characters
	private File removeDataWithInvalidXmlCharacters(File file) throws FileNotFoundException {
		File temp = null;
		// The copy is deleted when the JVM exits. Both files are read and written line by line
		// with the platform default charset.
		try {
			temp = File.createTempFile("starlite_temp", ".tmp");
			temp.deleteOnExit();
		} catch (IOException e) {
			log.debug(e.toString());
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp)));
		
		try {
			String line = "";
			while ((line = reader.readLine()) != null) {
				String trimmedLine = line.trim();
				// All five checks compare against the same original trimmed line, so at most one
				// of them matches. Only an element that begins its line is caught.
				line = trimInvalidXml(line, trimmedLine, reader, "LocalIP");
				line = trimInvalidXml(line, trimmedLine, reader, "NetworkMask");
				line = trimInvalidXml(line, trimmedLine, reader, "Hostname");
				line = trimInvalidXml(line, trimmedLine, reader, "DefaultGateway");
				line = trimInvalidXml(line, trimmedLine, reader, "ASCII");
				
				writer.write(line);
				writer.newLine();
			}
			
			
			
			reader.close();
			writer.close();
		} catch (IOException e) {
			log.debug(e.toString());
		}
		return temp;
	}

	
	/**
	 * When the trimmed line starts with the opening tag, it reads ahead until a line contains the
	 * closing tag and returns just the empty element. The content and every line consumed are
	 * dropped from the copy; for example, <ASCII>, a text line and </ASCII> on three lines become
	 * the single line <ASCII></ASCII>. Other lines come back unchanged.
	 */
	private String trimInvalidXml(String line, String trimmedLine, BufferedReader reader, String elementName) throws IOException {
		String openElement = "<" + elementName + ">";
		String closeElement = "</" + elementName + ">";
		
		if (trimmedLine.startsWith(openElement)) {
			int charIndex = trimmedLine.indexOf(closeElement);
			while (charIndex == -1) {
				trimmedLine = reader.readLine().trim();
				charIndex = trimmedLine.indexOf(closeElement);
			}	

			return openElement + closeElement;
		}
		
		return line;
	}
}
