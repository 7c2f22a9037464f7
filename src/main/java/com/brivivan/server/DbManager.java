package com.brivivan.server;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

class DbManager {

    private static final Logger log = Logger.getLogger(DbManager.class);
	/**
	 * These are the key names looked up in the properties stream by the InputStream constructor.
	 */
	public static String DB_DRIVER = "driver";
	public static String DB_URL = "url";
	public static String DB_USERNAME = "username";
	public static String DB_PASSWORD = "password";
	
	private String driver = null;
	private String url = null;
	private String username = null;
	private String password = null;
	
	private boolean initialized = false;

	/**
	 * Sets default values for the database connection.
	 */
	public DbManager(){
		log.debug("DbManager() - Enter");
		setDriver("com.mysql.jdbc.Driver");
		setUrl("jdbc:mysql://localhost:3306/brivivan?autoReconnect=true");
		setUsername("brivivan");
		setPassword("<db-password>");
		log.debug("DbManager() - Exit");
	}
	/**
	 * Constructor.
	 * @param driverClass the driver class to use
	 * @param url the connection url
	 * @param username the username to connect with
	 * @param password the password
	 */
	public DbManager(String driverClass, String url, String username, String password){
		log.debug("DbManager(driver, url, username, password) - Enter");
		setDriver(driverClass);
		setUrl(url);
		setUsername(username);
		setPassword(password);
		log.debug("DbManager(driver, url, username, password) - Exit");
	}

	/**
	 * Constructor.
	 * @param is the InputStream of the Properties configuration file containing the 
	 * driver, url, username, and password.
	 */
	public DbManager(InputStream is){
		log.debug("DbManager(InputStream) - Enter");
		setProperties(is);
		log.debug("DbManager(InputStream) - Exit");
	}
	
	/**
	 * Reads the driver, url, username and password from
	 * the given properties stream.
	 */
	private void setProperties(InputStream is){

		Properties props = new Properties();
		try{
			props.load(is);
			setDriver(props.getProperty(DbManager.DB_DRIVER));
			setUrl(props.getProperty(DbManager.DB_URL));
			setUsername(props.getProperty(DbManager.DB_USERNAME));
			setPassword(props.getProperty(DbManager.DB_PASSWORD));
		} catch(IOException ioe){
			log.error("IOException occurred while getting properties. " + ioe.getMessage());
		} catch (NullPointerException npe) {
			log.error("Unable to read from stream");
		}
	}

	/**
	 * Gets the driver.
	 * @return String
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * Sets the driver.
	 * @param driver The driver to set
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * Gets the url.
	 * @return String
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the url.
	 * @param url The url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Gets the username.
	 * @return String
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username.
	 * @param username The username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Gets the password.
	 * @return String
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 * @param password The password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Checks to make sure that this driver manager has
	 * been initialized.
	 * @return a boolean indicating whether this driver mangrer has 
	 * been initialized.
	 */
	private boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * Sets whether this driver manager has been 
	 * initialized.
	 * @param init if true sets the DriverManager 
	 * to be initialized.  false otherwise.
	 */
	private void setInitialized(boolean init){
		
		initialized = init;
	}
	
	/**
	 * Retrieves a DB Connection.
	 * @return a Connection to the db
	 * @throws SQLException when the database cannot be reached or refuses the login
	 */
	public Connection getConnection() throws SQLException {
		Connection con = null;
		try{
			if(!isInitialized()){
				connect();
				setInitialized(true);
			}
			con = DriverManager.getConnection(getUrl(), getUsername(), getPassword());

		} catch(SQLException e) {
			log.error("Unable to establish db connection.");
			throw e;
		}
		return con;
	}	
	
	/**
	 * Class.forName loads the driver class. Only afterwards can DriverManager.getDriver resolve
	 * the URL to that driver, so the two steps must stay in this order. Every failure is logged,
	 * not thrown.
	 */
	public void connect() throws SQLException {
		try{
			Class.forName(getDriver());
			DriverManager.registerDriver(DriverManager.getDriver(getUrl()));
			log.debug("Connected");
		} catch (ClassNotFoundException cnfe){
			log.error("Unable to find driver: " + getDriver());
		} catch(Exception e){
			log.error("Error occurred while trying to establish connection. " + e);
		}
	}
}
