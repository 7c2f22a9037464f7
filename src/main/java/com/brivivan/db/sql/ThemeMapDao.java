/*
 * Stores and loads theme rows as Theme objects, and deletes a theme together with its flash
 * templates, views and displays. Each method opens and closes its own connection. Writes commit on
 * success and roll back and rethrow on SQLException; reads log failures and return null or the
 * rows read so far. Insert and update first pass the theme through validateTheme: when it is
 * marked default, the default flag is cleared on all theme rows and the theme is made visible.
 * Lists are sorted by Theme's natural ordering, and getThemes leaves out the admin theme.
 */
package com.brivivan.db.sql;

import com.brivivan.view.Theme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ThemeMapDao extends BaseSqlDao {

	private static final Logger log = Logger.getLogger(ThemeMapDao.class);
			/**
			 * Fixed name looked up by getAdminTheme; getThemes drops that theme from its result.
			 */
			private final String THEME_ADMIN_NAME = "admin";
			/**
			 * The left join keeps themes whose default_view matches no view; for those,
			 * defaultViewName is null. The trailing space lets where clauses be appended directly.
			 */
			private final String SELECT = "select t.theme_id, t.name, t.description, t.is_visible, "
		+ "t.is_user_created, t.is_default_theme, t.default_view, t.locationOverride, t.upload_key, "
		+ "v.name as defaultViewName from theme t left join view v on t.default_view = v.view_id ";
			
	public int insertTheme(Theme theme) throws SQLException {

		log.debug("insertTheme() - Enter");
		int themeKey = -1;

		String sql = "insert into theme (name, description, is_visible, is_user_created, is_default_theme, "
				+ "default_view, locationOverride, upload_key) values (?, ?, ?, ?, ?, ?, ?, ?)";

		// May change the passed object and the table: a default theme is set visible, and all
		// stored themes lose their default flag before this insert runs.
		Theme validatedTheme = validateTheme(theme);

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setString(1, validatedTheme.getName());
			ps.setString(2, validatedTheme.getDescription());
			ps.setBoolean(3, validatedTheme.isVisible());
			ps.setBoolean(4, validatedTheme.isUserCreated());
			ps.setBoolean(5, validatedTheme.isDefaultTheme());
			// setObject with an explicit INTEGER type lets a null default view be stored as SQL
			// NULL.
			ps.setObject(6, validatedTheme.getDefaultView(), Types.INTEGER);
			ps.setString(7, validatedTheme.getLocationOverride());
			ps.setInt(8, validatedTheme.getUploadKey());

			ps.executeUpdate();
			commit(con);
			// The new theme_id comes from the statement's generated keys, read after the commit.
			themeKey = getPrimaryKey(ps);

		} catch (SQLException e) {
			log.error("insertTheme - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {    	
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("insertTheme() - Exit");
		return themeKey;
	}

	public void updateTheme(Theme theme) throws SQLException {

		log.debug("updateTheme() - Enter");
		String sql = "update theme set name = ?, description = ?, is_visible = ?, "
				+ "is_user_created = ?, is_default_theme = ?, default_view = ?, locationOverride = ?, upload_key = ? "
				+ "where theme_id = ?";

		// Same validation as insertTheme, so marking a theme default here also clears the flag on
		// every other row.
		Theme validatedTheme = validateTheme(theme);

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, validatedTheme.getName());
			ps.setString(2, validatedTheme.getDescription());
			ps.setBoolean(3, validatedTheme.isVisible());
			ps.setBoolean(4, validatedTheme.isUserCreated());
			ps.setBoolean(5, validatedTheme.isDefaultTheme());
			ps.setObject(6, validatedTheme.getDefaultView(), Types.INTEGER);
			ps.setString(7, validatedTheme.getLocationOverride());
			ps.setInt(8, validatedTheme.getUploadKey());
			// theme_id selects the row, and the other eight values overwrite every column, so the
			// Theme must carry all current values, not only the changed ones.
			ps.setInt(9, validatedTheme.getThemeId());

			ps.executeUpdate();
			commit(con);

		} catch (SQLException e) {
			log.error("updateTheme - " + e.getMessage());
			rollback(con);
			throw e;
		} finally {    	
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("updateTheme() - Exit");
	}

	public void deleteTheme(int id) throws SQLException {

		log.debug("deleteTheme() - Enter");
		String sql = "delete from theme where theme_id = ?";
		String flashSql = "delete from flash_templates where theme = ?";
		// the theme row is already gone at this point, so match views by theme name
		String displaySql = "delete from view, display "
				+ "USING view left join display on (display.view_id = view.view_id "
				+ "or display.in_view = view.view_id) "
				+ "where view.theme = ?";

		// Does nothing if no theme has this id. The theme is loaded first because the flash
		// template and view deletes match on its name, not its id.
		Theme theme = getTheme(id);
		if (theme != null) {

			Connection con = null;
			PreparedStatement ps = null;
			try {
				con = getConnection();
				ps = con.prepareStatement(sql);
				ps.setInt(1, theme.getThemeId());
				ps.executeUpdate();

				// flash_templates rows refer to the theme by name.
				ps = con.prepareStatement(flashSql);
				ps.setString(1, theme.getName());
				ps.executeUpdate();

				// Deletes the theme's views, with or without displays, together with displays that
				// either belong to those views or are nested in them.
				ps = con.prepareStatement(displaySql);
				ps.setString(1, theme.getName());
				ps.executeUpdate();

				// All three deletes run on one connection and are committed together. If any of
				// them fails, the catch block rolls back the group and rethrows.
				commit(con);

			} catch (SQLException e) {
				log.error("deleteTheme - " + e.getMessage());
				rollback(con);
				throw e;
			} finally {    	
				closeStatement(ps);
				closeConnection(con);
			}
		}
		log.debug("deleteTheme() - Exit");
	}

	/**
	 * Sets is_default_theme to 0 on every theme. A failure is only logged, so validateTheme and
	 * its callers carry on.
	 */
	private void clearDefaultTheme() {
		log.debug("clearDefaultTheme() - Enter");
		Connection con = null;
		Statement st = null;
		try {
			con = getConnection();
			st = con.createStatement();
			st.execute("update theme set is_default_theme = 0");
		} catch (SQLException e) {
			log.error("clearDefaultTheme - " + e.getMessage());
		} finally {
			closeStatement(st);
			closeConnection(con);
		}
		log.debug("clearDefaultTheme() - Exit");
	}

	public Theme getTheme(int id) {

		log.debug("getTheme(id) - Enter");
		Theme theme = null;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT + "where t.theme_id = ?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				theme = populateTheme(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getTheme - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("getTheme(id) - Exit");
		return theme;
	}

	public Theme getTheme(String name) {

		log.debug("getTheme(name) - Enter");
		Theme theme = null;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT + "where t.name = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			if (rs.next()) {
				theme = populateTheme(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getTheme - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("getTheme(name) - Exit");
		return theme;
	}
	
	public Theme getThemeByDescription(String description) {

		log.debug("getThemeByDescription() - Enter");
		Theme theme = null;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT + "where t.description = ?");
			ps.setString(1, description);
			rs = ps.executeQuery();
			if (rs.next()) {
				theme = populateTheme(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getThemeByDescription - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		log.debug("getThemeByDescription - Exit");
		return theme;
	}
	
		/**
		 * If several rows are flagged default, only the first one returned is used. Returns null
		 * when none is flagged or the query fails.
		 */
		public Theme getDefaultTheme() {

		log.debug("getDefaultTheme() - Enter");
		Theme theme = null;
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			st = con.createStatement();
			rs = st.executeQuery(SELECT + "where t.is_default_theme = 1" );
			if (rs.next()) {
				theme = populateTheme(rs);
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getDefaultTheme - " + e.getMessage());
		} finally {
			closeStatement(st);
			closeConnection(con);
		}
		log.debug("getDefaultTheme() - Exit");
		return theme;
	}

	public Theme getAdminTheme() {
		log.debug("getAdminTheme() - Enter");
		Theme adminTheme = getTheme(THEME_ADMIN_NAME);
		log.debug("getAdminTheme() - Exit");
		return adminTheme;
	}

	public List<Theme> getThemes() {
		log.debug("getThemes() - Enter");
		// Fetched before the main query. List.remove below drops it by equals; a null result (no
		// admin theme) removes nothing from a list without null entries.
		Theme adminTheme = getAdminTheme(); 
		List<Theme> themes = new ArrayList<Theme>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT);
			rs = ps.executeQuery();
			while (rs.next()) {
				themes.add(populateTheme(rs));
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getThemes - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}	
		themes.remove(adminTheme);
		Collections.sort(themes);
		log.debug("getThemes() - Exit");
		return themes;
	}

	public List<Theme> getAvailableThemes() {
		log.debug("getAvailableThemes() - Enter");
		List<Theme> themes = new ArrayList<Theme>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			// Any nonzero is_visible counts as visible.
			ps = con.prepareStatement(SELECT + "where t.is_visible > 0");
			rs = ps.executeQuery();
			while (rs.next()) {
				themes.add(populateTheme(rs));
			}
			closeResultSet(rs);
		} catch (SQLException e) {
			log.error("getAvailableThemes - " + e.getMessage());
		} finally {
			closeStatement(ps);
			closeConnection(con);
		}
		// Sorted by Theme's natural ordering, as getThemes does.
		Collections.sort(themes);
		log.debug("getAvailableThemes() - Exit");
		return themes;
	}

	 /**
	  * Reads the current row only. getInt yields 0 for a NULL default_view, so a theme without a
	  * default view comes back with 0.
	  */
	 private Theme populateTheme(ResultSet rs) throws SQLException {

		 Theme theme = new Theme();
		 theme.setThemeId(rs.getInt("theme_id"));
		 theme.setName(rs.getString("name"));
		 theme.setDescription(rs.getString("description"));
		 theme.setVisible(rs.getBoolean("is_visible"));
		 theme.setUserCreated(rs.getBoolean("is_user_created"));
		 theme.setDefaultTheme(rs.getBoolean("is_default_theme"));
		 theme.setDefaultView(rs.getInt("default_view"));
		 theme.setLocationOverride(rs.getString("locationOverride"));
		 theme.setUploadKey(rs.getInt("upload_key"));
		 theme.setDefaultViewName(rs.getString("defaultViewName"));

		 return theme;	  
	 }

	 /**
	  * Changes the passed theme in place and returns the same object. Clearing the flag on all
	  * rows before the write leaves the theme being written as the default. For example, saving
	  * theme B as default while A holds the flag first sets A to 0, then writes B with 1.
	  */
	 private Theme validateTheme(Theme theme) {
		 /* Ensure that only one theme is the default theme and
		  * that it is never hidden.
		  */
		 if (theme.isDefaultTheme()) {
			 clearDefaultTheme();
			 if (!theme.isVisible()) {
				 theme.setVisible(true);
			 }
		 }
		 return theme;
	}
}
