package com.brivivan.hardware;

import com.brivivan.common.Response;
import com.brivivan.server.BrivivanServer;
import com.brivivan.state.ControlState;
import com.brivivan.util.CommLog;
import com.brivivan.util.DeviceResponseHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Polls every open serial connection for responses and pushes them into the control state. The
 * device table is keyed by serial port number, so each port holds at most one connection.
 */
public class SPController implements Runnable  
{
	private static final Logger log = Logger.getLogger(SPController.class);
	
	private volatile boolean running = true;
	
	private Hashtable<Integer, SerialConnection>serialDevices = new Hashtable<Integer, SerialConnection>();
    
    public void run()
    {
    	log.debug("SPController.run() - Enter");
        
        while (isRunning())
        {
            processIncoming();
            // Polling runs about every 5 ms; removing this pause would spin a core while no
            // responses arrive.
            pause(5);
        }
        // Reached once running turns false; stopRunning only closes the connections while the flag
        // is still true.
        stopRunning();
        
        log.debug("SPController.run() - Exit");
    }    

    /**
     * Method - processIncoming checks the Serial devices for any responses.
     * If a resopnse is found, the information is used to update the control state.
     * 
     */
    private synchronized void processIncoming()
    {
    	// Only one response per device is handled on each pass, the first key the table's iterator
    	// yields, so a backlog drains one entry every 5 ms per device.
    	if (getSerialDevices().size() > 0){
    		// A copy of the connections is walked, so devices added or removed meanwhile by other
    		// threads cannot break the loop.
    		for (SerialConnection sc : new ArrayList<SerialConnection>(getSerialDevices().values())){
    			// The response list holds the responses received from the device.
    	        Hashtable rspList = sc.getHCMsgLists().getRspList();
    	        
                if (rspList.size() > 0) 
                {
                	log.debug("ResponseList size: " + rspList.size());
                	// Hashtable iteration order is not insertion order, so responses queued under
                	// different keys may be applied out of sequence.
                	Long key = (Long) rspList.keySet().iterator().next();
        		    HCMsg response = (HCMsg)rspList.get(key);

                    if (response != null) 
                    {
                    	log.debug("Got HCMsg response");
                        String respText = response.getResponse();

                        // There may be more than one response to the message sent to the SP.
                        Response r = new Response("response", respText);
                        log.debug("Response = " + r);
                        
                        DeviceResponseHandler drh = new DeviceResponseHandler(response);
                        List<String> responses = drh.getResponses();
                        
                        log.debug("Responses found: " + responses.size());
                        
                        for (String resp : responses)
                        {
                        	r.setResponse(resp);
                        	updateState(r);
                        }

                        // A response whose text is null stays in the list and is picked up again
                        // on every later pass.
                        if (respText != null) 
                        {
                            log.debug("Removing message with key: "+key);
                            rspList.remove(key);
                        }
                        
                    }
                    // Blocking is cleared whenever a device had any queued entry, even if that
                    // entry was null.
                    BrivivanServer.setBlocking(false);
                }
    		}
    	}
	}

	/**
     * Method - addSerialDevice adds the passed device to the list of devices,
     * and opens the serial connection port for that device.
     * 
     * @param d - The SerialPort device to add and open.
     */
	public void addSerialDevice(HardwareDeviceSP d)
	{
		log.debug("addSerialDevice() - Enter");
		
		int port = d.getSerialPort();
		// A second device on the same port is rejected and logged; the first connection stays in
		// place.
		if (getSerialDevices().get(port) == null){
			// Device not found - add to device list
			SerialConnection sc = new SerialConnection(d);
			// A constructor never returns null, so this test always passes. A connection whose
			// port failed to open is still registered.
			if (sc != null){
				getSerialDevices().put(port, sc);
			}
		}
		else{
			log.error("Device already exists. Not added.");
		}
		
		log.debug("addSerialDevice() - Exit");
	}
	
	/**
     * Method - removeSerialDevice removes and closes the serial connection
     * for the passed device.
     * 
     * @param d - The physical device to be removed from the system.
     */
	public void removeSerialDevice(HardwareDeviceSP d)
	{
		log.debug("removeSerialDevice() - Enter");
				
		int port = d.getSerialPort();
		SerialConnection sc = getSerialDevices().get(port);
		if (sc != null){
			sc.closeConnection();
		}		
		// Removal happens even when no connection was found, so an unknown port is a harmless
		// no-op.
		getSerialDevices().remove(port);
		
		log.debug("removeSerialDevice() - Exit");
	}
	
	/**
     * Method - removeAllSerialDevices removes and closes the serial connections
     * for all devices added.
     */
	public void removeAllSerialDevices()
	{
		log.debug("removeAllSerialDevices() - Enter");
		
		for (SerialConnection sc : new ArrayList<SerialConnection>(getSerialDevices().values())){
			sc.closeConnection();
		}		
		// Clearing after the loop avoids changing the table while its values are being iterated.
		getSerialDevices().clear();
		
		log.debug("removeAllSerialDevices() - Exit");
	}

	/**
     * Method - addMsg writes the passed HCMsg to the serial connection of the 
     * device (based on the port).
     * 
     * @param m - The HC message to send to the associated Device (port).
     * @param blocking - True - wait for a response before sending next message,
     * False - do not wait for a response before sending next message.
     */
	public synchronized void addMsg(HCMsg m, boolean blocking)
	{
		log.debug("addMsg() - Enter");
		
    	HardwareDevice d = m.getHardwareDevice();
    	int port = d.getSerialPort();
    	log.debug("Port: " + port);
    	
    	// A message for a port with no registered connection is logged and dropped, not queued.
    	SerialConnection sc = getSerialDevices().get(port);
    	if (sc != null){
    		sc.writeMsg(m, blocking);
    		log.debug("Added to MsgList: " + d.getSerialPortString() + " HCMsg: " + m);
    	}
    	else{
    		log.error("Serial Connection is NULL");
    	}

		log.debug("addMsg() - Exit");
	}
	
  	/**
     * Method getMsg allows the requesting thread to block until it gets a response.
     * 
     * @param m The msg that was issued to the device.
     * @param timeout The maximum time in milliseconds to wait for a response.
     * 
     * @return HCMsg The msg with a new populated (response) field.
     */
    public synchronized HCMsg getMsg(HCMsg m, int timeout)
    {
    	log.debug("getMsg() - Enter");

        HCMsg response = null;
    	boolean responseSet = false;
    	HardwareDevice d = m.getHardwareDevice();
    	int port = d.getSerialPort();
        
        log.debug("getMsg - Msg Id: (" + d.getSerialPortString() + ") - " + m.getMsgId());
    	
        // Throws NullPointerException if no connection is registered for the message's port.
        HCMsgLists h = getSerialDevices().get(port).getHCMsgLists();  
	    long start = System.currentTimeMillis();
	    long elapsedTime = 0;
        while ((elapsedTime < timeout) && responseSet == false)
        {
            if (h.getRspList().size() > 0) 
            {
            	Hashtable rspList = h.getRspList();
            	Iterator<Long> iter = rspList.keySet().iterator();
            	// Only the response queued under the message's id is taken; responses for other
            	// messages stay queued.
            	while (iter.hasNext() && responseSet == false){
            		Long key = iter.next();
            		// Get the response.
            		response = (key.longValue() == m.getMsgId()) ? (HCMsg)rspList.get(key) : null;
                    if (response != null)
                    {
                    	log.debug("Got HCMsg response");

                        // There may be more than one response to the message sent to the SP.
                        DeviceResponseHandler drh = new DeviceResponseHandler(response);
                        List<String> responses = drh.getResponses();
                        
                        log.debug("Responses found: " + responses.size());
                        
                        if (responses.size() > 0){
                        	// Only the first parsed response is kept when the device sent several.
                        	String resp = responses.get(0);
                        	log.debug("Response = " + resp);
                        	response.setResponse(resp);
                        }

                        responseSet = true;
                        log.debug("Removing message with key: "+key);
                        iter.remove();
                    }
            	}

            }
            // Elapsed time is measured before the 20 ms sleep, so the real wait can run up to
            // about 20 ms past the timeout.
            elapsedTime = System.currentTimeMillis() - start;
            pause(20);

        }

        if (responseSet == false)
        {
        	log.info("Timeout - No response found!");
        }

        log.debug("getMsg() - Exit");
        return response;
    }   
	
	public synchronized void startRunning()
	{
		setRunning(true);
	}
    
    public synchronized void stopRunning()
    {
    	log.debug("stop() - Enter");

    	// Stopping a second time does nothing, so the connections are closed only once.
    	if (isRunning()){
    		setRunning(false);
    		removeAllSerialDevices();
    	}
    	
    	log.debug("stop() - Exit");
    }

	public boolean isRunning() {
		return running;
	}
	
	private void setRunning(boolean b) {
		running = b;
	}

	private Hashtable<Integer, SerialConnection> getSerialDevices() {
		if (serialDevices == null){
			serialDevices = new Hashtable<Integer, SerialConnection>();
		}
		return serialDevices;
	}
	
	/**
     * Method updateState updates the state using the passed state object.  The CommLog
     * is also written to.
     * 
     * @param response - The new response, or state, to apply to the control state.
     */
    private static synchronized void updateState(Response response) 
    {
        // Throws NullPointerException if the response text is null.
        String message = "Serial response = " + response.getResponse().trim();

        CommLog.writeCommLog(message);
        ControlState.setControlState(response);
    }
	
	private void pause(int time)
	{
		try {
			// An interrupt is swallowed, so it cannot end the polling loop; only stopRunning does
			// that.
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}		
	}

}
