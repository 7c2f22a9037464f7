/*
 * Maps rows of the trusted_ips table (an id, an address string and a description) to and from
 * TrustedIP objects. Each write opens its own connection, commits, and on SQLException rolls back,
 * logs and rethrows. Reads instead log the error and return null or the rows read so far, each row
 * built by populateTrustedIP.
 */
package com.brivivan.db.sql;

import com.brivivan.common.TrustedIP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TrustedIPDao extends BaseSqlDao {
	private static final Logger log = Logger.getLogger(TrustedIPDao.class);
	
	/**
	 * The query has no WHERE clause, so getTrustedIP appends one that starts with a space.
	 */
	private final String SELECT = "select id, trusted_ip, description from trusted_ips";
	
	
	public int insertTrustedIP(TrustedIP trustedIP) throws SQLException {
		log.debug("insertTrustedIP() - Enter");
		
		// Replaced by the generated id that getPrimaryKey reads; RETURN_GENERATED_KEYS on the
		// statement is what makes that key available.
		int primaryKey = -1;
		
		String sqlInsert = "insert into trusted_ips (trusted_ip, description) values (?,?)";
		
		Connection con = null;
		PreparedStatement ps = null;
		try {
			
			con = getConnection();
			ps = con.prepareStatement(sqlInsert, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, trustedIP.getTrustedIP());
			ps.setString(2, trustedIP.getDescription());
			ps.executeUpdate();
			commit(con);
			
			primaryKey = getPrimaryKey(ps);
		} catch (SQLException e) {
			log.error("insertTrustedIP - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		
		log.debug("insertTrustedIP() - Exit");
		
		return primaryKey;
	}
	
	
	public void updateTrustedIP(TrustedIP trustedIP) throws SQLException {
		log.debug("updateTrustedIP() - Enter");

		String sqlUpdate = "update trusted_ips set trusted_ip = ?, description = ? where id = ?";
		
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(sqlUpdate);
			ps.setString(1, trustedIP.getTrustedIP());
			ps.setString(2, trustedIP.getDescription());
			// The id selects the row, and both other columns are overwritten with whatever the
			// object holds.
			ps.setInt(3, trustedIP.getId());
			ps.executeUpdate();
			commit(con);
		} catch (SQLException e) {
			log.error("updateTrustedIP - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		
		log.debug("updateTrustedIP() - Exit");
	}
	
	
	public void deleteTrustedIP(int id) throws SQLException {
		log.debug("deleteTrustedIP() - Enter");

		String sqlDelete = "delete from trusted_ips where id = ?";

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(sqlDelete);
			ps.setInt(1, id);
			// An id that matches no row changes nothing and raises no error.
			ps.executeUpdate();
			commit(con);
		} catch (SQLException e) {
			log.error("deleteTrustedIP - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		} 
		
		log.debug("deleteTrustedIP() - Exit");
	}
	
	
	public TrustedIP getTrustedIP(int id) {
		log.debug("getTrustedIP() - Enter");

		TrustedIP trustedIP = null;
		
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT + " where id = ?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			// Only the first row is read. No match, or an SQLException, both yield null.
			if(rs.next()) trustedIP = populateTrustedIP(rs);
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getTrustedIP - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		
		log.debug("getTrustedIP() - Exit");
		return trustedIP;
	}

	
	public List<TrustedIP> getTrustedIPList() {
		log.debug("getTrustedIPList() - Enter");

		// Rows come back in whatever order the database returns them, since the query has no ORDER
		// BY and the list is not sorted.
		List<TrustedIP> trustedIPList = new ArrayList<TrustedIP>();
		
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT);
			rs = ps.executeQuery();
			while(rs.next()) trustedIPList.add(populateTrustedIP(rs));
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getTrustedIPList - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		
		log.debug("getTrustedIPList() - Exit");
		return trustedIPList;
	}

	
	// Helper Methods
	
	private TrustedIP populateTrustedIP(ResultSet rs) throws SQLException {
		// Columns are read by name, so this works for any result that includes id, trusted_ip and
		// description.
		TrustedIP trustedIP = new TrustedIP();
		trustedIP.setId(rs.getInt("id"));
		trustedIP.setTrustedIP(rs.getString("trusted_ip"));
		trustedIP.setDescription(rs.getString("description"));
		return trustedIP;
	}
}
