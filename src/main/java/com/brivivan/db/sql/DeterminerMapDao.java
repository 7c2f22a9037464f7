/*
 * JDBC data access for determiner rows and their links to controls in the control_determiners
 * table. Every method takes its own connection from the base DAO and closes the statement and
 * connection in finally. Write methods commit on success, and on SQLException they roll back, log
 * and rethrow. Read methods log the error and return what they have so far: null, false, or the
 * rows already collected. All row reads go through the shared SELECT and populateStateDeterminer.
 * insertDeterminer writes the link row through insertDeterminerControlLink in a second connection,
 * after the determiner row is already committed.
 */
package com.brivivan.db.sql;

import com.brivivan.common.StateDeterminer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DeterminerMapDao extends BaseSqlDao {

	private static final Logger log = Logger.getLogger(DeterminerMapDao.class);
	/**
	 * Shared column list for every determiner query. It ends with a space so callers can append a
	 * where, order by or join clause directly. Its column labels must match the names read in
	 * populateStateDeterminer.
	 */
	private final String SELECT = "select d.determiner_id, d.conversion_type, d.expected_response, d.comparator, " +
			"d.state, d.graphic_state, d.fire_control_id, d.upload_key from determiners d ";

	/**
	 * Returns the generated determiner_id. The link insert runs only after the first connection is
	 * closed, as a separate commit. If the link insert fails, its exception propagates but the
	 * determiner row stays committed.
	 */
	public int insertDeterminer(final StateDeterminer determiner, final int controlId) throws SQLException {
		log.debug("insertDeterminer() - Enter");
		int determinerId = -1;

		final String SQL = "insert into determiners (conversion_type, expected_response, comparator, " +
				"state, graphic_state, fire_control_id, upload_key) values (?, ?, ?, ?, ?, ?, ?)";

		Connection c = null;
		PreparedStatement ps = null;
		try {

			c = this.getConnection();
			// Generated keys must be requested here, or getPrimaryKey would have no key to read
			// from ps.
			ps = c.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, determiner.getConversionType());
			ps.setString(2, determiner.getExpectedResponse());
			ps.setString(3, determiner.getComparator());
			ps.setString(4, determiner.getState());
			ps.setString(5, determiner.getGraphicState());
			ps.setInt(6, determiner.getFireControlId());
			ps.setInt(7, determiner.getUploadKey());
			ps.executeUpdate();
			this.commit(c);
			// The key is read from the same statement before finally closes it. The -1 default is
			// never returned on a SQLException, because that path rethrows.
			determinerId = this.getPrimaryKey(ps);
		} catch (SQLException e) {
			log.error("insertDeterminer - " + e.getMessage());
			this.rollback(c);
			throw e;
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		log.debug("insertDeterminer() - Exit");
		// Uses the freshly generated id, so the link always points at the row just inserted.
		insertDeterminerControlLink(controlId, determinerId, determiner.getUploadKey());
		return determinerId;
	}

	/**
	 * Inserts one link row per call, copying the determiner's upload_key alongside the two ids. It
	 * does not check for an existing link first; checkControlLink answers that separately.
	 */
	public void insertDeterminerControlLink(final int controlId, final int determinerId, final int uploadKey) throws SQLException {
		log.debug("insertDeterminerControlLink() - Enter");

		final String SQL = "insert into control_determiners (control_id, determiner_id, upload_key) values (?, ?, ?)";

		Connection c = null;
		PreparedStatement ps = null;
		try {

			c = this.getConnection();
			ps = c.prepareStatement(SQL);
			ps.setInt(1, controlId);
			ps.setInt(2, determinerId);
			ps.setInt(3, uploadKey);
			ps.executeUpdate();
			this.commit(c);
		} catch (SQLException e) {
			log.error("insertDeterminerControlLink - " + e.getMessage());
			this.rollback(c);
			throw e;
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		log.debug("insertDeterminerControlLink() - Exit");
	}

	/**
	 * Matches on getDeterminerId(). If no row has that id, the update affects zero rows and no
	 * error is raised.
	 */
	public void updateDeterminer(final StateDeterminer determiner) throws SQLException {
		log.debug("updateDeterminer() - Enter");

		final String SQL = "update determiners set conversion_type = ?, expected_response = ?, comparator = ?, " +
				"state = ?, graphic_state = ?, fire_control_id = ?, upload_key = ? where determiner_id = ?";

		Connection c = null;
		PreparedStatement ps = null;
		try {

			c = this.getConnection();
			ps = c.prepareStatement(SQL);
			ps.setInt(1, determiner.getConversionType());
			ps.setString(2, determiner.getExpectedResponse());
			ps.setString(3, determiner.getComparator());
			ps.setString(4, determiner.getState());
			ps.setString(5, determiner.getGraphicState());
			ps.setInt(6, determiner.getFireControlId());
			ps.setInt(7, determiner.getUploadKey());
			ps.setInt(8, determiner.getDeterminerId());
			ps.executeUpdate();
			this.commit(c);
		} catch (SQLException e) {
			log.error("updateDeterminer - " + e.getMessage());
			this.rollback(c);
			throw e;
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		log.debug("updateDeterminer() - Exit");
	}

	/**
	 * Both deletes share one connection and a single commit call. A failure in either one leads to
	 * rollback on that connection.
	 */
	public void deleteDeterminer(final int determinerId) throws SQLException {
		log.debug("deleteDeterminer() - Enter");

		final String SQL = "delete from determiners where determiner_id = ?";
		final String SQL2 = "delete from control_determiners where determiner_id = ?";

		Connection c = null;
		PreparedStatement ps = null;
		try {
			c = this.getConnection();
			ps = c.prepareStatement(SQL);
			ps.setInt(1, determinerId);
			ps.executeUpdate();
			// Removes every control link for the determiner, not just one control's link.
			ps = c.prepareStatement(SQL2);
			ps.setInt(1, determinerId);
			ps.executeUpdate();
			this.commit(c);
		} catch (SQLException e) {
			log.error("deleteDeterminer - " + e.getMessage());
			this.rollback(c);
			throw e;
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		log.debug("deleteDeterminer() - Exit");
	}

	/**
	 * Returns null either when no row matches or when a SQLException was logged, so callers cannot
	 * tell the two apart. Only the first row is used.
	 */
	public StateDeterminer getDeterminer(final int determinerId) {
		StateDeterminer determiner = null;

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final String SQL = SELECT + "where d.determiner_id = ?";

			c = this.getConnection();
			ps = c.prepareStatement(SQL);
			ps.setInt(1, determinerId);
			rs = ps.executeQuery();

			if (rs.next()) {
				determiner = populateStateDeterminer(rs);
			}
			this.closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getDeterminer - " + e.getMessage());
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		return determiner;
	}

	/**
	 * Unfiltered and unordered: row order is whatever the database returns.
	 */
	public List<StateDeterminer> getDeterminerList() {
		log.debug("getDeterminerList() - Enter");
		List<StateDeterminer> determinerList = new ArrayList<StateDeterminer>();

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = this.getConnection();
			ps = c.prepareStatement(SELECT);
			rs = ps.executeQuery();

			while(rs.next()) {
				determinerList.add(populateStateDeterminer(rs));
			}
			this.closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getDeterminerList - " + e.getMessage());
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		log.debug("getDeterminerList() - Exit");
		return determinerList;
	}

	/**
	 * iSortCol picks the column through getColumnName, and any direction other than "desc"
	 * (case-insensitive, null included) sorts ascending. For example, (2, "DESC") yields "...
	 * order by d.comparator desc", and (7, "up") yields "... order by d.determiner_id asc".
	 */
	public List<StateDeterminer> getDeterminerListNew(final int iSortCol, final String iSortDirection) {
		log.debug("getDeterminerListNew() - Enter");
		final String COLUMN_NAME = getColumnName(iSortCol);
		final List<StateDeterminer> determinerList = new ArrayList<StateDeterminer>();

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// ORDER BY cannot take bind parameters: the column comes from getColumnName and the
			// direction is limited to asc/desc.
			final String SQL = SELECT + "order by " + COLUMN_NAME + " " + ("desc".equalsIgnoreCase(iSortDirection) ? "desc" : "asc");

			c = this.getConnection();
			ps = c.prepareStatement(SQL);
			rs = ps.executeQuery();

			while(rs.next()) {
				determinerList.add(populateStateDeterminer(rs));
			}
			this.closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getDeterminerListNew - " + e.getMessage());
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		log.debug("getDeterminerListNew() - Exit");
		return determinerList;
	}

	/**
	 * The control id is applied inside the join condition. The extra inner join on control drops
	 * links whose control row does not exist. Only d columns are selected, so
	 * populateStateDeterminer sees the same labels as in the other queries.
	 */
	public List<StateDeterminer> getControlDeterminers(final int controlId) {
		log.debug("getControlDeterminers() - Enter");
		List<StateDeterminer> determiners = new ArrayList<StateDeterminer>();

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final String SQL = SELECT + "inner join control_determiners cd on cd.determiner_id = d.determiner_id and cd.control_id = ? " +
					"inner join control c on c.control_id = cd.control_id";

			c = this.getConnection();
			ps = c.prepareStatement(SQL);
			ps.setInt(1, controlId);
			rs = ps.executeQuery();

			while (rs.next()) {
				determiners.add(populateStateDeterminer(rs));
			}
			this.closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getControlDeterminers - " + e.getMessage());
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		log.debug("getControlDeterminers() - Exit");
		return determiners;
	}

	/**
	 * True when at least one matching link row exists. False both for no link and for a logged SQL
	 * error.
	 */
	public boolean checkControlLink(final int controlId, final int determinerId) {
		log.debug("checkControlLink() - Enter");
		boolean link = false;

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final String SQL = "select control_id, determiner_id as linkId " +
					"from control_determiners cd where cd.control_id = ? and cd.determiner_id = ?";

			c = this.getConnection();
			ps = c.prepareStatement(SQL);
			ps.setInt(1, controlId);
			ps.setInt(2, determinerId);
			rs = ps.executeQuery();

			if (rs.next()) {
				link = true;
			}

			this.closeResultSet(rs);
		} catch (SQLException e) {
			log.error("checkControlLink - " + e.getMessage());
		} finally {
			this.closeStatement(ps);
			this.closeConnection(c);
		}

		log.debug("checkControlLink() - Exit");
		return link;
	}

	/**
	 * Maps a sort-column index to a fixed column expression: 0, 1 and 2 are mapped explicitly, and
	 * any other value, negatives included, falls back to d.determiner_id. Only these literal
	 * strings can reach the ORDER BY text.
	 */
	private String getColumnName(final int columnNumber) {
		String colName;

		switch(columnNumber) {
			case 0:
				colName = "d.determiner_id";
				break;
			case 1:
				colName = "d.expected_response";
				break;
			case 2:
				colName = "d.comparator";
				break;
			default:
				colName = "d.determiner_id";
		}

		return colName;
	}

	/**
	 * Reads the cursor's current row by column label without advancing it; callers call rs.next()
	 * first. Under JDBC, getInt returns 0 for a SQL NULL, so a missing integer column becomes 0 on
	 * the object.
	 */
	private StateDeterminer populateStateDeterminer(final ResultSet rs) throws SQLException {
		final StateDeterminer determiner = new StateDeterminer();
		determiner.setDeterminerId(rs.getInt("determiner_id"));
		determiner.setConversionType(rs.getInt("conversion_type"));
		determiner.setExpectedResponse(rs.getString("expected_response"));
		determiner.setComparator(rs.getString("comparator"));
		determiner.setState(rs.getString("state"));
		determiner.setGraphicState(rs.getString("graphic_state"));
		determiner.setFireControlId(rs.getInt("fire_control_id"));
		determiner.setUploadKey(rs.getInt("upload_key"));
		return determiner;
	}

}
