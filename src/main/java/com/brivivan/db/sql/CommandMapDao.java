/*
 * Reads and writes rows of the command table through JDBC and maps each row to a Command object.
 * Each public method opens its own connection, runs one statement, and closes the statement and
 * connection in a finally block. Writes commit explicitly; on an SQLException they roll back and
 * rethrow. Reads only log the SQLException and return null, or whatever rows were collected before
 * the failure. All reads share one column list and pass each ResultSet row to populateCommand. The
 * two sortable list methods turn a numeric field code into an ORDER BY column through
 * getColumnName.
 */
package com.brivivan.db.sql;

import com.brivivan.common.Command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class CommandMapDao extends BaseSqlDao {

    private static final Logger log = Logger.getLogger(HardwareMapDao.class);
    /**
     * Both queries below share this column list, so populateCommand can read the same columns by
     * name. The setters read back hardwareDeviceName and categoryName through their aliases.
     */
    private final String SELECT_FIELDS = "select c.command_id, c.name, c.description, c.address, c.hardware_device_id, " +
            "h.name as hardwareDeviceName, c.returns_response, c.command, c.category_id, cat.name as categoryName, c.upload_key";
    /**
     * The inner join keeps only commands whose category_id matches a category row. The left join
     * keeps commands with no matching hardware, and for those hardwareDeviceName reads as null.
     * The trailing space lets callers append a where clause directly.
     */
    private final String SELECT = SELECT_FIELDS +
            " from command c " +
            "inner join category cat on c.category_id = cat.category_id " +
            "left join hardware h on c.hardware_device_id = h.hardware_id ";
    /**
     * Adds the control link columns and yields one row per control_commands link. A command
     * attached to the same control twice therefore comes back twice, with different uniqueCtrlId
     * values. Only populateCommand with hasControlFields true may read these extra columns.
     */
    private final String SELECT_FOR_CONTROL = SELECT_FIELDS + ", cc.table_id as uniqueCtrlId, cc.sort_order " +
            "from command c " +
            "inner join category cat on c.category_id = cat.category_id " +
            "inner join control_commands cc on c.command_id = cc.command_id " +
            "left join hardware h on c.hardware_device_id = h.hardware_id ";

    /**
     * Inserts every Command field except the id and returns the command_id that the database
     * generated. The -1 starting value is not returned on an SQLException, because the exception
     * is rethrown after the rollback.
     */
    public int insertCommand(Command command) throws SQLException {
        log.debug("insertCommand() - Enter");

        int commandId = -1;
        String sql = "insert into command (name, description, address, hardware_device_id, returns_response, command, category_id, upload_key)" +
                " values (?, ?, ?, ?, ?, ?, ?, ?)";

        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            // RETURN_GENERATED_KEYS is needed so that getPrimaryKey can read the new command_id
            // from this statement afterwards.
            ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

            ps.setString(1, command.getName());
            ps.setString(2, command.getDescription());
            ps.setString(3, command.getAddress());
            ps.setInt(4, command.getHardwareDeviceId());
            ps.setBoolean(5, command.isReturnsResponse());
            ps.setString(6, command.getCommand());
            ps.setInt(7, command.getCategoryId());
            ps.setInt(8, command.getUploadKey());
            ps.executeUpdate();
            // The insert is committed here, and the generated key is read from the statement after
            // the commit.
            commit(connection);
            commandId =  getPrimaryKey(ps);
        } catch (SQLException ex) {
            log.error("insertCommand - " + ex.getMessage());
            rollback(connection);
            throw ex;
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("insertCommand() - Exit");

        return commandId;
    }

    /**
     * Overwrites every column of the row whose command_id matches the command's id. An id that
     * matches no row updates nothing, and the zero row count is ignored, so no error is raised.
     */
    public void updateCommand(Command command) throws SQLException {
        log.debug("updateCommand() - Enter");

        String sql = "update command set name = ?, description = ?, address = ?, hardware_device_id = ?, returns_response = ?, command = ?, " +
                "category_id = ?, upload_key = ? where command_id = ?";

        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(sql);

            ps.setString(1, command.getName());
            ps.setString(2, command.getDescription());
            ps.setString(3, command.getAddress());
            ps.setInt(4, command.getHardwareDeviceId());
            ps.setBoolean(5, command.isReturnsResponse());
            ps.setString(6, command.getCommand());
            ps.setInt(7, command.getCategoryId());
            ps.setInt(8, command.getUploadKey());
            // The ninth placeholder is the where-clause id, in the same order as the placeholders
            // in sql.
            ps.setInt(9, command.getCommandId());
            ps.executeUpdate();
            commit(connection);
        } catch (SQLException ex) {
            log.error("updateCommand - " + ex.getMessage());
            rollback(connection);
            throw ex;
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("updateCommand() - Exit");
    }

    /**
     * Deletes the row with this id. An unknown id deletes nothing and the method returns normally.
     */
    public void deleteCommand(int commandId) throws SQLException {
        log.debug("deleteCommand() - Enter");

        String sql = "delete from command where command_id = ?";
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(sql);
            ps.setInt(1, commandId);
            ps.executeUpdate();
            commit(connection);
        } catch (SQLException ex) {
            log.error("deleteCommand - " + ex.getMessage());
            rollback(connection);
            throw ex;
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("deleteCommand() - Exit");
    }

    /**
     * Returns the matching Command. It returns null when no row matches, and also when the query
     * throws, because the exception is only logged.
     */
    public Command getCommand(int commandId) {
        log.debug("getCommand() - Enter");

        Command command = null;
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(SELECT + "where c.command_id = ?");
            ps.setInt(1, commandId);
            ResultSet rs = ps.executeQuery();

            if (rs.next())
                command = populateCommand(rs, false);

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getCommand - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        return command;
    }

    /**
     * Returns every command that has a matching category. The where clause restates the join
     * condition, so it filters nothing further. On error the list is empty or partial, never null.
     */
    public List<Command> getCommandList() {
        log.debug("getCommandList() - Enter");

        List<Command> commands = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(SELECT + "where c.category_id = cat.category_id");
            ResultSet rs = ps.executeQuery();

            while (rs.next())
                commands.add(populateCommand(rs, false));

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getCommandList - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("getCommandList() - Exit");

        return commands;
    }

    /**
     * Filters name with two LIKE patterns, a prefix and a substring, then orders by the column
     * that getColumnName picks. Example: commandsWith A, nameLike lamp, orderByField 1 and
     * orderByOrder DESC bind A% and %lamp%, and end the query with order by hardwareDeviceName
     * desc. An empty commandsWith or nameLike becomes a bare % that matches any non-null name.
     */
    public List<Command> getCommandListNew(String commandsWith, String nameLike, int orderByField, String orderByOrder) {
        log.debug("getCommandListNew() - Enter");
        String orderByFieldName = getColumnName(orderByField);
        // ORDER BY cannot take bind parameters; the direction is limited to asc/desc
        String direction = "desc".equalsIgnoreCase(orderByOrder) ? "desc" : "asc";
        List<Command> commands = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            // Only fixed strings are concatenated into the SQL: the column from getColumnName and
            // the asc/desc choice. The caller's text reaches the query only through the two
            // placeholders.
            ps = connection.prepareStatement(SELECT + "where c.category_id = cat.category_id and c.name like ? and c.name like ? order by " + orderByFieldName + " " + direction);
            ps.setString(1, commandsWith + "%");
            ps.setString(2, "%" + nameLike + "%");
            ResultSet rs = ps.executeQuery();

            while (rs.next())
                commands.add(populateCommand(rs, false));

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getCommandListNew - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("getCommandListNew() - Exit");

        return commands;
    }

    /**
     * Returns the commands in one category, in database order. An unknown category id yields an
     * empty list.
     */
    public List<Command> getCommandsByCategory(int categoryId) {
        log.debug("getCommandsByCategory() - Enter");

        List<Command> commands = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(SELECT + "where c.category_id = ?");
            ps.setInt(1, categoryId);
            ResultSet rs = ps.executeQuery();

            while (rs.next())
                commands.add(populateCommand(rs, false));

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getCommandsByCategory - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("getCommandsByCategory() - Exit");

        return commands;
    }

    /**
     * Works like getCommandListNew, but is limited to one category and has no substring filter.
     * Example: categoryId 3, commandsWith Tv, orderByField 0, and any orderByOrder other than desc
     * return the names starting with Tv in category 3, ordered by c.name asc.
     */
    public List<Command> getCommandsByCategoryNew(int categoryId, String commandsWith, int orderByField, String orderByOrder) {
        log.debug("getCommandsByCategoryNew() - Enter");
        String orderByFieldName = getColumnName(orderByField);
        // ORDER BY cannot take bind parameters; the direction is limited to asc/desc
        String direction = "desc".equalsIgnoreCase(orderByOrder) ? "desc" : "asc";
        List<Command> commands = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(SELECT + "where c.category_id = ? and c.category_id = cat.category_id and c.name like ? order by " + orderByFieldName + " " + direction);
            ps.setInt(1, categoryId);
            ps.setString(2, commandsWith + "%");
            ResultSet rs = ps.executeQuery();

            while (rs.next())
                commands.add(populateCommand(rs, false));

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getCommandsByCategoryNew - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        log.debug("getCommandsByCategoryNew() - Exit");

        return commands;
    }

    /**
     * Returns the commands linked to a control, one entry per link, with the link id and sort
     * order filled in.
     */
    public List<Command> getCommandsByControl(int controlId) {
        log.debug("getCommandsByControl() - Enter");

        List<Command> commands = new ArrayList<>();
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection();
            ps = connection.prepareStatement(SELECT_FOR_CONTROL + "where cc.control_id = ?");
            ps.setInt(1, controlId);
            ResultSet rs = ps.executeQuery();

            // Passes true because SELECT_FOR_CONTROL supplies the uniqueCtrlId and sort_order
            // columns.
            while (rs.next())
                commands.add(populateCommand(rs, true));

            closeResultSet(rs);
        } catch (SQLException ex) {
            log.error("getCommandsByControl - " + ex.getMessage());
        } finally {
            closeStatement(ps);
            closeConnection(connection);
        }

        // Sorts with Command's natural ordering after the connection is closed, so the database
        // row order does not carry through. The sort also runs on the partial or empty list left
        // by a failed query.
        Collections.sort(commands);

        log.debug("getCommandsByControl() - Exit");

        return commands;
    }

    /**
     * Maps a numeric sort field to a column name: 0 gives c.name and 1 gives the
     * hardwareDeviceName alias. Any other value, including a negative one, falls back to c.name,
     * so the result is always one of these two fixed strings.
     */
    private String getColumnName(int orderByField) {
        String columnName;
        switch (orderByField) {
            case 0:
                columnName = "c.name";
                break;
            case 1:
                columnName = "hardwareDeviceName";
                break;
            default:
                columnName = "c.name";
                break;
        }
        return columnName;
    }

    /**
     * Builds a Command from the current row, reading columns by label. hasControlFields must be
     * true only for SELECT_FOR_CONTROL results, because reading uniqueCtrlId or sort_order from a
     * plain SELECT row throws SQLException. Per JDBC getInt and getBoolean, SQL NULL integers read
     * as 0 and a NULL returns_response reads as false.
     */
    private Command populateCommand(ResultSet rs, boolean hasControlFields) throws SQLException {
        Command command = new Command();

        command.setCommandId(rs.getInt("command_id"));
        command.setName(rs.getString("name"));
        command.setDescription(rs.getString("description"));
        command.setAddress(rs.getString("address"));
        command.setHardwareDeviceId(rs.getInt("hardware_device_id"));
        command.setHardwareDeviceName(rs.getString("hardwareDeviceName"));
        command.setReturnsResponse(rs.getBoolean("returns_response"));
        command.setCommand(rs.getString("command"));
        command.setCategoryId(rs.getInt("category_id"));
        command.setCategoryName(rs.getString("categoryName"));
        command.setUploadKey(rs.getInt("upload_key"));

        if (hasControlFields) {
            command.setUniqueCtrlId(rs.getInt("uniqueCtrlId"));
            command.setSortOrder(rs.getInt("sort_order"));
        }

        return command;
    }
}
