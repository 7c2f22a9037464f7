/*
 * Stores and reads conditional_action_item rows and maps them to ConditionalActionControl objects;
 * each row links a control to an action control with a sort order and an upload key. Writes open
 * one connection per call and commit explicitly; on an SQLException they roll back and rethrow.
 * Reads log the error and return null, an empty or partial list, or 0. Every read joins the item
 * to the control table on action_id, so the action's name comes back with the row.
 * populateConditionalActionControl turns each row into an object.
 */
package com.brivivan.db.sql;

import com.brivivan.controls.ConditionalActionControl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ConditionalActionControlMapDao extends BaseSqlDao {

    /**
     * The logger is looked up from the runtime class, so a subclass logs under its own name.
     */
    private final Logger log = Logger.getLogger(getClass());

    /**
     * A comma join with no condition, so each query must add ac.action_id = c.control_id; without
     * it every item would pair with every control. The name column is therefore the name of the
     * action control, not of the owning control.
     */
    private final String SELECT = "select ac.id, ac.control_id, ac.action_id, ac.sort_order, ac.upload_key, c.name " +
            "from conditional_action_item ac, control c ";

    /**
     * Inserts a new item and returns its generated id. On an SQLException the work is rolled back
     * and the exception is rethrown.
     */
    public int insertActionControl(ConditionalActionControl actionControl) throws SQLException {
        log.debug("insertActionControl() - Enter");

        int actionControlId = -1;

        String sql = " insert into conditional_action_item (control_id, action_id, sort_order, upload_key ) " +
                " values (?,?,?,?);";

        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = getConnection();
            ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, actionControl.getControlId());
            // setObject with Types.INTEGER binds SQL NULL if getActionId yields a null object,
            // which setInt cannot do.
            ps.setObject(2, actionControl.getActionId(), Types.INTEGER);
            ps.setInt(3, actionControl.getSortOrder());
            ps.setInt(4, actionControl.getUploadKey());
            ps.executeUpdate();
            commit(connection);
            actionControlId = getPrimaryKey(ps);
        } catch (SQLException ex) {
            log.error("insertControlGroupItem - " + ex.getMessage());
            rollback(connection);
            throw ex;
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("insertActionControl() - Exit");

        return actionControlId;
    }

    /**
     * Overwrites the control, action, sort order and upload key of the row that matches the
     * object's id. An id that matches no row changes nothing.
     */
    public void updateActionControl(ConditionalActionControl actionControl) throws SQLException {

        log.debug("updateActionControl() - Enter");

        String sql = "update conditional_action_item " +
                "set control_id = ?, " +
                "action_id = ?, " +
                "sort_order = ?, " +
                "upload_key = ? " +
                "where id = ?";

        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

            ps.setInt(1, actionControl.getControlId());
            ps.setInt(2, actionControl.getActionId());
            ps.setInt(3, actionControl.getSortOrder());
            ps.setInt(4, actionControl.getUploadKey());
            ps.setInt(5, actionControl.getId());

            ps.executeUpdate();
            commit(connection);
        } catch (SQLException ex) {
            log.error("insetActionControl item - " + ex.getMessage());
            rollback(connection);
            throw ex;
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("updateActionControl() - Exit");
    }

    /**
     * Changes only the sort_order of one item and leaves its other columns as they are.
     */
    public void updateActionControlSortOrder(int id, int sortOrder) throws SQLException {
        log.debug("updateActionControlSortOrder - Enter");

        String sql = "update conditional_action_item " +
                "set sort_order = ? " +
                "where id = ?";

        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(sql);
            ps.setInt(1, sortOrder);
            ps.setInt(2, id);
            ps.executeUpdate();
            commit(connection);
        } catch (SQLException ex) {
            log.error("updateActionControlSortOrder - " + ex.getMessage());
            rollback(connection);
            throw ex;
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("updateActionControlSortOrder - Exit");
    }

    /**
     * Deletes one item by id. An unknown id is not an error.
     */
    public void deleteActionControl(int id) throws SQLException {
        log.debug("deleteActionControl - Enter");

        String sql = "delete from conditional_action_item where id = ?";
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(sql);
            ps.setInt(1, id);
            ps.executeUpdate();
            commit(connection);
        } catch (SQLException ex) {
            log.error("deleteActionControl  - " + ex.getMessage());
            rollback(connection);
            throw ex;
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("deleteActionControl - Exit");
    }

    /**
     * Returns the item with this id. It returns null when no row matches, when the item's
     * action_id has no control row, or when the query fails.
     */
    public ConditionalActionControl getActionControl(int id) {
        log.debug("getActionControl() - Enter");
        log.debug("id = " + id);

        ConditionalActionControl conditionalActionControl = null;
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(SELECT + " where ac.action_id = c.control_id and ac.id = ?");
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            if (rs.next())
                conditionalActionControl = populateConditionalActionControl(rs);

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.debug("getActionControl - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("getActionControl - Exit");
        return conditionalActionControl;
    }

    /**
     * Returns the items owned by one control, sorted with ConditionalActionControl's natural
     * ordering after the connection closes. Items whose action_id matches no control row are left
     * out by the join.
     */
    public List<ConditionalActionControl> getActionControlList(int controlId) {
        log.debug("getActionControlList() - Enter");

        List<ConditionalActionControl> actionControlList = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(SELECT + "where ac.action_id = c.control_id and ac.control_id = ?");
            ps.setInt(1, controlId);

            ResultSet rs = ps.executeQuery();
            while (rs.next())
                actionControlList.add(populateConditionalActionControl(rs));

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getActionControl - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        Collections.sort(actionControlList);

        log.debug("getActionControl() - Exit");
        return actionControlList;
    }

    /**
     * Counts items by control_id alone, without the join. The count can therefore exceed the size
     * of getActionControlList for the same control when an action_id has no control row. Returns 0
     * on error.
     */
    public int totalCount(int controlId) {
        log.debug("getActionControlList - Enter");

        Connection connection = null;
        PreparedStatement ps = null;

        int totalCount = 0;
        try {
            connection = getConnection();
            ps = connection.prepareStatement("select count(*) from conditional_action_item where control_id = ?");
            ps.setInt(1, controlId);

            ResultSet rs = ps.executeQuery();
            if (rs.next())
                totalCount = rs.getInt(1);

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getActionControlList - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("getActionControl - Exit");
        return totalCount;
    }

    /**
     * Returns all items that have a matching action control, in database order. Unlike the
     * per-control list, the result is not sorted.
     */
    public List<ConditionalActionControl> getActionControlList() {
        log.debug("getActionControlList - Enter");

        List<ConditionalActionControl> actionControlList = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(SELECT + " where ac.action_id = c.control_id ");

            ResultSet rs = ps.executeQuery();
            while (rs.next())
                actionControlList.add(populateConditionalActionControl(rs));

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getActionControlList - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("getActionControl - Exit");

        return actionControlList;
    }

    /**
     * Maps the current row by column label, where name is the joined control's name. A NULL
     * action_id would read as 0 through getInt, but the join already leaves such rows out.
     */
    private ConditionalActionControl populateConditionalActionControl(ResultSet rs) throws SQLException {
        ConditionalActionControl actionControl = new ConditionalActionControl();
        actionControl.setId(rs.getInt("id"));
        actionControl.setControlId(rs.getInt("control_id"));
        actionControl.setActionId(rs.getInt("action_id"));
        actionControl.setSortOrder(rs.getInt("sort_order"));
        actionControl.setUploadKey(rs.getInt("upload_key"));
        actionControl.setActionName(rs.getString("name"));
        return actionControl;
    }
}
