package com.brivivan.db.sql;

import com.brivivan.view.View;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DAO for the view table. Writes commit on success, roll back on SQLException and rethrow; reads
 * log the error and return null or a partial/empty list instead of throwing.
 */
public class ViewMapDao extends BaseSqlDao {
  private static final Logger log = Logger.getLogger(ViewMapDao.class);
  /**
   * Column list shared by the single and list reads; populateView reads these columns by name, so
   * a column renamed here must be renamed there too.
   */
  private final String SELECT = "select view_id, name, description, template, flash_template, theme, refresh_rate, fire_control_id, upload_key from view ";
  
  /**
   * Inserts a view and returns its generated view_id, or -1 if the driver returns no key.
   */
  public int insertView(View view) throws SQLException {
    log.debug("insertView() - Enter");
    
    int viewId = -1;
    
    // Define SQL.
    StringBuilder sql = new StringBuilder();
    sql.append("insert into view (name, description, template, flash_template, theme, refresh_rate, fire_control_id, upload_key) ")
       .append("values (?,?,?,?,?,?,?,?)");
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      // RETURN_GENERATED_KEYS is required for getPrimaryKey(stmt) to read the new id afterwards.
      stmt = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
      stmt.setString(1, view.getName());
      stmt.setString(2, view.getDescription());
      stmt.setString(3, view.getViewTemplate());
      stmt.setString(4, view.getFlashTemplate());
      stmt.setString(5, view.getTheme());
      stmt.setInt(6, view.getRefreshRate());
      stmt.setInt(7, view.getFireControlId());
      stmt.setInt(8, view.getUploadKey());
      stmt.executeUpdate();
      commit(con);
      
      // The key is read after the commit; a failure here still throws, even though the row is
      // already committed.
      viewId = getPrimaryKey(stmt);
    } catch (SQLException sqle) {
      log.error("insertView - " + sqle.getMessage());
      rollback(con);
      throw sqle;
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    log.debug("insertView() - Exit");
    return viewId;
  }
  
  /**
   * Overwrites every column of the row matching view.getId(); no row changes if the id does not
   * exist.
   */
  public void updateView(View view) throws SQLException {
    log.debug("updateView() - Enter");

    StringBuilder sql = new StringBuilder();
    sql.append("update view set name = ?, description = ?, template = ?, flash_template = ?, theme = ?, refresh_rate = ?, fire_control_id = ?, upload_key = ? ")
       .append("where view_id = ?");
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(sql.toString());
      stmt.setString(1, view.getName());
      stmt.setString(2, view.getDescription());
      stmt.setString(3, view.getViewTemplate());
      stmt.setString(4, view.getFlashTemplate());
      stmt.setString(5, view.getTheme());
      stmt.setInt(6, view.getRefreshRate());
      stmt.setInt(7, view.getFireControlId());
      stmt.setInt(8, view.getUploadKey());
      // Parameter 9 binds the where clause, so its index must stay last after the eight set
      // columns.
      stmt.setInt(9, view.getId());
      stmt.executeUpdate();
      commit(con);
      
    } catch (SQLException sqle) {
      log.error("updateView - " + sqle.getMessage());
      rollback(con);
      throw sqle;
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    log.debug("updateView() - Exit");
  }

  /**
   * Deleting a missing id is not an error; executeUpdate simply affects no rows.
   */
  public void deleteView(int viewId) throws SQLException {
    log.debug("deleteView() - Enter");

    String sql = "delete from view where view_id = ?";
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, viewId);
      stmt.executeUpdate();
      commit(con);
      
    } catch (SQLException sqle) {
      log.error("deleteView - " + sqle.getMessage());
      rollback(con);
      throw sqle;
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    log.debug("deleteView() - Exit");
  }
  
  /**
   * Returns null both when no row matches and when the query fails.
   */
  public View getView(int viewId) {
    log.debug("getView() - Enter");
    
    View view = null;
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(SELECT + "where view_id = ?");
      stmt.setInt(1, viewId);
      ResultSet rs = stmt.executeQuery();

      if (rs.next()) {
        view = populateView(rs);
      }
      
      closeResultSet(rs);
          
    } catch (SQLException sqle) {
      log.error("getView - " + sqle.getMessage());
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    log.debug("getView() - Exit");
    return view;
  }
  
  /**
   * All views, sorted in memory by View's natural order rather than by SQL.
   */
  public List<View> getViewList() {
    log.debug("getViewList() - Enter");
    
    List<View> viewList = getViewListBySql(SELECT, true);
    
    log.debug("getViewList() - Exit");
    return viewList;
  }
  
  public List<View> getViewListByTheme(String theme) {
    log.debug("getViewListByTheme() - Enter");
    
    List<View> viewList = getViewListBySql(SELECT + "where theme = ?", true, theme);
    
    log.debug("getViewListByTheme() - Exit");
    return viewList;
  }
  
  /**
   * Joins on theme name, so views whose theme has no theme row are left out; name is returned as
   * "theme description | view name".
   */
  public List<View> getViewThemeList() {
    log.debug("getViewThemeList() - Enter");
    
    StringBuilder sql = new StringBuilder();
    sql.append("select view.view_id, CONCAT(theme.description, ' | ',  view.name) as name, view.description, view.template, view.flash_template, ")
       .append("view.theme, view.refresh_rate, view.fire_control_id, view.upload_key from view, theme where view.theme = theme.name");
    
    List<View> viewList = getViewListBySql(sql.toString(), true);
    
    log.debug("getViewThemeList() - Exit");
    return viewList;
  }

  public List<View> getViewAjaxList(String startsWithFilter, String containsFilter, int sortColumn, String sortOrder) {
    return getViewAjaxList(startsWithFilter, containsFilter, sortColumn, sortOrder, null);
  }

  /**
   * Filters by name prefix and substring, optionally by theme, and sorts in SQL. Parameter order
   * in params must match the placeholder order: theme first when present, then the two name
   * patterns. Null filters become the literal text "null" in the pattern, e.g. startsWithFilter
   * null gives "null%".
   */
  public List<View> getViewAjaxList(String startsWithFilter, String containsFilter, int sortColumn, String sortOrder, String theme) {
    log.debug("getViewAjaxList() - Enter");

    List<String> params = new ArrayList<String>();
    StringBuilder sql = new StringBuilder();
    sql.append("where ");
    if (theme != null) {
      sql.append("theme = ? and ");
      params.add(theme);
    }
    // Only a known sort direction may reach the SQL text.
    sql.append("name like ? ")
       .append("and name like ? ")
       .append("order by ").append(getColumnName(sortColumn)).append(" ")
       .append("desc".equalsIgnoreCase(sortOrder) ? "desc" : "asc");
    params.add(startsWithFilter + "%");
    params.add("%" + containsFilter + "%");
    
    // sort is false so the SQL order by is kept instead of being replaced by the natural order.
    List<View> viewList = getViewListBySql(SELECT + sql.toString(), false, params.toArray(new String[0]));
    
    log.debug("getViewAjaxList() - Exit");
    return viewList;
  }
  
  /**
   * Each params entry is bound as a string to the placeholder at the same position; the
   * placeholder count must equal params.length. On SQLException the rows read so far are returned.
   */
  private List<View> getViewListBySql(String sql, boolean sort, String... params) {
    log.debug("getViewListBySql() - Enter");
    log.trace("SQL --> " + sql);
    
    List<View> viewList = new ArrayList<View>();
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      for (int i = 0; i < params.length; i++) {
        stmt.setString(i + 1, params[i]);
      }
      ResultSet rs = stmt.executeQuery();
      
      while (rs.next()) {
        View view = populateView(rs);
        viewList.add(view);
      }
      
      closeResultSet(rs);
          
    } catch (SQLException sqle) {
      log.error("getViewListBySql - " + sqle.getMessage());
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    if (sort) {
      Collections.sort(viewList);
    }
    
    log.debug("getViewListBySql() - Exit");
    return viewList;
  }
  
  /**
   * Maps a column index to an order by expression: 0 is the view name, 1 the template, any other
   * value the view name.
   */
  private String getColumnName(int sortColumn) {
    String name = "";
    
    switch (sortColumn) {
    case 0:
      name = "view.name";
      break;
    case 1:
      name = "view.template";
      break;
    default:
      name = "view.name";
    }
    return name;
  }
  
  /**
   * Reads by column label, so any query passed here must expose all nine labels, including aliased
   * ones such as name in getViewThemeList.
   */
  private View populateView(ResultSet rs) throws SQLException {
    
    View view = new View();
    view.setId(rs.getInt("view_id"));
    view.setName(rs.getString("name"));
    view.setDescription(rs.getString("description"));
    view.setViewTemplate(rs.getString("template"));
    view.setFlashTemplate(rs.getString("flash_template"));
    view.setTheme(rs.getString("theme"));
    view.setRefreshRate(rs.getInt("refresh_rate"));
    view.setFireControlId(rs.getInt("fire_control_id"));
    view.setUploadKey(rs.getInt("upload_key"));
    return view;
  }
}
