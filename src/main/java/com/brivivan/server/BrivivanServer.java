package com.brivivan.server;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.common.BrivivanProperty;
import com.brivivan.controls.Control;
import com.brivivan.controls.TimerControl;
import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.db.sql.TimerControlMapDao;
import com.brivivan.hardware.Hardware;
import com.brivivan.state.ControlState;
import com.brivivan.state.HardwareController;
import com.brivivan.view.DisplayControl;
import com.brivivan.view.DisplayObject;
import com.brivivan.view.Theme;
import com.brivivan.view.View;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import javax.servlet.ServletContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Brivivan Automation Engine.
 */
public class BrivivanServer {

	private final static Logger log = Logger.getLogger(BrivivanServer.class);

	/**
	 * Created eagerly when the class loads, so getInstance normally returns this object and the
	 * null branch only runs if the field was cleared.
	 */
	private static BrivivanServer instance = new BrivivanServer(); // singleton
	/**
	 * One Timer backs every timer control, so they all run one after another on a single thread.
	 * After shutdown cancels it, any further schedule call on it throws IllegalStateException.
	 */
	private static Timer timerManager = new Timer();
	private static HardwareController hardwareController; // singleton
	private static boolean needInterrupt = false;
	
	private static boolean blocking = false;
	/**
	 * The maximum time getView waits for blocking to clear before it refreshes anyway.
	 */
	private final int DEFAULT_BLOCKING_TIMEOUT = 5000; // 5 seconds; prevents server from blocking indefinitely.

	/**
	 * Maps a timer id to the task last started for it, so abortTimerControl can find and cancel
	 * that task.
	 */
	private HashMap<Integer, TimerControl> timerTasks = new HashMap<Integer, TimerControl>();

	public static final int ACTION_EXECUTE = 1;
	public static final int ACTION_DISPLAY = 2;

	private BrivivanServer(){
		super();
		log.info("BrivivanServer started");
	}

	/** 
	 * Singleton
	 */
	public static synchronized BrivivanServer getInstance(){
		log.debug("getInstance() - Enter");
		// Only true if the field was cleared, because the field is set when the class loads.
		if(instance == null){
			instance = new BrivivanServer();
		}
		
		log.debug("getInstance() - Exit");
		return instance;
	}
	
	public void startServices(){
		// simply instantiates HardwareController.
		hardwareController = HardwareController.getInstance();
	}
	
	public void postInitialization(){
		postInitialization(false); // default no.
	}
	
	public void postInitialization(boolean forceNoDeviceRetest){
		log.debug("postInitialization() - Enter");

		// check the database settings to see if we should query listening devices at startup.
		boolean queryDevicesAtStartup = Boolean.valueOf(BrivivanProperties.getProperty("Query Listener Devices On Startup").getPropertyValue()).booleanValue();

		// The device refresh is skipped only when the caller forces the skip and the setting is
		// not "true". Boolean.valueOf treats any value other than "true" (ignoring case) as false,
		// so a "true" setting overrides the skip.
		if(!forceNoDeviceRetest || queryDevicesAtStartup){
			// Force device control setting refresh for each device,
			// unless it's specifically skipped.
			hardwareController.updateListenerDeviceStatus();
		}
		
		log.debug("postInitialization() - Exit");
	}

	// Executes a control.
	public void execControl(int controlId){
		log.debug("execControl(int) - Enter");
		execControl(controlId, null);
		log.debug("execControl(int) - Exit");
	}

	public void execControl(int controlId, String value){
		log.debug("execControl(int, String) - Enter");

		// A missing control is logged and ignored rather than thrown, so callers such as fire
		// controls carry on.
		Control control = ServerDbUtil.getControl(controlId);
		if(control != null){
			control.execControl(value);
		}else{
			log.error("No Control found in state Controller for id: " + controlId);
		}

		log.debug("execControl(int, String) - Exit");
	}

	public Timer getTimerManager(){
		return timerManager;
	}

	/**
	 * Set by interrupt() from another thread; getView checks it between display objects so an
	 * in-progress refresh can be stopped early.
	 */
	public synchronized static boolean isInterrupted(){
		return needInterrupt;
	}

	public synchronized static void interrupt(){
		needInterrupt = true;
	}
	
	public synchronized static void resetInterrupt(){
		needInterrupt = false;
	}
	
	/**
	 * Read without the lock; getView polls it in a loop while waiting.
	 */
	public static boolean isBlocking(){
		return blocking;
	}
	
	public static synchronized void setBlocking(boolean block){
		log.debug("Server blocking set to: "+block);
		blocking = block;
	}

	/** Simply does normal refreshes of controls.
	 * @param action action id
	 * @param viewId view id
	 * @return the view, or null if not found
	 */
	public View getView(int action, int viewId){
		return getView(action, viewId, false,false);
	}

	
	/**
	 * When noRefreshControls is true, no control state is read, no blocking wait happens and no
	 * fire controls run; the view is returned as loaded.
	 */
	public View getView(int action, int viewId, boolean noRefreshControls, boolean displayRefresh){
		log.debug("getView(ViewId) - Enter");

		View view = ServerDbUtil.getView(viewId);
		if(view == null){
			return null;
		}

		log.debug("view Name = " + view.getName());
		log.debug("view Theme = " + view.getTheme());
		log.debug("noRefreshControls = " + noRefreshControls);
		log.debug("displayRefresh = " + displayRefresh);

		// only refresh the controls on this view if the flag tells us to do so.
		if(!noRefreshControls){
			
			// Block server if ordered to.
			log.debug("Server blocking? " + isBlocking());
			long currentRequestTime = System.currentTimeMillis();
			// Waits at most DEFAULT_BLOCKING_TIMEOUT (5000 ms). After that the refresh goes ahead
			// even if blocking is still set.
			while(isBlocking() 
					&& System.currentTimeMillis() - currentRequestTime < DEFAULT_BLOCKING_TIMEOUT){
				HardwareController.pause();
			}

			List<DisplayObject> viewDisplayObjectList = view.getDisplayObjects();
			int listSize = viewDisplayObjectList.size();
			log.debug("Display Views listSize: " + listSize);

			// reinitialize the run flag.
			resetInterrupt();
			
			// run through each display object and get state.
			Iterator<DisplayObject> diter = viewDisplayObjectList.iterator();
			DisplayObject displayObject;
			// The flag is cleared before this loop and again after it, so only an interrupt that
			// arrives during the loop stops it. Any interrupt set while no refresh is running is
			// discarded.
			while(diter.hasNext() && !isInterrupted()){
				displayObject = diter.next();

				if(displayObject instanceof DisplayControl){
					log.debug("...Object is DisplayControl...");

					int controlId = displayObject.getControlId();
					log.debug("controlId = " + controlId);

					Control control = ServerDbUtil.getControl(controlId);
					if(control != null){
						
						String controlState = ControlState.getControlState(control.getId());

						log.debug("controlName = " + control.getName());
						log.debug("controlState = " + controlState);

						// Any exception for one control is logged and dropped, so the remaining
						// display objects are still refreshed.
						try {
							// some controls won't have a control state command id.
							final int COMMAND_STATE_NOT_DEFINED = 0;
							int cmdStateId = control.getStateCommandId();
							// Zero or a negative id means the control has no state command, and
							// its state is not queried.
							if(cmdStateId > COMMAND_STATE_NOT_DEFINED){
								int commandId = ServerDbUtil.getCommand(cmdStateId).getCommandId();
								log.debug("commandId = " + commandId);

								String mode = HardwareController.getDeviceMode(commandId);
								log.debug("mode = " + mode);

								// Set the control state if the device is in LOCKSTEP mode or control is forced to lockstep or state unknown.
								if(control.isForceLockstep() 
										|| mode.equalsIgnoreCase(Hardware.getLockstepModeString())
										|| "unknown".equalsIgnoreCase(controlState)){
									control.execControlState();
								}

								// Spaces consecutive state queries 20 ms apart. This applies only
								// to controls that have a state command.
								HardwareController.pause(20);
							}
						} catch (Exception e) {
							log.error("Error occured. COMMAND IGNORED.");
						}
					}
				}

				// execute the display object's fire control on display actions.
				if(action == BrivivanServer.ACTION_DISPLAY
						&& !displayRefresh){
					// Runs for every display object, not only DisplayControl, but only on display
					// actions that are not refreshes from another display.
					int fireControlId = displayObject.getFireControlId();
					if(fireControlId > 0){
						execControl(fireControlId);
					}
				}
			}

			resetInterrupt();
			// Blocking is always cleared once a refresh completes, so a block lasts until the next
			// refresh finishes or its 5 s wait runs out.
			setBlocking(false);		
		}
		
		log.debug("getView(ViewId) - Exit");		
		return view;
	}

	/**
	 * @param timerId timer id
	 */
	public void startTimerControl(int timerId){
		TimerControlMapDao timerControlMapDao = new TimerControlMapDao();
		TimerControl timerControl = timerControlMapDao.getTimerControl(timerId);
		if(timerControl != null){
			startTimerControl(timerControl);
		}
	}

	/**
	 * @param timerControl timerControl
	 */
	public void startTimerControl(TimerControl timerControl){
		if(timerControl != null){

			if(timerControl.isActive()){
				// start the timer
				Date startDateTime = timerControl.getScheduleTime();
				if(timerControl.getRepeatInterval() > 0){
					// The interval is in seconds: 90 becomes 90000 ms. The 1000L keeps the product
					// in long arithmetic.
					long repeatInMilliseconds = timerControl.getRepeatInterval() * 1000L;
					log.debug("Timer(" + timerControl.getTimerId() + ") to execute every " + timerControl.getRepeatInterval() + " SECONDS starting on " + startDateTime);
					// With a start time in the past, fixed-rate scheduling runs the missed
					// executions back to back to catch up.
					getTimerManager().scheduleAtFixedRate(timerControl, startDateTime, repeatInMilliseconds);
				}else if(timerControl.isDaily()){
					// 24 * 60 * 60 * 1000. The period is elapsed time, not calendar days.
					final long millisecondInDay = 86400000;
					log.debug("Timer(" + timerControl.getTimerId() + ") to execute DAILY starting on " + startDateTime);
					getTimerManager().scheduleAtFixedRate(timerControl, startDateTime, millisecondInDay); 
				}else if(timerControl.isWeekly()){
					// 7 * 86400000.
					final long millisecondInWeek = 604800000;
					log.debug("Timer(" + timerControl.getTimerId() + ") to execute WEEKLY starting on " + startDateTime);
					getTimerManager().scheduleAtFixedRate(timerControl, startDateTime, millisecondInWeek); 
				}else{
					log.debug("Timer(" + timerControl.getTimerId() + ") to execute on " + startDateTime);
					// Runs once at the start time. A past start time runs immediately.
					getTimerManager().schedule(timerControl, startDateTime);
				}
				// Tracks only the task most recently started for each id. Inactive timers are
				// never added.
				timerTasks.put(timerControl.getTimerId(), timerControl);
			}else{
				log.debug("Timer(" + timerControl.getTimerId() + ") marked INACTIVE. Not started.");
			}
		}
	}

	/**
	 * Aborts a TimerControl and deletes it from the DB.
	 * @param timerId id number for timerControl to be deleted
	 */
	public void deleteTimerControl(int timerId){
		// Cancels first, so the task does not run again even if the database delete fails.
		abortTimerControl(timerId);
		
		// delete from database
		TimerControlMapDao timerControlMapDao = new TimerControlMapDao();
		try {
			timerControlMapDao.deleteTimerControl(timerId);
		} catch (SQLException e) {
			log.error("Unable to delete TimerControl with Id: " + timerId);
		}

	}

	public void abortTimerControl(int timerId){
		// find timerControl object based on timerId
		TimerControl timerControl = timerTasks.get(timerId);
		// Ids that were never started or were already aborted are ignored.
		if(timerControl != null){
			// cancel it
			timerControl.cancel(); // doesn't stop currently executing job, but keeps it from executing again.
			timerTasks.remove(timerId);
			log.debug(timerControl + " -- ABORTED - will not run.");
		}
	}

	public void resetTimerControl(int timerId){
		abortTimerControl(timerId);
		// Starts again by id, reading the timer from the database, because a cancelled TimerTask
		// cannot be scheduled again.
		startTimerControl(timerId);
	}
		
	/**
	 * Cleanup timers and shutdown app.
	 */
	public void shutdown(){

		// kill all timer threads
		timerManager.cancel();

		// stop HardwareController's threads.
		HardwareController.stop();

	}

	
	/** Setup themes and timers from information in the database.
	 * 
	 */
	public void initAppFromDB(ServletContext ctx){
		// Themes load before timers. The admin theme name must be set before the servlet checks
		// requests against it.
		loadThemes(ctx);
		loadTimerControls();
	}
	
	/** Setup themes from information in the database.
	 * 
	 */
	private void loadThemes(ServletContext ctx){
		log.info("---------------- loading Themes ----------------");
		
		ThemeMapDao themeMapDao = new ThemeMapDao();
		List themesAvailable = themeMapDao.getAvailableThemes();
		List themes = themeMapDao.getThemes();
		Theme adminTheme = themeMapDao.getAdminTheme();
		Theme defaultTheme = themeMapDao.getDefaultTheme();

		// setup theme lookup 
		BrivivanProperties.setupThemeLookup(themes);

		// add admin theme to application scope
		ctx.setAttribute("adminTheme", adminTheme);
		// BasePresentationServlet compares against this name to refuse serving the admin theme.
		BrivivanProperties.ADMIN_THEME_NAME = adminTheme.getName();
		log.debug("Admin theme added to application scope");

		// add default theme to application scope
		ctx.setAttribute("defaultTheme", defaultTheme);
		log.debug("Default theme added to application scope");

		// add theme drop-down list to application scope
		ctx.setAttribute("themesAvailable", themesAvailable);
		log.debug("Available themesAvailable added to application scope");
		
	}

	/** Setup timers from information in the database.
	 * 
	 */
	private void loadTimerControls(){
		boolean configured = false;

    	log.info("---------------- loading Timer Controls ----------------");

		TimerControlMapDao timerControlMapDao = new TimerControlMapDao();
		List<TimerControl> timerControlList = timerControlMapDao.getTimerControlList();

		// get rid of "older" timer controls.
		timerControlMapDao.cleanupTimers(timerControlList);

		// start each timer control in the list.
		Iterator<TimerControl> iter = timerControlList.iterator();
		while(iter.hasNext()){
			TimerControl timerControl = iter.next();
			log.debug("Timer Control = " + timerControl);
			// A timer already running keeps its task and handle, so a reset neither starts it a
			// second time nor loses the task abortTimerControl must cancel.
			if(!timerTasks.containsKey(timerControl.getTimerId()))
				startTimerControl(timerControl);
			configured = true;
		}

		if(configured)log.debug("timer controls configured");

	}
	
	/** Scan database to see if logging level was set.
	 * 
	 */
	public void setupBrivivanLogging() {

		// only bother to get the master logging level, as the rest will follow it.
		BrivivanProperty xabProp = BrivivanProperties.getProperty("Logging Level");
		
		// set logging level for Brivivan
		Logger brivivanLogger = Logger.getLogger("com.brivivan");
		if(xabProp == null){
			log.warn("No logging level set, using " + BrivivanProperties.DEFAULT_DEBUG_LEVEL);
			brivivanLogger.setLevel(BrivivanProperties.DEFAULT_DEBUG_LEVEL);
		}else{
			// An unrecognised level string falls back to the default level instead of failing.
			brivivanLogger.setLevel(Level.toLevel(xabProp.getPropertyValue(), BrivivanProperties.DEFAULT_DEBUG_LEVEL));
		}
		// Logged at fatal so the message appears whatever level was just set.
		log.fatal("----> Logging level set to: " + brivivanLogger.getLevel() + " <----");
	}

	/** 
	 * Encrypt user passwords if not done so already.
	 */	
	public void encryptPasswords(){
		Authenticator.getInstance().encryptCurrentPasswords();
	}

}
