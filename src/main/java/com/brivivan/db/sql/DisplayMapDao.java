/*
 * Stores and reads rows of the display table through JDBC. Each method opens its own connection
 * through BaseSqlDao and closes the statement and connection in finally. Write methods commit on
 * success, and on SQLException they roll back, log and rethrow. Read methods log the exception and
 * return null or the list built so far. Reads share one SELECT, whose rows populateDisplayObject
 * turns into DisplayObject or DisplayControl instances. copyDisplay chains getDisplayObject and
 * insertDisplayObject, so its read and insert run on separate connections and commits.
 */
package com.brivivan.db.sql;

import com.brivivan.view.DisplayControl;
import com.brivivan.view.DisplayObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DisplayMapDao extends BaseSqlDao {

	private static final Logger log = Logger.getLogger(DisplayMapDao.class);
	/**
	 * The text ends with a space so callers can append a where clause or another join directly.
	 * The aliases fireControlId, fireControlName, controlName, viewName and inViewName are the
	 * labels populateDisplayObject reads. With left joins a display whose ids match no view or
	 * control row is still returned, and its joined names read as null.
	 */
	private final String SELECT = "select d.display_id, d.name, d.sort_order, d.template, d.flash_template, " +
		"d.graphic, d.view_id, d.control_id, d.in_view, d.fire_control_id as fireControlId, c.name as fireControlName, " +
		"c2.name as controlName, v.name as viewName, v2.name as inViewName " + 
	"from display d " +
		"left join view v on d.view_id = v.view_id " +
		"left join view v2 on d.in_view = v2.view_id " +
		"left join control c on c.control_id = d.fire_control_id " +
		"left join control c2 on c2.control_id = d.control_id ";

	/**
	 * The display_id is not bound; the database assigns it, and the new key is returned. The key
	 * is read from the statement after commit.
	 */
	public int insertDisplayObject(DisplayObject displayObj) throws SQLException {
	    log.debug("insertDisplayObject() - Enter");
	    int id = -1;
	    String sql = "insert into display (name, sort_order, template, flash_template, graphic, view_id, control_id, "
	    		+ "in_view, fire_control_id, upload_key) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	    Connection         con    = null;
	    PreparedStatement  pstmt  = null;
	    try {
	        con = getConnection();
	        // RETURN_GENERATED_KEYS is requested so the assigned display_id can be read back from
	        // this statement by getPrimaryKey.
	        pstmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	        pstmt.setString(1, displayObj.getName());
	        pstmt.setInt(2, displayObj.getDisplayOrder());
	        pstmt.setString(3, displayObj.getDisplayTemplate());
	        pstmt.setString(4, displayObj.getFlashTemplate());
	        pstmt.setString(5, displayObj.getGraphic());
	        pstmt.setInt(6, displayObj.getViewId());
	        pstmt.setInt(7, displayObj.getControlId());
	        pstmt.setInt(8, displayObj.getInView());
	        pstmt.setInt(9, displayObj.getFireControlId());
	        pstmt.setInt(10, displayObj.getUploadKey());
	        pstmt.executeUpdate();
	        commit(con);
			id = getPrimaryKey(pstmt);
	    } catch (SQLException ex) {
	        log.error("insertDisplayObject - " + ex.getMessage());
	        rollback(con);
	        throw ex;
	    } finally {
	        closeStatement(pstmt);
	        closeConnection(con);
	    }
	    log.debug("insertDisplayObject() - Exit");
		return id;
	}
	
	/**
	 * Overwrites all ten data columns from the object, not only changed fields. display_id is
	 * bound last, as parameter 11, for the where clause. An id with no row updates nothing and
	 * raises no error.
	 */
	public void updateDisplayObject(DisplayObject displayObj) throws SQLException {
	    log.debug("updateDisplayObject() - Enter");
	    String sql = "update display set name = ?, sort_order = ?, template = ?, flash_template = ?, "
	    	+ "graphic = ?, view_id = ?, control_id = ?, in_view = ?, fire_control_id = ?, upload_key = ? "
	    	+ "where display_id = ?";
	    Connection         con    = null;
	    PreparedStatement  pstmt  = null;
	    try {
	        con = getConnection();
	        pstmt = con.prepareStatement(sql);
	        pstmt.setString(1, displayObj.getName());
	        pstmt.setInt(2, displayObj.getDisplayOrder());
	        pstmt.setString(3, displayObj.getDisplayTemplate());
	        pstmt.setString(4, displayObj.getFlashTemplate());
	        pstmt.setString(5, displayObj.getGraphic());
	        pstmt.setInt(6, displayObj.getViewId());
	        pstmt.setInt(7, displayObj.getControlId());
	        pstmt.setInt(8, displayObj.getInView());
	        pstmt.setInt(9, displayObj.getFireControlId());
	        pstmt.setInt(10, displayObj.getUploadKey());
	        pstmt.setInt(11, displayObj.getId());
	        pstmt.executeUpdate();
	        commit(con);
	    } catch (SQLException ex) {
	        log.error("updateDisplayObject - " + ex.getMessage());
	        rollback(con);
	        throw ex;
	    } finally {
	        closeStatement(pstmt);
	        closeConnection(con);
	    }
	    log.debug("updateDisplayObject() - Exit");
	}
	
	/**
	 * props maps display names to new file values, plus a "type" entry that picks the column. For
	 * example, type=flash with header=a.swf runs "update display set flash_template = 'a.swf'
	 * where name = 'header' and in_view = inViewId". Each name is updated and committed on its
	 * own, so an exception partway leaves earlier names already changed.
	 */
	public void remapDisplays(Properties props, int inViewId) throws SQLException {
	    log.debug("updateViewTemplates() - Enter");
		String column = null;

		String type = props.getProperty("type");
	    
		// The three checks are independent and case-insensitive, so "HTML" and "html" both select
		// the template column.
		if ("graphic".equalsIgnoreCase(type)) {
			column = "graphic";
		}
		
		if ("flash".equalsIgnoreCase(type)) {
			column = "flash_template";
		}
		
		if ("html".equalsIgnoreCase(type)) {
			column = "template";
		}
		
		if (type != null) {
			// "type" is removed before iterating so it is not treated as a display name. This
			// changes the caller's Properties object.
			props.remove("type");
			// propertyNames also enumerates keys from any defaults Properties, and getProperty
			// resolves those too.
			Enumeration propEnum = props.propertyNames();
			while(propEnum.hasMoreElements()){
				String name = (String)propEnum.nextElement();
				String value = props.getProperty(name);
				
				// getProperty returns null when an entry's value is not a String, so such entries
				// are skipped.
				if (value != null) {
					updateDisplayColumn(column, name, value, inViewId);
				}
			}
		} else {
	    	log.error("view.remap.filetype");
	    	throw new SQLException("view.remap.filetype");
		}

	    log.debug("updateViewTemplates() - Exit");
	}

	private void updateDisplayColumn(String column, String name, String value, int inViewId) throws SQLException {
	    // The column name is placed into the SQL text because identifiers cannot be bind
	    // parameters; the only caller passes a column chosen in remapDisplays. Every display with
	    // this name in the view is updated, not just one.
	    String sql = "update display set " + column + " = ? where name = ? and in_view = ?";
	    Connection        con   = null;
	    PreparedStatement pstmt  = null;
	    try {
	        con = getConnection();
	        pstmt = con.prepareStatement(sql);
	        pstmt.setString(1, value);
	        pstmt.setString(2, name);
	        pstmt.setInt(3, inViewId);
	        pstmt.executeUpdate();
	        commit(con);
	    } catch (SQLException ex) {
	        log.error("updateDisplayColumn - " + ex.getMessage());
	    	rollback(con);
	        throw ex;
	    } finally {
	        closeStatement(pstmt);
	        closeConnection(con);
	    }
	}
	
	/**
	 * The executeUpdate row count is ignored, so deleting an id that does not exist succeeds
	 * silently.
	 */
	public void deleteDisplay(int displayId) throws SQLException {
	    log.debug("deleteDisplay() - Enter");
	    String sql = "delete from display where display_id = ?";
	    Connection         con    = null;
	    PreparedStatement  pstmt  = null;
	    try {
	        con = getConnection();
	        pstmt = con.prepareStatement(sql);
	        pstmt.setInt(1, displayId);
	        pstmt.executeUpdate();
	        commit(con);
	    } catch (SQLException ex) {
	        log.error("deleteDisplay - " + ex.getMessage());
	        rollback(con);
	        throw ex;
	    } finally {
	        closeStatement(pstmt);
	        closeConnection(con);
	    }
	    log.debug("deleteDisplay() - Exit");
	}

	/**
	 * The same id is bound twice. This removes both the displays placed inside the view (in_view)
	 * and the displays that link to it (view_id).
	 */
	public void deleteDisplaysInView(int inView) throws SQLException {
	    log.debug("deleteDisplaysInView() - Enter");
	    String sql = "delete from display where in_view = ? or view_id = ?";
	    Connection         con    = null;
	    PreparedStatement  pstmt  = null;
	    try {
	        con = getConnection();
	        pstmt = con.prepareStatement(sql);
	        pstmt.setInt(1, inView);
	        pstmt.setInt(2, inView);
	        pstmt.executeUpdate();
	        commit(con);
	    } catch (SQLException ex) {
	        log.error("deleteDisplaysInView - " + ex.getMessage());
	        rollback(con);
	        throw ex;
	    } finally {
	        closeStatement(pstmt);
	        closeConnection(con);
	    }
	    log.debug("deleteDisplaysInView() - Exit");
	}

	/**
	 * Inserts a new row from the fields of an existing display, with only in_view changed. The
	 * source row is not altered. A display that cannot be read is reported as an SQLException.
	 */
	public int copyDisplay(int displayId, int toView) throws SQLException {
	    log.debug("copyDisplay() - Enter");
	    // getDisplayObject returns null both when no row exists and when the read fails. Both
	    // cases therefore surface as the same SQLException here.
	    DisplayObject display = this.getDisplayObject(displayId);
	    if (display == null) {
	        throw new SQLException("No display " + displayId + " to copy");
	    }
	    // The object keeps its old display_id, but insertDisplayObject does not bind the id, so
	    // the copy gets a new one. populateDisplayObject sets no upload key, so the copy stores
	    // whatever getUploadKey returns on the freshly read object.
	    display.setInView(toView);
	    int id = insertDisplayObject(display);
	    log.debug("copyDisplay() - Exit");
	    return id;
	}

	/**
	 * Returns the first matching row, or null when none matches or when an SQLException is logged.
	 * The method does not throw.
	 */
	public DisplayObject getDisplayObject(int displayId) {
		log.debug("getDisplayObject() - Enter");
		DisplayObject displayObj = null;
		Connection con = null;
		PreparedStatement pstmt = null;

		try {
			con = getConnection();
			pstmt = con.prepareStatement(SELECT + "where display_id = ?");
			pstmt.setInt(1, displayId);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				displayObj = populateDisplayObject(rs);
			}
			closeResultSet(rs);
		} catch (SQLException ex) {
			log.error("getDisplayObject - " + ex.getMessage());
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		}
		log.debug("getDisplayObject() - Exit");
		return displayObj;
	}

	public List<DisplayObject> getDisplayViewList() {
		log.debug("getDisplayViewList() - Enter");
		// Selects only rows whose view_id is nonzero.
		List<DisplayObject> displayObjs = getDisplayObjectList(SELECT + "where d.view_id != 0");
		log.debug("getDisplayViewList() - Exit");
		return displayObjs;
	}

	public List<DisplayObject> getDisplayControlList() {
		log.debug("getDisplayControlList() - Enter");
		List<DisplayObject> displayObjs = getDisplayObjectList(SELECT + "where d.control_id != 0");
		log.debug("getDisplayControlList() - Exit");
		return displayObjs;
	}

	public List<DisplayObject> getDisplayControlListByView(int viewId) {
		log.debug("getDisplayControlListByView() - Enter");
		// viewId is an int, so concatenating it into the SQL can only add a number. Results are
		// ordered by sort_order ascending.
		List<DisplayObject> displayObjs = getDisplayObjectList(SELECT + "where d.control_id != 0 and d.in_view = " + viewId + " order by sort_order");
		log.debug("getDisplayControlListByView() - Exit");
		return displayObjs;
	}

	/**
	 * Runs caller-supplied SQL without binding any parameters. The result is never null: on
	 * SQLException it holds the rows read before the failure, possibly none.
	 */
	public List<DisplayObject> getDisplayObjectList(String sql) {
		log.debug("getDisplayObjectList() - Enter");
		List<DisplayObject> displayObjs = new ArrayList<DisplayObject>();
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = getConnection();
			pstmt = con.prepareStatement(sql);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				DisplayObject displayObj = populateDisplayObject(rs);
				displayObjs.add(displayObj);
			}
			closeResultSet(rs);
		} catch (SQLException ex) {
			log.error("getDisplayObjectList - " + ex.getMessage());
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		}
		log.debug("getDisplayObjectList() - Exit");
		return displayObjs;
	}

	/**
	 * @param inViewId
	 * @param viewOnly - set to true to find views in the inViewId, set to false to find 
	 * templates that can be mapped to views in the inViewId, but are not in that view.
	 */
	public List<DisplayObject> getViewsInView(int inViewId, boolean viewOnly) {
		log.debug("getViewsInView() - Enter");
		List<DisplayObject> displayObjs = new ArrayList<DisplayObject>();
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = getConnection();
	
			// The viewOnly query has one placeholder. The other query has two: one in the v3 join
			// condition and one in the where clause. Both are bound to inViewId, parameter 2 here
			// and parameter 1 after the branch.
			if (viewOnly) {
				pstmt = con.prepareStatement(SELECT + "where d.view_id != 0 and d.in_view = ? order by sort_order ");
			} else {
				pstmt = con.prepareStatement(SELECT + 
					"left join view v3 on v3.view_id = ? and v3.theme = v.theme " +
					"where d.view_id != 0 and d.in_view != ? order by sort_order ");
				pstmt.setInt(2, inViewId);
			}
			pstmt.setInt(1, inViewId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				DisplayObject displayObj = populateDisplayObject(rs);
				displayObjs.add(displayObj);
			}
			closeResultSet(rs);
		} catch (SQLException ex) {
			log.error("getViewsInView - " + ex.getMessage());
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		}
		// Sorting by DisplayObject's natural ordering replaces the query's sort_order order, so
		// the final order depends on its compareTo.
		Collections.sort(displayObjs);
		log.debug("getViewsInView() - Exit");
		return displayObjs;
	}

	/**
	 * @param inViewId
	 * @param controlOnly - set to true to find controls in the inViewId, set to false to find 
	 * templates that can be mapped to controls in the inViewId, but are not in that view.
	 */
	public List<DisplayObject> getDisplaysInView(int inViewId, boolean controlOnly) {
		log.debug("getDisplaysInView() - Enter");
		List<DisplayObject> displayObjs = new ArrayList<DisplayObject>();
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = getConnection();
	
			// Both queries have a single placeholder, bound after the branch. In the second query,
			// d.in_view = v2.view_id drops displays whose in_view matches no view row, even though
			// v2 is left-joined.
			if (controlOnly) {
				pstmt = con.prepareStatement(SELECT + 
					"where d.control_id != 0 and d.in_view = ?");
			} else {
				pstmt = con.prepareStatement(SELECT + 
    				"where d.control_id != 0 and d.in_view = v2.view_id and d.in_view != ?");
			}
	
			pstmt.setInt(1, inViewId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				DisplayObject displayObj = populateDisplayObject(rs);
				displayObjs.add(displayObj);
			}
			closeResultSet(rs);
		} catch (SQLException ex) {
			log.error("getDisplaysInView - " + ex.getMessage());
		} finally {
			closeStatement(pstmt);
			closeConnection(con);
		}
		// As in getViewsInView, the returned order comes from DisplayObject's compareTo.
		Collections.sort(displayObjs);
		log.debug("getDisplaysInView() - Exit");
		return displayObjs;
	}

	/**
	 * The class is chosen from control_id: a nonzero value yields a DisplayControl, otherwise a
	 * plain DisplayObject. getInt returns 0 for SQL NULL, so a null control_id also gives a plain
	 * DisplayObject. The ids of unjoined rows read as 0 and their names as null.
	 */
	private DisplayObject populateDisplayObject(ResultSet rs) throws SQLException {
		DisplayObject displayObj;
		int controlId = rs.getInt("control_id");
		if (controlId != 0) {
			displayObj = new DisplayControl();
		} else {
			displayObj = new DisplayObject();
		}
		displayObj.setId(rs.getInt("display_id"));
		displayObj.setName(rs.getString("name"));
		displayObj.setDisplayOrder(rs.getInt("sort_order"));
		displayObj.setDisplayTemplate(rs.getString("template"));
		displayObj.setFlashTemplate(rs.getString("flash_template"));
		displayObj.setGraphic(rs.getString("graphic"));
		displayObj.setViewId(rs.getInt("view_id"));
		displayObj.setControlId(controlId);
		displayObj.setInView(rs.getInt("in_view"));
		// These five columns are read by the aliases given in SELECT, so any query passed in must
		// produce the same labels.
		displayObj.setFireControlId(rs.getInt("fireControlId"));
		displayObj.setFireControlName(rs.getString("fireControlName"));
		displayObj.setControlName(rs.getString("controlName"));
		displayObj.setViewName(rs.getString("viewName"));
		displayObj.setInViewName(rs.getString("inViewName"));
		return displayObj;
	}
}
