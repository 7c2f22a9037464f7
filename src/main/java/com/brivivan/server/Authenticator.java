package com.brivivan.server;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.common.TrustedIP;
import com.brivivan.common.BrivivanProperty;
import com.brivivan.db.sql.TrustedIPDao;
import com.brivivan.db.sql.BrivivanPropertiesDao;
import com.brivivan.util.BrivivanUtils;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Authentication class.  This class is used to authenticate users that
 * are logging in to administer the system.
 */
public class Authenticator{

    private static final Logger log = Logger.getLogger(Authenticator.class);
	
	/**
	 * Created eagerly, so the null check in getInstance never fires in normal use.
	 */
	private static Authenticator instance = new Authenticator();
	
	public enum UserType {
		/**
		 * Indicates the user has not be authenticated.
		 */
		NONE,
		/**
		 * Indicates an authenticated user
		 */
		USER,
		/**
		 * Indicates an authenticated administrator
		 */
		ADMIN
	}
	
	private Authenticator(){
		
	}
	
	/**
	 * Returns an instance of this authenticator
	 * 
	 * @return an instance of this authenticator
	 */
	public static synchronized Authenticator getInstance(){
		log.debug("getInstance() - Enter");
		if(instance == null){
			instance = new Authenticator();
		}
		log.debug("getInstance() - Exit");
		return instance;
	}
	

	/**
	 * Checks to see if an IP Address is a trusted IP address.
	 * @param ipAddress the IP Address to check
	 * @return true if the ipAddress is a trusted IP address
	 */
	public boolean isTrustedIP(String ipAddress){
		log.debug("isTrustedIP() - Enter");
		// get the trusted list
		// check to see if it's in the list of trusted addresses.
		boolean isTrusted = false;
		List<TrustedIP> trustedIPs = this.getTrustedList();
		if(trustedIPs == null){
			log.warn("Trusted IP list is null.");
			return false;
		}
		Iterator<TrustedIP> iter = trustedIPs.iterator();
		TrustedIP tip = null;
		while(iter.hasNext()){
			tip = iter.next();
			isTrusted = tip.compare(ipAddress);
			if(isTrusted){
				break;
			}
		}
		log.debug("isTrusted = " + isTrusted);
		log.debug("isTrustedIP() - Exit");
		return isTrusted;
	}
	
	/**
	 * Admin credentials are tried first, so a user whose name and password match both sets is
	 * reported as ADMIN. Passwords are compared after decryption via getPropertyValueUnencrypted.
	 * A missing property makes getProperty or its value null, and the resulting
	 * NullPointerException is caught below, giving NONE.
	 */
	public UserType authenticateUser(String username, String password){
		log.debug("authenticateUser() - Enter");
		Authenticator.UserType userType = UserType.NONE;
		try{
			String storedUser = BrivivanProperties.getProperty("Admin Username").getPropertyValue();
			String storedPass = BrivivanProperties.getProperty("Admin Password").getPropertyValueUnencrypted();
			if(storedUser.equals(username) && storedPass.equals(password)){
				userType = UserType.ADMIN;
			} else {
				storedUser = BrivivanProperties.getProperty("Username").getPropertyValue();
				storedPass = BrivivanProperties.getProperty("Password").getPropertyValueUnencrypted();				
				if(storedUser.equals(username) && storedPass.equals(password)){
					userType = UserType.USER;
				}
				
			}
		} catch(NullPointerException npe){
			// Missing credential properties: the user is not authenticated.
			userType = UserType.NONE;
		}
		// Logged whatever the outcome, including NONE.
		log.debug("AUTHENTICATED USER " + username + ".");
		log.debug("authenticateUser() - Exit");
		return userType;
	}
	
	/**
	 * Returns the session timeout value for requests originating from the 
	 * provided IP address.
	 *  
	 * @param ipAddress the IP Address to check
	 * @return the session timeout (in seconds) for the requests
	 */
	public int getUserTimeoutValue(String ipAddress){
		// 300 seconds is returned when a property is missing, null, or fails to convert, since
		// every exception is caught and only logged.
		int timeout = 300;
		try{

			String timeOutValue = null;
			// Check to see if this IP is a trusted user
			if(isTrustedIP(ipAddress)){
				timeOutValue = BrivivanProperties.getProperty("Default Trusted Session Timeout").getPropertyValue();
			} else {
				timeOutValue = BrivivanProperties.getProperty("Default Session Timeout").getPropertyValue();
			}
			if(timeOutValue != null){
				timeout = BrivivanUtils.convertStringToInt(timeOutValue);
			}

		} catch (Exception e){
			log.error(e.toString());
		}
		return timeout;
	}

	/**
	 * Checks to see if the passed in {@link UserType} is an admin or not.
	 * @param u the user to check
	 * @return true if the user type is an admin, 
	 * false otherwise.
	 */
	public static boolean isAdmin(UserType u){

		boolean isAdmin = false;
		// Throws NullPointerException when u is null.
		if(u.compareTo(UserType.ADMIN) == 0){
			isAdmin = true;
		}
		log.debug(u + " is Admin? " + isAdmin);
		return isAdmin;
	}

	/**
	 * Checks to see if the passed in {@link UserType} is an user or not.
	 * @param u the user to check
	 * @return true if the user type is an user, 
	 * false otherwise.
	 */
	public static boolean isUser(UserType u){

		boolean isUser = false;
		if(u.compareTo(UserType.USER) == 0){
			isUser = true;
		}
		log.debug(u + " is User? " + isUser);
		return isUser;
	}
	
	public static boolean isAdmin(HttpSession session){
		
		UserType u = getUserValueFromSession(session);
		return Authenticator.isAdmin(u);
	}
	
	public static boolean isUser(HttpSession session){
		
		UserType u = getUserValueFromSession(session);
		return Authenticator.isUser(u);
	}
	
	/**
	 * A session with no "userType" attribute, or with one that is not a UserType, counts as NONE.
	 * The session itself must not be null.
	 */
	private static UserType getUserValueFromSession(HttpSession session) {

		UserType u = UserType.NONE;
		Object key = session.getAttribute("userType");
		log.debug("userType = " + key);
		if(key != null) {
			try { 
				u = (UserType)key;
			} catch (Exception ee) {
				log.error("Invalid user value " + ee.getMessage());
				u = UserType.NONE;
			}
		}
		return u;
		
	}
	
	/**
	 * Reads the current stored values of both password properties, encrypts them and writes them
	 * back. Running it twice would encrypt values that are already encrypted. If either property
	 * is missing, a NullPointerException escapes, since nothing catches it.
	 */
	void encryptCurrentPasswords(){
		log.debug("encryptCurrentPasswords() - Enter");
		BrivivanProperty adminPass = BrivivanProperties.getProperty("Admin Password");
		BrivivanProperty userPass = BrivivanProperties.getProperty("Password");
		String adminValue = adminPass.getPropertyValue();
		String userValue = userPass.getPropertyValue();
		adminPass.encryptPropertyValue(adminValue);
		userPass.encryptPropertyValue(userValue);
		
		BrivivanPropertiesDao dao = new BrivivanPropertiesDao();
		try{
			dao.updateBrivivanProperty(adminPass);
			dao.updateBrivivanProperty(userPass);
		} catch(SQLException e){
			log.error("Unable to update properties");
		}
		
		log.debug("encryptCurrentPasswords() - Exit");
	}
	
	private synchronized List<TrustedIP> getTrustedList(){
		
		TrustedIPDao dao = new TrustedIPDao();
		return dao.getTrustedIPList();
		
	}
}
