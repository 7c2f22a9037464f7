/*
 * Gives subclass DAOs one transaction pattern. getConnection takes a connection from the
 * ServiceLocator and turns auto-commit off, so work stays open until commit or rollback. The close
 * helpers release result sets, statements and connections, and log any SQLException instead of
 * throwing it.
 */
package com.brivivan.db.sql;

import com.brivivan.server.ServiceLocator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Base of the DAOs: hands out connections from the ServiceLocator with auto-commit off,
 * and closes JDBC resources quietly.
 */
public abstract class BaseSqlDao {

	private static final Logger log = Logger.getLogger(BaseSqlDao.class);

	protected Connection getConnection() throws SQLException {
		Connection con;
		try {
			con = ServiceLocator.getInstance().getJdbcConnection();
		} catch (NullPointerException e) {
			throw new SQLException("No data source available");
		}
		if (con == null) {
			throw new SQLException("No database connection available");
		}
		// With auto-commit off, a caller's statements form one transaction, which ends with commit
		// or rollback.
		con.setAutoCommit(false);
		return con;
	}

	protected void commit(Connection con) throws SQLException {
		if (con != null) {
			con.commit();
		}
	}

	protected void rollback(Connection con) {
		if (con != null) {
			try {
				con.rollback();
			} catch (SQLException e) {
				log.error("rollback - " + e.getMessage());
			}
		}
	}

	protected int getPrimaryKey(PreparedStatement ps) throws SQLException {
		ResultSet rs = ps.getGeneratedKeys();
		try {
			// Reads the first generated key, so the statement must have been prepared to return
			// generated keys; returns -1 when the insert produced none.
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			closeResultSet(rs);
		}
	}

	protected void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.error("closeResultSet - " + e.getMessage());
			}
		}
	}

	protected void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				log.error("closeStatement - " + e.getMessage());
			}
		}
	}

	/**
	 * Turning auto-commit back on commits what is still open before the connection is closed.
	 */
	protected void closeConnection(Connection con) {
		if (con != null) {
			try {
				con.setAutoCommit(true);
				con.close();
			} catch (SQLException e) {
				log.error("closeConnection - " + e.getMessage());
			}
		}
	}
}
