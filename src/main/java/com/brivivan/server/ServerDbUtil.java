/*
 * Static lookup layer for the server: each lookup method builds a new DAO, makes one query through
 * it and returns the DAO's result unchanged. The one exception is getViewDisplayObjects, which
 * joins two display queries and attaches the result to a view. Connections come from the
 * ServiceLocator singleton, and the close helpers let callers release statements and connections
 * without handling SQLException. The connection getter and the flash template, theme and view
 * methods are synchronized static, so they share the class lock and run one at a time, while the
 * command, control, group, action and determiner lookups can run concurrently.
 */
package com.brivivan.server;

import com.brivivan.common.Command;
import com.brivivan.common.FlashTemplate;
import com.brivivan.common.StateDeterminer;
import com.brivivan.controls.ConditionalActionControl;
import com.brivivan.controls.Control;
import com.brivivan.controls.ControlGroupItem;
import com.brivivan.db.sql.CommandMapDao;
import com.brivivan.db.sql.ConditionalActionControlMapDao;
import com.brivivan.db.sql.ControlGroupMapDao;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.DeterminerMapDao;
import com.brivivan.db.sql.DisplayMapDao;
import com.brivivan.db.sql.FlashMapDao;
import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.db.sql.ViewMapDao;
import com.brivivan.hardware.HardwareDeviceIP;
import com.brivivan.view.DisplayObject;
import com.brivivan.view.Theme;
import com.brivivan.view.View;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

public class ServerDbUtil {

    private static final Logger log = Logger.getLogger(ServerDbUtil.class);

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private ServerDbUtil(){
		
	}
	
    /**
     * Gets the datasource connection from the service locator.
     * @return the datasource connection
     * @throws SQLException if unable to retrieve connection
     */
    public static synchronized Connection getDataSourceConnection() throws SQLException {
        // Whether this comes from the JNDI data source or the test DbManager is decided by
        // ServiceLocator; the caller owns the connection and should release it with
        // closeConnection.
        return ServiceLocator.getInstance().getJdbcConnection();


    }

    /**
     * Closes a Statement, swallowing any Exceptions
     * @param statement a Statement to close.
     */
    public static void closeStatement(Statement statement) {
        // A null statement is ignored and a close failure is only logged, so this can be called
        // from a finally block without hiding an earlier exception.
        if(statement!=null) {
            try {
                statement.close();
            } catch (SQLException e) {
                log.error("Unable to close statement");
            }
        }
    }

    /**
     * Closes a Connection, swallowing any Exceptions
     * @param conn a Connection to close
     */
    public static void closeConnection(Connection conn) {
        if(conn!=null) {
            try {
                conn.close();
            } catch (SQLException e) {
                log.error("Unable to close connection");
            }
        }
    }
	
	/**
	 * Returns whatever CommandMapDao gives for the id, with no checking or caching here.
	 */
	public static Command getCommand(int commandId){
		
		CommandMapDao dao = new CommandMapDao();
		return dao.getCommand(commandId);
		
	}
	
	/**
	 * The commands linked to the control, in the order and form the DAO returns them.
	 */
	public static List<Command> getCommandsForControl(int controlId){
		CommandMapDao dao = new CommandMapDao();
		return dao.getCommandsByControl(controlId);		
	}
	
	/**
	 * Returns a Control with the specified identifier.
	 * @param controlId the unique identifier of the Control to retrieve
	 * @return the Control with the specified identifier.
	 */
	public static Control getControl(int controlId){
		
		ControlMapDao dao = new ControlMapDao();
			
		return dao.getControl(controlId);
		
	}

	public static List<Control> getControlsByHardware(HardwareDeviceIP hw){
		ControlMapDao dao = new ControlMapDao();
		return dao.getControlListByHardware(hw);
	}
	
	public static List<Control> getControlListByResponse(String response){
		ControlMapDao dao = new ControlMapDao();
		return dao.getControlListByResponse(response);
	}
	
	public static List<ControlGroupItem> getControlGroupItemList(int controlId){
		ControlGroupMapDao dao = new ControlGroupMapDao();
		return dao.getControlGroupItemList(controlId);
	}
	
	public static ConditionalActionControl getActionControl(int actionControlId){
		ConditionalActionControlMapDao dao = new ConditionalActionControlMapDao();
		return dao.getActionControl(actionControlId);
	}
	
	/**
	 * Scoped to one control; the overload below takes no argument.
	 */
	public static List<ConditionalActionControl> getActionControlList(int controlId){
		ConditionalActionControlMapDao dao = new ConditionalActionControlMapDao();
		return dao.getActionControlList(controlId);
	}
	
	public static List<ConditionalActionControl> getActionControlList(){
		ConditionalActionControlMapDao dao = new ConditionalActionControlMapDao();
		return dao.getActionControlList();
	}
	
	public static StateDeterminer getDeterminer(int determinerId){
		DeterminerMapDao dao = new DeterminerMapDao();		
		return dao.getDeterminer(determinerId);
	}
	
	/**
	 * Logs the id on entry so determiner lookups can be traced per control.
	 */
	public static List<StateDeterminer> getDeterminersForControl(int controlId){
		log.debug("getDeterminersForControl() - Enter");
		log.debug("controlId = " + controlId);
		DeterminerMapDao dao = new DeterminerMapDao();	
		List<StateDeterminer> list = dao.getControlDeterminers(controlId);
		log.debug("getDeterminersForControl() - Exit");
		
		return list; 
	}

	
	/**
	 * Shares the class lock with the other flash, theme and view lookups, so only one of them runs
	 * at a time.
	 */
	public synchronized static FlashTemplate getFlashTemplate(int id){
		log.debug("getFlashTemplate() - Enter");
		FlashMapDao dao = new FlashMapDao();
		FlashTemplate temp = dao.getFlashTemplate(id);		
		log.debug("getFlashTemplate() - Exit");
		return temp;
	}
	
	public synchronized static List<FlashTemplate> getFlashTemplatesList(){
		log.debug("getFlashTemplatesList() - Enter");
		FlashMapDao dao = new FlashMapDao();
		List<FlashTemplate> temps = dao.getFlashTemplateList();		
		log.debug("getFlashTemplatesList() - Exit");
		return temps;
	}	
	
	public synchronized static List<FlashTemplate> getFlashTemplatesListByTheme(String themeName) {

		log.debug("getFlashTemplatesListByTheme() - Enter");
		FlashMapDao dao = new FlashMapDao();
		List<FlashTemplate> list = dao.getFlashTemplateListByTheme(themeName);		
		log.debug("getFlashTemplatesListByTheme() - Exit");
		return list;
	}	
	
	public synchronized static List<Theme> getThemes(){
		
		log.debug("getThemes() - Enter");
		ThemeMapDao dao = new ThemeMapDao();
		List<Theme> themes = dao.getThemes();
		
		log.debug("getThemes() - Exit");
		return themes;
		
	}
	
	public synchronized static View getView(int viewId){
		
		ViewMapDao dao = new ViewMapDao();
		return dao.getView(viewId);
		
	}
	
	public synchronized static List<View> getViewsList(){
		
		ViewMapDao dao = new ViewMapDao();
		return dao.getViewList();	
		
	}	
	
	public synchronized static List<View> getViewsByTheme(String themeName){
		
		ViewMapDao dao = new ViewMapDao();
		return dao.getViewListByTheme(themeName);	
		
	}

	/**
	 * Returns null when the view is not found or getViewsInView returns null; otherwise the list
	 * holds that query's results first, then the display controls.
	 */
	public synchronized static List<DisplayObject> getViewDisplayObjects(int viewId){
		
		log.debug("getViewDisplayObjects() - Enter");
		List<DisplayObject> displayObjects = null;
		// Calling the synchronized getView here is allowed because the class lock is reentrant for
		// the same thread.
		View v = getView(viewId);
		if(v != null){
			DisplayMapDao dao = new DisplayMapDao();
			displayObjects = dao.getViewsInView(viewId, true);
			if(displayObjects != null){
				// Appends to the list returned by the DAO, so that list must accept additions.
				displayObjects.addAll(dao.getDisplayControlListByView(viewId));
			}
			// The fetched View gets the list, which is null when getViewsInView gave null.
			v.setDisplayObjects(displayObjects);
		}
		
		log.debug("getViewDisplayObjects() - Exit");
		return displayObjects;
		
	}
	
}
