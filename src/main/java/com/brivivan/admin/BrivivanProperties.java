/*
 * Holds the web app's fixed names and paths, plus a lazily loaded, class-wide cache of stored
 * properties. The first call to getProperties or getProperty runs reset, which reads every
 * property through BrivivanPropertiesDao into a map for lookup by key and a sorted list for
 * display. Later calls reuse both until reset runs again. The methods that touch the cache or the
 * theme table lock on the class, so a reload never interleaves with a read. A separate table maps
 * theme names to descriptions; setupThemeLookup fills it and lookupThemeDescription reads it.
 */
package com.brivivan.admin;

import com.brivivan.common.BrivivanProperty;
import com.brivivan.db.sql.BrivivanPropertiesDao;
import com.brivivan.view.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BrivivanProperties {
	private static final Logger log = Logger.getLogger(BrivivanProperties.class);
	
	public static final Level DEFAULT_DEBUG_LEVEL = Level.INFO;
	/**
	 * Read from the Implementation-Version entry of the manifest for this class's package; null
	 * when no such entry is present.
	 */
	public static final String REVISION = BrivivanProperties.class.getPackage().getImplementationVersion(); 

	// BRIVIVAN CONFIGURATIONS
	public static final int DEFAULT_BUFFER_SIZE = 2048;
	public static final String BRIVIVAN_DS_LOOKUP_NAME = "java:comp/env/jdbc/Brivivan/mySql";
	public static final String BRIVIVAN_WEBAPP = "/Brivivan";
	public static final String LINEFEED = System.getProperty("line.separator");
	public static final String DB_PROPS = "/WEB-INF/db.properties";
	public static final int ipConnectTimeout = 5;
	public static final String REGISTRATION_URL = "http://www.vendor.example/reg/updateRegistration.php";
	public static final String REG_MACHINETOKEN = "machine";
	
	// OPERATING SYSTEM
	public static final String OS_ARCH = System.getProperty("os.arch");
	public static final String OS_NAME = System.getProperty("os.name");
	/**
	 * An exact match on the whole os.name value, ignoring case, so a value with anything before or
	 * after "Linux" gives false.
	 */
	public static final boolean IS_OS_LINUX = "Linux".equalsIgnoreCase(OS_NAME);

	// CATALINA CONFIGURATIONS
	public static final String CATALINA_HOME = System.getProperty("catalina.home");
	/**
	 * Built once at class load from catalina.home. If that property is unset, the null is
	 * concatenated as text, giving "null/logs/" with Unix separators. With
	 * catalina.home=/opt/tomcat this is /opt/tomcat/logs/.
	 */
	public static final String TOMCAT_LOGS = CATALINA_HOME + File.separator + "logs" + File.separator;
	public static final String BRIVIVAN_LOC = CATALINA_HOME + File.separator + "webapps" + File.separator + "Brivivan"
			+ File.separator;
	public static final String CUSTOM_THEMES = "customthemes" + File.separator;
	/**
	 * With /opt/tomcat, BRIVIVAN_LOC is /opt/tomcat/webapps/Brivivan/ and this is
	 * /opt/tomcat/webapps/Brivivan/themes/. Static fields initialise in text order, so these must
	 * stay below the fields they build on.
	 */
	public static final String THEME_DEFAULT_LOC = BRIVIVAN_LOC + "themes" + File.separator;
	/**
	 * Custom themes live inside the default theme folder, giving
	 * CATALINA_HOME/webapps/Brivivan/themes/customthemes/.
	 */
	public static final String THEME_USER_DEFAULT_LOC = THEME_DEFAULT_LOC + CUSTOM_THEMES;
	/**
	 * A web path rather than a file path, so it always uses "/" where the file constants use
	 * File.separator.
	 */
	public static final String THEME_WEB_LOC = "/Brivivan/themes/";

	// ADMIN THEME CONFIGURATION
	public static String ADMIN_THEME_NAME = null;

	// THEME FILES & DIRECTORY NAMES
	public static final String THEME_DIR_DISPLAYCONTROL = File.separator + "displaycontrol" + File.separator;
	/**
	 * These directory names carry a separator on both sides, so they fit between a theme folder
	 * and a file name; THEME_GRAPHICS has a leading separator only.
	 */
	public static final String THEME_DIR_VIEW = File.separator + "view" + File.separator;
	public static final String THEME_DIR_VIEWNAV = File.separator + "viewnav" + File.separator;
	public static final String THEME_GRAPHICS = File.separator + "customgraphics";

	public static final String INDEX_FILE = "index.html";
	public static final String MAIN_TEMPLATE = "main.vm";

	// IP ADDRESS PLACEHOLDER
	public static final String IP_ACCEPTED_MASK = "x";
	public static final String STATE_UNKNOWN = "unknown";

	// COOKIE NAMES
	public static final String COOKIE_DEFAULT_THEME = "cookieDefaultTheme";
	/**
	 * 60*60*24*365 = 31,536,000 seconds, one 365-day year.
	 */
	public static final int COOKIE_EXP = 60 * 60 * 24 * 365;

	// CONTEXT NAMES
	public static final String CONTEXT_THEME_ADMIN = "adminTheme";
	public static final String CONTEXT_THEME_DEFAULT = "defaultTheme";
	public static final String CONTEXT_THEMES = "themesAvailable";

	// PARAMETER KEYS
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_CATEGORIES = "categories";
	public static final String PARAM_GROUPED_CATEGORIES = "groupedCategories";
	public static final String PARAM_CATEGORY_ID = "categoryId";
	public static final String PARAM_COMMAND_ID = "commandId";
	public static final String PARAM_CONTROL_ID = "controlId";
	public static final String PARAM_CONTROL_COMMAND_ID = "uniqueCtrlCmdId";
	public static final String PARAM_CONTROL_NOREFRESH = "norefresh";
	public static final String PARAM_CONTROL_TYPES = "controlTypes";
	public static final String PARAM_CONTROL_VALUE = "value";
	public static final String PARAM_DETERMINER_VALUE = "determinerId";
	public static final String PARAM_DEVICE_MODE = "deviceMode";
	public static final String PARAM_DEVICES = "devices";
	public static final String PARAM_DISPLAY_ID = "displayId";
	public static final String PARAM_DISPLAY_REFRESH = "displayRefresh";
	public static final String PARAM_DISPLAY_VIEWS = "displayViews";
	public static final String PARAM_FORM = "form";
	public static final String PARAM_HARDWARE_ID = "hardwareId";
	public static final String PARAM_NAME_VALUE = "name";
	public static final String PARAM_OBJECT_TYPES = "objType";
	public static final String PARAM_PROPERTY_ID = "propertyId";
	public static final String PARAM_PROPS_RESET = "propsRst";
	public static final String PARAM_RESET = "reset";
	public static final String PARAM_TRUSTEDIP_ID = "trustedIPId";
	public static final String PARAM_THEME_XML = "themeXml";
	public static final String PARAM_TIMER_ID = "timerId";
	public static final String PARAM_VIEW_ID = "viewId";
	
	// BRIVIVAN PROPERTY NAMES
	public static final String PROP_PASSWORD = "Password";
	/**
	 * These are the names BrivivanPropertiesAction.validate compares against, ignoring case, to
	 * pick a value rule.
	 */
	public static final String PROP_PASSWORD_ADMIN = "Admin Password";
	public static final String PROP_USERNAME = "Username";
	public static final String PROP_USERNAME_ADMIN = "Admin Username";
	public static final String PROP_DEVICE_RESPONSE_TIMEOUT = "Default Device Response Timeout";
	public static final String PROP_FLASH_ANIMATION_OFF_ON = "Animation";
	public static final String PROP_XML_DEBUG_OFF_ON = "XML Debugging";
	public static final String PROP_INIT_LISTENER_ON_STARTUP = "Query Listener Devices On Startup";
	public static final String PROP_LOGGING_MODE = "Logging Level";
	public static final String PROP_SESSION_TIMEOUT = "Default Session Timeout";
	public static final String PROP_SLIDER_DATA_RATE = "Slider Speed";
	public static final String PROP_TRUSTED_SESSION_TIMEOUT = "Default Trusted Session Timeout";
	public static final String PROP_USER_THEME_LOCATION = "User Themes Location";
	public static final String PROP_BRIVIVAN_URL = "Brivivan Server Location";
	public static final String PROP_BRIVIVAN_PORT = "Brivivan Server Port";

	// SESSION PARAMETER KEYS
	public static final String SESSION_AUTH = "authenticated";
	public static final String SESSION_CREATE_COMPLETED = "createDone";
	public static final String SESSION_NAV = "nav";
	public static final String SESSION_THEME = "theme";
	public static final String SESSION_THEME_STRING = "themeString";
	public static final String SESSION_USERTYPE = "userType";

	// ACTION KEYS
	public static final String ACTION_ALL = "all";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_COPY = "copy";
	public static final String ACTION_CREATE = "create";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_DISPLAY = "display";
	public static final String ACTION_EXECUTE = "execute";
	public static final String ACTION_FAILURE = "failure";
	public static final String ACTION_FORM_UPLOAD = "form";
	public static final String ACTION_LIST = "list";
	public static final String ACTION_NEW_LIST = "newList";
	public static final String ACTION_LIST_FULL = "listFull";
	public static final String ACTION_LIST_COPY = "listcopy";
	public static final String ACTION_LOGIN = "login";
	public static final String ACTION_LOGOUT = "logout";
	public static final String ACTION_NEW = "new";
	public static final String ACTION_REMOVE = "remove";
	public static final String ACTION_RESET = "reset";
	public static final String ACTION_RETRIEVE = "retrieve";
	public static final String ACTION_RETRIEVE_PREVIOUS = "retrievePrevious";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_UPLOAD = "upload";
	public static final String ACTION_VALIDATE = ("verifyIdentity");
	public static final String ACTION_GO_ADMIN_PAGE = "adminPage";
	public static final String ACTION_GO_MAIN_PAGE = "mainPage";
	public static final String ACTION_GO_INVALID_TOKEN = "invalidToken";
	public static final String ACTION_GO_SUCCESS = "success";
	public static final String ACTION_GO_SUCCESS_AJAX = "successAjax";
	public static final String STRUTS_FORCE_LOGIN = "loginAdmin";

	// MAX SELECTABLE SETTINGS
	public static final int GROUP_SIZE = 6;
	public static final int LIST_SIZE = 10;

	public static final String SERIAL_PORTS = "serialPorts";

	/**
	 * Both stay null until the first reset(). After that, props is the DAO's map used by
	 * getProperty, and propValues is a sorted copy of its values used by getProperties.
	 */
	private static HashMap<String, BrivivanProperty> props = null;
	private static ArrayList<BrivivanProperty> propValues = null;

	/**
	 * Replaces both caches with fresh database data. The getters call it lazily, and
	 * BrivivanPropertiesAction calls it directly after an update. Each call builds a new list
	 * rather than refilling the old one.
	 */
	public static synchronized void reset() {
		log.debug("reset() - Enter");

		BrivivanPropertiesDao dao = new BrivivanPropertiesDao();
		props = dao.getBrivivanPropertiesMap();

		log.info("Brivivan Properties loaded");
		propValues = new ArrayList<BrivivanProperty>(props.values());
		// Sorting uses BrivivanProperty's natural ordering, so getProperties() returns a stable
		// display order.
		Collections.sort(propValues);
		log.debug("reset() - Exit");
	}

	/**
	 * Returns a read-only view of the current list. Because reset assigns a new list instead of
	 * changing this one, a view handed out earlier keeps showing the properties as they were when
	 * it was taken.
	 */
	public static synchronized Collection<BrivivanProperty> getProperties() {
		if (props == null) {
			reset();
		}
		return Collections.unmodifiableCollection(propValues);
	}

	/**
	 * A plain HashMap lookup, so the key must match exactly, case included; an unknown key gives
	 * null.
	 */
	public static synchronized BrivivanProperty getProperty(String key) {
		if (props == null) {
			reset();
		}
		return props.get(key);
	}

	/**
	 * Not synchronized itself; the lock is taken inside getProperty. Returns null when the key is
	 * unknown or the stored value is null.
	 */
	public static String getPropertyValue(String key) {
		BrivivanProperty property = getProperty(key);
		String value = null;
		if (property != null) {
			value = property.getPropertyValue();
		}
		return value;
	}

	// THEME DESCRIPTION HANDLING
	private static Hashtable<String, String> lookup = new Hashtable<String, String>();

	/**
	 * Hashtable.get throws NullPointerException on a null key, hence the early return. A name
	 * missing from the table also yields "", so callers never receive null.
	 */
	public static synchronized String lookupThemeDescription(String name) {
		String rv = "";
		if (name == null) {
			return rv;
		}
		rv = lookup.get(name);

		if (rv == null) {
			rv = "";
		}
		return rv;
	}

	/**
	 * Adds or overwrites one entry per theme, keyed by name, and never removes any, so repeated
	 * calls accumulate and a repeated name keeps the last description. Hashtable rejects null keys
	 * and values, so a theme with a null name or description throws NullPointerException; entries
	 * from earlier themes in the loop are already stored at that point.
	 */
	public static synchronized void setupThemeLookup(List<Theme> themes) {
		for (Theme theme : themes) {
			lookup.put(theme.getName(), theme.getDescription());
		}
	}

}
