/*
 * Reads manufacturer parser entries from the mfg_parser table; each entry gives a string mfg_id, a
 * category id and a parser class name. Both lookups open and close their own connection, log
 * SQLException instead of throwing it, and map rows through populateMfgBean. getMfgList returns
 * its rows sorted by MfgBean's ordering.
 */
package com.brivivan.db.sql;

import com.brivivan.common.MfgBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class MfgMapDao extends BaseSqlDao {
	private static final Logger log = Logger.getLogger(MfgMapDao.class);

	private final String SELECT = "select mfg_id, category_id, parser_class from mfg_parser ";

	/**
	 * Returns the entry for this string id, or null when none matches or the query fails.
	 */
	public MfgBean getMfgBean(String mfgId) {
		log.debug("getMfgBean() - Enter");

		MfgBean mfgBean = null;

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			ps = con.prepareStatement(SELECT + "where mfg_id = ?");

			ps.setString(1, mfgId);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				mfgBean = populateMfgBean(rs);
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getMfgBean - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		log.debug("getMfgBean() - Exit");
		return mfgBean;
	}

	public List<MfgBean> getMfgList() {
		log.debug("getMfgList() - Enter");

		List<MfgBean> mfgList = new ArrayList<MfgBean>();

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			// handle the query
			ps = con.prepareStatement(SELECT);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				mfgList.add(populateMfgBean(rs));
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getUploadList - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		Collections.sort(mfgList);

		log.debug("getMfgList() - Exit");

		return mfgList;
	}

	/**
	 * mfg_id stays a string while category_id is read as an int.
	 */
	private MfgBean populateMfgBean(ResultSet rs) throws SQLException {
		MfgBean mfgBean = new MfgBean();

		mfgBean.setMfgId(rs.getString("mfg_id"));
		mfgBean.setCategoryId(rs.getInt("category_id"));
		mfgBean.setParserClass(rs.getString("parser_class"));

		return mfgBean;
	}
}
