/*
 * Exports stored views, and the controls, commands and state determiners reachable from them, as
 * one indented ISO-8859-1 XML document written to a caller-supplied Writer. A caller sets the
 * writer with setWriter and then calls one of the export methods. Each export first loads rows
 * through the DAO classes into four Hashtables keyed by id. writeXML then streams those tables
 * through a SAX ContentHandler as an XmlDevice root holding Views, Controls, Commands and
 * Determiners sections, in that order. The tables, the handler and the attribute set are instance
 * state shared by the gathering and writing methods, and nothing clears the tables between exports
 * on one instance.
 */
package com.brivivan.util;

import com.brivivan.common.Command;
import com.brivivan.common.StateDeterminer;
import com.brivivan.controls.Control;
import com.brivivan.controls.ControlCommand;
import com.brivivan.db.sql.CommandMapDao;
import com.brivivan.db.sql.ControlCommandMapDao;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.DeterminerMapDao;
import com.brivivan.db.sql.DisplayMapDao;
import com.brivivan.db.sql.ViewMapDao;
import com.brivivan.view.DisplayObject;
import com.brivivan.view.View;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ViewUtil {

    /**
     * Root element name. The CategoryName element written directly under it always carries the
     * text XmlParser.
     */
    private static final String EXPORT_NAME = "XmlDevice";
    private static final String CATEGORY_NAME = "CategoryName";
    private static final String CATEGORY_NAME_VALUE = "XmlParser";

    /**
     * Element names are grouped by the section they appear in. Several share the text Name or
     * XMLTemplate; each is used only inside its own parent element.
     */
    private static final String VIEWS = "Views";
    private static final String VIEW = "View";
    private static final String VIEW_NAME = "Name";
    private static final String VIEW_XML_ID = "ViewXmlId";
    private static final String VIEW_XML_TEMPLATE = "XMLTemplate";
    private static final String VIEW_REFRESH_RATE = "RefreshRate";

    private static final String VIEW_NAV = "ViewNavigator";
    private static final String VIEW_NAV_NAME = "Name";
    private static final String VIEW_NAV_TARGET_VIEW_ID = "TargetViewXmlId";
    private static final String VIEW_NAV_SORT_ORDER = "SortOrder";
    private static final String VIEW_NAV_XML_TEMPLATE = "XMLTemplate";
    private static final String VIEW_NAV_DEFAULT_GRAPHIC = "DefaultGraphic";

    private static final String CONTROLS = "Controls";
    private static final String CONTROL = "Control";
    private static final String CONTROL_NAME = "Name";
    private static final String CONTROL_XML_ID = "ControlXmlId";
    private static final String CONTROL_TYPE = "Type";

    /**
     * Child of Control describing the display the control sits on: its view id, sort order,
     * template and graphic.
     */
    private static final String CONTROL_ON_VIEW = "OnView";
    private static final String CONTROL_ON_VIEW_XML_ID = "ViewXmlId";
    private static final String CONTROL_ON_VIEW_SORT_ORDER = "SortOrder";
    private static final String CONTROL_ON_VIEW_XML_TEMPLATE = "XMLTemplate";
    private static final String CONTROL_ON_VIEW_DEFAULT_GRAPHIC = "DefaultGraphic";

    /**
     * Written inside Control only when the control has a nonzero state command id.
     */
    private static final String CONTROL_STATE_COMMAND = "StateCommand";
    private static final String CONTROL_STATE_COMMAND_NAME = "Name";
    private static final String CONTROL_STATE_COMMAND_DESCRIPTION = "Description";
    private static final String CONTROL_STATE_COMMAND_ADDRESS = "Address";
    private static final String CONTROL_STATE_COMMAND_COMMAND_STRING = "CommandString";
    private static final String CONTROL_STATE_COMMAND_RETURNS_RESPONSE = "ReturnsResponse";

    private static final String COMMANDS = "Commands";
    private static final String COMMAND = "Command";
    private static final String COMMAND_NAME = "Name";
    private static final String COMMAND_DESCRIPTION = "Description";
    private static final String COMMAND_ADDRESS = "Address";
    private static final String COMMAND_STRING = "CommandString";
    private static final String COMMAND_RETURNS_RESPONSE = "ReturnsResponse";

    /**
     * Repeated inside each Command, once for every control-command link gathered for it.
     */
    private static final String COMMAND_ON_CONTROL = "OnControl";
    private static final String COMMAND_ON_CONTROL_XML_ID = "ControlXmlId";
    private static final String COMMAND_ON_CONTROL_SORT_ORDER = "SortOrder";

    private static final String DETERMINERS = "Determiners";
    private static final String DETERMINER = "Determiner";
    private static final String DETERMINER_COMPARATOR = "Comparator";
    private static final String DETERMINER_EXPECTED_RESPONSE = "ExpectedResponse";
    private static final String DETERMINER_STATE = "State";
    private static final String DETERMINER_GRAPHIC_STATE = "GraphicState";
    /**
     * Holds the determiner's fire control id, or empty text when that id is 0.
     */
    private static final String DETERMINER_EXECUTE_CONTROL_XML_ID = "ExecuteControlXmlId";

    private static final String DETERMINER_ON_CONTROL = "OnControl";
    private static final String DETERMINER_ON_CONTROL_XML_ID = "ControlXmlId";

    private static final Logger log = Logger.getLogger(ViewUtil.class);

    /**
     * Must be set through setWriter before either export method. A null writer makes both methods
     * throw IOException before any database read.
     */
    private Writer writer = null;
    /**
     * Recreated empty by each writeXML and passed to every startElement. Nothing adds to it, so no
     * element in the output carries attributes.
     */
    private AttributesImpl attrs;
    /**
     * Serializer handler created in writeXML. The set* writing methods use it, so they only work
     * during a writeXML call.
     */
    private ContentHandler handler;

    /**
     * Keyed by Integer view id. Each value is a list holding the View at index 0 and its List of
     * navigator DisplayObjects at index 1.
     */
    private Hashtable views = new Hashtable();
    /**
     * Keyed by Integer control id. Each value holds, at indexes 0 to 2, the Control, the
     * DisplayObject it was found on, and its Command list.
     */
    private Hashtable controls = new Hashtable();
    /**
     * Keyed by Integer command id. Index 0 is the Command, and index 1 is the list of
     * ControlCommand links that use it; setCommandsData reads that list.
     */
    private Hashtable commands = new Hashtable();
    /**
     * Keyed by determiner id. Index 0 is the StateDeterminer, and index 1 is the list of Integer
     * control ids it was loaded for.
     */
    private Hashtable determiners = new Hashtable();

    // ------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------

    /**
     * Export a single view.
     * 
     * @param viewId
     * @throws IOException
     */
    public void xmlExport(String viewId) throws IOException {
        // Delegates with a one-element array, so the single view is written with no view
        // navigators.
        xmlExport(new String[] { viewId });
    }

    /**
     * Export multiple views.
     * 
     * @param viewIds
     * @throws IOException
     */
    public void xmlExport(String[] viewIds) throws IOException {

        // The writer is checked first, so a missing writer fails before any DAO is created or
        // queried.
        if (isWriteReady()) {

            // Need to track the views that are being exported separately from
            // the views
            // that need to be exported based on the view navigators

            ArrayList viewIdList = new ArrayList();

            ViewMapDao vDao = new ViewMapDao();
            DisplayMapDao dDao = new DisplayMapDao();

            List displays = null;
            DisplayObject display = null;
            View view = null;

            for (String targetViewId : viewIds) {
                // Ids must be decimal integers; a value such as "abc" throws NumberFormatException
                // here rather than IOException. setViewData later matches the Integer form against
                // the keys of views.
                viewIdList.add(new Integer(targetViewId));
                view = vDao.getView(Integer.parseInt(targetViewId));
                // Passing an empty list stores the view with no navigators. This export path
                // therefore never writes ViewNavigator elements and never pulls in other views.
                getViewsData(view, new ArrayList(0));

                // Retrieve the view's display objects
                displays = dDao.getDisplaysInView(view.getId(), true);

                Iterator objects = displays.iterator();
                while (objects.hasNext()) {
                    display = (DisplayObject) objects.next();
                    int controlId = display.getControlId();
                    // A control shown in several displays of the selected views is stored once,
                    // with the last display read. Its commands and determiners are gathered again
                    // on every visit.
                    getControlAndCommandDBData(display, controlId);
                    getDeterminersDBData(controlId);
                }

            }

            // Writes the accumulated tables, which also hold anything gathered by earlier exports
            // on this instance.
            writeXML(viewIdList, views, controls, commands, determiners);

        } else {
            throw new IOException("Unable to write file.");
        }

    }

    /**
     * This export includes any of the views that were selected through the view
     * navigators of the targeted view, but were not directly selected for
     * export.
     * 
     * @param viewIds
     * @throws IOException
     */
    public void xmlExportWithViewNavigators(String[] viewIds) throws IOException {

        if (isWriteReady()) {

            // Need to track the views that are being exported separately from
            // the views
            // that need to be exported based on the view navigators

            ArrayList viewIdList = new ArrayList();

            ViewMapDao vDao = new ViewMapDao();
            DisplayMapDao dDao = new DisplayMapDao();

            // This local list of navigator displays shadows the views field, which is why writeXML
            // below receives this.views.
            List views = null;
            List displays = null;
            DisplayObject display = null;
            View view = null;

            for (int i = 0; i < viewIds.length; i++) {

                String targetViewId = viewIds[i];

                // The Integer form is kept for setViewData. getViewsDataToExport matches the raw
                // strings against navigator targets.
                viewIdList.add(new Integer(targetViewId));
                view = vDao.getView(Integer.parseInt(targetViewId));

                // Get the view navigators and the views that they point to for
                // the current view
                views = dDao.getViewsInView(view.getId(), true);

                // Keeps only navigators whose target view is also in viewIds and records this view
                // with them.
                getViewsDataToExport(view, views, viewIds);

                // Retrieve the current view's display objects
                displays = dDao.getDisplaysInView(view.getId(), true);

                Iterator objects = displays.iterator();
                while (objects.hasNext()) {
                    display = (DisplayObject) objects.next();
                    int controlId = display.getControlId();
                    getControlAndCommandDBData(display, controlId);
                    getDeterminersDBData(controlId);
                }

            }

            // this.views is required here because the local views holds only the last view's
            // navigator list.
            writeXML(viewIdList, this.views, controls, commands, determiners);

        } else {
            throw new IOException("Unable to write file.");
        }

    }

    /**
     * views is a hashtable based on viewId. A 2 index arraylist of the View
     * object and arraylist of View Navigator DisplayObjects that lead to other
     * views is returned. The View Navigators are filtered based on their views.
     * 
     * @param view
     * @param displays
     * @param viewIds
     */
    private void getViewsDataToExport(View view, List displays, String[] viewIds) {

        ViewMapDao vDao = new ViewMapDao();
        ArrayList viewData = new ArrayList();
        ArrayList viewIdList = new ArrayList();

        // Copies the requested ids as strings so navigator targets, converted with String.valueOf,
        // can be compared with String equals. A request of "07" does not match a target of 7.
        for (int i = 0; i < viewIds.length; i++) {
            String anId = viewIds[i];
            viewIdList.add(anId);
        }

        ArrayList viewNavigators = new ArrayList();
        DisplayObject displayObject = null;

        // By default we export the view data
        viewData.add(view);

        Iterator it = displays.iterator();
        while (it.hasNext()) {
            displayObject = (DisplayObject) it.next();
            // Example: with viewIds {"3","5"}, a navigator on view 3 pointing to view 5 is kept
            // and one pointing to view 9 is dropped. Every kept target is therefore one of the
            // requested views.
            if (viewIdList.contains(String.valueOf(displayObject.getViewId()))) {
                viewNavigators.add(displayObject);
            }
        }

        viewData.add(viewNavigators);

        // Replaces any placeholder entry added earlier for this view as another view's navigator
        // target. Each requested view therefore ends up with its own filtered navigators.
        this.views.put(new Integer(view.getId()), viewData);

        // Adds the export ViewNavigator's view to views if necessary
        // Note: this does NOT add children views
        Iterator viewDisplays = viewNavigators.iterator();
        while (viewDisplays.hasNext()) {
            DisplayObject disp = (DisplayObject) viewDisplays.next();
            // One view query per kept navigator, even when the target is already in views.
            View view2 = vDao.getView(disp.getViewId());

            // Only add the view if it doesn't already exist
            if (!this.views.containsKey(new Integer(view2.getId()))) {
                ArrayList viewData2 = new ArrayList();
                viewData2.add(view2);
                viewData2.add(new ArrayList());
                this.views.put(new Integer(view2.getId()), viewData2);
            }
        }

    }

    /**
     * views is a hashtable based on viewId. A 2 index arraylist of the View
     * object and arraylist of View Navigator DisplayObjects that lead to other
     * views is returned.
     * 
     * @param view
     * @param displays
     */
    private void getViewsData(View view, List displays) {

        ViewMapDao vDao = new ViewMapDao();
        ArrayList viewData = new ArrayList();
        // The list order matters: the writers read the View at index 0 and the navigators at index
        // 1.
        viewData.add(view);
        viewData.add(displays);

        // put replaces any existing entry for the same id, including one built earlier with
        // navigators.
        this.views.put(new Integer(view.getId()), viewData);

        // Adds the export ViewNavigator's view to views if necessary
        Iterator viewDisplays = displays.iterator();
        while (viewDisplays.hasNext()) {
            DisplayObject disp = (DisplayObject) viewDisplays.next();
            // Each navigator costs one view query. A target not yet in views gets an entry with an
            // empty navigator list.
            View view2 = vDao.getView(disp.getViewId());

            // Only add the view if it doesn't already exist
            if (!this.views.containsKey(new Integer(view2.getId()))) {
                ArrayList viewData2 = new ArrayList();
                viewData2.add(view2);
                viewData2.add(new ArrayList());
                this.views.put(new Integer(view2.getId()), viewData2);
            }
        }

    }

    /**
     * controls is a hashtable based on controlId. A 3 index arraylist of the
     * Control object, the targeted DisplayObject, and the commands for the
     * control.
     * 
     * @param display
     * @param controlId
     */
    private void getControlAndCommandDBData(DisplayObject display, int controlId) {

        ControlMapDao controlDao = new ControlMapDao();
        // The control is loaded again for every display that shows it, even when it is already in
        // controls.
        Control control = controlDao.getControl(controlId);

        // controls is a hashtable based on controlId.
        // A 3 index arraylist of the Control object, the targeted
        // DisplayObject, and the commands for the control
        ArrayList controlData = new ArrayList();
        controlData.add(control);
        controlData.add(display);

        ArrayList commands = new ArrayList();
        // Fills this list and the shared commands table in one pass over the control's
        // ControlCommand rows.
        getCommands(controlId, commands);

        controlData.add(commands);

        // Add the control to the hashtable
        this.controls.put(new Integer(display.getControlId()), controlData);

    }

    /**
     * Sets the control commands. Additionally, returns an arraylist of Command
     * objects. It is used to add what control the command is on.
     * 
     * @param controlId
     * @param commandList
     */
    private void getCommands(int controlId, ArrayList commandList) {

        ControlCommandMapDao ccDao = new ControlCommandMapDao();
        List controlCommandList = ccDao.getControlCommandByControl(controlId);

        CommandMapDao commandMapDao = new CommandMapDao();
        ControlCommand controlCommand = null;
        Command command = null;

        // Each ControlCommand row yields one Command lookup. A command shared by several controls
        // keeps one entry in commands, and that entry's index 1 list collects every link.
        Iterator it = controlCommandList.iterator();
        while (it.hasNext()) {

            try {
                controlCommand = (ControlCommand) it.next();
                command = commandMapDao.getCommand(controlCommand.getCommandId());

                ArrayList controlCommands = null;
                ArrayList allCommandData = null;

                // Reuse the command's existing data if it was already collected
                Integer cId = new Integer(command.getCommandId());
                // commands here is the field table, not the commandList parameter.
                if (commands.containsKey(cId)) {
                    allCommandData = (ArrayList) commands.get(cId);
                    controlCommands = (ArrayList) allCommandData.get(1);
                } else {
                    allCommandData = new ArrayList();
                    allCommandData.add(command);
                    controlCommands = new ArrayList();
                }
                // The link is added to the list setCommandsData later reads as index 1, whether
                // that list is new or reused.
                controlCommands.add(controlCommand);
                allCommandData.add(controlCommands);

                this.commands.put(new Integer(command.getCommandId()), allCommandData);

                // contains relies on Command's equals to keep one command from being listed twice
                // for this control.
                if (!commandList.contains(command)) {
                    commandList.add(command);
                }

            } catch (NullPointerException npe) {
                // A null ControlCommand or Command skips only that link. The loop goes on and the
                // export still completes without it.
                log.error("Unable to export control/command.  There are controls/commands that are null." + npe.getMessage());
            }
        }

    }

    /**
     * Sets the determiners. Additionally, a list of the control IDs with that
     * determiner is handled
     * 
     * @param controlId
     */
    private void getDeterminersDBData(int controlId) {

        // We always need the controls determiners
        DeterminerMapDao dmDao = new DeterminerMapDao();
        // Runs for every processed display, so a control reached twice adds its id twice to each
        // of its determiners' control lists.
        List determinerList = dmDao.getControlDeterminers(controlId);

        Iterator it = determinerList.iterator();
        while (it.hasNext()) {

            ArrayList determinerOnControl = null;
            ArrayList allDeterminersData = null;
            StateDeterminer determiner = (StateDeterminer) it.next();

            // Reuse the determiner's existing data if it was already collected
            Integer dId = determiner.getDeterminerId();
            // A determiner shared by several controls keeps one entry, and that entry's index 1
            // list grows by one control id per call.
            if (determiners.containsKey(dId)) {
                allDeterminersData = (ArrayList) determiners.get(dId);
                determinerOnControl = (ArrayList) allDeterminersData.get(1);
            } else {
                allDeterminersData = new ArrayList();
                allDeterminersData.add(determiner);
                determinerOnControl = new ArrayList();
            }
            determinerOnControl.add(new Integer(controlId));
            allDeterminersData.add(determinerOnControl);

            determiners.put(dId, allDeterminersData);

        }

    }

    // ------------------------------------------------------------
    // Private XML Methods
    // ------------------------------------------------------------

    /**
     * Write the XML content to the writer for the specified data.
     * 
     * @param viewIds
     * @param views
     * @param controls
     * @param commands
     * @param determiners
     */
    private void writeXML(ArrayList viewIds, Hashtable views, Hashtable controls, Hashtable commands, Hashtable determiners) throws IOException {

        // Serialization errors are logged and rethrown as IOException, so a caller can tell a
        // failed export from a complete one.
        try {

            // A fresh, empty attribute set that every element in this export shares.
            attrs = new AttributesImpl();
            // Output is ISO-8859-1 with indenting on, and setIndent gives 4 spaces per nesting
            // level.
            OutputFormat format = new OutputFormat("XML", "ISO-8859-1", true);
            format.setIndent(4);
            // getWriter must not return null here; isWriteReady has already checked this in both
            // callers.
            handler = new XMLSerializer(getWriter(), format).asContentHandler();

            handler.startDocument();
            handler.startElement("", "", EXPORT_NAME, attrs);
            // CategoryName is the first child of the root, ahead of every section.
            setData(CATEGORY_NAME_VALUE, CATEGORY_NAME, attrs, handler);

            // Section order is fixed: Views, Controls, Commands, Determiners. Each set* method
            // opens and closes its own wrapper element.
            setViewData(viewIds, views);
            setControlsData(controls);
            setCommandsData(commands);
            setDeterminersData(determiners);

            handler.endElement("", "", EXPORT_NAME);
            handler.endDocument();

        } catch (SAXException se) {
            log.error("SAXException occurred: " + se.getMessage());
            // Keeps the SAXException as the cause, including the exceptions the set* methods wrap
            // in SAXException.
            throw new IOException(se.getMessage(), se);
        } catch (IOException ex) {
            log.error("IOException occurred: " + ex.getMessage());
            throw ex;
        }

    }

    /**
     * Writes one View element: name, id, the template from getFlashTemplate, and refresh rate.
     * Then it writes one ViewNavigator child for each navigator DisplayObject, in list order.
     */
    private void setViewInfo(View view, List displays) throws SAXException {

        handler.startElement("", "", VIEW, attrs);
        setData(view.getName(), VIEW_NAME, attrs, handler);
        setData(Integer.toString(view.getId()), VIEW_XML_ID, attrs, handler);
        setData(view.getFlashTemplate(), VIEW_XML_TEMPLATE, attrs, handler);
        setData(Integer.toString(view.getRefreshRate()), VIEW_REFRESH_RATE, attrs, handler);

        setViewOnViewNavigatorsData(displays);

        handler.endElement("", "", VIEW);

    }

    /**
     * Writes the requested views first, in request order. It then writes every other collected
     * view in Hashtable key order, which is not sorted.
     */
    private void setViewData(ArrayList viewIds, Hashtable views) throws SAXException {

        try {

            ArrayList viewData = null;
            View view = null;
            List viewDisplays = null;

            handler.startElement("", "", VIEWS, attrs);

            // First we add the views for export
            Iterator it = viewIds.iterator();
            while (it.hasNext()) {
                // Every requested id must have an entry in views. A missing one causes a
                // NullPointerException, which the catch below logs and rethrows, failing the
                // export.
                viewData = (ArrayList) views.get(it.next());
                view = (View) viewData.get(0);
                viewDisplays = (List) viewData.get(1);
                setViewInfo(view, viewDisplays);
            }

            // Then we add the view navigators not already exported
            Iterator keys = views.keySet().iterator();
            while (keys.hasNext()) {
                Integer key = (Integer) keys.next();
                // viewIds holds Integers like the keys, so contains matches by value. A view
                // requested twice is written twice by the first loop but never again here.
                if (!viewIds.contains(key)) {
                    viewData = (ArrayList) views.get(key);
                    view = (View) viewData.get(0);
                    viewDisplays = (List) viewData.get(1);
                    setViewInfo(view, viewDisplays);
                }
            }

            handler.endElement("", "", VIEWS);

        } catch (Exception ex) {
            log.error("Exception: " + ex.getMessage());
            throw new SAXException(ex);
        }

    }

    /**
     * Writes one Control element per collected control, in Hashtable order. Each holds the name,
     * id, type, OnView placement and optional StateCommand.
     */
    private void setControlsData(Hashtable controls) throws SAXException {

        try {

            Integer key = null;
            Iterator keys = controls.keySet().iterator();
            Control control = null;
            ArrayList controlData = null;

            handler.startElement("", "", CONTROLS, attrs);
            while (keys.hasNext()) {

                key = (Integer) keys.next();
                handler.startElement("", "", CONTROL, attrs);

                controlData = (ArrayList) controls.get(key);
                control = (Control) controlData.get(0);
                setData(control.getName(), CONTROL_NAME, attrs, handler);
                setData(Integer.toString(control.getId()), CONTROL_XML_ID, attrs, handler);
                // Assumes every control has a control type. A null type fails the export through
                // the catch below.
                setData(control.getControlType().getControlType(), CONTROL_TYPE, attrs, handler);
                // Index 1 is the last display the control was found on during gathering.
                setControlOnViewData((DisplayObject) controlData.get(1));
                // May run a database query for each control while the document is being written.
                setControlStateCommandData(control);

                handler.endElement("", "", CONTROL);

            }

            handler.endElement("", "", CONTROLS);

        } catch (Exception e) {
            log.error("Exception in setControlData(): " + e.getMessage());
            throw new SAXException(e);
        }

    }

    /**
     * Writes each command once with its fields, plus one OnControl child for each linked control,
     * in Hashtable key order.
     */
    private void setCommandsData(Hashtable commands) throws SAXException {

        try {

            Integer key = null;
            Iterator iterator = commands.keySet().iterator();
            ArrayList commandData = null;

            handler.startElement("", "", COMMANDS, attrs);
            while (iterator.hasNext()) {

                key = (Integer) iterator.next();
                handler.startElement("", "", COMMAND, attrs);

                commandData = (ArrayList) commands.get(key);
                Command cmd = (Command) commandData.get(0);
                setData(cmd.getName(), COMMAND_NAME, attrs, handler);
                setData(cmd.getDescription(), COMMAND_DESCRIPTION, attrs, handler);
                setData(cmd.getAddress(), COMMAND_ADDRESS, attrs, handler);
                setData(cmd.getCommand(), COMMAND_STRING, attrs, handler);
                // The boolean is written as the text true or false.
                setData(Boolean.toString(cmd.isReturnsResponse()), COMMAND_RETURNS_RESPONSE, attrs, handler);

                // The index 1 list of ControlCommand links built in getCommands.
                setCommandOnControlData((ArrayList) commandData.get(1));

                handler.endElement("", "", COMMAND);
            }

            handler.endElement("", "", COMMANDS);

        } catch (Exception e) {
            log.error("Exception in commands: " + e.getMessage());
            throw new SAXException(e);
        }

    }

    /**
     * Writes each determiner with its comparator, expected response, state and graphic state, then
     * an OnControl child for each control id it was loaded for.
     */
    private void setDeterminersData(Hashtable determiners) throws SAXException {

        try {

            StateDeterminer determiner = null;
            Iterator iterator = determiners.keySet().iterator();

            handler.startElement("", "", DETERMINERS, attrs);
            while (iterator.hasNext()) {

                Integer key = (Integer) iterator.next();
                ArrayList determinerData = (ArrayList) determiners.get(key);
                determiner = (StateDeterminer) determinerData.get(0);

                handler.startElement("", "", DETERMINER, attrs);
                setData(determiner.getComparator(), DETERMINER_COMPARATOR, attrs, handler);
                setData(determiner.getExpectedResponse(), DETERMINER_EXPECTED_RESPONSE, attrs, handler);
                setData(determiner.getState(), DETERMINER_STATE, attrs, handler);
                setData(determiner.getGraphicState(), DETERMINER_GRAPHIC_STATE, attrs, handler);
                // A fire control id of 0 is written as an empty ExecuteControlXmlId. For example,
                // 0 gives empty text and 12 gives 12.
                String strControlId = String.valueOf(determiner.getFireControlId());
                if (strControlId.equals("0")) {
                    setData("", DETERMINER_EXECUTE_CONTROL_XML_ID, attrs, handler);
                } else {
                    setData(strControlId, DETERMINER_EXECUTE_CONTROL_XML_ID, attrs, handler);
                }

                // Retrieve the list of controls that this determiner is for
                setDeterminerOnControlData((ArrayList) determinerData.get(1));

                handler.endElement("", "", DETERMINER);

            }

            handler.endElement("", "", DETERMINERS);

        } catch (Exception e) {
            log.error("Exception in determiners: " + e.getMessage());
            throw new SAXException(e);
        }

    }

    /**
     * Uses getInView as the view id and getDisplayOrder as the sort order of the display the
     * control sits on.
     */
    private void setControlOnViewData(DisplayObject dObject) throws SAXException {

        handler.startElement("", "", CONTROL_ON_VIEW, attrs);
        setData(Integer.toString(dObject.getInView()), CONTROL_ON_VIEW_XML_ID, attrs, handler);
        setData(Integer.toString(dObject.getDisplayOrder()), CONTROL_ON_VIEW_SORT_ORDER, attrs, handler);
        setData(dObject.getFlashTemplate(), CONTROL_ON_VIEW_XML_TEMPLATE, attrs, handler);
        setData(dObject.getGraphic(), CONTROL_ON_VIEW_DEFAULT_GRAPHIC, attrs, handler);
        handler.endElement("", "", CONTROL_ON_VIEW);

    }

    /**
     * Writes nothing when the state command id is 0. Otherwise, a null Command from the lookup
     * throws NullPointerException, which setControlsData turns into a failed export.
     */
    private void setControlStateCommandData(Control control) throws SAXException {

        CommandMapDao cDao = new CommandMapDao();

        // Need to determine if there is a StateCommand for the Control
        if (control.getStateCommandId() != 0) {
            Command stateCommand = cDao.getCommand(control.getStateCommandId());

            handler.startElement("", "", CONTROL_STATE_COMMAND, attrs);
            setData(stateCommand.getName(), CONTROL_STATE_COMMAND_NAME, attrs, handler);
            setData(stateCommand.getDescription(), CONTROL_STATE_COMMAND_DESCRIPTION, attrs, handler);
            setData(stateCommand.getAddress(), CONTROL_STATE_COMMAND_ADDRESS, attrs, handler);
            setData(stateCommand.getCommand(), CONTROL_STATE_COMMAND_COMMAND_STRING, attrs, handler);
            setData(Boolean.toString(stateCommand.isReturnsResponse()), CONTROL_STATE_COMMAND_RETURNS_RESPONSE, attrs, handler);

            handler.endElement("", "", CONTROL_STATE_COMMAND);
        }

    }

    /**
     * Writes one OnControl per link, in the order the links were gathered, so a control collected
     * twice appears twice.
     */
    private void setCommandOnControlData(List controlsTheCommandsOn) throws SAXException {

        ControlCommand cc = null;
        Iterator iterator = controlsTheCommandsOn.iterator();

        while (iterator.hasNext()) {
            cc = (ControlCommand) iterator.next();
            handler.startElement("", "", COMMAND_ON_CONTROL, attrs);
            setData(Integer.toString(cc.getControlId()), COMMAND_ON_CONTROL_XML_ID, attrs, handler);
            setData(Integer.toString(cc.getSortOrder()), COMMAND_ON_CONTROL_SORT_ORDER, attrs, handler);
            handler.endElement("", "", COMMAND_ON_CONTROL);
        }

    }

    /**
     * Writes one OnControl per control id in the list, duplicates included.
     */
    private void setDeterminerOnControlData(List controlsTheDeterminerIsFor) throws SAXException {

        Iterator iterator = controlsTheDeterminerIsFor.iterator();
        Integer id = null;

        while (iterator.hasNext()) {
            id = (Integer) iterator.next();
            handler.startElement("", "", DETERMINER_ON_CONTROL, attrs);
            setData(id.toString(), DETERMINER_ON_CONTROL_XML_ID, attrs, handler);
            handler.endElement("", "", DETERMINER_ON_CONTROL);
        }

    }

    /**
     * Writes one ViewNavigator per DisplayObject. The target view id comes from getViewId and the
     * name from getViewName.
     */
    private void setViewOnViewNavigatorsData(List data) throws SAXException {

        DisplayObject navigator = null;
        Iterator viewDisplays = data.iterator();

        while (viewDisplays.hasNext()) {
            navigator = (DisplayObject) viewDisplays.next();
            handler.startElement("", "", VIEW_NAV, attrs);
            setData(navigator.getViewName(), VIEW_NAV_NAME, attrs, handler);
            setData(Integer.toString(navigator.getViewId()), VIEW_NAV_TARGET_VIEW_ID, attrs, handler);
            setData(Integer.toString(navigator.getDisplayOrder()), VIEW_NAV_SORT_ORDER, attrs, handler);
            setData(navigator.getFlashTemplate(), VIEW_NAV_XML_TEMPLATE, attrs, handler);
            setData(navigator.getGraphic(), VIEW_NAV_DEFAULT_GRAPHIC, attrs, handler);
            handler.endElement("", "", VIEW_NAV);
        }

    }

    /**
     * Writes tag with value as its text, using empty text for null, so the element is emitted even
     * when the value is missing.
     */
    private void setData(String value, String tag, AttributesImpl attrs, ContentHandler handler) {

        try {

            if (value == null) {
                value = "";
            }

            handler.startElement("", "", tag, attrs);
            handler.characters(value.toCharArray(), 0, value.length());
            handler.endElement("", "", tag);

        } catch (Exception ex) {
            // Errors are logged at debug level and swallowed, so setData never throws and its
            // caller continues with the next element.
            log.debug("Exception in tag: " + tag + " Reason:" + ex.getMessage());
        }

    }

    // ------------------------------------------------------------
    // Writer Methods
    // ------------------------------------------------------------

    private Writer getWriter() {
        return this.writer;
    }

    /**
     * Must be called before an export. This class never calls close on the writer, so the caller
     * owns it.
     */
    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Both export methods call this first and throw IOException when it returns false.
     */
    private boolean isWriteReady() {
        if (this.getWriter() == null) {
            log.error("Unable to export. No output writer specified.");
            return false;
        }
        return true;
    }

}
