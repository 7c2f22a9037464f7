/*
 * Reads and writes rows of control_commands, each linking a control_id to a command_id with a
 * sort_order, as ControlCommand objects. Every method opens and closes its own connection. Writes
 * commit or roll back and rethrow, while reads log failures and return null or a list. The shared
 * SELECT prefix ends with a space so each lookup can append its own where clause, and
 * populateControlCommand maps the resulting columns back onto the object.
 */
package com.brivivan.db.sql;

import com.brivivan.controls.ControlCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ControlCommandMapDao extends BaseSqlDao {
	private static final Logger log = Logger.getLogger(ControlCommandMapDao.class);
	
	/**
	 * The table is aliased cc, so every where clause appended to this prefix must use the same
	 * alias.
	 */
	private final String SELECT = 
		"select cc.table_id, cc.control_id, cc.command_id, cc.sort_order, cc.upload_key " +
		"from control_commands cc ";
	
	public int insertControlCommand(ControlCommand xc) throws SQLException {
		log.debug("insertControlCommand() - Enter");
		int key = -1;
		String sql = "insert into control_commands (control_id, command_id, sort_order, upload_key) "
				+ "values (?, ?, ?, ?)";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			// RETURN_GENERATED_KEYS is what lets getPrimaryKey read the key the database assigns
			// to the new row after commit.
			pStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

			pStmt.setInt(1, xc.getControlId());
			pStmt.setInt(2, xc.getCommandId());
			pStmt.setInt(3, xc.getSortOrder());
			pStmt.setInt(4, xc.getUploadKey());

			pStmt.executeUpdate();

			commit(conn);
			// Any SQLException is rethrown, so the initial -1 never reaches the caller from a
			// failed insert.
			key = getPrimaryKey(pStmt);
		} catch (SQLException e) {
			log.error("insertControlCommand - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("insertControlCommand() - Exit");
		return key;
	}

	public void updateControlCommand(ControlCommand xc) throws SQLException {
		log.debug("updateControlCommand() - Enter");
		String sql = "update control_commands set "
				+ "control_id = ?, command_id = ?, sort_order = ?, upload_key = ? "
				+ "where table_id = ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql);

			pStmt.setInt(1, xc.getControlId());
			pStmt.setInt(2, xc.getCommandId());
			pStmt.setInt(3, xc.getSortOrder());
			pStmt.setInt(4, xc.getUploadKey());
			// table_id comes from xc.getId(), bound fifth; the four other columns are always
			// overwritten with whatever the getters return, so a partly filled object replaces
			// stored values.
			pStmt.setInt(5, xc.getId());
			pStmt.executeUpdate();

			commit(conn);
		} catch (SQLException e) {
			log.error("updateControlCommand - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("updateControlCommand() - Exit");
	}

	/**
	 * Removes one row chosen by table_id; other rows for the same control are left in place.
	 */
	public void deleteControlCommand(int pk) throws SQLException {
		log.debug("deleteControlCommand() - Enter");
		String sql = "delete from control_commands where table_id = ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql);
			pStmt.setInt(1, pk);

			pStmt.executeUpdate();

			commit(conn);
		} catch (SQLException e) {
			log.error("deleteControlCommand - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("deleteControlCommand() - Exit");
	}

	public ControlCommand getControlCommand(int pk) {
		log.debug("getControlCommand() - Enter");
		ControlCommand xc = null;

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		String selstmt = SELECT + "where cc.table_id = ?";
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(selstmt);
			pStmt.setInt(1, pk);
			rs = pStmt.executeQuery();

			// Null is returned when table_id matches no row or the query throws, since the error
			// is logged and not rethrown.
			if (rs.next()) {
				xc = populateControlCommand(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlCommand - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}

		log.debug("getControlCommand() - Exit");
		return xc;
	}
	
	/**
	 * Rows come back in database order; sort_order is loaded but not applied.
	 */
	public List<ControlCommand> getControlCommandByControl(int controlId) {
		log.debug("getControlCommandByControl() - Enter");
		List<ControlCommand> list = new ArrayList<ControlCommand>();

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		String selstmt = SELECT + "where cc.control_id = ?";
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(selstmt);
			pStmt.setInt(1, controlId);
			rs = pStmt.executeQuery();

			while (rs.next()) {
				list.add(populateControlCommand(rs));
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlCommandByControl - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}

		log.debug("getControlCommandByControl() - Exit");
		return list;
	}
	
	
	/**
	 * getInt turns a NULL column into 0, so a missing control or command id reads back as 0.
	 */
	private ControlCommand populateControlCommand(ResultSet rs) throws SQLException {
		ControlCommand xc = new ControlCommand();	
		xc.setId(rs.getInt("table_id"));
		xc.setControlId(rs.getInt("control_id"));
		xc.setCommandId(rs.getInt("command_id"));
		xc.setSortOrder(rs.getInt("sort_order"));
		xc.setUploadKey(rs.getInt("upload_key"));
		return xc;
	}
}
