package com.brivivan.db.sql;

import com.brivivan.common.BrivivanProperty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * DAO for name/value settings keyed by property_name. Writes commit or roll back and rethrow;
 * reads log errors and return null or a partial map.
 */
public class BrivivanPropertiesDao extends BaseSqlDao {
  private static final Logger log = Logger.getLogger(BrivivanPropertiesDao.class);
  private final String SELECT = "select property_name, property_value, description from brivivan_properties ";
  
  /**
   * Inserts a new property; whether a duplicate name fails depends on the table's constraints.
   */
  public void insertBrivivanProperty(BrivivanProperty brivivanProperty) throws SQLException {
    log.debug("insertBrivivanProperty() - Enter");
    
    // Define SQL.
    String sql = "insert into brivivan_properties (property_name, property_value, description) values (?, ?, ?)";
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, brivivanProperty.getPropertyName());
      stmt.setString(2, brivivanProperty.getPropertyValue());
      stmt.setString(3, brivivanProperty.getDescription());
      stmt.executeUpdate();
      commit(con);
      
    } catch (SQLException sqle) {
      log.error("insertBrivivanProperty - " + sqle.getMessage());
      rollback(con);
      throw sqle;
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    log.debug("insertBrivivanProperty() - Exit");
  }
  
  /**
   * Matches on property_name, so the name itself cannot be changed here; an unknown name updates
   * nothing.
   */
  public void updateBrivivanProperty(BrivivanProperty brivivanProperty) throws SQLException {
    log.debug("updateBrivivanProperty() - Enter");

    String sql = "update brivivan_properties set property_value = ?, description = ? where property_name = ?";
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, brivivanProperty.getPropertyValue());
      stmt.setString(2, brivivanProperty.getDescription());
      stmt.setString(3, brivivanProperty.getPropertyName());
      stmt.executeUpdate();
      commit(con);
      
    } catch (SQLException sqle) {
      log.error("updateBrivivanProperty - " + sqle.getMessage());
      rollback(con);
      throw sqle;
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    log.debug("updateBrivivanProperty() - Exit");
  }

  public void deleteBrivivanProperty(String propertyName) throws SQLException {
    log.debug("deleteBrivivanProperty() - Enter");

    String sql = "delete from brivivan_properties where property_name = ?";
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, propertyName);
      stmt.executeUpdate();
      commit(con);
      
    } catch (SQLException sqle) {
      log.error("deleteBrivivanProperty - " + sqle.getMessage());
      rollback(con);
      throw sqle;
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    log.debug("deleteBrivivanProperty() - Exit");
  }
  
  /**
   * Declares SQLException but catches it, so callers get null for both a missing name and a failed
   * query.
   */
  public BrivivanProperty getBrivivanProperty(String propertyName) throws SQLException {
    log.debug("getBrivivanProperty() - Enter");
    
    BrivivanProperty brivivanProperty = null;
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(SELECT + "where property_name = ?");
      stmt.setString(1, propertyName);
      ResultSet rs = stmt.executeQuery();
      
      if (rs.next()) {
        brivivanProperty = populateBrivivanProperty(rs);
      }
      
      closeResultSet(rs);
          
    } catch (SQLException sqle) {
      log.error("getBrivivanProperty - " + sqle.getMessage());
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    log.debug("getBrivivanProperty() - Exit");
    return brivivanProperty;
  }

  /**
   * Keyed by property name; if two rows share a name, the later row replaces the earlier. Returns
   * an empty or partial map on error.
   */
  public HashMap<String, BrivivanProperty> getBrivivanPropertiesMap() {
    log.debug("getBrivivanPropertiesMap() - Enter");
    
    HashMap<String, BrivivanProperty> propsMap = new HashMap<String, BrivivanProperty>();
    
    Connection con = null;
    PreparedStatement stmt = null;
    
    try {
      con = getConnection();
      stmt = con.prepareStatement(SELECT);
      ResultSet rs = stmt.executeQuery();
      
      while (rs.next()) {
        BrivivanProperty prop = populateBrivivanProperty(rs);
        propsMap.put(prop.getPropertyName(), prop);
      }
      closeResultSet(rs);
      
    } catch (SQLException sqle) {
      log.error("getBrivivanPropertiesMap - " + sqle.getMessage());
    } finally {
      closeStatement(stmt);
      closeConnection(con);
    }

    log.debug("getBrivivanPropertiesMap() - Exit");
    return propsMap;
  }
  
  private BrivivanProperty populateBrivivanProperty(ResultSet rs) throws SQLException {
    
    BrivivanProperty brivivanProperty = new BrivivanProperty();
    brivivanProperty.setPropertyName(rs.getString("property_name"));
    brivivanProperty.setPropertyValue(rs.getString("property_value"));
    brivivanProperty.setDescription(rs.getString("description"));
    return brivivanProperty;
  }
}
