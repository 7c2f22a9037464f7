/*
 * Singleton that sends commands to IP or serial devices through two controllers, each running on
 * its own thread, and feeds device replies back into ControlState. getInstance creates the
 * instance and runs load, which starts both threads and registers every device read from the
 * hardware DAO. sendMsg resolves a command to its device, applies any replacement value, expands
 * functions and splits the text on CMD_BREAK. It queues each part on the right controller, and in
 * lockstep mode waits for the reply and passes it to ControlState.setControlState while the server
 * blocking flag is set. The controllers and the listener list are static, so restart and stop act
 * on the same objects.
 */
package com.brivivan.state;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.common.Command;
import com.brivivan.common.CommandFunctionTranslator;
import com.brivivan.common.CommandHex;
import com.brivivan.common.CommandIR;
import com.brivivan.common.Response;
import com.brivivan.common.BrivivanProperty;
import com.brivivan.controls.Control;
import com.brivivan.db.sql.HardwareMapDao;
import com.brivivan.hardware.HCMsg;
import com.brivivan.hardware.Hardware;
import com.brivivan.hardware.HardwareDevice;
import com.brivivan.hardware.HardwareDeviceIP;
import com.brivivan.hardware.HardwareDeviceSP;
import com.brivivan.hardware.IPController;
import com.brivivan.hardware.IPControllerListener;
import com.brivivan.hardware.SPController;
import com.brivivan.server.ServerDbUtil;
import com.brivivan.server.BrivivanServer;
import com.brivivan.util.CommLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class HardwareController {

    private static final Logger log = Logger.getLogger(HardwareController.class);
    
	private static HardwareController instance = null;
	
	/**
	 * Separator within an expanded command. The parts are sent in order, 500 ms apart.
	 */
	public static final String CMD_BREAK = "<<X10BRK>>";
	
	/**
	 * stop sends a stop signal to each listener held in this list.
	 */
	private static Vector<IPControllerListener> IPListeners = new Vector<IPControllerListener>(6, 3);
	
	private Thread ipThread = null;
	
	/**
	 * Created when the class loads and reused across restart. Only its thread is replaced.
	 */
	private static IPController ipController = new IPController();

	private Thread spThread = null;
	
	private static SPController spController = new SPController();
	
	/**
	 * Sleep time in milliseconds used by pause() with no argument.
	 */
	private static int DEFAULT_SLEEP_WAIT = 3;
	
	/**
	 * Fallback timeout in milliseconds, used when the timeout property is missing or not a number.
	 * setTimeoutValue can change it.
	 */
	private int DEFAULT_TIMEOUT = 5000;
	
	/**
	 * Floor applied to a timeout read from the property.
	 */
	private int DEFAULT_TIMEOUT_MIN = 100;
	
	/**
	 * Upper limit accepted by setTimeoutValue: 3600000 ms, which is one hour.
	 */
	private int TIMEOUT_MAX = 3600000;
	
	private HardwareController() {}

	/**
	 * Synchronized, so load runs only once, on the first call.
	 */
	public static synchronized HardwareController getInstance() {
		
		log.debug("getInstance - Enter");
		if (instance == null) {
			instance = new HardwareController();
			log.info("HardwareController started");
			instance.load();
		}
		log.debug("getInstance - Exit");
		return instance;
	}

	/**
	 * Creates and starts new threads on every call, and restart relies on this to replace stopped
	 * ones. Each stored device is removed and then added again on its controller.
	 */
	public synchronized void load() {

		log.debug("load() - Enter");
		
		// create IPController thread
		ipThread = new Thread(ipController);
		ipThread.start();
		
		// create SPController thread
		spThread = new Thread(spController);
		spThread.start();
		
		// HardwareDevices
		Hashtable<Integer, HardwareDevice> devices = getDevices();
	    log.debug("HardwareDevice Size: " + devices.size());

	    // add Devices to threads
	    Collection<HardwareDevice> values = devices.values();
		for(HardwareDevice hd : values) {
			HardwareController.resetHardwareDevice(hd);
		}

		log.debug("load() - Exit");
	}

	/**
	 * Polls every 3 ms, for up to 15000 ms, until both threads have ended. After that it
	 * re-enables the controllers and reloads, whether or not the threads stopped.
	 */
	public void restart() {
		
		log.debug("restart() - Enter");
		
		HardwareController.ipController.stopRunning();
		HardwareController.spController.stopRunning();
		
		long start = System.currentTimeMillis();
		while((ipThread.isAlive() || spThread.isAlive())&&
			  ((System.currentTimeMillis() - start) <= 15000)) {
			HardwareController.pause();
		}
		
		HardwareController.ipController.startRunning();
		HardwareController.spController.startRunning();
		
		load();
		
		log.debug("restart() - Exit");
	}

	/**
	 * Reads the property on every call. For example, "50" gives 100, and "abc" falls back to
	 * DEFAULT_TIMEOUT. A numeric property overrides any value set through setTimeoutValue.
	 */
	public int getTimeoutValue() {
		int timeout = DEFAULT_TIMEOUT;
		BrivivanProperty property = BrivivanProperties.getProperty("Default Device Response Timeout");
		if (property != null) {
			String value = property.getPropertyValue();
			try {
				timeout = Integer.parseInt(value);
				if (timeout < DEFAULT_TIMEOUT_MIN)
					timeout = DEFAULT_TIMEOUT_MIN;
			} catch (NumberFormatException nfe) {
				
			}
		}
		return timeout;
	}
	
	/**
	 * Values outside 1..3600000 are ignored without any message.
	 */
	public void setTimeoutValue(int newValue) {
		if ((newValue >= 1) && (newValue <= TIMEOUT_MAX)) {
			DEFAULT_TIMEOUT = newValue;
		}
	}
	
	/**
	 * Rejects null, and any address starting with "x." in any letter case.
	 */
	private boolean isValidAddress(Object address) {
		
		if ((address != null) &&
			(!address.toString().toLowerCase().startsWith("x."))) {
			return true;
		}
		return false;
	}
	
	public void sendMsg(int commandId) {
		sendMsg(commandId, null);
	}
	
	public void sendMsg(int commandId, String replacementValue) {
		sendMsg(ServerDbUtil.getCommand(commandId), replacementValue);
	}
	
	/**
	 * Each failure path logs an error and sends nothing.
	 */
	public void sendMsg(Command command, String replacementValue) {
		
		log.debug("sendMsg() - Enter");

		if (command != null) {
			log.debug("HardwareDeviceID: " + command.getHardwareDeviceId());
			HardwareDevice hardwareDevice = HardwareController.getHardwareDevice(command.getHardwareDeviceId());
			if (hardwareDevice != null) {
				if (this.isValidAddress(hardwareDevice.getAddress())) {
					log.debug(hardwareDevice.toString());
					log.debug("Command = " + command.getCommand());
					
					if (replacementValue != null) {
						log.debug("1. " + command.getCommand());
						
						log.debug("SetReplacementValue");
						// This changes the Command object itself, so the translated text read next
						// includes the value.
						command.setReplacementValue(replacementValue);
						
						log.debug("2. " + command.getCommandTranslated());
					}
					
					String translatedCommand = command.getCommandTranslated();
					CommandFunctionTranslator cft = new CommandFunctionTranslator(translatedCommand);
					String expandedCommand = cft.process();
					
					if ((expandedCommand != null) && (expandedCommand.trim().length() > 0)) {
						
						log.debug("Message to be sent -----> " + expandedCommand);
						log.debug("Expect response -----> " + command.isReturnsResponse());
						// When function expansion changed the text and the result is not hex, both
						// the original and the expanded command are logged.
						if (!expandedCommand.equalsIgnoreCase(translatedCommand) &&
							!CommandHex.isHex(expandedCommand)) {
							CommLog.writeCommLog("Send Text Command (" + hardwareDevice.getAddress() + ") --> " + translatedCommand.trim() + " // Actual Command = " + expandedCommand);
							log.debug("Send Text Command (" + hardwareDevice.getAddress() + ") --> " + translatedCommand.trim() + " // Actual Command = " + expandedCommand);
						} else {
							CommLog.writeCommLog("Send Command (" + hardwareDevice.getAddress() + ") --> " + expandedCommand.trim());
							log.debug("Send Command (" + hardwareDevice.getAddress() + ") --> " + expandedCommand.trim());
						}
						
						// The split yields one part per segment. For example, "A<<X10BRK>>B" is
						// sent as "A" and then "B".
						String[] nestedCmd = expandedCommand.split(HardwareController.CMD_BREAK);
						boolean multiCmd = false;
						for (String s : nestedCmd) {
							// The pause happens only before the second and later parts.
							if (multiCmd) {
								// need to make sure enough time has elapsed between commands
								HardwareController.pause(500);
							}
							multiCmd = true;
							
							String deviceName = null;
							
							boolean isIR = CommandIR.isSendIRCommand(s);
							
							// A part is sent in lockstep when the command is lockstep, the device
							// is in lockstep mode, or the part is an IR send.
							boolean isLockstep = (command.isLockstep()||(hardwareDevice.isModeLockstep())||(isIR));
							// The code waits for a reply only when the part is sent in lockstep
							// and the command returns a response.
							boolean expectResp = ((isLockstep)&&(command.isReturnsResponse()));
							HCMsg msg = new HCMsg(hardwareDevice, s);
							if (hardwareDevice instanceof HardwareDeviceIP) {
								log.debug("*************** IP Device");
	    						deviceName = "IP";
								HardwareController.ipController.addMsg(msg, expectResp);
	    						// A non-lockstep IP send waits 50 ms, so that queued messages are
	    						// spaced out.
	    						if (!isLockstep)
	    							HardwareController.pause(50);
							} else if (hardwareDevice instanceof HardwareDeviceSP) {
	    						log.debug("*************** Serial Device");
	    						deviceName = "SP";
	    						// Serial sends pass isReturnsResponse rather than expectResp, so
	    						// even a non-lockstep serial command can ask its controller for a
	    						// reply.
	    						HardwareController.spController.addMsg(msg, command.isReturnsResponse());
	    					}
	
	    					if (expectResp) {
	    						
	    						// set app to be in blocking mode
	    						BrivivanServer.setBlocking(true);
	
	    						// get response
	    						log.debug("Waiting for " + deviceName + " Response");
								// IR sends wait 1000 ms. All other sends use the configured
								// timeout.
								int responseTimeout = (isIR) ? 1000 : getTimeoutValue();
								// getResponse may return null, and setControlState then returns at
								// once.
								ControlState.setControlState(getResponse(msg, responseTimeout));
	    						
	    						BrivivanServer.setBlocking(false);
	    					} else if (command.isReturnsResponse()) {
								BrivivanServer.setBlocking(true);
	    					}
						}
					} else {
						log.error("Command is not valid. It is either NULL or empty"); 
				    }
				} else {
					log.error("Hardware Device address is not valid: " + hardwareDevice.getAddress() + BrivivanProperties.LINEFEED + 
							  "Aborting sendMsg.");
				}
			} else {
		    	log.error("No hardware device to send message.");
		    }
		} else {
		    log.error("Command is NULL");
		}
		
		log.debug("sendMsg() - Exit");
	}
	
	/**
	 * For IP, it waits while the controller is lockstep-blocked, up to the timeout, then reads the
	 * reply. For serial, it reads with the timeout, and an X10 device is read twice, with the
	 * second read replacing the first. A one-word reply gets the sent message in front of it, so
	 * sending "PWR?" and getting "ON" gives "PWR? ON". It returns null for an empty message or
	 * when no reply comes back.
	 */
	private Response getResponse(HCMsg msg, int responseTimeout) {
		
		log.debug("getResponse() - Enter");
		
		Response response = null;
		String deviceName = null;
		
		HardwareDevice hardwareDevice = msg.getHardwareDevice();
		
		if ((msg.getMessage() != null) && (msg.getMessage().length() > 0)) {
		
			HCMsg respMsg = null;
			log.debug("msg.getMessage(): >>" + msg.getMessage());
			if (hardwareDevice instanceof HardwareDeviceIP) {
				long start = System.currentTimeMillis();
				long current = System.currentTimeMillis() - start;
				while(HardwareController.ipController.isLockstepBlocked() && (current < responseTimeout)) {
					HardwareController.pause();
					current = System.currentTimeMillis() - start;
				}
				deviceName = "IP";
				respMsg = ipController.getMsg(msg);
			} else if (hardwareDevice instanceof HardwareDeviceSP) {
				deviceName = "Serial";
				respMsg = spController.getMsg(msg, responseTimeout);
				if (hardwareDevice.isX10()) {
					respMsg = HardwareController.spController.getMsg(msg, responseTimeout);
				}
			}
			if (respMsg != null) {
				String[] strArray = respMsg.getResponse().split("\\s+");
				log.debug("response vals = " + Arrays.toString(strArray));
				if (strArray.length == 1) {
					respMsg.setResponse(msg.getMessage() + " " + respMsg.getResponse());
					log.debug("LOCKSTEP Response fix = " + respMsg.getResponse());
				}
				CommLog.writeCommLog(deviceName + " response = " + respMsg.getResponse().trim());
				response = new Response("response", respMsg.getResponse());
			}
		}
		
		log.debug("getResponse() - Exit");
		return response;
	}
	
	/**
	 * Any Throwable is caught and logged, so one failing device does not stop load from
	 * registering the rest.
	 */
	private static synchronized void addHardwareDevice(HardwareDevice oHardwareDevice) {
		
		log.debug("addHardwareDevice() - Enter");
		
		if (oHardwareDevice instanceof HardwareDeviceIP) {
			log.debug("addHardwareDevice() - InstanceOf HardwareDeviceIP");
			HardwareDeviceIP ipDevice = (HardwareDeviceIP) oHardwareDevice;
			log.debug("IPDevice: Name: " + ipDevice.getDeviceName() + " Host: " + ipDevice.getHost() + ":" + ipDevice.getPort());
			try {
				HardwareController.ipController.addIPDevice(ipDevice);
			} catch (Throwable t) {
				log.error("Unable to add IP device: " + t.getMessage());
			}
			
		} else if (oHardwareDevice instanceof HardwareDeviceSP) {
			log.debug("addHardwareDevice() - InstanceOf HardwareDeviceSP");
			HardwareDeviceSP deviceSP = (HardwareDeviceSP) oHardwareDevice;
			log.debug("SPDevice: Id: " + deviceSP.getHardwareId() + " Name: " + deviceSP.getDeviceName() + " Port: " + deviceSP.getSerialPort() 
					  + " Mode: " + deviceSP.getMode() + " Baud: " + deviceSP.getBaudRate());
			// add to sp controller
			try {
				HardwareController.spController.addSerialDevice(deviceSP);
			} catch (Throwable t2) {
				log.error("Unable to add SP device: " + t2.getMessage());
			}
		}
		
		log.debug("addHardwareDevice() - Exit");
	}
	
	/**
	 * A null device, or one of neither type, is ignored.
	 */
	private static synchronized void removeHardwareDevice(HardwareDevice oHardwareDevice) {
		
		log.debug("removeHardwareDevice() - Enter");
		
		if (oHardwareDevice != null) {
			if (oHardwareDevice instanceof HardwareDeviceIP) {
				HardwareController.ipController.removeIPDevice((HardwareDeviceIP) oHardwareDevice);
			} else if (oHardwareDevice instanceof HardwareDeviceSP) {
				HardwareController.spController.removeSerialDevice((HardwareDeviceSP) oHardwareDevice);
			}
		}
		
		log.debug("removeHardwareDevice() - Exit");
	}
	
	public static void resetHardwareDevice(int oHardwareDeviceId) {
		
		log.debug("resetHardwareDevice(int) - Enter");
		
		HardwareController.resetHardwareDevice(HardwareController.getHardwareDevice(oHardwareDeviceId));
		
		log.debug("resetHardwareDevice(int) - Exit");
	}
	
	/**
	 * The device is removed before it is added, so it is registered afresh, and it is initialized
	 * only after that.
	 */
	public static void resetHardwareDevice(HardwareDevice oHardwareDevice) {
		
		log.debug("resetHardwareDevice(HardwareDevice) - Enter");
		
		if (oHardwareDevice != null) {
			log.debug("resetting device");
			
			HardwareController.removeHardwareDevice(oHardwareDevice);
			HardwareController.addHardwareDevice(oHardwareDevice);
			oHardwareDevice.initDevice();
		}
		
		log.debug("resetHardwareDevice(HardwareDevice) - Exit");
	}	
		
	/**
	 * Looks the device up again from the DAO on every call. Returns null when no hardware has that
	 * id.
	 */
	private static synchronized HardwareDevice getHardwareDevice(int hardwareDeviceId) {
		
		HardwareDevice hardwareDevice = null;
		
		HardwareMapDao dao = new HardwareMapDao();
		Hardware hardware = dao.getHardware(hardwareDeviceId);
		if (hardware != null) {
			hardwareDevice = hardware.getHardwareDevice();
		}
		
		return hardwareDevice;
	}
	
	/**
	 * Only sends stop signals and does not wait for any thread to end.
	 */
	public static synchronized void stop() {
		
		log.debug("stop() - Enter");		
		
		// signal all listener threads to stop
		HardwareController.IPListeners.trimToSize();
		int i = 1;
		for(IPControllerListener listener : HardwareController.IPListeners) {
			listener.setRunning(false);
			log.info("Sent stop signal to ListenerThread #" + i++);
		}
		
		HardwareController.ipController.stopRunning();
		HardwareController.spController.stopRunning();
		
		log.debug("stop() - Exit");
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void finalize() {
		
		log.debug("finalize - Enter");
			
		HardwareController.stop();
		
		log.debug("finalize - Exit");
	}	
	
	public static void pause() {
		
		pause(HardwareController.DEFAULT_SLEEP_WAIT);
	}
	
	/**
	 * An interrupt ends the sleep early and is swallowed, so the thread's interrupt flag ends up
	 * cleared.
	 */
	public static void pause(int millis) {

		try {Thread.sleep(millis);} catch(InterruptedException e){}
	}
	
	/**
	 * Keyed by hardware id. If two devices share an id, the later one replaces the earlier.
	 */
	private Hashtable<Integer, HardwareDevice> getDevices() {
		
		log.debug("getDevices() - Enter");
		
		HardwareMapDao dao = new HardwareMapDao();
		List<Hardware> hardwareList = dao.getHardwareList();
		Hashtable<Integer, HardwareDevice> devices = new Hashtable<Integer, HardwareDevice>();

		if (hardwareList != null) {
			log.debug("HardwareList Size: " + hardwareList.size());
			for(Hardware h : hardwareList) {
				HardwareDevice oHardwareDevice = h.getHardwareDevice();
				devices.put(new Integer(oHardwareDevice.getHardwareId()), oHardwareDevice);
			}
		}

		log.debug("getDevices() - Exit");
		
		return devices;
	}
	
	/**
	 * For each IP device in listener mode, sends the state command of each of its controls. The
	 * replies that come back update ControlState.
	 */
	public synchronized void updateListenerDeviceStatus() {
		
		log.debug("updateListenerDeviceStatus() - Enter");
	
		Hashtable<Integer, HardwareDevice> devices = getDevices();
		log.debug("Number of devices: " + devices.size());
		Collection<HardwareDevice> values = devices.values();
	    for(HardwareDevice oHardwareDevice : values) {
	    	
	    	if ((oHardwareDevice.getMode().equalsIgnoreCase(HardwareDevice.getListenerModeString()))&&
		    	(oHardwareDevice instanceof HardwareDeviceIP)) {
	    		
	    		List<Control> controls = ServerDbUtil.getControlsByHardware((HardwareDeviceIP) oHardwareDevice);
		    	if (controls != null) {
		    		log.debug("Number of controls for IP device: " + controls.size());
		    		for(Control c : controls) {
		    			if (c != null) {
			    			sendMsg(c.getStateCommandId());
		    			}
		    		}
		    	}
		    }
	    }
	    
	    log.debug("updateListenerDeviceStatus() - Exit");
	}
	
	/**
	 * A device with no mode set is treated as lockstep.
	 */
	public static String getDeviceMode(int cmdId) {
		
		HardwareMapDao dao = new HardwareMapDao();
    	String mode = dao.getHardwareByCommandId(cmdId).getMode();
    	if (mode == null) {
    		mode = Hardware.getLockstepModeString();
    	}
    	return mode;
	}
}
