/*
 * Stores and reads category rows in the control_category table, mapping each row to an XCategory.
 * Each public method opens its own connection from BaseSqlDao, runs one statement, commits or
 * rolls back, and closes the statement and connection in finally, so no connection or transaction
 * spans two calls. Writes rethrow SQLException after rolling back, while reads log it and return
 * null or a list. Deleting a category also removes its descendants through
 * deleteControlChildCategories, which walks getControlCategoryChildList recursively.
 */
package com.brivivan.db.sql;

import com.brivivan.common.XCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ControlCategoryMapDao extends BaseSqlDao {
	private static final Logger log = Logger.getLogger(ControlCategoryMapDao.class);

	/**
	 * Only getControlCategoryList uses this shared column list; the other queries repeat the same
	 * five columns inline so populateXCategory finds every column it reads by name.
	 */
	private final String SELECT =
		"select category_id, name, parent_id, top_level, upload_key " +
		"from control_category ";

	public int insertControlCategory(XCategory cat) throws SQLException {
		log.debug("insertControlCategory() - Enter");
		int key = -1;
		// top_level is neither inserted nor updated here; its value comes only from the database
		// and is read back by populateXCategory.
		String sql = "insert into control_category (name, parent_id, upload_key) "
				+ "values (?, ?, ?)";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

			pStmt.setString(1, cat.getName());
			pStmt.setInt(2, cat.getParentId());
			pStmt.setInt(3, cat.getUploadKey());

			pStmt.executeUpdate();

			// The key is read after commit from the statement opened with RETURN_GENERATED_KEYS;
			// any SQLException is rethrown, so the initial -1 never reaches the caller from a
			// failed insert.
			commit(conn);
			key = getPrimaryKey(pStmt);
		} catch (SQLException e) {
			log.error("insertControlCategory - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("insertControlCategory() - Exit");
		return key;
	}

	public void updateControlCategory(XCategory cat) throws SQLException {
		log.debug("updateControlCategory() - Enter");
		String sql = "update control_category set "
				+ "name = ?, parent_id = ?, upload_key = ? "
				+ "where category_id = ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql);

			pStmt.setString(1, cat.getName());
			pStmt.setInt(2, cat.getParentId());
			pStmt.setInt(3, cat.getUploadKey());
			// The row is chosen by cat.getId(), bound last; an id that matches no row updates
			// nothing, and the ignored update count means no error is raised.
			pStmt.setInt(4, cat.getId());

			pStmt.executeUpdate();

			commit(conn);
		} catch (SQLException e) {
			log.error("updateControlCategory - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("updateControlCategory() - Exit");
	}

	public void deleteControlCategory(int pk) throws SQLException {
		log.debug("deleteControlCategory() - Enter");
		String sql = "delete from control_category where category_id = ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql);
			pStmt.setInt(1, pk);

			pStmt.executeUpdate();

			// The parent row is committed before its descendants are removed, and each descendant
			// level then runs on its own connection and commit, so an error below arrives after
			// the parent is already gone.
			commit(conn);
			deleteControlChildCategories(pk);
		} catch (SQLException e) {
			log.error("deleteControlCategory - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("deleteControlCategory() - Exit");
	}

	/**
	 * Removes every descendant of pk, deepest first: for pk 5 with child 7 and grandchild 9, the
	 * call recurses into 7, then 9; the 9 level finds no children, the 7 level deletes rows with
	 * parent_id 7 (row 9), and the 5 level deletes rows with parent_id 5 (row 7).
	 */
	private void deleteControlChildCategories(int pk) throws SQLException {
		log.debug("deleteControlChildCategories() - Enter");
		// A failed child lookup is logged and yields an empty list, so recursion stops at this
		// level but the delete by parent_id below still runs.
		List<XCategory> list = this.getControlCategoryChildList(pk);
		for(XCategory cat : list){
			log.debug("Category " + cat.getName() + " " + cat.getId() + "/" + cat.getParentId());
			// A row read with category_id 0, which getInt also gives for SQL NULL, does not start
			// a recursion on parent_id 0.
			if (cat.getId() != 0){
				deleteControlChildCategories(cat.getId());
			}

		}
		String sql = "delete from control_category where parent_id = ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(sql);
			pStmt.setInt(1, pk);

			pStmt.executeUpdate();

			commit(conn);

		} catch (SQLException e) {
			log.error("deleteControlChildCategories - " + e.getMessage());
			rollback(conn);
			throw e;
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}
		log.debug("deleteControlChildCategories() - Exit");
	}


	public XCategory getControlCategory(int pk) {
		log.debug("getControlCategory() - Enter");
		XCategory cat = null;

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		String selstmt = "select category_id, name, parent_id, top_level, upload_key "
				+ "from control_category where category_id = ?";
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(selstmt);
			pStmt.setInt(1, pk);
			rs = pStmt.executeQuery();

			// Only the first row is used; null is returned when no row matches or the query fails,
			// since the SQLException is logged and not rethrown.
			if (rs.next()) {
				cat = populateXCategory(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlCategory - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}

		log.debug("getControlCategory() - Exit");
		return cat;
	}


	public XCategory getControlCategoryByName(String name) {
		log.debug("getControlCategoryByName() - Enter");
		XCategory cat = null;

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		String selstmt = "select category_id, name, parent_id, top_level, upload_key "
				+ "from control_category where name = ?";
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(selstmt);
			pStmt.setString(1, name);
			rs = pStmt.executeQuery();

			// If several rows share the name, the first row the database returns is used, as the
			// query gives no order.
			if (rs.next()) {
				cat = populateXCategory(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlCategoryByName - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}

		log.debug("getControlCategoryByName() - Exit");
		return cat;
	}

	/**
	 * Returns every category in database order; if reading fails midway, the rows read so far are
	 * still returned.
	 */
	public List<XCategory> getControlCategoryList() {
		log.debug("getControlCategoryList() - Enter");
		List<XCategory> list = new ArrayList<XCategory>();
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(SELECT);
			rs = pStmt.executeQuery();

			while (rs.next()) {
				list.add(populateXCategory(rs));
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlCategoryList - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}

		log.debug("getControlCategoryList() - Exit");
		return list;
	}

	private List<XCategory> getControlCategoryChildList(int parent) {
		log.debug("getControlCategoryChildList() - Enter");
		List<XCategory> list = new ArrayList<XCategory>();
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		String selstmt = "select category_id, name, parent_id, top_level, upload_key "
						+ "from control_category where parent_id = ?";
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(selstmt);
			pStmt.setInt(1, parent);
			rs = pStmt.executeQuery();

			while (rs.next()) {
				list.add(populateXCategory(rs));
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getControlCategoryChildList - " + e.getMessage());
		} finally {
			closeStatement(pStmt);
			closeConnection(conn);
		}

		log.debug("getControlCategoryChildList() - Exit");
		return list;
	}



	/**
	 * Columns are read by name, so every select passed here must include all five; a NULL integer
	 * column comes back as 0 through getInt.
	 */
	private XCategory populateXCategory(ResultSet rs) throws SQLException {
		XCategory cat = new XCategory();
		cat.setId(rs.getInt("category_id"));
		cat.setName(rs.getString("name"));
		cat.setParentId(rs.getInt("parent_id"));
		cat.setTopLevel(rs.getInt("top_level"));
		cat.setUploadKey(rs.getInt("upload_key"));
		return cat;
	}
}
