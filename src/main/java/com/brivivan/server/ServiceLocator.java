package com.brivivan.server;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ServiceLocator {

    private static final Logger log = Logger.getLogger(ServiceLocator.class);
	private static ServiceLocator instance = new ServiceLocator(); 
	
	private boolean ready = false;
	private boolean testMode = false;
	
	private DataSource dataSource;
	private DbManager dbManager;
	
	/**
	 * A failed JNDI lookup leaves dataSource null and ready false. Outside test mode,
	 * getJdbcConnection will then throw NullPointerException.
	 */
	private ServiceLocator(){
		
		// attempt to lookup the resource
		InitialContext context;
		try {
			context = new InitialContext();
			dataSource = (DataSource) context.lookup("java:comp/env/jdbc/Brivivan/mySql");
			ready = true;
			log.info("Datasource configured.");
		} catch (NamingException e) {
			log.fatal("Unable to initialize datasource. Database will not be accessible!");
		}
		
	}
	

	public static synchronized ServiceLocator getInstance(){
		if(instance == null){
			instance = new ServiceLocator();
		}
		return instance;
	}

	public boolean isReady(){
		return ready;
	}

	/**
	 * Indicates whether this ServiceLocator is in test mode.  In
	 * test mode, the getJdbcConnection will use the {@link DbManager}
	 * provided by the {@link ServiceLocator#configureDriverManager(InputStream)}
	 * method. 
	 * @return true if this service locator is in test mode
	 */
	public boolean isTestMode() {
		return testMode;
	}


	/**
	 * Sets whether this service locator is in test mode.  If set to test mode,
	 * the getJdbcConnection method will use the DbManager
	 * set with the configureDriverManager method.
	 * @param testMode true if this service locator 
	 * should function in test mode
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
	

	/**
	 * Takes effect only when test mode is also set; both are needed before getJdbcConnection
	 * switches away from the JNDI data source.
	 */
	public void configureDriverManager(InputStream is){
		dbManager = new DbManager(is);
	}
	
	/**
	 * Gets a JDBC Connection.
	 * @return a JDBC Connection
	 * @throws SQLException 
	 */
	public Connection getJdbcConnection() throws SQLException{

		// In test mode the DbManager gives the connection, and throws when it cannot.
		if(isTestMode() && dbManager != null){
			return dbManager.getConnection();
		} 
	
		return dataSource.getConnection();

	}

	/**
	 * Catches every exception and returns false, so callers never see the SQLException that the
	 * signature declares. The connection is closed in every case.
	 */
	public boolean testConnection() throws SQLException {
		Connection con = null;
		try {
			con = getJdbcConnection();
			Statement stmt = con.createStatement();
			stmt.execute("select 1");
			stmt.close();
			
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			closeConnection(con);
		}
		
		return true;
	}
	
	
    /**
     * Closes a Connection, swallowing any Exceptions
     * @param conn a Connection to close
     */
    private void closeConnection(Connection conn) {
        if(conn!=null) {
            try {
                conn.close();
            } catch (SQLException e) {
                log.error("Unable to close connection");
            }
        }
    }

}
