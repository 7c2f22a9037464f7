package com.brivivan.hardware;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.common.MessageConverter;
import com.brivivan.common.Response;
import com.brivivan.server.BrivivanServer;
import com.brivivan.state.ControlState;
import com.brivivan.state.HardwareController;
import com.brivivan.util.CommLog;
import com.brivivan.util.DeviceResponseHandler;
import com.brivivan.util.BrivivanUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * IPController supports Ethernet IP connected devices that use either solicited or unsolicited
 * responses. It queues up communications to support multiple devices.
 * <p>This class uses a single thread and separate Channels to communicate with
 * multiple devices. All the reading and writing is done in this single thread.
 * <p>New device channels are queued for registration and are registered with the
 * Selector at the start of each selection cycle.
 */
public class IPController implements Runnable {
    
    /**
     * Default Logger
     */
    private static final Logger log = Logger.getLogger(IPController.class);
    
    /**
     * Appended after every outgoing message in write(). With the 2040-character cap, 2040 bytes
     * plus these 2 is 2042, which fits the 2048-byte buffer when each character converts to one
     * byte.
     */
    private static final byte[] CRLF = {(byte)0x0D, (byte)0x0A};
    
    /**
     * Transmit and Receive data uses a 2K buffer.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocateDirect(2048);
    
    /**
     * newDecoder() reports malformed input instead of replacing it. Bytes that are not complete
     * UTF-8 therefore end in the CharacterCodingException branch of read(), and that chunk is
     * discarded. This includes a character split across two reads.
     */
    private final String DEFAULT_CHARS_SET = "UTF-8";

    /**
     * Connection Timeout is in MILLIseconds
     */
    private final int CONNECTION_TIMEOUT = 30000;

    /**
     * Timeout in milliseconds.
     */
    private int DEFAULT_TIMEOUT = 2000;
    
    /**
     * State of Channels is running.
     */
    private volatile boolean running = true;
    
    /**
     * Set to true by addMsg() for a message that expects a response. Set to false by read() when a
     * response reaches that message. It is volatile because callers poll it from other threads.
     */
    private volatile boolean lockstepBlocked = false;
    
    /**
     * Only the run() thread selects on this. Other threads touch it only through wakeup() and
     * interestOps().
     */
    private Selector selector = null;
    
    /**
     * Channels waiting to be registered with the selector.
     * Access to this list is synchronized on the list itself.
     */
    private ArrayList<SocketChannel> registrations = new ArrayList<SocketChannel>();
    /**
     * Device maps, shared by the caller threads and the selector thread.
     * Access to these maps is synchronized on this controller.
     */
    private HashMap<String,HardwareDeviceIP> deviceMap = new HashMap<String,HardwareDeviceIP>();
    /**
     * All four maps are keyed by getAddress() of the device. read() and write() look them up with
     * getIPAddressFromSocketChannel(), so both must produce the same host:port text.
     */
    private HashMap<String,SocketChannel> deviceChannelMap = new HashMap<String,SocketChannel>();
    /**
     * addDeviceMsg() puts an entry here. stopRunning() and a closed stream in read() remove
     * entries, and the next addMsg() then adds the device again.
     */
    private HashMap<String,HCMsgLists> deviceMsgMap = new HashMap<String,HCMsgLists>();
    /**
     * At most one expected message per device. A later addMsg() that expects a response replaces
     * it, and only getMsg() removes it.
     */
    private HashMap<String,HCMsg> responseMap = new HashMap<String,HCMsg>();

    /**
     * Partial Responses - used to assemble a more complete response when a transmission has
     * been segmented over time. Kept per device address.
     */
    private HashMap<String,String> partialResp = new HashMap<String,String>();
    
    /**
     * Constructor
     */
    public IPController() {
        
        /**
         * NOTE: Selector.open() throws IOException.
         * In case of exception, the Selector stays null and
         * the Controller will not function.
         */
        try {
            /**
             * open a selector for communicating with device(s)
             */
            selector = Selector.open();
        }
        catch (IOException ex) {
            // With no selector every later selector call fails, so run() and stopRunning() cannot
            // work.
            log.error("Cannot open Selector - IOException: " + ex);
        }
    }
    
    /**
     * startRunning()
     */
    public synchronized void startRunning() {
        // Only sets the flag. run() must still be started on a thread, and run() returns once the
        // flag is false.
        setRunning(true);
    }
    
    /**
     * stop()
     */
    public synchronized void stopRunning() {
    	// Keys are cancelled before the channels close, and the channel map is cleared so
    	// connectSocketChannel() opens fresh channels on restart. deviceMap, responseMap and
    	// partial responses are kept.
    	log.debug("stop() - Enter");
    	
    	/**
    	 * Cancel all keys in selector.
    	 */
    	Iterator<SelectionKey> i = selector.keys().iterator();
    	while (i.hasNext()) {
    		SelectionKey cKey = i.next();
    		cKey.cancel();   		
    	}
    	
    	/**
    	 * Close and forget the device channels, so a restart connects them again.
    	 * Closed channels still waiting for registration are forgotten too.
    	 */
    	for (SocketChannel sc : deviceChannelMap.values()) {
    		closeChannel(sc);
    	}
    	deviceChannelMap.clear();
    	synchronized (registrations) {
    		registrations.clear();
    	}
    	
        // run() sees this after its current select, which waits at most 250 ms.
        setRunning(false);
        
        /**
         * Any waiting messages are ignored. Start over.
         */
        deviceMsgMap = new HashMap<String,HCMsgLists>();
    	
    	log.debug("stop() - Exit");
    }
    
    /**
     * isRunning()
     * returns whether thread is running
     * 
     * @return running
     */
    public boolean isRunning() {
        return running;
    }
    
    /**
     * setRunning(boolean)
     * sets whether thread is running
     * @param b
     */
    private void setRunning(boolean b) {
        running = b;
    }
    
    /**
     * isLockstepBlocked()
     * 
     * Returns whether we have sent an IP synchronous message, but
     * have not yet received a response. In this case, we are blocked.
     * @return lockstepBlocked
     */
    public boolean isLockstepBlocked() {
    	return lockstepBlocked;
    }
    
    /**
     * setLockstepBlocked(boolean)
     * 
     * Sets to TRUE whenever we write an IP synchronous message.
     * Is set to FALSE when a response is received.
     * 
     * @param b
     */
    private void setLockstepBlocked(boolean b) {
    	lockstepBlocked = b;
    }
    
    /**
     * getTimeout
     * @return int - DEFAULT_TIMEOUT
     */
    public int getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * setTimeout(int)
     * 
     * Sets the timeout in milliseconds. Values below 1 are ignored.
     */
    public void setTimeout(int i) {
        // Values below 1 leave the current timeout unchanged.
        if (i < 1) return;
        DEFAULT_TIMEOUT = i;
    }

    /**
     * getPartialResponse(String)
     * 
     * Returns the part of the most recent partial response (if
     * any) that has been received from the device.
     * @param ipAddress
     * @return String - partial response
     */
    private String getPartialResponse(String ipAddress) {
        // Only read() uses the partial-response map, so it is touched only by the selector thread
        // and is not synchronized.
        return partialResp.get(ipAddress);
    }
    
    /**
     * setPartialResponse(String, String)
     * 
     * This will cause the device's response to be appended to in read()
     * @param ipAddress
     * @param s
     */
    private void setPartialResponse(String ipAddress, String s) {
        // Storing null has the same effect as clearing: read() treats a null entry as no partial
        // response.
        partialResp.put(ipAddress, s);
    }
    
    /**
     * clearPartialResponse(String)
     * 
     * Sets the device's partial response to null.
     * @param ipAddress
     */
    private void clearPartialResponse(String ipAddress) {
        partialResp.remove(ipAddress);
    }
    
    /**
     * getDevice(String)
     * 
     * Given a String IP address, gets the HardwareDeviceIP
     * object from the (private) HashMap.
     * @param ipAddress
     * @return HardwareDeviceIP
     */
    private synchronized HardwareDeviceIP getDevice(String ipAddress) {
        return deviceMap.get(ipAddress);
    }
    
    /**
     * addDevice(String, HardwareDeviceIP)
     * 
     * Adds a HardwareDevice to the device HashMap
     * @param ipAddress
     * @param deviceIP
     */
    private synchronized void addDevice(String ipAddress, HardwareDeviceIP deviceIP) {
        deviceMap.put(ipAddress, deviceIP);
    }
    
    /**
     * removeDevice(String)
     * 
     * Removes a HardwareDevice from the device HashMap
     * @param ipAddress
     */
    private synchronized void removeDevice(String ipAddress) {
        deviceMap.remove(ipAddress);
    }
    
    /**
     * getDeviceChannel(String)
     * 
     * @param ipAddress
     * @return SocketChannel
     */
    private synchronized SocketChannel getDeviceChannel(String ipAddress) {
        return deviceChannelMap.get(ipAddress);
    }
    
    /**
     * addDeviceChannel(String, SocketChannel)
     * 
     * @param ipAddress
     * @param socketChannel
     */
    private synchronized void addDeviceChannel(String ipAddress, SocketChannel socketChannel) {
        deviceChannelMap.put(ipAddress, socketChannel);
    }
    
    /**
     * removeDeviceChannel(String)
     * 
     * @param ipAddress
     */
    private synchronized void removeDeviceChannel(String ipAddress) {
        deviceChannelMap.remove(ipAddress);
    }

    /**
     * getDeviceMsg(String)
     * 
     * Returns the current device list of HCMsg messages. This
     * device list contains: 
     * 1) msgList - outgoing messages that are waiting to be sent
     * 2) rspList - received messages that are waiting to be read
     * @param ipAddress
     * @return deviceList
     */
    private synchronized HCMsgLists getDeviceMsg(String ipAddress) {
        return deviceMsgMap.get(ipAddress);
    }
    
    /**
     * addDeviceMsg(String)
     * 
     * Add or reset the device message list.
     * 
     * @param ipAddress
     */
    private synchronized void addDeviceMsg(String ipAddress) {
    	// Replaces any existing lists, so queued messages and unread responses for the address are
    	// dropped.
    	HCMsgLists msgLists = new HCMsgLists();
        deviceMsgMap.put(ipAddress, msgLists);
    }
    
    /**
     * removeDeviceMsg(String)
     * 
     * @param ipAddress
     */
    private synchronized void removeDeviceMsg(String ipAddress) {
        deviceMsgMap.remove(ipAddress);
    }    
    
    /**
     * getResponseMsg(String)
     * 
     * Returns the current expected response.
     * Needed to discriminate between an unsolicited response
     * and an expected response.
     * @param ipAddress
     * @return HCMsg
     */
    private synchronized HCMsg getResponseMsg(String ipAddress) {
    	return responseMap.get(ipAddress);
    }
    
    /**
     * addResponseMsg(String, HCMsg)
     * 
     * @param ipAddress
     * @param hcMsg
     */
    private synchronized void addResponseMsg(String ipAddress, HCMsg hcMsg) {
    	responseMap.put(ipAddress, hcMsg);
    }
    
    /**
     * removeResponseMsg(String)
     * 
     * @param ipAddress
     */
    private synchronized void removeResponseMsg(String ipAddress) {
    	responseMap.remove(ipAddress);
    }
    
    /**
     * 
     * This method registers available SocketChannels with its own selector
     * so that reading/writing will only need to be done in a single thread.
     * The list of pending registrations is accessed after gaining
     * exclusive access.
     */
    private void registerChannels() {
        
        // Registration happens here, on the selector thread, just before select(). register()
        // would block while another thread sits in select() on the same selector.
        SocketChannel sChannel = null;
        
        try {
            
            synchronized (this.registrations) {
               
                /**
                 * Process all registered client Channels
                 */                    
                Iterator<SocketChannel> sci = registrations.iterator();
                
                while (sci.hasNext()) {
                    sChannel = sci.next();
                    log.debug("registering SocketChannel ");
                    // New channels only wait for connect. finishConnect() switches them to
                    // OP_WRITE.
                    sChannel.register(selector, SelectionKey.OP_CONNECT);
                }
                // Cleared after the loop so no channel is registered twice.
                registrations.clear();
            }
        }
        catch (IOException ex) {
            log.error("IOException in registration: " + ex);
        }
    } 
    
    /**
     * run()
     * 
     * IPController listens for writable and readable connections.
     */
    public void run() {
        
        log.debug("IPController.run() - Enter");
        log.debug("Starting selection...");
        
        // One pass per loop: register new channels, select, then handle ready keys. wakeup() from
        // other threads cuts the 250 ms wait short.
        while (isRunning()) {
            
            /**
             * Wait for registration (SocketChannel) events
             */
            try {

                /**
                 * If any device SocketChannels have been registered,
                 * these are registered with the Ethernet IP selector. 
                 */
                registerChannels();
                
                /**
                 * This blocks until there is an event or the timeout.
                 */
                selector.select(250);
            }
            catch (IOException ex) {
                log.error("IOException - Selecting Event: " + ex);
            }
            
            /**
             * One or more Keys have changed states.
             */
            Iterator<SelectionKey> sIter = selector.selectedKeys().iterator();
            
            while (sIter.hasNext()) {

                SelectionKey key = sIter.next();
                // The selector never removes keys from the selected set itself. A key left in the
                // set would be handled again on the next pass.
                sIter.remove();

                // A key cancelled earlier in this pass, for example by reconnectChannel(), is
                // skipped.
                if (!key.isValid()) continue;

                // Only one operation per key per pass, checked in the order connect, read, write.
                if (key.isConnectable()) {                    
                /**
                 * Finish connecting
                 */
                    finishConnect(key);
                }
                else if (key.isReadable()) {                    
                    /**
                     * Read in data
                     */
                    read(key);
                }
                else if (key.isWritable()) {                    
                    /**
                     * Process outgoing messages
                     */
                    write(key);
                }
            
            } // end while
            
            // Adds 5 ms per pass on top of the select wait.
            pause(5);
        }
        
        log.debug("IPController.run() - Exit");
    }

    /**
     * finishConnect(SelectionKey)
     * 
     * This method ensures that a connection has been established. If not, the key is canceled
     * and the channel is closed; a refused connection also resets the device.
     * 
     */
    private void finishConnect(SelectionKey key) {
        
        log.debug("finishConnect() - Enter");
        
        /**
         * Get SocketChannel off of SelectionKey
         */        
        SocketChannel sc = (SocketChannel)key.channel();
        
        try {
           
            if (sc.isConnectionPending()) {
                
                log.debug("connecting ...................");

                /**
                 * Finish connection
                 * Busy wait to get connected. 
                 * UNLESS - timeout expires.
                 */
                boolean connected = false;
                // This spins on the selector thread for up to 30000 ms, and no other device's
                // channel is serviced meanwhile.
                long timeout = System.currentTimeMillis();
                while (((System.currentTimeMillis()-timeout) < CONNECTION_TIMEOUT)  && !connected) {
                    connected = sc.finishConnect();
                    if (connected) {
                        // Messages queued before the connection completed go out now.
                        // setDeviceToWrite() finds no key until the channel is registered.
                        key.interestOps(SelectionKey.OP_WRITE);
                        log.debug("connection complete");
                    }
                }
               // A timeout only closes the channel. The device is reset only on the IOException
               // path.
               if (!connected) {
            	   key.cancel();
            	   closeChannel(sc);
            	   /**
            	    * Alert via log
            	    */
            	   log.fatal("UNABLE TO ESTABLISH CONNECTION");
               }
                
            }
        }
        catch (IOException ex) {
            key.cancel();
            /**
             * The device refused the connection: forget and close the channel,
             * and have the device reset, so that it connects again.
             */
            reconnectChannel(key);
        }
        
        log.debug("finishConnect() - Exit");
    }
    
    /**
     * read(SelectionKey)
     * 
     * Reads from the Channel associated with this SelectionKey.
     * Clears the buffer first, then parses the data and hands
     * expected responses to the device response list.
     * 
     * @param key
     */
    private void read(SelectionKey key) {
        
        log.debug("read() - Enter");
        
        String message = null;
        
        /**
         * Get SocketChannel from key
         */
        SocketChannel sc = (SocketChannel)key.channel();
        
        /**
         * What is our remote IP address?
         */
        String ipAddr = getIPAddressFromSocketChannel(sc);
        log.debug("ipAddr = " + ipAddr);

        try {
            /**
             * buffer MUST use Default Charset
             */
            byteBuffer.clear();
            // -1 means the device closed its end. The message lists are removed so the next
            // addMsg() adds and connects the device again.
            if (sc.read(byteBuffer) == -1) {            	
                log.error("Cannot Read from Socket. Closing...");
                removeDeviceMsg(ipAddr);
                reconnectChannel(key);
            }
            else {
            	log.debug("received IP message");
            	// Switch from filling to draining before decoding.
            	byteBuffer.flip();
                /**
                 * Create Message from Byte Buffer
                 */
                Charset defaultCharset = Charset.forName(DEFAULT_CHARS_SET);
                CharsetDecoder decoder = defaultCharset.newDecoder();
                CharBuffer chars = decoder.decode(byteBuffer);
                message = chars.toString();                                                                   
                
                log.debug("partialResponse = " + getPartialResponse(ipAddr));
               
                // Text left over from the previous read is put in front, so a reply split across
                // reads is handled as one.
                if (getPartialResponse(ipAddr) != null) {
                	message = getPartialResponse(ipAddr) + message;
                	clearPartialResponse(ipAddr);
                }
                           
                log.debug("message = " + message + BrivivanProperties.LINEFEED);            
                
                // Whitespace-only input is dropped. Any earlier partial text has already been
                // consumed above.
                if (message.trim().length() > 0) {
                	
                	/**
                	 * main comm log
                	 */
                	CommLog.writeCommLog("IP data received " + message);
                	
                	/**
                	 * Strip surrounding whitespace for logging
                	 */
                	String noZeros = message.trim();
                	log.debug("IP data received " + noZeros);

                	/**
                     * Get HardwareDeviceIP from device HashMap
                     */
                    HardwareDeviceIP dev = getDevice(ipAddr);
                	
                    /**
                     * Handle any partial responses and assemble messages.
                     */
                    DeviceResponseHandler drh = new DeviceResponseHandler(dev, message);                    
               
                    if (drh != null) {
                    	// Keeps whatever the handler could not complete yet, for the next read.
                    	setPartialResponse(ipAddr, drh.getPartialResponse());
                    	List<String> responses = drh.getResponses();
                    	log.debug("response size = " + responses.size());                    
                            
                        /**
                         * Open the queue and process any outstanding response messages
                         */
                        if (responses.size() > 0) {
                        	/**
                             * Responses have arrived, so the server is no longer blocked.
                             */
                        	BrivivanServer.setBlocking(false);
                        }
                        
                        Iterator<String> i = responses.iterator();
                        
                        while (i.hasNext()) {
                        	String rsp = i.next();
                        	
                        	// The expected message stays in responseMap until getMsg(). Every
                        	// response in this batch, and in later reads before then, goes to the
                        	// same HCMsg, and the last one wins. For example, two replies in one
                        	// read leave only the second.
                        	HCMsg hcResponseMsg = getResponseMsg(ipAddr);
                        	log.debug("response HCMsg = " + hcResponseMsg);

                        	/**
                        	 * Expected Response
                        	 * 
                        	 * @see getMsg(HCMsg)
                        	 */
                        	if (hcResponseMsg != null) {
                        		hcResponseMsg.setResponse(rsp);
                        		log.debug("response = " + rsp);
                        		/**
                        		 * add to device Response list
                        		 */
                        		HCMsgLists hcMsgLists = getDeviceMsg(ipAddr);
                        		// rspList is keyed by address, so it holds at most one response
                        		// per device.
                        		hcMsgLists.getRspList().put(ipAddr, hcResponseMsg);                        		
                        		setLockstepBlocked(false);
                        	}
                        	/**
                        	 * Unsolicited Response
                        	 */
                        	else {
                        		sendUnsolicitedResponse(ipAddr, rsp);
                        	}                         
                        }
                    }                           
                }                    
            } 
        }
        catch (CharacterCodingException cce) {
            
            /**
             * An invalid character byte sequence is received
             */
            log.error("CharacterCodingException - Reading: " + cce);
        }
        catch (IOException ex) {
            /**
             * A IO error occurred.
             */
            log.error("IOException - Reading: " + ex);
            log.debug("Trying to reconnect ..."); 
            // Closes the channel and has the device reset. The next addMsg() opens a new channel.
            reconnectChannel(key);
        }
        
        log.debug("read() - Exit");
    }
  
    /**
     * write(SelectionKey)
     * 
     * Writes to this channel - the SocketChannel associated with this SelectionKey.
     * Writes any queued up outgoing messages.
     * Terminates writing by setting the interestOps of the channel to READ or OP_READ.
     * 
     * @param key
     */
    private void write(SelectionKey key) {
        
        log.debug("write() - Enter");
        
        byte[] outbuff = null;
        
        /** 
         * Get SocketChannel from key
         */
        SocketChannel sc = (SocketChannel)key.channel();
        
        /**
         * What is our remote IP address?
         */
        String ipAddr = getIPAddressFromSocketChannel(sc);
        log.debug("ipAddr = " + ipAddr);
        
        HCMsgLists deviceList = getDeviceMsg(ipAddr);
        
        boolean lockstep = false;

        // Drains the whole queue in one call. A removed device has no lists and nothing is sent.
        while ((deviceList != null) && !deviceList.getMsgList().isEmpty()) {

        /**
         * Take the first message off the outbound message list.
         */
        	HCMsg writeMsg = null;
        	// Taken under the controller lock because addMsg() appends to the same list under it.
        	synchronized (this) {
        		writeMsg = deviceList.getMsgList().remove(0);
        	}

        	/**
        	 * skip the first one
        	 */
        	if (lockstep) {
        		// 50 ms between consecutive messages but none before the first. For example, three
        		// queued messages add 100 ms.
        		pause(50);
        	}

        	lockstep = true;
	        try {        

	            /**
	             * Clear the buffer for new content.
	             */
	            byteBuffer.clear();
	    
	            /**
	         	 * Don't allow buffer overflow
	         	 */
	            if (writeMsg.getMessage().length() > 2040) {
	            	// Keeps the message plus CRLF within the 2048-byte buffer.
	            	writeMsg.setMessage(writeMsg.getMessage().substring(0,2040));
	            	log.error("Buffer overflow attempted !!!");
	            }
	    
	            outbuff = MessageConverter.getBytes(writeMsg.getMessage());
	        
	            byteBuffer.put(outbuff);
	            byteBuffer.put(CRLF);
	            byteBuffer.flip();
	    
	            /**
	             * buffer MUST use Default Charset
	             */
	            sc.write(byteBuffer);
	    
	            log.debug("--------> message sent: --> " + Arrays.toString(outbuff));
	            
	        }     
	        catch (IOException ex) {
	            /**
	             * A IO error occurred.
	             */
	            log.error("IOException - Writing: " + ex);
	        }
        
        /**
         * Writing of Individual Messages will be separated.
         */
        }

	        /**
	         * All writing to this channel has been completed.
	         * Switch interestOps of channel to READ.
	         */
	        key.interestOps(SelectionKey.OP_READ);
	        
	        log.debug("write() - Exit");
    }

    /**
     * sendUnsolicitedResponse(String, String)
     * 
     * Create an IP Response Object and have controller handle this response.
     * 
     * @param ipAddr
     * @param msg
     */
    private void sendUnsolicitedResponse(String ipAddr, String msg) {
    	
    	// The Response carries the same host:port text used as the map key.
    	Response deviceRsp = new Response(ipAddr, msg);
    	log.debug("Unsolicited Response received: " + deviceRsp.toString());
    	log.debug(" -- Notify StateController --");
    	IPController.updateState(deviceRsp);
    }
    
    /**
     * addMsg(HCMsg, boolean)
     * 
     * This method is used to add a message to the specified
     * device list. The addition of a message forces the device
     * to go into write mode. 
     * 
     * @param hcMsg - incoming hardware message
     * 
     */
    public synchronized void addMsg(HCMsg hcMsg, boolean expectsResponse) {
        
        // Runs on the caller thread. It only queues and flags the key, and the selector thread
        // does the sending.
        log.debug("addMsg() - Enter");
        
        String ipAddr = null;
        
        // The message's device must be a HardwareDeviceIP, otherwise this cast throws
        // ClassCastException.
        HardwareDeviceIP msgDev = (HardwareDeviceIP)hcMsg.getHardwareDevice();
        ipAddr = msgDev.getAddress();
        log.debug("Msg Address: " + ipAddr);        

        HCMsgLists msgLists = getDeviceMsg(ipAddr);

        /**
         * Add Message.
         */
        if (msgLists == null) {
            
            /**
             * Add device (and a MsgList)
             * if it does not exist
             */
            addIPDevice(msgDev);
            // Still null when addIPDevice() skipped the device because checkConnect failed. The
            // message is then logged and dropped.
            msgLists = getDeviceMsg(ipAddr);   
        }
        
        if (msgLists != null) {
            
            /**
             * Queue message
             */
            hcMsg.setMsgId(System.currentTimeMillis());
            msgLists.getMsgList().add(hcMsg);
            
            log.debug("Expects response? " + expectsResponse);

            /**
             * Keep track of current response
             */
            if (expectsResponse) {
            	// The new message replaces any earlier expected one for this device.
            	addResponseMsg(ipAddr, hcMsg);
            	setLockstepBlocked(true);
            } 
            log.debug("Added to MsgList: " + ipAddr);  
            log.debug("MsgList size: " + msgLists.getMsgList().size());
            
            /**
             * Force channel to WRITE and write
             */
            setDeviceToWrite(ipAddr);                    
        }
        else {
        	log.error("HCMsg not added to MsgList. "
            		+ "Unable to find list for device: " + ipAddr);
        }   
        
        log.debug("addMsg() - Exit");
    }

    /**
     * getMsg(HCMsg)
     * 
     * This method finds the received response for the device
     * of the given message.
     * 
     * If no message is found, null is returned   
     * 
     * @param hcMsg
     * @return HCMsg
     */
    public synchronized HCMsg getMsg(HCMsg hcMsg) {
        
        // Polls without waiting. Callers repeat until a response appears.
        log.debug("getMsg() - Enter");
        
        String ipAddr = null;
        HCMsg returnMsg = null;
        
        HardwareDeviceIP msgDev = (HardwareDeviceIP)hcMsg.getHardwareDevice();        
        ipAddr = msgDev.getAddress();
        log.debug("Msg IP: " + ipAddr);        
            
        /**
         * Get Device Message List
         */
        HCMsgLists msgLists = getDeviceMsg(ipAddr);            
            
        if (msgLists != null) {
            if (msgLists.getRspList().size() > 0) {     
                log.debug("msgLists size " + msgLists.getRspList().size());

                /**
                 * Get message. If is null, means it is not there.
                 * We do NOT then modify the initial incoming HCMsg.
                 */
                HCMsg tmpMsg = msgLists.getRspList().remove(ipAddr);
                if (tmpMsg != null) {
                    returnMsg = tmpMsg;
                    log.debug("HCMsg Found:\n " + returnMsg);
                }
            }
        }
        
        // Done even when nothing arrived, so a reply that comes later is handled as unsolicited.
        removeResponseMsg(ipAddr);
                
        log.debug("getMsg() - Exit");
        
        return returnMsg;
    }
    
    /**
     * addIPDevice(HardwareDeviceIP)
     * 
     * This new device list will receive any immediate outgoing messages. The addition of
     * the device queues its SocketChannel for registration with the selector.
     * 
     * @param hIPDev - IP hardware device
     */
    public synchronized void addIPDevice(HardwareDeviceIP hIPDev) {
        
        // For a device already known, addDeviceMsg() empties its queues and connectSocketChannel()
        // keeps the existing channel. A null address adds nothing.
        log.debug("addIPDevice() - Enter");
        
        String ipAddr = null;
        int port = 0;
        
        ipAddr = hIPDev.getAddress();
        port = hIPDev.getPort();
        
        if (ipAddr != null) {
            
            log.debug("IP Addr: " + ipAddr);
            
            /**
             * Only devices that pass the connection check are added.
             */
            if (BrivivanUtils.checkConnect(ipAddr, port)) {
                
                /**
                 * Handle adding devices
                 */
                addDevice(ipAddr, hIPDev);
                
                /**
                 * Create a HCMsg list for device
                 */
                addDeviceMsg(ipAddr);
        
                /**
                 * Connect to SocketChannel and register with selector
                 */
                connectSocketChannel(hIPDev);
            }
        }
        
        log.debug("addIPDevice() - Exit");
    }
    
    /**
     * removeIPDevice(HardwareDeviceIP)
     * 
     * @param hIPDev - IP hardware device
     */
    public synchronized void removeIPDevice(HardwareDeviceIP hIPDev) {
        
        // Only the device and its message lists are removed. Its channel, pending response and
        // partial text stay.
        log.debug("removeIPDevice() - Enter");
        
        String ipAddr = null;
        
        ipAddr = hIPDev.getAddress();
 
        if (ipAddr != null) {
        	log.info("Removed " + ipAddr);
            removeDevice(ipAddr);
            removeDeviceMsg(ipAddr);
        }
        
        log.debug("removeIPDevice() - Exit");
    }
    
    /**
     * getIPAddressFromSocketChannel(SocketChannel)
     * 
     * @param sc
     * @return String - host:port of the connected device, the host as given (name or number),
     * as the device maps are keyed (Hardware.getAddress()), or null if not connected
     */
    private String getIPAddressFromSocketChannel(SocketChannel sc) {
        
        // Null before the channel is connected, and the maps then look up a null key.
        String addr = null;
        if (sc.socket().getRemoteSocketAddress() != null) {
            InetSocketAddress remote = (InetSocketAddress) sc.socket().getRemoteSocketAddress();
            addr = remote.getHostString() + ":" + remote.getPort();
        }
        return addr;
    }

    /**
     * reconnectChannel(SelectionKey sKey)
     * 
     * Closes the channel of an IP Device and has the
     * HardwareController reset the device.
     * 
     * @param sKey
     */
    private void reconnectChannel(SelectionKey sKey) {

        SocketChannel sc = (SocketChannel)sKey.channel();
        if (sc != null) {
            String key = getIPAddressFromSocketChannel(sc);
            // Removing the entry lets connectSocketChannel() open a new channel for this address.
            removeDeviceChannel(key);
            closeChannel(sc);
            sKey.cancel();
            if (key != null) {
            	HardwareDeviceIP hardwareDeviceIP = getDevice(key);
            	if (hardwareDeviceIP != null) {
            		// The device stays in deviceMap. Its message lists are not recreated here.
            		HardwareController.resetHardwareDevice(hardwareDeviceIP.getHardwareId());
            	}
            }
        }
    }  
    
    /**
     * connectSocketChannel(HardwareDeviceIP)
     * 
     * Connect to the given device, register with selector, and queue for connections
     * 
     * @param hIPDev
     * @return
     */
    private SocketChannel connectSocketChannel(HardwareDeviceIP hIPDev) {
        
        log.debug("connectSocketChannel - Enter");
        
        SocketChannel deviceSC = null;
        
        String addr = hIPDev.getAddress();
        if (addr != null) {
            log.debug("addr = " + addr);

            // One channel per address, and an existing one is reused.
            SocketChannel sc = getDeviceChannel(addr);
        
            if (sc == null) {
                try {
                    /**
                     * Connect to Device and
                     * then register with selector.
                     */
                    deviceSC = SocketChannel.open();
                    
                    log.debug("Opened Channel");
                    
                    // Non-blocking, so connect() returns at once and finishConnect() completes it
                    // on the selector thread.
                    deviceSC.configureBlocking(false);
                    
                    deviceSC.connect(hIPDev.getInetAddress());
                    
                    log.debug("connecting ...");

                    // Recorded before registration so a second add does not open another channel.
                    addDeviceChannel(addr, deviceSC);
                        
                    /**
                     * Register channel with shared selector
                     */
                    synchronized (registrations) {
                        registrations.add(deviceSC);
                    }
                    /**
                     * Add shared selector must be flagged that a new channel is available.
                     */
                    selector.wakeup();
                }
                catch (IOException ex) {
                    log.error("Unable to create SocketChannel for " + addr);
                }
            }
        }
        
        log.debug("connectSocketChannel - Exit");
        
        return deviceSC;
    }
    
   /**
    * setDeviceToWrite(String)
    * 
    * Sets the SelectionKey for this device to WRITE
    * on the next call to select(). This requires the
    * selector be awakened.
    * 
    * @see selector.wakeup()
    * 
    * @param ipAddr
    */
    private void setDeviceToWrite(String ipAddr) {
        
        SocketChannel sc = getDeviceChannel(ipAddr);
        
        if (sc != null) {            
            SelectionKey key = sc.keyFor(selector);
            if (key != null) {
            	log.debug("Setting " + ipAddr + " to write mode.");
                // Replaces OP_READ, so nothing is read from this device until write() restores it.
                key.interestOps(SelectionKey.OP_WRITE);
                
                /**
                 * Now notify selector
                 */
                selector.wakeup();
            }
        }
    }    
    
    /**
     * updateState(Response)
     * 
     * Provide a new state for the IP item represented by the Response object.
     * 
     * @param response
     */
    private static void updateState(Response response) {
    	// Trimmed only for the log. The Response passed on keeps the original text.
    	CommLog.writeCommLog("IP response = " + response.getResponse().trim());
        ControlState.setControlState(response);
    }
    
    /**
     * closeChannel(SocketChannel)
     * 
     * Close the SocketChannel. Ignore any errors.
     * @param sc
     */
    private void closeChannel(SocketChannel sc) {
        // Closing a channel also cancels its keys.
        try {
            sc.close();
        }
        catch (IOException ex) {
        }
    }
    
    /**
     * pause(int)
     * 
     * @param sleepTime
     */
    private void pause(int sleepTime) {
        try {
            // An interrupt is swallowed. run() stops only through the running flag.
            Thread.sleep(sleepTime);
        }
        catch (InterruptedException iex) {
        }
    }
}
