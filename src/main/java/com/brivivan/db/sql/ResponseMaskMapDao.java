/*
 * Reads and writes rows of the response_mask table and maps each row to a ResponseMask through
 * populateResponseMask. Every method gets its own connection from the base DAO and closes the
 * statement and connection in a finally block. The write methods commit on success; on an
 * SQLException they log it, roll back and rethrow. The read methods log the error and return
 * whatever they have gathered. All reads share the SELECT prefix, so each query yields the three
 * columns populateResponseMask reads.
 */
package com.brivivan.db.sql;

import com.brivivan.common.ResponseMask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ResponseMaskMapDao extends BaseSqlDao {

	private static final Logger log = Logger.getLogger(ResponseMaskMapDao.class);
	/**
	 * Ends in a space so a where clause can be appended directly, as getResponseMask does.
	 */
	private final String SELECT = "select response_id, response_key, mask from response_mask ";
	
	/**
	 * The database assigns response_id. The key is read from the statement's generated keys after
	 * the commit and returned to the caller.
	 */
	public int insertResponseMask(ResponseMask responseMask) throws SQLException {

		log.debug("insertResponseMask() - Enter");
		int key = -1;

		String sql = "insert into response_mask (response_key, mask) values (?, ?)";

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(sql, 
					PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setString(1, responseMask.getResponseKey());
			ps.setString(2, responseMask.getMask());

			ps.executeUpdate();
			commit(con);
			key = getPrimaryKey(ps);

		} catch (SQLException e) {
			log.error("insertResponseMask - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {    	
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("insertResponseMask() - Exit");
		return key;
	}

	/**
	 * Overwrites key and mask of the row whose response_id matches the given object's id. If no
	 * row matches, executeUpdate changes nothing and no error is raised.
	 */
	public void updateResponseMask(ResponseMask responseMask) throws SQLException {

		log.debug("updateResponseMask() - Enter");

		String sql = "update response_mask set response_key = ?, mask = ? where response_id = ?";

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, responseMask.getResponseKey());
			ps.setString(2, responseMask.getMask());
			ps.setInt(3, responseMask.getResponseId());

			ps.executeUpdate();
			commit(con);
		} catch (SQLException e) {
			log.error("updateResponseMask - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {    	
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("updateResponseMask() - Exit");
	}

	/**
	 * Deleting an id that does not exist affects no rows and returns normally.
	 */
	public void deleteResponseMask(int id) throws SQLException {

		log.debug("deleteResponseMask() - Enter");
		String sql = "delete from response_mask where response_id = ?";

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(sql);
			ps.setInt(1, id);

			ps.executeUpdate();
			commit(con);
		} catch (SQLException e) {
			log.error("deleteResponseMask - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {    	
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("deleteResponseMask() - Exit");
	}


	/**
	 * Returns null both when no row has the id and when the query fails with an SQLException,
	 * which is only logged.
	 */
	public ResponseMask getResponseMask(int id) {

		log.debug("getResponseMask() - Enter");
		ResponseMask mask = null;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT + "where response_id = ?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				mask = populateResponseMask(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getResponseMask - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("getResponseMask() - Exit");
		return mask;
	}

	/**
	 * Returns an empty list, not null, when the table is empty or the query fails. Rows read
	 * before a failure stay in the list.
	 */
	public List<ResponseMask> getResponseMaskList() {
		log.debug("getResponseMaskList() - Enter");
		List<ResponseMask> maskList = new ArrayList<ResponseMask>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT);
			rs = ps.executeQuery();
			while (rs.next()) {
				maskList.add(populateResponseMask(rs));
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getResponseMaskList - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		// Sorting uses ResponseMask's natural ordering, so the returned order does not depend on
		// the order the rows come back in.
		Collections.sort(maskList);
		log.debug("getResponseMaskList() - Exit");
		return maskList;
	}

	/**
	 * Reads the current row only, so the caller must already have moved the cursor onto it with
	 * next().
	 */
	private ResponseMask populateResponseMask(ResultSet rs) throws SQLException {

		ResponseMask responseMask = new ResponseMask();
		responseMask.setResponseId(rs.getInt("response_id"));
		responseMask.setResponseKey(rs.getString("response_key"));
		responseMask.setMask(rs.getString("mask"));
		
		return responseMask;
	}
}
