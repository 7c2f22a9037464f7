/*
 * Stores and loads FlashTemplate rows in the flash_templates table; each row holds a theme, a type
 * and a template string, keyed by a generated flash_id. Every method opens its own connection and
 * closes the statement and the connection in a finally block, so calls share no connection state.
 * Write methods commit after the statement runs, and on SQLException they roll back and rethrow.
 * Read methods instead log the error and return null or whatever list they had built. All reads
 * use the SELECT prefix, map rows through populateFlashTemplate, and sort lists by FlashTemplate's
 * own ordering.
 */
package com.brivivan.db.sql;

import com.brivivan.common.FlashTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class FlashMapDao extends BaseSqlDao {
	private static final Logger log = Logger.getLogger(FlashMapDao.class);

	/**
	 * The trailing space lets a where clause be appended directly: SELECT + "where flash_id = ?"
	 * yields "... from flash_templates where flash_id = ?". populateFlashTemplate reads these
	 * columns by name, so dropping one here breaks every read.
	 */
	private final String SELECT = "select flash_id, theme, type, template from flash_templates ";

	/**
	 * Returns the key the database generated for the new row, read through getPrimaryKey from a
	 * statement prepared with RETURN_GENERATED_KEYS. The flash id on the passed template is
	 * neither used nor set, so callers must take the id from the return value.
	 */
	public int insertFlashTemplate(FlashTemplate flashTemplate)
			throws SQLException {
		log.debug("insertFlashTemplate() - Enter");

		int flashId = -1;
		String sql = "insert into flash_templates (theme, type, template) values (?, ?, ?)";

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

			ps.setString(1, flashTemplate.getTheme());
			ps.setString(2, flashTemplate.getType());
			ps.setString(3, flashTemplate.getTemplate());

			ps.executeUpdate();
			commit(con);

			// The key is read from the same statement after commit, so the statement must stay
			// open until then; it is closed only in finally.
			flashId = getPrimaryKey(ps);

		} catch (SQLException e) {
			log.error("insertFlashTemplate - " + e.getMessage());
			// The original exception is rethrown after rollback, so a failed insert never returns
			// the -1 default.
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		log.debug("insertFlashTemplate() - Exit");
		return flashId;
	}

	/**
	 * Matches the row by the template's flash id. The update count is ignored, so an id with no
	 * row changes nothing and raises no error.
	 */
	public void updateFlashTemplate(FlashTemplate flashTemplate)
			throws SQLException {
		log.debug("updateFlashTemplate() - Enter");

		String sql = "update flash_templates set theme = ?, type = ?, template = ? where flash_id = ?";

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(sql);

			// The post-incremented index must follow the placeholder order: theme 1, type 2,
			// template 3, flash_id 4.
			int i = 1;
			ps.setString(i++, flashTemplate.getTheme());
			ps.setString(i++, flashTemplate.getType());
			ps.setString(i++, flashTemplate.getTemplate());
			ps.setInt(i++, flashTemplate.getFlashId());

			ps.executeUpdate();
			commit(con);

		} catch (SQLException e) {
			log.error("updateFlashTemplate - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		log.debug("updateFlashTemplate() - Exit");
	}

	/**
	 * A missing id deletes nothing and is not reported.
	 */
	public void deleteFlashTemplate(int flashId) throws SQLException {
		log.debug("deleteFlashTemplate() - Enter");

		String sql = "delete from flash_templates where flash_id = ?";

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(sql);
			ps.setInt(1, flashId);

			ps.executeUpdate();

			commit(con);

		} catch (SQLException e) {
			log.error("deleteFlashTemplate - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		log.debug("deleteFlashTemplate() - Exit");
	}

	/**
	 * Removes every template whose theme matches exactly, in a single statement.
	 */
	public void deleteFlashTemplateByTheme(String theme) throws SQLException {
		log.debug("deleteFlashTemplateByTheme() - Enter");

		String sql = "delete from flash_templates where theme = ?";

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, theme);

			ps.executeUpdate();

			commit(con);

		} catch (SQLException e) {
			log.error("deleteFlashTemplateByTheme - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		log.debug("deleteFlashTemplateByTheme() - Exit");
	}

	/**
	 * Returns null both when no row matches and when the query fails, because failures are only
	 * logged; callers cannot tell these cases apart.
	 */
	public FlashTemplate getFlashTemplate(int flashId) {
		log.debug("getFlashTemplate() - Enter");

		FlashTemplate flashTemplate = null;

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			ps = con.prepareStatement(SELECT + "where flash_id = ?");
			ps.setInt(1, flashId);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				flashTemplate = populateFlashTemplate(rs);
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getFlashTemplate - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		log.debug("getFlashTemplate() - Exit");

		return flashTemplate;
	}

	/**
	 * On a query error, the returned list holds only the rows read before the failure, possibly
	 * none.
	 */
	public List<FlashTemplate> getFlashTemplateList() {
		log.debug("getFlashTemplateList() - Enter");

		List<FlashTemplate> flashTemplateList = new ArrayList<FlashTemplate>();

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			// handle the query
			ps = con.prepareStatement(SELECT);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				flashTemplateList.add(populateFlashTemplate(rs));
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getFlashTemplateList - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		// The query has no order by, so the result order comes from FlashTemplate's natural
		// ordering. Sorting after the try also orders a partial list.
		Collections.sort(flashTemplateList);

		log.debug("getFlashTemplateList() - Exit");
		return flashTemplateList;
	}

	/**
	 * Finds the templates that start with the prefix and contain the
	 * substring.
	 * 
	 * @return List of templates
	 */
	public List<FlashTemplate> getFlashTemplateListNew(String prefix,
			String substring) {
		log.debug("getFlashTemplateListNew() - Enter");

		List<FlashTemplate> flashTemplateList = new ArrayList<FlashTemplate>();

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			// handle the query
			ps = con.prepareStatement(SELECT + "where template like ? "
					+ "and template like ? escape '!'");
			// The patterns become, for example, "abc%" and "%xyz%". Only the second like names '!'
			// as its escape character, so "!%" in the substring matches a literal percent sign. A
			// null argument is concatenated as the text "null".
			ps.setString(1, prefix + "%");
			ps.setString(2, "%" + substring + "%");

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				flashTemplateList.add(populateFlashTemplate(rs));
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getFlashTemplateListNew - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		Collections.sort(flashTemplateList);

		log.debug("getFlashTemplateListNew() - Exit");
		return flashTemplateList;
	}

	public List<FlashTemplate> getFlashTemplateListByTheme(String theme) {

		log.debug("getFlashTemplateListByTheme() - Enter");

		List<FlashTemplate> flashTemplateList = new ArrayList<FlashTemplate>();

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			// handle the query
			ps = con.prepareStatement(SELECT + "where theme = ?");
			ps.setString(1, theme);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				flashTemplateList.add(populateFlashTemplate(rs));
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getFlashTemplateListByTheme - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		Collections.sort(flashTemplateList);

		log.debug("getFlashTemplateListByTheme() - Exit");

		return flashTemplateList;
	}

	/**
	 * This wrapper and the two below differ only in the type passed to
	 * getFlashTemplateByThemeAndType: "view", "viewNav" or "displayControl".
	 */
	public List<FlashTemplate> getFlashTemplateViewsListByTheme(String theme) {

		log.debug("getFlashTemplateViewsListByTheme() - Enter");

		List<FlashTemplate> flashTemplateList = getFlashTemplateByThemeAndType(
				theme, "view");

		log.debug("getFlashTemplateViewsListByTheme() - Exit");

		return flashTemplateList;
	}

	public List<FlashTemplate> getFlashTemplateViewNavsListByTheme(String theme) {

		log.debug("getFlashTemplateViewNavsListByTheme() - Enter");

		List<FlashTemplate> flashTemplateList = getFlashTemplateByThemeAndType(
				theme, "viewNav");

		log.debug("getFlashTemplateViewNavsListByTheme() - Exit");

		return flashTemplateList;
	}

	public List<FlashTemplate> getFlashTemplateDispCtrlsListByTheme(String theme) {

		log.debug("getFlashTemplateDispCtrlsListByTheme() - Enter");

		List<FlashTemplate> flashTemplateList = getFlashTemplateByThemeAndType(
				theme, "displayControl");

		log.debug("getFlashTemplateDispCtrlsListByTheme() - Exit");

		return flashTemplateList;
	}

	/**
	 * Matches theme and type exactly and swallows SQLException like the other reads, returning a
	 * sorted, possibly empty list.
	 */
	private List<FlashTemplate> getFlashTemplateByThemeAndType(String theme,
			String type) {
		List<FlashTemplate> flashTemplateList = new ArrayList<FlashTemplate>();

		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();

			// handle the query
			ps = con.prepareStatement(SELECT
					+ "where theme = ? and type = ?");

			int i = 1;
			ps.setString(i++, theme);
			ps.setString(i++, type);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				flashTemplateList.add(populateFlashTemplate(rs));
			}

			closeResultSet(rs);

		} catch (SQLException e) {
			log.error("getFlashTemplateByThemeAndType - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}

		Collections.sort(flashTemplateList);

		return flashTemplateList;
	}

	/**
	 * Maps the row the cursor is on; the caller must already have called next(), and this method
	 * never moves the cursor.
	 */
	private FlashTemplate populateFlashTemplate(ResultSet rs)
			throws SQLException {
		FlashTemplate flashTemplate = new FlashTemplate();

		flashTemplate.setFlashId(rs.getInt("flash_id"));
		flashTemplate.setTheme(rs.getString("theme"));
		flashTemplate.setType(rs.getString("type"));
		flashTemplate.setTemplate(rs.getString("template"));

		return flashTemplate;
	}
}
