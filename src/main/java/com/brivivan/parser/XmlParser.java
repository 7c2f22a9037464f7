/*
 * Reads an XML description of views, controls, commands and state determiners and turns it into
 * records by calling the create*Record methods, tying them together with the ids those calls
 * return. setFileInput must run first: it builds the DOM document and sets the hardware device id
 * and theme. parse then walks the root's children in a fixed order: CategoryName, Views, Controls,
 * Commands, Determiners. The shared ids map turns each XML id string in the file into the returned
 * record id, so a later section can refer to items created by an earlier one.
 */
package com.brivivan.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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

/**
 * The fields hardwareDeviceId and theme, and the record-creating methods, are not declared in this
 * class, so they come from the Parser superclass; parse reads hardwareDeviceId and setFileInput
 * writes both fields.
 */
public class XmlParser extends Parser implements BrivivanParser
{

   /**
    * Each DEFAULT_ constant is both the starting value of a local and a sentinel: after a child
    * loop, a value still equal to its default means the tag was absent, and the record-creation
    * checks compare against these constants with equalsIgnoreCase.
    */
   private static final String DEFAULT_COMMAND_ADDRESS = "";
   private static final String DEFAULT_COMMAND_DESCRIPTION = "";
   private static final String DEFAULT_COMMAND_NAME = "";
   private static final boolean DEFAULT_COMMAND_RETURNS_RESPONSE = false;
   private static final String DEFAULT_COMMAND_STRING = "";
   private static final int DEFAULT_CONTROL_ID = -1;
   private static final String DEFAULT_CONTROL_NAME = "";
   private static final String DEFAULT_CONTROL_TYPE = "";

   /**
    * XML-id defaults are the string "-1", so an unresolved or missing id reference can be told
    * apart from a resolved one by comparing against these constants.
    */
   private static final String DEFAULT_CONTROL_XML_ID = "-1";
   private static final String DEFAULT_DETERMINER_COMPARATOR = "";
   /**
    * Used as the conversion type when a Determiner has no ConversionType tag; it is passed on
    * unchanged to createStateDeterminerRecord.
    */
   private static final int DEFAULT_DETERMINER_CONVERSION_TYPE = 4;
   /**
    * Kept as an Integer because parseDeterminers replaces it with Integer.valueOf of the mapped id
    * and later unboxes it with intValue.
    */
   private static final Integer DEFAULT_DETERMINER_EXECUTE_CONTROL_ID = 0;
   private static final String DEFAULT_DETERMINER_EXECUTE_CONTROL_XML_ID = "-1";

   private static final String DEFAULT_DETERMINER_GRAPHIC_STATE = "";
   private static final String DEFAULT_DETERMINER_EXPECTED_RESPONSE = "";
   private static final String DEFAULT_DETERMINER_STATE = "";
   private static final String DEFAULT_GRAPHIC_FILENAME = "";
   /**
    * Refresh rate given to createViewRecord when a View has no RefreshRate tag.
    */
   private static final int DEFAULT_REFRESH_RATE = 10;
   /**
    * A sort order still equal to this value after reading an OnView means no display record is
    * created for that placement; OnControl links do not check it.
    */
   private static final int DEFAULT_SORT_ORDER = 0;
   private static final String DEFAULT_STRING_TAG_VALUE = "";
   private static final int DEFAULT_TARGET_VIEW_ID = -1;
   private static final String DEFAULT_TARGET_VIEW_XML_ID = "-1";
   private static final String PARSER_NAME = "XmlParser";
   /**
    * Template name used for views, control placements and navigators that give no XMLTemplate tag.
    */
   private static final String DEFAULT_VIEW_XML_TEMPLATE = "view_Dynamic";
   private static final int DEFAULT_VIEW_ID = 0;
   private static final String DEFAULT_VIEW_NAME = "";
   private static final String DEFAULT_VIEW_NAVIGATOR_NAME = "";
   private static final String DEFAULT_VIEW_XML_ID = "-1";
   private static final String DEFAULT_XML_ID = "-1";
   private static final String DEFAULT_THEME = "DefaultTheme";
   /**
    * Passed as the control id when a view navigator creates a display record, because that record
    * belongs to a view, not a control.
    */
   private static final int NO_CONTROL_ID = 0;
   private static final int NO_STATE_COMMAND_ID = -1;
   /**
    * Tag names below are matched with equalsIgnoreCase, so "name" and "NAME" both match NAME_TAG.
    */
   private static final String ADDRESS_TAG = "Address";
   private static final String CATEGORY_NAME_TAG = "CategoryName";
   private static final String COMMAND_STRING_TAG = "CommandString";
   private static final String COMMAND_TAG = "Command";
   private static final String COMMANDS_TAG = "Commands";
   /**
    * DOM reports comment nodes under this name; every child loop skips them.
    */
   private static final String COMMENT_NODE_NAME = "#comment";
   private static final String COMPARATOR_TAG = "Comparator";
   private static final String CONTROL_TAG = "Control";
   private static final String CONTROLS_TAG = "Controls";
   private static final String CONTROL_XML_ID_TAG = "ControlXmlId";
   private static final String CONVERSION_TYPE_TAG = "ConversionType";
   private static final String DEFAULT_GRAPHIC_TAG = "DefaultGraphic";
   private static final String DESCRIPTION_TAG = "Description";
   private static final String DETERMINER_TAG = "Determiner";
   private static final String DETERMINERS_TAG = "Determiners";
   private static final String EXPECTED_RESPONSE_TAG = "ExpectedResponse";
   private static final String EXECUTE_CONTROL_XML_ID_TAG = "ExecuteControlXmlId";
   private static final String XML_TEMPLATE_TAG = "XMLTemplate";
   private static final String GRAPHIC_STATE_TAG = "GraphicState";
   private static final String NAME_TAG = "Name";
   private static final String ON_CONTROL_TAG = "OnControl";
   private static final String ON_VIEW_TAG = "OnView";
   private static final String REFRESH_RATE_TAG = "RefreshRate";
   private static final String RETURNS_RESPONSE_TAG = "ReturnsResponse";
   private static final String SORT_ORDER_TAG = "SortOrder";
   private static final String STATE_COMMAND_TAG = "StateCommand";
   private static final String STATE_TAG = "State";
   private static final String TARGET_VIEW_XML_ID_TAG = "TargetViewXmlId";
   /**
    * DOM reports whitespace and text between elements under this name; child loops skip these
    * nodes rather than treating them as unknown tags.
    */
   private static final String TEXT_NODE_NAME = "#text";
   private static final String TYPE_TAG = "Type";
   private static final String VIEW_NAVIGATOR_TAG = "ViewNavigator";
   private static final String VIEW_XML_ID_TAG = "ViewXmlId";
   private static final String VIEW_TAG = "View";
   private static final String VIEWS_TAG = "Views";

   /**
    * Returns the text of a node, normally the text child of an element; a null node throws inside
    * the try and yields DEFAULT_STRING_TAG_VALUE instead, so an empty element such as <Name/>
    * gives the default rather than an exception.
    */
   public String getNodeStringValue(Node n)
   {
      // Starts at the default so the return value is defined even when getNodeValue is never
      // reached.
      String value = DEFAULT_STRING_TAG_VALUE;
      try
      {
         // Only this call can throw here, and it throws only when n is null.
         value = n.getNodeValue();
      }
      catch (NullPointerException npe)
      {
      }

      return value;
   }

   /**
    * Shared by all instances; errors about malformed input go both here and to standard output.
    */
   private static Logger log = Logger.getLogger(XmlParser.class);

   /**
    * Set by setFileInput; parse dereferences it, so setFileInput must succeed before parse is
    * called.
    */
   private Document input = null;

   /**
    * Stored by setFileInput and passed to setUploadKey at the start of parse.
    */
   private String uploadFileName = "";
   /**
    * Category passed to getCommandCategoryId and getControlCategoryId; stays PARSER_NAME unless
    * the root has a CategoryName child.
    */
   private String currentCategory = PARSER_NAME;

   /**
    * Maps an XML id string from the file to the created record id stored as a String, for example
    * "v1" to "7"; values are cast back and parsed on lookup. Views and controls add entries; every
    * later lookup reads them.
    */
   private Map ids = new HashMap();

   /**
    * Command-line entry point; up to four positional arguments replace the input path, upload
    * name, client id and theme, in that order, and any further arguments are ignored.
    */
   public static void main(String[] args) throws Exception
   {
      String inFile = "Brivivan2/tests/ThirdPartyXML/SampleMFG.xml";
      String uploadFileName = "SampleMFG.xml";
      String clientId = "1234";
      String theme = "DefaultTheme";

      // The switch on the index maps position to meaning, so passing only two arguments overrides
      // the path and upload name and keeps the built-in client id and theme.
      for (int x = 0; x < args.length; x++)
      {
         switch (x)
         {
            case 0:
               inFile = args[x];
               break;
            case 1:
               uploadFileName = args[x];
               break;
            case 2:
               clientId = args[x];
               break;
            case 3:
               theme = args[x];
               break;
         }
      }

      // The client id must parse as an integer inside setFileInput, or this throws
      // NumberFormatException.
      File file = new File(inFile);
      XmlParser parser = new XmlParser();
      parser.setFileInput(file, uploadFileName, clientId, theme);

      // Runs the whole import against the document loaded just above.
      parser.parse();
   }

   /*
    * (non-Javadoc)
    * @see com.brivivan.parser.BrivivanParser#parse()
    */
   @Override
   public void parse()
   {
      // A negative hardwareDeviceId means setFileInput did not set one, so nothing is parsed and
      // only an error is logged.
      if (hardwareDeviceId < 0)
      {
         log.error("No hardware device specified.");
      }
      else
      {
         // Called before any record is created, with the parser name and the uploaded file name.
         setUploadKey(PARSER_NAME, uploadFileName);

         Node n;
         Node root;

         // Only direct children of the root element are examined; sections nested deeper are not
         // found.
         root = input.getDocumentElement();

         // Category is read first because controls and commands need it for their category ids; if
         // several CategoryName children exist, the last one wins.
         for (n = root.getFirstChild(); n != null; n = n.getNextSibling())
         {
            if (n.getNodeName().equalsIgnoreCase(CATEGORY_NAME_TAG))
            {
               try
               {
                  // An empty CategoryName element gives the default string value through
                  // getNodeStringValue rather than throwing.
                  currentCategory =
                     this.getNodeStringValue(n.getFirstChild());
               }
               catch (NullPointerException npe)
               {
               }
            }
         }

         // Views come before controls because each Control's OnView refers to a view by its XML id
         // through the ids map.
         for (n = root.getFirstChild(); n != null; n = n.getNextSibling())
         {
            if (n.getNodeName().equalsIgnoreCase(VIEWS_TAG))
            {
               parseViews(n);
            }
         }

         // Controls come before commands and determiners because both look up control XML ids in
         // ids.
         for (n = root.getFirstChild(); n != null; n = n.getNextSibling())
         {
            if (n.getNodeName().equalsIgnoreCase(CONTROLS_TAG))
            {
               parseControls(n);
            }
         }

         // Commands are linked to controls already recorded in ids during the controls pass.
         for (n = root.getFirstChild(); n != null; n = n.getNextSibling())
         {
            if (n.getNodeName().equalsIgnoreCase(COMMANDS_TAG))
            {
               parseCommands(n);
            }
         }

         // Determiners run last; both their ExecuteControlXmlId and their OnControl references
         // need control ids already in ids.
         for (n = root.getFirstChild(); n != null; n = n.getNextSibling())
         {
            if (n.getNodeName().equalsIgnoreCase(DETERMINERS_TAG))
            {
               parseDeterminers(n);
            }
         }
      }
   }

   /**
    * Makes two passes over the View children of a Views element. The first creates one view record
    * per view with a ViewXmlId and stores its id in ids; the second resolves each view's id again
    * and then parses its ViewNavigator children. Because of this, a navigator can target a view
    * defined later in the same Views element.
    */
   public void parseViews(Node n)
   {
      // First pass starts here; its only output is view records and their ids entries.
      Node viewsChild = n.getFirstChild();

      while (viewsChild != null)
      {
         if (viewsChild.getNodeName().equalsIgnoreCase(VIEW_TAG))
         {
            Node viewChild = viewsChild.getFirstChild();

            // Defaults are reset for each View so values never carry over from the previous view.
            String name = DEFAULT_VIEW_NAME;
            String xmlId = DEFAULT_VIEW_XML_ID;
            String xmlTemplate = DEFAULT_VIEW_XML_TEMPLATE;
            int refreshRate = DEFAULT_REFRESH_RATE;
            int id = DEFAULT_VIEW_ID;

            while (viewChild != null)
            {
               String viewChildNodeName = viewChild.getNodeName();

               // Ignore new-line characters between tags.
               if (viewChildNodeName.equalsIgnoreCase(TEXT_NODE_NAME)
                  || viewChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
               {
                  // Do nothing.
               }
               else if (viewChildNodeName.equalsIgnoreCase(NAME_TAG))
               {
                  // Name is read but only used for the record; it does not decide whether a record
                  // is made.
                  name = getNodeStringValue(viewChild.getFirstChild());
               }
               else if (viewChildNodeName
                  .equalsIgnoreCase(VIEW_XML_ID_TAG))
               {
                  // The XML id decides whether this view gets a record; see the check after the
                  // loop.
                  xmlId = getNodeStringValue(viewChild.getFirstChild());
               }
               else if (viewChildNodeName
                  .equalsIgnoreCase(XML_TEMPLATE_TAG))
               {
                  // Replaces DEFAULT_VIEW_XML_TEMPLATE when the View gives its own template.
                  xmlTemplate =
                     this
                        .getNodeStringValue(viewChild.getFirstChild());
               }
               else if (viewChildNodeName
                  .equalsIgnoreCase(REFRESH_RATE_TAG))
               {
                  // Parsed directly, so an empty RefreshRate element or non-numeric text throws
                  // and stops the whole parse.
                  refreshRate =
                     Integer.parseInt(viewChild.getFirstChild()
                        .getNodeValue());
               }
               else if (viewChildNodeName
                  .equalsIgnoreCase(VIEW_NAVIGATOR_TAG))
               {
                  // Ignore view navigators the first time through.
               }
               else
               {
                  // An unknown child stops reading this view's remaining children; values already
                  // read are still used.
                  System.out
                     .println("File not formatted properly. "
                        + viewChildNodeName
                        + " is an unrecoqnized XML tag.");
                  log.error("File not formatted properly. "
                     + viewChildNodeName
                     + " is an unrecoqnized XML tag.");
                  // Leaves the child loop; the view may still be created below from what was read
                  // so far.
                  break;
               }

               // Advancing after each child keeps the text and comment nodes between tags from
               // being seen as unknown tags.
               viewChild = viewChild.getNextSibling();
            }

            // A view is created only if it has a ViewXmlId differing from the default, since it is
            // otherwise unreachable by reference.
            if (!xmlId.equalsIgnoreCase(DEFAULT_XML_ID))
            {
               // The view's theme is the field set by setFileInput; every view here starts with
               // the default navigator name.
               int viewId =
                  createViewRecord(name, DEFAULT_VIEW_NAVIGATOR_NAME,
                     xmlTemplate, theme, refreshRate);

               // Records the mapping, for example XML id "v1" with returned id 7 stores "v1" to
               // "7" for later lookups.
               ids.put(xmlId, String.valueOf(viewId));
            }
         }

         viewsChild = viewsChild.getNextSibling();
      } // while (viewsChild != null)

      // Second pass; every view record now exists, so navigator targets can be resolved regardless
      // of order.
      viewsChild = n.getFirstChild();

      while (viewsChild != null)
      {
         if (viewsChild.getNodeName().equalsIgnoreCase(VIEW_TAG))
         {
            Node viewChild = viewsChild.getFirstChild();

            // Reset per View so an earlier view's id is never reused.
            String viewXmlId = DEFAULT_VIEW_XML_ID;
            // Zero means the id could not be resolved; navigators are then skipped for this view.
            int viewId = 0;

            while (viewChild != null)
            {
               String viewChildNodeName = viewChild.getNodeName();

               // Ignore new-line characters between tags.
               if (viewChildNodeName.equalsIgnoreCase(TEXT_NODE_NAME)
                  || viewChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
               {
                  // Do nothing.
               }
               else if (viewChildNodeName.equalsIgnoreCase(NAME_TAG))
               {
                  // Ignore name the second time through.
               }
               else if (viewChildNodeName
                  .equalsIgnoreCase(XML_TEMPLATE_TAG))
               {
                  // Ignore xmlTemplate the second time through.
               }
               else if (viewChildNodeName
                  .equalsIgnoreCase(REFRESH_RATE_TAG))
               {
                  // Ignore refreshRate the second time through.
               }
               else if (viewChildNodeName
                  .equalsIgnoreCase(VIEW_XML_ID_TAG))
               {
                  // The view's own XML id is looked up again rather than carried over from the
                  // first pass.
                  viewXmlId = getNodeStringValue(viewChild.getFirstChild());

                  // An id missing from the map, for example a view whose ViewXmlId was the
                  // default, leaves viewId at 0.
                  if (ids.containsKey(viewXmlId))
                  {
                     // Turns the stored String back into an int; for "v1" mapped to "7" this gives
                     // 7.
                     viewId =
                        Integer.parseInt((String) ids.get(viewXmlId));
                  }
               }
               else if (viewChildNodeName
                  .equalsIgnoreCase(VIEW_NAVIGATOR_TAG))
               {
                  // View navigators are parsed once the view id is known.
               }
               else
               {
                  // Same unknown-tag handling as the first pass, so both passes stop at the same
                  // child.
                  System.out
                     .println("File not formatted properly. "
                        + viewChildNodeName
                        + " is an unrecoqnized XML tag.");
                  log.error("File not formatted properly. "
                     + viewChildNodeName
                     + " is an unrecoqnized XML tag.");
                  // Stopping here may leave viewId at 0 if ViewXmlId comes after the unknown tag,
                  // in which case no navigators are parsed.
                  break;
               }

               viewChild = viewChild.getNextSibling();
            }

            // Navigators need the owning view's id, so they are parsed only once it is known.
            if (viewId != 0)
            {
               // A third walk over the same View's children collects only ViewNavigator elements.
               viewChild = viewsChild.getFirstChild();

               while (viewChild != null)
               {
                  if (viewChild.getNodeName()
                     .equalsIgnoreCase(VIEW_NAVIGATOR_TAG))
                  {
                     // Each navigator gets the resolved id of the view it sits on, for example 7.
                     parseViewNavigator(viewChild, viewId);
                  }

                  viewChild = viewChild.getNextSibling();
               }
            }
         }

         viewsChild = viewsChild.getNextSibling();
      }
   }

   /**
    * For each Control, the first walk reads name, XML id, type and an optional StateCommand,
    * creating that command first so its id can be stored on the control. If name, XML id and type
    * all differ from their defaults, the control record is created and its id stored in ids. A
    * second walk then creates a display record for each OnView whose view resolves.
    */
   public void parseControls(Node n)
   {
      Node controlsChild = n.getFirstChild();

      while (controlsChild != null)
      {
         if (controlsChild.getNodeName().equalsIgnoreCase(CONTROL_TAG))
         {
            // Per-control defaults are reset for each Control element.
            Node controlChild = controlsChild.getFirstChild();
            String name = DEFAULT_CONTROL_NAME;

            String controlXmlId = DEFAULT_CONTROL_XML_ID;
            String type = DEFAULT_CONTROL_TYPE;
            // Stays NO_CONTROL_ID until the control record is created below.
            int id = NO_CONTROL_ID;
            // Stays NO_STATE_COMMAND_ID unless a StateCommand with name and command string creates
            // a command record.
            int stateCommandId = NO_STATE_COMMAND_ID;

            while (controlChild != null)
            {
               String controlChildNodeName = controlChild.getNodeName();

               // Ignore new-line characters between tags.
               if (controlChildNodeName.equalsIgnoreCase(TEXT_NODE_NAME)
                  || controlChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
               {
                  // Do nothing.
               }
               else if (controlChildNodeName.equalsIgnoreCase(NAME_TAG))
               {
                  name = getNodeStringValue(controlChild
                     .getFirstChild());
               }
               else if (controlChildNodeName
                  .equalsIgnoreCase(CONTROL_XML_ID_TAG))
               {
                  controlXmlId = getNodeStringValue(controlChild.getFirstChild());
               }
               else if (controlChildNodeName.equalsIgnoreCase(TYPE_TAG))
               {
                  type = this.getNodeStringValue(controlChild.getFirstChild());
               }
               else if (controlChildNodeName
                  .equalsIgnoreCase(STATE_COMMAND_TAG))
               {
                  // The StateCommand child holds a full command definition nested inside the
                  // control.
                  Node stateCommandChild = controlChild.getFirstChild();

                  String stateCommandName = DEFAULT_COMMAND_NAME;
                  String stateCommandDescription = DEFAULT_COMMAND_DESCRIPTION;
                  String stateCommandAddress = DEFAULT_COMMAND_ADDRESS;
                  String stateCommandCommandString = DEFAULT_COMMAND_STRING;
                  boolean returnsResponse = DEFAULT_COMMAND_RETURNS_RESPONSE;

                  // Unlike most loops here, unknown tags inside StateCommand are reported but do
                  // not stop reading.
                  while (stateCommandChild != null)
                  {
                     String stateCommandChildNodeName =
                        stateCommandChild.getNodeName();

                     if (stateCommandChildNodeName.equalsIgnoreCase(TEXT_NODE_NAME)
                        || stateCommandChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
                     {
                        // Do nothing.
                     }
                     else if (stateCommandChildNodeName
                        .equalsIgnoreCase(NAME_TAG))
                     {
                        stateCommandName = this.getNodeStringValue(
                           stateCommandChild.getFirstChild());
                     }
                     else if (stateCommandChildNodeName
                        .equalsIgnoreCase(DESCRIPTION_TAG))
                     {
                        stateCommandDescription = this.getNodeStringValue(
                           stateCommandChild.getFirstChild());
                     }
                     else if (stateCommandChildNodeName
                        .equalsIgnoreCase(ADDRESS_TAG))
                     {
                        stateCommandAddress =
                           this.getNodeStringValue(stateCommandChild
                              .getFirstChild());
                     }
                     else if (stateCommandChildNodeName
                        .equalsIgnoreCase(COMMAND_STRING_TAG))
                     {
                        stateCommandCommandString =
                           this.getNodeStringValue(stateCommandChild
                              .getFirstChild());
                     }
                     else if (stateCommandChildNodeName
                        .equalsIgnoreCase(RETURNS_RESPONSE_TAG))
                     {
                        String returnsResponseText = this.getNodeStringValue(
                              stateCommandChild.getFirstChild());
                        // Boolean.valueOf is true only for "true" in any case, so "TRUE" gives
                        // true and "yes" or the default string gives false.
                        returnsResponse = Boolean.valueOf(returnsResponseText).booleanValue();
                     }
                     else
                     {
                        // Reported only; the loop continues with the next sibling.
                        System.out.println("File not formatted properly. "
                           + stateCommandChildNodeName
                           + " is an unrecoqnized XML tag.");
                        log.error("File not formatted properly. "
                           + stateCommandChildNodeName
                           + " is an unrecoqnized XML tag.");
                     }

                     stateCommandChild = stateCommandChild.getNextSibling();
                  }

                  // A state command record is created only when both its name and command string
                  // differ from their defaults.
                  if (!stateCommandName.equalsIgnoreCase(DEFAULT_COMMAND_NAME)
                     && !stateCommandCommandString.equalsIgnoreCase(
                     DEFAULT_COMMAND_STRING))
                  {
                     // The category id comes from the category read at the start of parse.
                     int categoryId =
                        getCommandCategoryId(currentCategory);
                     // The returned id becomes the control's state command id passed to
                     // createControlRecord.
                     stateCommandId =
                        createCommandRecord(stateCommandName,
                           stateCommandDescription, stateCommandAddress,
                           returnsResponse, stateCommandCommandString,
                           categoryId);
                  }
               }
               else if (controlChildNodeName
                  .equalsIgnoreCase(ON_VIEW_TAG))
               {
                  // Ignore controls on views the first time through.
               }
               else
               {
                  // Unknown control children are reported, but reading continues, unlike the view
                  // and command loops.
                  System.out.println("File not formatted properly. "
                     + controlChildNodeName
                     + " is an unrecoqnized XML tag.");
                  log.error("File not formatted properly. "
                     + controlChildNodeName
                     + " is an unrecoqnized XML tag.");
               }

               controlChild = controlChild.getNextSibling();
            } // while (controlChild != null)

            // All three of name, XML id and type must differ from their defaults, or the control,
            // its ids entry and its OnView displays are all skipped.
            if (!name.equalsIgnoreCase(DEFAULT_CONTROL_NAME)
               && !controlXmlId.equalsIgnoreCase(DEFAULT_CONTROL_XML_ID)
               && !type.equalsIgnoreCase(DEFAULT_CONTROL_TYPE))
            {
               // Logs control details at error level on every created control.
               log.error("******controlName:" + name + " ControlType: " + type + " stateCommandID: " + stateCommandId);
               // Control categories are looked up separately from command categories, both from
               // currentCategory.
               int categoryId = getControlCategoryId(currentCategory);
               // Receives the state command id, or NO_STATE_COMMAND_ID when none was created.
               id =
                  createControlRecord(name, type, stateCommandId,
                     categoryId);

               // Stores the control id so commands and determiners can refer to this control by
               // its XML id.
               ids.put(controlXmlId, String.valueOf(id));

               // Second walk over the same Control's children; only OnView elements are processed.
               controlChild = controlsChild.getFirstChild();

               // These locals are set from OnView children and then passed to createDisplayRecord.
               String viewXmlId = DEFAULT_VIEW_XML_ID;
               int viewId = 0;
               int sortOrder = DEFAULT_SORT_ORDER;
               String xmlTemplate = DEFAULT_VIEW_XML_TEMPLATE;
               String defaultGraphic = DEFAULT_GRAPHIC_FILENAME;

               // Each OnView child places this control on one view.
               while (controlChild != null) {
                  String controlChildNodeName = controlChild.getNodeName();

                  // Only the views a control is placed on matter the second time through.
                  if (controlChildNodeName.equalsIgnoreCase(ON_VIEW_TAG))
                  {
                     // The OnView children name the view and give sort order, template and default
                     // graphic.
                     Node onViewChild = controlChild.getFirstChild();

                     while (onViewChild != null)
                     {
                        String onViewChildNodeName = onViewChild.getNodeName();

                        // Ignore new-line characters between tags.
                        if (onViewChildNodeName
                           .equalsIgnoreCase(TEXT_NODE_NAME)
                           || onViewChildNodeName
                              .equalsIgnoreCase(COMMENT_NODE_NAME))
                        {
                           // Do nothing.
                        }
                        else if (onViewChildNodeName
                           .equalsIgnoreCase(VIEW_XML_ID_TAG))
                        {
                           viewXmlId =
                              getNodeStringValue(onViewChild.getFirstChild());

                           // An empty ViewXmlId leaves viewXmlId unchanged without reporting.
                           if (viewXmlId.length() != 0)
                           {
                              // The view must already be in ids from parseViews; otherwise it is
                              // reported and treated as unresolved.
                              if (ids.containsKey(viewXmlId))
                              {
                                 viewId =
                                    Integer
                                       .parseInt((String) ids.get(viewXmlId));
                              }
                              else
                              {
                                 System.out
                                    .println("File not formatted properly. '"
                                       + viewXmlId + "' is not a recoqnized XML ID in this file.");
                                 log.error(
                                    "File not formatted properly. '"
                                       + viewXmlId + "' is not a recoqnized XML ID in this file.");
                                 // Resetting to the default makes the check after this loop skip
                                 // the display record.
                                 viewXmlId = DEFAULT_VIEW_XML_ID;
                              }
                           }
                        }
                        else if (onViewChildNodeName
                           .equalsIgnoreCase(SORT_ORDER_TAG))
                        {
                           // Parsed directly; an empty SortOrder element or non-numeric text
                           // throws and stops the parse.
                           sortOrder =
                              Integer.parseInt(onViewChild
                                 .getFirstChild().getNodeValue());
                        }
                        else if (onViewChildNodeName
                              .equalsIgnoreCase(XML_TEMPLATE_TAG))
                        {
                           xmlTemplate = this.getNodeStringValue(
                                 onViewChild.getFirstChild());
                        }
                        else if (onViewChildNodeName
                              .equalsIgnoreCase(DEFAULT_GRAPHIC_TAG))
                        {
                           defaultGraphic = this.getNodeStringValue(
                                 onViewChild.getFirstChild());
                        }
                        else
                        {
                           System.out.println("File not formatted properly. "
                              + onViewChildNodeName
                              + " is an unrecoqnized XML tag.");
                           log.error("File not formatted properly. "
                              + onViewChildNodeName
                              + " is an unrecoqnized XML tag.");
                           // Stops reading this OnView; values read before the unknown tag are
                           // still used in the check below.
                           break;
                        }

                        onViewChild = onViewChild.getNextSibling();
                     }

                     // Needs a resolved view and a sort order differing from DEFAULT_SORT_ORDER;
                     // for example view "v1" as 7 with SortOrder 2 creates a display record, while
                     // SortOrder 0 creates none.
                     if (!viewXmlId.equalsIgnoreCase(DEFAULT_VIEW_XML_ID)
                        && sortOrder != DEFAULT_SORT_ORDER)
                     {
                        // The target view id is 0 here because a control display does not
                        // navigate; the control id and the resolved view id tie the display to
                        // both.
                        createDisplayRecord(name, sortOrder,
                           DEFAULT_VIEW_NAVIGATOR_NAME, xmlTemplate,
                           defaultGraphic, 0, id,
                           viewId);
                     }
                  }

                  // Keeps scanning so a control placed on several views gets one display record
                  // per OnView.
                  controlChild = controlChild.getNextSibling();
               } // while (controlChild != null)
            } // if (!name.equalsIgnoreCase(DEFAULT_CONTROL_NAME)
         }

         controlsChild = controlsChild.getNextSibling();
      }
   }

   /**
    * For each Command, the first walk reads name, description, address, command string and
    * response flag; if name and command string differ from their defaults, the command record is
    * created. A second walk then links the command to each control named in an OnControl child,
    * with that link's sort order.
    */
   public void parseCommands(Node n)
   {
      Node commandsChild = n.getFirstChild();

      while (commandsChild != null)
      {
         if (commandsChild.getNodeName().equalsIgnoreCase(COMMAND_TAG))
         {
            Node commandChild = commandsChild.getFirstChild();
            String name = DEFAULT_COMMAND_NAME;
            String description = DEFAULT_COMMAND_DESCRIPTION;
            String address = DEFAULT_COMMAND_ADDRESS;
            String commandString = DEFAULT_COMMAND_STRING;
            // Stays false unless a ReturnsResponse tag holds "true" in any case.
            boolean returnsResponse = DEFAULT_COMMAND_RETURNS_RESPONSE;

            while (commandChild != null)
            {
               String commandChildNodeName =
                  commandChild.getNodeName();

               // Ignore new-line characters between tags.
               if (commandChildNodeName.equalsIgnoreCase(TEXT_NODE_NAME)
                  || commandChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
               {
                  // Do nothing.
               }
               else if (commandChildNodeName
                  .equalsIgnoreCase(NAME_TAG))
               {
                  name = getNodeStringValue(commandChild.getFirstChild());
               }
               else if (commandChildNodeName
                  .equalsIgnoreCase(DESCRIPTION_TAG))
               {
                  description =
                     getNodeStringValue(commandChild.getFirstChild());
               }
               else if (commandChildNodeName
                  .equalsIgnoreCase(ADDRESS_TAG))
               {
                  address =
                     getNodeStringValue(commandChild.getFirstChild());
               }
               else if (commandChildNodeName
                  .equalsIgnoreCase(COMMAND_STRING_TAG))
               {
                  commandString =
                     this.getNodeStringValue(commandChild.getFirstChild());
               }
               else if (commandChildNodeName
                  .equalsIgnoreCase(RETURNS_RESPONSE_TAG))
               {
                  String returnsResponseText = this.getNodeStringValue(commandChild.getFirstChild());
                  returnsResponse = Boolean.valueOf(returnsResponseText).booleanValue();
               }
               else if (commandChildNodeName
                  .equalsIgnoreCase(ON_CONTROL_TAG))
               {
                  // Ignore commands on controls the first time through.
               }
               else
               {
                  System.out.println("File not formatted properly. "
                     + commandChildNodeName
                     + " is an unrecoqnized XML tag.");
                  log.error("File not formatted properly. "
                     + commandChildNodeName
                     + " is an unrecoqnized XML tag.");
                  break;
               }

               commandChild = commandChild.getNextSibling();
            } // while (commandChild != null)

            // A command with no name or no command string is skipped entirely, including its
            // control links.
            if (!name.equalsIgnoreCase(DEFAULT_COMMAND_NAME)
               && !commandString.equalsIgnoreCase(DEFAULT_COMMAND_STRING))
            {
               // Category comes from currentCategory, set at the start of parse.
               int categoryId =
                  getCommandCategoryId(currentCategory);
               // The returned id is used for every control link this command makes below.
               int commandId =
                  createCommandRecord(name, description, address,
                     returnsResponse, commandString, categoryId);

               // Second walk over the same Command; only OnControl elements are processed.
               commandChild = commandsChild.getFirstChild();

               // These locals are set by each OnControl and then passed to
               // createControlCommandLink.
               String controlXmlId = DEFAULT_CONTROL_XML_ID;
               int sortOrder = DEFAULT_SORT_ORDER;
               int controlId = DEFAULT_CONTROL_ID;

               while (commandChild != null)
               {
                  String commandChildNodeName =
                     commandChild.getNodeName();

                  // Only the controls a command is linked to matter the second time through.
                  if (commandChildNodeName
                     .equalsIgnoreCase(ON_CONTROL_TAG))
                  {
                     Node onControlChild = commandChild.getFirstChild();

                     while (onControlChild != null)
                     {
                        String onControlChildNodeName =
                           onControlChild.getNodeName();

                        // Ignore new-line characters between tags.
                        if (onControlChildNodeName
                           .equalsIgnoreCase(TEXT_NODE_NAME) || onControlChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
                        {
                           // Do nothing.
                        }
                        else if (onControlChildNodeName
                           .equalsIgnoreCase(CONTROL_XML_ID_TAG))
                        {
                           controlXmlId =
                              getNodeStringValue(onControlChild.getFirstChild());

                           // The control must have been recorded in ids during the controls pass;
                           // otherwise no link is made.
                           if (ids.containsKey(controlXmlId))
                           {
                              controlId =
                                 Integer.parseInt((String) ids
                                    .get(controlXmlId));
                           }
                           else
                           {
                              System.out
                                 .println("File not formatted properly. '"
                                    + controlXmlId
                                    + "' is not a recoqnized XML ID in this file.");
                              log.error(
                                 "File not formatted properly. '"
                                    + controlXmlId
                                    + "' is not a recoqnized XML ID in this file.");
                              // Resetting to the default makes the check after this loop skip the
                              // link.
                              controlXmlId =
                                 DEFAULT_CONTROL_XML_ID;
                           }
                        }
                        else if (onControlChildNodeName
                           .equalsIgnoreCase(SORT_ORDER_TAG))
                        {
                           // Parsed directly, so an empty SortOrder element or non-numeric text
                           // throws and stops the parse.
                           sortOrder =
                              Integer.parseInt(onControlChild
                                 .getFirstChild().getNodeValue());
                        }
                        else
                        {
                           System.out.println("File not formatted properly. "
                              + onControlChildNodeName
                              + " is an unrecoqnized XML tag.");
                           log.error("File not formatted properly. "
                              + onControlChildNodeName
                              + " is an unrecoqnized XML tag.");
                           // Stops reading this OnControl; a ControlXmlId read before the unknown
                           // tag still makes a link.
                           break;
                        }

                        onControlChild = onControlChild.getNextSibling();
                     }
                     // Unlike OnView displays, a link is made even when the sort order is still
                     // DEFAULT_SORT_ORDER.
                     if (!controlXmlId
                        .equalsIgnoreCase(DEFAULT_CONTROL_XML_ID))
                     {
                        // For example command id 12 on control "c1" mapped to 5 with SortOrder 1
                        // links control 5 to command 12 at order 1.
                        createControlCommandLink(controlId, commandId,
                           sortOrder);
                     }
                  }

                  commandChild = commandChild.getNextSibling();
               } // while (commandChild != null)
            } // if (!name.equalsIgnoreCase(DEFAULT_COMMAND_NAME)
         }

         commandsChild = commandsChild.getNextSibling();
      }
   }

   /**
    * For each Determiner, the first walk reads comparator, expected response, state, graphic
    * state, conversion type and an optional control to execute. If comparator and expected
    * response both differ from their defaults, a second walk creates one state determiner record
    * for each OnControl whose control resolves in ids.
    */
   public void parseDeterminers(Node n)
   {
      Node determinersChild = n.getFirstChild();

      while (determinersChild != null)
      {
         if (determinersChild.getNodeName().equalsIgnoreCase(
            DETERMINER_TAG))
         {
            Node determinerChild = determinersChild.getFirstChild();
            String comparator = DEFAULT_DETERMINER_COMPARATOR;
            String expectedResponse = DEFAULT_DETERMINER_EXPECTED_RESPONSE;
            String state = DEFAULT_DETERMINER_STATE;
            String graphicState = DEFAULT_DETERMINER_GRAPHIC_STATE;
            // Replaced only by a ConversionType tag; otherwise DEFAULT_DETERMINER_CONVERSION_TYPE
            // is passed to the record.
            int conversionType = DEFAULT_DETERMINER_CONVERSION_TYPE;
            String executeControlXmlId = DEFAULT_DETERMINER_EXECUTE_CONTROL_XML_ID;
            // Stays DEFAULT_DETERMINER_EXECUTE_CONTROL_ID unless ExecuteControlXmlId resolves
            // through ids.
            Integer executeControlId = DEFAULT_DETERMINER_EXECUTE_CONTROL_ID;

            while (determinerChild != null)
            {
               String determinerChildNodeName =
                  determinerChild.getNodeName();

               // Ignore new-line characters between tags.
               if (determinerChildNodeName
                  .equalsIgnoreCase(TEXT_NODE_NAME)
                  || determinerChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
               {
                  // Do nothing.
               }
               else if (determinerChildNodeName
                  .equalsIgnoreCase(COMPARATOR_TAG))
               {
                  comparator = this.getNodeStringValue(determinerChild.getFirstChild());
               }
               else if (determinerChildNodeName
                  .equalsIgnoreCase(EXPECTED_RESPONSE_TAG))
               {
                  expectedResponse = this.getNodeStringValue(determinerChild.getFirstChild());
               }
               else if (determinerChildNodeName
                  .equalsIgnoreCase(STATE_TAG))
               {
                  state = this.getNodeStringValue(
                     determinerChild.getFirstChild());
               }
               else if (determinerChildNodeName
                  .equalsIgnoreCase(GRAPHIC_STATE_TAG))
               {
                  graphicState =
                     this.getNodeStringValue(determinerChild
                        .getFirstChild());
               }
               else if (determinerChildNodeName
                  .equalsIgnoreCase(CONVERSION_TYPE_TAG))
               {
                  // Parsed directly, so an empty ConversionType element or non-numeric text throws
                  // and stops the parse.
                  conversionType =
                     Integer.parseInt(determinerChild.getFirstChild()
                        .getNodeValue());
               }
               else if (determinerChildNodeName
                  .equalsIgnoreCase(EXECUTE_CONTROL_XML_ID_TAG))
               {
                  String execControlXmlId = this.getNodeStringValue(determinerChild.getFirstChild());

                  // An empty ExecuteControlXmlId keeps the default execute control id without any
                  // report.
                  if (execControlXmlId.length() != 0)
                  {
                     // The control to execute must already be in ids from the controls pass.
                     if (ids.containsKey(execControlXmlId))
                     {
                        // For example "c2" mapped to "9" gives an execute control id of 9.
                        executeControlId =
                           Integer.valueOf((String) ids
                              .get(execControlXmlId));
                     }
                     else
                     {
                        System.out
                           .println("File not formatted properly. '"
                              + execControlXmlId
                              + "' is not a recoqnized XML ID in this file.");
                        log.error(
                           "RJA3: File not formatted properly. '"
                              + execControlXmlId
                              + "' is not a recoqnized XML ID in this file.");
                        executeControlXmlId =
                           DEFAULT_DETERMINER_EXECUTE_CONTROL_XML_ID;
                     }
                  }
               }
               else if (determinerChildNodeName
                  .equalsIgnoreCase(ON_CONTROL_TAG))
               {
                  // Ignore determiners on controls the first time through.
               }
               else
               {
                  System.out.println("File not formatted properly. "
                     + determinerChildNodeName
                     + " is an unrecoqnized XML tag.");
                  log.error("File not formatted properly. "
                     + determinerChildNodeName
                     + " is an unrecoqnized XML tag.");
                  // Stops reading this determiner's children; values already read are still
                  // checked below.
                  break;
               }

               determinerChild = determinerChild.getNextSibling();
            } // while (determinerChild != null)

            // A determiner with no comparator or no expected response creates no records, even if
            // it has OnControl children.
            if (!comparator.equalsIgnoreCase(DEFAULT_DETERMINER_COMPARATOR) && !expectedResponse.equalsIgnoreCase(DEFAULT_DETERMINER_EXPECTED_RESPONSE))
            {
               // Second walk over the same Determiner; only OnControl elements matter now.
               determinerChild = determinersChild.getFirstChild();

               // These locals are set from each OnControl and then passed to
               // createStateDeterminerRecord.
               String controlXmlId = DEFAULT_CONTROL_XML_ID;
               int controlId = DEFAULT_CONTROL_ID;

               while (determinerChild != null)
               {
                  String determinerChildNodeName = determinerChild.getNodeName();

                  if (determinerChildNodeName.equalsIgnoreCase(ON_CONTROL_TAG))
                  {
                     Node onControlChild = determinerChild.getFirstChild();

                     while (onControlChild != null)
                     {
                        String onControlChildNodeName = onControlChild.getNodeName();

                        // Ignore new-line characters between tags.
                        if (onControlChildNodeName
                           .equalsIgnoreCase(TEXT_NODE_NAME)
                           || onControlChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
                        {
                           // Do nothing.
                        }
                        else if (onControlChildNodeName
                           .equalsIgnoreCase(CONTROL_XML_ID_TAG))
                        {
                           // The control XML id names the control whose state this determiner
                           // describes.
                           controlXmlId = getNodeStringValue(onControlChild.getFirstChild());

                           // An empty ControlXmlId leaves controlXmlId unchanged without
                           // reporting.
                           if (controlXmlId.length() != 0)
                           {
                              // The control must have been recorded in ids; otherwise the
                              // reference is reported and reset below.
                              if (ids.containsKey(controlXmlId))
                              {
                                 controlId = Integer.parseInt((String) ids.get(controlXmlId));
                              }
                              else
                              {
                                 System.out.println("File not formatted properly. '" + controlXmlId
                                          + "' is not a recoqnized XML ID in this file.");
                                 log.error("File not formatted properly. '"
                                          + controlXmlId + "' is not a recoqnized XML ID in this file.");
                                 // Resetting to the default makes the check after this loop skip
                                 // the record.
                                 controlXmlId = DEFAULT_CONTROL_XML_ID;
                              }
                           }
                        }
                        else
                        {
                           System.out.println("File not formatted properly. "
                                    + onControlChildNodeName
                                    + " is an unrecoqnized XML tag.");
                           log.error("File not formatted properly. "
                                    + onControlChildNodeName
                                    + " is an unrecoqnized XML tag.");
                           // Stops reading this OnControl; a ControlXmlId read before the unknown
                           // tag still creates a record.
                           break;
                        }

                        onControlChild = onControlChild.getNextSibling();
                     }
                     // A record is created only for a resolved control id.
                     if (!controlXmlId.equalsIgnoreCase(DEFAULT_CONTROL_XML_ID))
                     {
                        // The same expected response, comparator, state, graphic state, conversion
                        // type and execute control id are used for every OnControl of this
                        // determiner; only the control id changes.
                        createStateDeterminerRecord(expectedResponse,
                           comparator, state, graphicState,
                           conversionType, executeControlId.intValue(),
                           controlId);
                     }
                  }
                  else
                  {
                     // Ignore - processed on initial pass
                  }

                  determinerChild = determinerChild.getNextSibling();
               } // while (determinerChild != null)
            } // if (!comparator.equalsIgnoreCase(DEFAULT_DETERMINER_COMPARATOR)
         }

         determinersChild = determinersChild.getNextSibling();
      }
   }

   /**
    * Reads one ViewNavigator on the view whose record id is viewId and, if it has a name and a
    * target view that resolves in ids, creates a display record that navigates from viewId to the
    * target view. parseViews calls it only after all views of the Views element have ids, so
    * targets can be defined later in the file.
    */
   public void parseViewNavigator(Node n, int viewId)
   {
      Node viewNavigatorChild = n.getFirstChild();
      // The name default doubles as the sentinel checked before creating the record.
      String name = DEFAULT_VIEW_NAME;
      String targetXmlId = DEFAULT_TARGET_VIEW_XML_ID;
      int sortOrder = DEFAULT_SORT_ORDER;
      // Replaced only when TargetViewXmlId resolves through ids.
      int targetId = DEFAULT_TARGET_VIEW_ID;
      String xmlTemplate = DEFAULT_VIEW_XML_TEMPLATE;
      String defaultGraphic = DEFAULT_GRAPHIC_FILENAME;

      while (viewNavigatorChild != null)
      {
         String viewNavChildNodeName = viewNavigatorChild.getNodeName();

         // Ignore new-line characters between tags.
         if (viewNavChildNodeName.equalsIgnoreCase(TEXT_NODE_NAME)
            || viewNavChildNodeName.equalsIgnoreCase(COMMENT_NODE_NAME))
         {
            // Do nothing.
         }
         else if (viewNavChildNodeName.equalsIgnoreCase(NAME_TAG))
         {
            name = this.getNodeStringValue(viewNavigatorChild.getFirstChild());
         }
         else if (viewNavChildNodeName
            .equalsIgnoreCase(TARGET_VIEW_XML_ID_TAG))
         {
            // Target views are looked up in ids, so they must have been created in the first pass
            // of parseViews.
            targetXmlId =
               getNodeStringValue(viewNavigatorChild.getFirstChild());

            // For example a target "v2" mapped to "8" gives targetId 8.
            if (ids.containsKey(targetXmlId))
            {
               targetId =
                  Integer.parseInt((String) ids.get(targetXmlId));
            }
            else
            {
               // An unknown target is reset to the default without any report, so the check below
               // skips the record.
               targetXmlId = DEFAULT_TARGET_VIEW_XML_ID;
            }
         }
         else if (viewNavChildNodeName
            .equalsIgnoreCase(SORT_ORDER_TAG))
         {
            // Parsed directly, so an empty SortOrder element or non-numeric text throws and stops
            // the parse.
            sortOrder =
               Integer.parseInt(viewNavigatorChild.getFirstChild()
                  .getNodeValue());
         }
         else if (viewNavChildNodeName
               .equalsIgnoreCase(XML_TEMPLATE_TAG))
         {
            xmlTemplate = this.getNodeStringValue(
                  viewNavigatorChild.getFirstChild());
         }
         else if (viewNavChildNodeName
               .equalsIgnoreCase(DEFAULT_GRAPHIC_TAG))
         {
            defaultGraphic = this.getNodeStringValue(
                  viewNavigatorChild.getFirstChild());
         }
         else
         {
            // Unknown children stop reading this navigator; values already read still count.
            System.out.println("File not formatted properly. "
               + viewNavChildNodeName + " is an unrecoqnized XML tag.");
            log.error("File not formatted properly. "
               + viewNavChildNodeName + " is an unrecoqnized XML tag.");
            break;
         }

         viewNavigatorChild = viewNavigatorChild.getNextSibling();
      }

      // Needs both a name and a resolved target; with either missing nothing is created.
      if (!name.equalsIgnoreCase(DEFAULT_VIEW_NAME)
         && !targetXmlId.equalsIgnoreCase(DEFAULT_TARGET_VIEW_XML_ID))
      {
         // The control id is NO_CONTROL_ID because this display belongs to the view; for example a
         // navigator on view 7 targeting 8 gets targetId 8 and viewId 7.
         createDisplayRecord(name, sortOrder,
            DEFAULT_VIEW_NAVIGATOR_NAME, xmlTemplate, defaultGraphic,
            targetId, NO_CONTROL_ID, viewId);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.brivivan.parser.BrivivanParser#setFileInput(java.io.File,
    * java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public void setFileInput(File inFile, String uploadName,
      String clientId, String theme) throws FileNotFoundException
   {
      // Stores the upload name and loads the file into a DOM document. It also sets
      // hardwareDeviceId from a non-empty clientId and replaces the theme when a non-empty one is
      // given. Parse errors and I/O errors are rethrown as IllegalArgumentException; configuration
      // errors are only logged.
      this.uploadFileName = uploadName;

      try
      {
         // A new factory per call, configured before the builder is made so the settings apply to
         // this parse.
         DocumentBuilderFactory factory =
            DocumentBuilderFactory.newInstance();
         // Do not resolve external entities or DTDs from the input file.
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         // Parameter entities, external DTD loading and entity expansion are switched off as well,
         // so only the file's own content is read into the tree.
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         factory.setExpandEntityReferences(false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         // The whole file is parsed into memory before any record is created.
         input = builder.parse(inFile);
      }
      catch (ParserConfigurationException pce)
      {
         // Also reached when a feature set above is not supported; only logged at debug level, so
         // input keeps its previous value.
         log.debug(pce.toString());
      }
      catch (FactoryConfigurationError fce)
      {
         log.debug(fce.toString());
      }
      catch (SAXException se)
      {
         log.debug(se.toString());
         // Malformed XML is wrapped and rethrown, so the caller gets an unchecked exception
         // carrying the parser's message.
         throw new IllegalArgumentException(se.toString(), se);
      }
      catch (IOException ioe)
      {
         log.debug(ioe.toString());
         // Read failures are likewise wrapped, keeping the original exception as the cause.
         throw new IllegalArgumentException(ioe.toString(), ioe);
      }

      // An empty client id leaves hardwareDeviceId as it was, which parse then checks for a
      // negative value.
      if (clientId.length() != 0)
      {
         // A non-numeric client id throws NumberFormatException after the document has already
         // been loaded.
         hardwareDeviceId = Integer.parseInt(clientId);
      }

      // An empty theme keeps the current theme, which createViewRecord receives for every view.
      if (theme.length() != 0)
      {
         this.theme = theme;
      }
   }
}
