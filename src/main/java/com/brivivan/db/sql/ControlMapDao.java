/*
 * Stores and loads controls in the control table, along with their links in control_commands,
 * control_determiners and display. Every method that reaches the database opens its own connection
 * through BaseSqlDao and runs prepared statements. Writes commit; on SQLException they roll back
 * and rethrow. Statement and connection are closed in finally. Reads share the SELECT prefix and
 * turn each row into a Control through populateControl and ControlFactory. Read methods only log
 * SQL errors, returning null or whatever list was filled before the failure.
 */
package com.brivivan.db.sql;

import com.brivivan.controls.Control;
import com.brivivan.controls.ControlBase;
import com.brivivan.controls.ControlFactory;
import com.brivivan.hardware.HardwareDeviceIP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Relies on BaseSqlDao for getConnection, commit, rollback, the close helpers and getPrimaryKey;
 * it keeps no per-call state in fields, so each call is self-contained.
 */
public class ControlMapDao extends BaseSqlDao {

    private final static Logger log = Logger.getLogger(ControlMapDao.class);

    /**
     * Ends with a trailing space and no where clause, so callers append "where ..." or extra joins
     * directly. The left joins keep controls whose state command or category has no matching row;
     * those rows give null stateCommandName or categoryName.
     */
    private final String SELECT =
            "select ctrl.control_id, " +
            "ctrl.name, " +
            "ctrl.control_type, " +
            "ctrl.graphic, " +
            "ctrl.state_command_id, " +
            "ctrl.force_lockstep, " +
            "ctrl.control_category, " +
            "ctrl.exec_control_id, " +
            "ctrl.exec_control_value, " +
            "ctrl.upload_key, " +
            "com.name as stateCommandName, " +
            "cc.name as categoryName " +
            "from control ctrl " +
            "left join command com on ctrl.state_command_id = com.command_id " +
            "left join control_category cc on ctrl.control_category = cc.category_id ";


    /**
     * Returns the generated control_id read from the statement after the commit; controlId starts
     * at -1 and is only replaced once the insert and commit succeed, while any SQLException is
     * rethrown rather than returned as -1.
     */
    public int insertControl(Control control) throws SQLException {
        log.debug("insertControl() - Enter");
        int controlId = -1;

        String insert = "insert into control (name, control_type, graphic, state_command_id, " +
                "force_lockstep, exec_control_id, exec_control_value, control_category, upload_key) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(insert, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, control.getName());

            // The control type is stored as its string form, so getControlType() must not return
            // null here.
            ps.setString(2, control.getControlType().getControlType());
            ps.setString(3, control.getGraphic());
            ps.setInt(4, control.getStateCommandId());
            ps.setBoolean(5, control.isForceLockstep());
            ps.setInt(6, control.getExecControlId());
            ps.setString(7, control.getExeControlValue());
            ps.setInt(8, control.getCategoryId());
            ps.setInt(9, control.getUploadKey());

            ps.executeUpdate();
            commit(c);

            controlId = getPrimaryKey(ps);
        } catch (SQLException e) {
            log.error("insertControl - " + e.getMessage());
            rollback(c);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("insertControl() - Exit");
        return controlId;
    }

    /**
     * Writes the same nine columns in the same order as insertControl, with the control id bound
     * last as the where key; an id that matches no row changes nothing and raises no error.
     */
    public void updateControl(Control control) throws SQLException {
        log.debug("updateControl() - Enter");

        String update = "update control set name = ?, control_type = ?, graphic = ?, state_command_id = ?, " +
                "force_lockstep = ?, exec_control_id = ?, exec_control_value = ?, control_category = ?, upload_key = ? where control_id = ?";
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(update);
            ps.setString(1, control.getName());

            ps.setString(2, control.getControlType().getControlType());
            ps.setString(3, control.getGraphic());
            ps.setInt(4, control.getStateCommandId());
            ps.setBoolean(5, control.isForceLockstep());
            ps.setInt(6, control.getExecControlId());
            ps.setString(7, control.getExeControlValue());
            ps.setInt(8, control.getCategoryId());
            ps.setInt(9, control.getUploadKey());
            ps.setInt(10, control.getId());

            ps.executeUpdate();
            commit(c);
        } catch (SQLException e) {
            log.error("updateControl - " + e.getMessage());
            rollback(c);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("updateControl() - Exit");
    }

    /**
     * Targets one control_commands row by its table_id, the key of a single control-to-command
     * link, not by control id, so only that link's position changes.
     */
    public void updateControlSortOrder(int tableId, int sortOrder) throws SQLException {
        log.debug("updateControlSortOrder() - Enter");

        String update = "update control_commands set sort_order = ? where table_id = ?";
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(update);
            ps.setInt(1, sortOrder);
            ps.setInt(2, tableId);

            ps.executeUpdate();
            commit(c);
        } catch (SQLException e) {
            log.error("updateControlSortOrder - " + e.getMessage());
            rollback(c);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("updateControlSortOrder() - Exit");
    }

    /**
     * Rows in control_commands, control_determiners and display that refer to the control are
     * removed before the control row itself. commit runs once after all four deletes, so a failure
     * in any step reaches rollback before anything is committed by this method.
     */
    public void deleteControl(int id) throws SQLException {
        log.debug("deleteControl() - Enter");

        String deleteControlCommands = "delete from control_commands where control_id = ?";
        String deleteControlDeterminers = "delete from control_determiners where control_id = ?";
        String deleteDisplays = "delete from display where control_id = ?";
        String delete = "delete from control where control_id = ?";
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(deleteControlCommands);
            ps.setInt(1, id);
            ps.executeUpdate();

            ps = c.prepareStatement(deleteControlDeterminers);
            ps.setInt(1, id);
            ps.executeUpdate();

            ps = c.prepareStatement(deleteDisplays);
            ps.setInt(1, id);
            ps.executeUpdate();

            ps = c.prepareStatement(delete);
            ps.setInt(1, id);
            ps.executeUpdate();

            commit(c);
        } catch (SQLException e) {
            log.error("deleteControl - " + e.getMessage());
            rollback(c);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("deleteControl() - Exit");
    }

    /**
     * Removes one control-to-command link by its table_id; the control and the command rows
     * themselves are left in place.
     */
    public void disassociateCommand(int tableId) throws SQLException {
        log.debug("disassociateCommand() - Enter");

        String delete = "delete from control_commands where table_id = ?";
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(delete);
            ps.setInt(1, tableId);

            ps.executeUpdate();
            commit(c);
        } catch (SQLException e) {
            log.error("disassociateCommand - " + e.getMessage());
            rollback(c);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("disassociateCommand() - Exit");
    }

    /**
     * Deletes every control_determiners row with this exact control and determiner pair, so
     * duplicate links for the pair all go at once.
     */
    public void disassociateDeterminer(int controlId, int determinerId) throws SQLException {
        log.debug("disassociateDeterminer() - Enter");

        String delete = "delete from control_determiners where control_id = ? and determiner_id = ?";
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(delete);
            ps.setInt(1, controlId);
            ps.setInt(2, determinerId);

            ps.executeUpdate();
            commit(c);
        } catch (SQLException e) {
            log.error("disassociateDeterminer - " + e.getMessage());
            rollback(c);
            throw e;
        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("disassociateDeterminer() - Exit");
    }

    /**
     * Returns null both when no row has this id and when the query fails, since the SQLException
     * is only logged.
     */
    public Control getControl(int id) {
        log.debug("getControl() - Enter");
        log.debug("controlId = " + id);

        Control control = null;
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(SELECT + "where ctrl.control_id = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();

            // control_id is matched by equality, so at most the first row is mapped.
            if (rs.next()) {
                control = populateControl(rs);
            }
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getControl - " + e.getMessage());

        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("getControl() - Exit");
        return control;
    }

    /**
     * Returns every control, sorted by Control's natural ordering; on a query error it returns the
     * controls read before the failure, or an empty list.
     */
    public List<Control> getControlList() {
        log.debug("getControlList() - Enter");
        List<Control> controls = new ArrayList<Control>();
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(SELECT);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Control control = populateControl(rs);
                controls.add(control);
            }
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getControlList - " + e.getMessage());

        } finally {
            closeStatement(ps);
            closeConnection(c);
        }
        // Sorting runs after the finally block, so even a partial list comes back ordered.
        Collections.sort(controls);
        log.debug("getControlList() - Exit");
        return controls;
    }

    public List<Control> getControlListByCategory(int category) {
        log.debug("getControlListByCategory() - Enter");
        List<Control> controls = new ArrayList<Control>();
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            ps = c.prepareStatement(SELECT + "where ctrl.control_category = ?");
            ps.setInt(1, category);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Control control = populateControl(rs);
                controls.add(control);
            }
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getControlListByCategory - " + e.getMessage());

        } finally {
            closeStatement(ps);
            closeConnection(c);
        }
        Collections.sort(controls);
        log.debug("getControlListByCategory() - Exit");
        return controls;
    }

    /**
     * response is bound as a LIKE pattern as given, so the caller supplies any % or _ wildcards.
     * With no distinct, a control linked to two matching determiners appears twice.
     */
    public List<Control> getControlListByResponse(String response) {
        log.debug("getControlListByResponse() - Enter");
        List<Control> controls = new ArrayList<Control>();
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();

            ps = c.prepareStatement(SELECT
                    + "inner join control_determiners cd on cd.control_id = ctrl.control_id "
                    + "inner join determiners d on d.determiner_id = cd.determiner_id and d.expected_response like ?");
            // For example, "ON%" matches expected_response values such as "ON" and "ONLINE".
            ps.setString(1, response);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Control control = populateControl(rs);
                controls.add(control);
            }
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getControlListByResponse - " + e.getMessage());

        } finally {
            closeStatement(ps);
            closeConnection(c);
        }
        Collections.sort(controls);
        log.debug("getControlListByResponse() - Exit");
        return controls;
    }

    /**
     * Runs two queries: first the ids of controls tied to the device, then the full rows for those
     * ids. Unlike the other list methods the result is not passed to Collections.sort, so order is
     * whatever the database returns.
     */
    public List<Control> getControlListByHardware(HardwareDeviceIP hardwareDevice) {
        log.debug("getControlListByHardware() - Enter");

        List<Integer> controlIds = getControlListIdsByHardware(hardwareDevice);
        // Leading 0 keeps the IN list non-empty
        StringBuilder controlIdBuilder = new StringBuilder();
        controlIdBuilder.append("0");

        // Each appended id is an Integer, so only digits and ", " enter the SQL text; for example
        // ids 4 and 9 give the list "0, 4, 9".
        Iterator<Integer> i = controlIds.iterator();
        while (i.hasNext()) {
            Integer controlId = i.next();
            controlIdBuilder.append(", ").append(controlId);
        }
        List<Control> controls = new ArrayList<Control>();
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();

            ps = c.prepareStatement(SELECT +
                    "where ctrl.control_id IN (" + controlIdBuilder.toString() + ")");

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Control control = populateControl(rs);
                controls.add(control);
            }
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getControlListByHardware - " + e.getMessage());

        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("getControlListByHardware() - Exit");
        return controls;
    }

    /**
     * Keys are built as "categoryName - name", and the TreeMap orders them alphabetically. For
     * example, category "Lights" and name "Porch" give "Lights - Porch". A null category name
     * shows as "null - Porch". Two controls with the same category and name share a key, and the
     * later one in getControlList order keeps the map entry.
     */
    public SortedMap<String, Integer> getControlNameListWithCategory() {
        log.debug("getControlNameListWithCategory() - Enter");
        SortedMap<String, Integer> controlNameMap = new TreeMap<String, Integer>();

        // Reuses getControlList, so a query failure there yields an empty or partial map rather
        // than an exception.
        List<Control> controls  = getControlList();

        for (Control control : controls) {
             controlNameMap.put(control.getCategoryName() + " - " + control.getName(), control.getId());
        }

        log.debug("getControlNameListWithCategory() - Exit");
        return controlNameMap;
    }

    /**
     * Collects the distinct ids of controls that have at least one linked command whose hardware
     * row matches the device's host and port, in ascending id order. Errors are logged and give an
     * empty or partial list.
     */
    private List<Integer> getControlListIdsByHardware(HardwareDeviceIP hardwareDevice) {
        log.debug("getControlListIdsByHardware() - Enter");
        List<Integer> controlIds = new ArrayList<Integer>();
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();

            ps = c.prepareStatement("select distinct ctrl.control_id from control ctrl "
                    + "inner join control_commands cc on cc.control_id = ctrl.control_id "
                    + "inner join command com on com.command_id = cc.command_id "
                    + "inner join hardware h on h.hardware_id = com.hardware_device_id and h.host = ? and h.port = ? "
                    + "order by ctrl.control_id");

            ps.setString(1, hardwareDevice.getHost());
            ps.setInt(2, hardwareDevice.getPort());

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                controlIds.add(rs.getInt("control_id"));
            }
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getControlListIdsByHardware - " + e.getMessage());

        } finally {
            closeStatement(ps);
            closeConnection(c);
        }
        log.debug("getControlListIdsByHardware() - Exit");
        return controlIds;
    }

    /**
     * Maps the sort code to a fixed column: 0 and any unknown value give ctrl.name, 1 gives
     * ctrl.control_type. Because only these literal strings can come back, the result can be
     * concatenated into ORDER BY.
     */
    private String getColumnName(int sort) {
        String columnName = "";

        switch (sort) {
            case 0:
                columnName = "ctrl.name";
                break;
            case 1:
                columnName = "ctrl.control_type";
                break;
            default:
                columnName = "ctrl.name";
        }
        return columnName;
    }

    /**
     * Filters by a name prefix and a name substring and lets the database order the rows. Any
     * sortDirection other than "desc" in any letter case, including null, sorts ascending.
     */
    public List<Control> getControlAjaxList(String letter, String searchText,
                                    int sort, String sortDirection) {
        log.debug("getControlAjaxList() - Enter");
        String columnName = getColumnName(sort);

        List<Control> controlList = new ArrayList<Control>();

        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            // Column names and sort direction cannot be bound as parameters
            ps = c.prepareStatement(SELECT +
                "where ctrl.name like ? and ctrl.name like ? " +
                "order by " + columnName + " " + ("desc".equalsIgnoreCase(sortDirection) ? "desc" : "asc"));
            // letter must match the start of the name, while searchText may match anywhere
            // in it. A null argument becomes the literal text "null" in the pattern.
            ps.setString(1, letter + "%");
            // For example, letter "B" and searchText "lamp" give the patterns "B%" and "%lamp%",
            // matching "Bedroom lamp" but not "Lamp B".
            ps.setString(2, "%" + searchText + "%");
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Control control = populateControl(rs);
                controlList.add(control);
            }
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getControlAjaxList - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("getControlAjaxList() - Exit");
        return controlList;
    }

    /**
     * Same ordering rules as getControlAjaxList, but filters by category id and name prefix only,
     * with no substring search.
     */
    public List<Control> getControlAjaxListByCategory(int categoryId, String letter,
                                                      int sort, String sortDirection) {
        log.debug("getControlAjaxListByCategory() - Enter");
        String columnName = getColumnName(sort);

        List<Control> controlList = new ArrayList<Control>();

        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = getConnection();
            // Column names and sort direction cannot be bound as parameters
            ps = c.prepareStatement(SELECT +
                    "where ctrl.control_category = ? and ctrl.name like ? " +
                    "order by " + columnName + " " + ("desc".equalsIgnoreCase(sortDirection) ? "desc" : "asc"));
            ps.setInt(1, categoryId);
            // An empty letter gives the pattern "%", which keeps every control in the category.
            ps.setString(2, letter + "%");
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Control control = populateControl(rs);
                controlList.add(control);
            }
            closeResultSet(rs);
        } catch (SQLException e) {
            log.error("getControlAjaxListByCategory - " + e.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(c);
        }

        log.debug("getControlAjaxListByCategory() - Exit");
        return controlList;
    }

    /**
     * Reads columns by label, so the query must expose control_id, name and the other columns plus
     * the aliases stateCommandName and categoryName that SELECT defines. JDBC getInt gives 0 and
     * getBoolean gives false for SQL NULL, so a missing state command, exec control or category
     * arrives as 0.
     */
    private Control populateControl(ResultSet rs) throws SQLException {
        ControlBase control = new ControlBase();
        control.setId(rs.getInt("control_id"));
        control.setName(rs.getString("name"));
        control.setControlType(rs.getString("control_type"));
        control.setGraphic(rs.getString("graphic"));
        control.setStateCommandId(rs.getInt("state_command_id"));
        control.setForceLockstep(rs.getBoolean("force_lockstep"));
        control.setExecControlId(rs.getInt("exec_control_id"));
        control.setExeControlValue(rs.getString("exec_control_value"));
        control.setCategoryId(rs.getInt("control_category"));
        control.setUploadKey(rs.getInt("upload_key"));
        control.setStateCommandName(rs.getString("stateCommandName"));
        control.setCategoryName(rs.getString("categoryName"));

        // The filled ControlBase only carries the data; the returned object is whatever
        // ControlFactory builds from it.
        return ControlFactory.createControl(control);
    }
}
