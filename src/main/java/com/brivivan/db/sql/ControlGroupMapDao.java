/*
 * Persists control_group_items rows, each holding a state control id, comparator, comparison
 * value, join type and sort order for a control, and loads them as ControlGroupItem objects.
 * Insert and update write the same seven columns, storing comparator and join type as their
 * getType() strings and a missing state control as NULL; populateControlGroupItem maps strings and
 * ints back. Each call uses its own connection and commit; writes roll back and rethrow, reads log
 * and return null or a list. Lists for one control are sorted, the list of all items is not.
 */
package com.brivivan.db.sql;

import com.brivivan.controls.ControlGroupItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ControlGroupMapDao extends BaseSqlDao {
	private static final Logger log = Logger.getLogger(ControlGroupMapDao.class);

	/**
	 * Every read in this class builds on this prefix, aliased cg with a trailing space, so
	 * populateControlGroupItem always finds the columns it reads.
	 */
	private final String SELECT =
		"select cg.item_id, cg.control_id, cg.state_control_id, cg.comparator, " +
		"cg.cmp_value, cg.join_type, cg.sort_order, cg.upload_key " +
		"from control_group_items cg ";

	public int insertControlGroupItem(ControlGroupItem controlgroup) throws SQLException {
		log.debug("insertControlGroupItem() - Enter");
		int key = -1;
		String sql = "insert into control_group_items "
				+ "(control_id, state_control_id, comparator, cmp_value, join_type, "
				+ "sort_order, upload_key ) "
				+ "values "
				+ "(?, ?, ?, ?, ?, ?, ?)";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

			pStmt.setInt(1, controlgroup.getControlId());
			// setObject with Types.INTEGER stores an item without a state control (id 0 or less) as
			// SQL NULL, which setInt cannot do.
			pStmt.setObject(2, controlgroup.getStateControlId() > 0 ? controlgroup.getStateControlId() : null, java.sql.Types.INTEGER);

			// getComparator() and getJoinType() must be non-null, or the call throws
			// NullPointerException before the statement executes.
			pStmt.setString(3, controlgroup.getComparator().getType());
			pStmt.setString(4, controlgroup.getCompValue());
			pStmt.setString(5, controlgroup.getJoinType().getType());
			pStmt.setInt(6, controlgroup.getSortOrder());
			pStmt.setInt(7, controlgroup.getUploadKey());

			pStmt.executeUpdate();

			commit(conn);
			// The value getPrimaryKey reads after commit is returned; any SQLException is
			// rethrown, so -1 never reaches the caller from a failed insert.
			key = getPrimaryKey(pStmt);
		} catch (SQLException e) {
			log.error("insertControlGroupItem - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("insertControlGroupItem() - Exit");
		return key;
	}

	public void updateControlGroupItem(ControlGroupItem controlgroup) throws SQLException {
		log.debug("updateControlGroupItem() - Enter");
		String sql = "update control_group_items set "
				+ "control_id = ?, state_control_id = ?, comparator = ?, cmp_value = ?, "
				+ "join_type = ?, sort_order = ?, upload_key = ? "
				+ "where item_id = ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql);

			pStmt.setInt(1, controlgroup.getControlId());
			// Same NULL mapping as insert, so an update with a state control id of 0 or less
			// clears the stored state control.
			pStmt.setObject(2, controlgroup.getStateControlId() > 0 ? controlgroup.getStateControlId() : null, java.sql.Types.INTEGER);

			pStmt.setString(3, controlgroup.getComparator().getType());
			pStmt.setString(4, controlgroup.getCompValue());
			pStmt.setString(5, controlgroup.getJoinType().getType());
			log.debug("Joint type on sql " + controlgroup.getJoinType().getType());
			pStmt.setInt(6, controlgroup.getSortOrder());
			pStmt.setInt(7, controlgroup.getUploadKey());
			// item_id selects the row, while control_id is overwritten like any other column, so
			// an update can move the item to another control.
			pStmt.setInt(8, controlgroup.getItemId());

			pStmt.executeUpdate();

			commit(conn);
		} catch (SQLException e) {
			log.error("updateControlGroupItem - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("updateControlGroupItem() - Exit");
	}

	/**
	 * Changes only sort_order; each call commits alone, so reordering n items takes n separate
	 * transactions and an error partway leaves the earlier ones committed.
	 */
	public void updateControlGroupItemSortOrder(int itemId, int sortOrder) throws SQLException {
		log.debug("updateControlGroupItemSortOrder() - Enter");
		String sql = "update control_group_items set sort_order = ? where item_id = ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql);

			pStmt.setInt(1, sortOrder);
			pStmt.setInt(2, itemId);

			pStmt.executeUpdate();

			commit(conn);
		} catch (SQLException e) {
			log.error("updateControlGroupItemSortOrder - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("updateControlGroupItemSortOrder() - Exit");
	}

	/**
	 * One row is removed by item_id; the control's other items keep their sort_order values
	 * unchanged.
	 */
	public void deleteControlGroupItem(int pk) throws SQLException {
		log.debug("deleteControlGroupItem() - Enter");
		String sql = "delete from control_group_items where item_id = ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql);
			pStmt.setInt(1, pk);

			pStmt.executeUpdate();

			commit(conn);
		} catch (SQLException e) {
			log.error("deleteControlGroupItem - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("deleteControlGroupItem() - Exit");
	}

	public ControlGroupItem getControlGroupItem(int pk) {
		log.debug("getControlGroupItem() - Enter");
		log.debug("itemId = " + pk);
		ControlGroupItem controlgroup = null;

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		String selstmt = SELECT + "where cg.item_id = ?";
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(selstmt);
			pStmt.setInt(1, pk);
			rs = pStmt.executeQuery();

			// Null is returned when item_id matches no row or the query fails, since the error is
			// logged and not rethrown.
			if (rs.next()) {
				controlgroup = populateControlGroupItem(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlGroupItem - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}

		log.debug("getControlGroupItem() - Exit");
		return controlgroup;
	}

	/**
	 * The list is sorted with the item's natural ordering after loading, so ControlGroupItem must
	 * be Comparable; a failed query gives an empty list.
	 */
	public List<ControlGroupItem> getControlGroupItemList(int controlId) {
		log.debug("getControlGroupItemList() - Enter");
		List<ControlGroupItem> list = new ArrayList<ControlGroupItem>();

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		String selstmt = SELECT + "where cg.control_id = ?";
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(selstmt);
			pStmt.setInt(1, controlId);
			rs = pStmt.executeQuery();

			while (rs.next()) {
				list.add(populateControlGroupItem(rs));
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlGroupItemList - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		Collections.sort(list);
		log.debug("getControlGroupItemList() - Exit");
		return list;
	}

	/**
	 * Returns every item of every control in database order, without the sort that
	 * getControlGroupItemList applies.
	 */
	public List<ControlGroupItem> getGroupItemList() {
		log.debug("getControlGroupItemList() - Enter");
		List<ControlGroupItem> list = new ArrayList<ControlGroupItem>();

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(SELECT);
			rs = pStmt.executeQuery();

			while (rs.next()) {
				list.add(populateControlGroupItem(rs));
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlGroupItemList - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}

		log.debug("getControlGroupItemList() - Exit");
		return list;
	}

	private ControlGroupItem populateControlGroupItem(ResultSet rs) throws SQLException {
		ControlGroupItem controlgroup = new ControlGroupItem();
		controlgroup.setItemId(rs.getInt("item_id"));
		controlgroup.setControlId(rs.getInt("control_id"));
		// A NULL state_control_id reads as 0 through getInt, and insert and update write 0 back as
		// NULL, so the missing value round-trips.
		controlgroup.setStateControlId(rs.getInt("state_control_id"));
		// comparator and join_type arrive as the strings written from getType(), so the setters
		// must accept the same strings that getType() produces.
		controlgroup.setComparator(rs.getString("comparator"));
		controlgroup.setCompValue(rs.getString("cmp_value"));
		controlgroup.setJoinType(rs.getString("join_type"));
		controlgroup.setSortOrder(rs.getInt("sort_order"));
		controlgroup.setUploadKey(rs.getInt("upload_key"));

		return controlgroup;
	}

}
