package com.brivivan.hardware;

import com.brivivan.common.Response;
import com.brivivan.state.ControlState;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * IPControllerListener supports Ethernet IP devices that report unsolicited messages
 * (strings) over Sockets. The unsolicited messages are used to update the State Control.
 * 
 * This close relationship found in many Ethernet IP Devices requires that Sockets be "listened"
 * to for unsolicited messages and States be managed within a single Controller.
 * 
 * PLEASE ALSO REVIEW IPController for some shared code.
 */
@SuppressWarnings("all") 
public class IPControllerListener implements Runnable, IPListenerInterface {
    
    /**
     * Default Logger
     */
    private static final Logger log = Logger.getLogger(IPControllerListener.class);
   
    /**
     * Used as the select() wait, so a cleared running flag is noticed within 15000 ms.
     */
    private int DEFAULT_TIMEOUT = 15000;
    
    private boolean running = true;
    /**
     * Set only after open, bind and register have all succeeded. run() does nothing while it is
     * false.
     */
    private boolean init = false;
    
    private Selector selector = null;
    
    private ServerSocketChannel svrChannel = null;

    /**
     * Constructor
     */
    public IPControllerListener() {
        log.info("IPControllerListener() - Enter/Exit");
    }
    
    /**
     * isInited()
     * @return init
     */
    private boolean isInited() {
        return init;
    }
    
    /**
     * isRunning()
     * @return running
     */
    public boolean isRunning() {
        return running;
    }
    
    /**
     * setRunning(boolean)
     * @param b
     */
    public void setRunning(boolean b) {
    	log.info("setRunning() - Enter");
        running = b;
        log.info("setRunning() - Exit");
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
     * @param i
     */
    public void setTimeout(int i) {
        if (i < 1) return;
        DEFAULT_TIMEOUT = i;
    }
    
    /**
     * Opens a non-blocking ServerSocketChannel on the port of the
     * given address and registers it with a new selector for accepts.
     * @param socketAddress
     */
    public void addServerSocketChannel(InetSocketAddress socketAddress) {
        
        log.debug("addServerSocketChannel() - Enter");
        
        /**
         * Open a ServerSocketChannel
         */
        try {
            log.debug("SSC.open()");
            svrChannel = ServerSocketChannel.open();
            log.debug("SSC.configureBlocking()");
            svrChannel.configureBlocking(false);
            log.debug("SSC.bind() - Port: " + socketAddress.getPort());
            // Only the port is used. The host part of the argument is ignored, and the socket
            // binds on all local interfaces.
            svrChannel.socket().bind(new InetSocketAddress(socketAddress.getPort()));
            // Call once before run(). A second call opens another channel and selector in place of
            // the first.
            selector = Selector.open();
            log.debug("SSC.register");
            svrChannel.register(selector, SelectionKey.OP_ACCEPT);
            init = true;
        }
        catch (IOException ex) {
            log.error("IOException: " + ex);
        }
        
        log.debug("addServerSocketChannel() - Exit");
    }
    
    /**
     * This server listens for connections and processes incoming messages
     */
    public void run() {
        
        log.info("run() - Enter");
        
        /**
         * Make sure Socket has been initialized.
         */
        try {
            if (isInited()) {
                /**
                 * The buffer used for reading from connected Sockets
                 */
                ByteBuffer buffer = ByteBuffer.allocateDirect(2048);
                
                if (selector == null) {
					selector = Selector.open();
				}
                
                /**
                 * Continue processing events until stopped
                 */
                while (isRunning()) {
                    /**
                     * Wait for an incoming connection or a new read.
                     */
                    try {
                        /**
                         * Note: We DON'T want to wait forever here.
                         * The timeout lets the running flag be checked regularly.
                         */
                        int activityNumber = selector.select(DEFAULT_TIMEOUT);
                        // 0 after a timeout, and the loop then re-checks the running flag.
                        if (activityNumber < 1) {
                        	continue;
                        }
                        
                        log.info("Selector activated");
                   
                        /**
                         * Get set of Keys with events pending
                         */
                        Iterator<SelectionKey> i = selector.selectedKeys().iterator();
                                                
                        while (i.hasNext()) {
                            
                            SelectionKey  key = i.next();
                            
                            /**
                             * Remove current entry to avoid multiple processing
                             */
                            i.remove();                                                        
                            
                            /**
                             * Get channel for which selection key is ready
                             * 
                             * Can be a server-socket (accept) or
                             * Can be flagged if it is READABLE.
                             */
                            if (key.isAcceptable()) {
                                log.debug("Key.isAcceptable() - Enter");
                                
                            	long timeout = System.currentTimeMillis();
                            	SocketChannel sc = null;
                            	// A non-blocking accept() returns null when no connection is
                            	// pending, so this spins for up to 15000 ms on the listener
                            	// thread.
                            	while (sc == null
                            			&& (System.currentTimeMillis()-timeout) < 15000) {
                            		sc = svrChannel.accept();
                            	}
                            	if (sc == null) {
                            		/**
                            		 * The client went away before it was accepted.
                            		 * Only its key is dropped; the listener goes on.
                            		 */
                            		log.error("Unable to get accept() channel.");
                            		continue;
                            	}
                            	
                                sc.configureBlocking(false);
                                // Every accepted connection is watched only for reads.
                                sc.register(selector, SelectionKey.OP_READ);
                                log.debug("Key.isAcceptable() - Exit");
                            }
                            else {
                                /**
                                 * Convert key to channel so it
                                 * can be manipulated.
                                 */
                                if (key.isValid() && key.isReadable()) {
                                    log.debug("Key.isReadable() - Enter");
                                    SocketChannel sc = (SocketChannel) key.channel();

                                    /**
                                     * Get the remote sockaddr and write to logger
                                     */
                                    Socket s = sc.socket();
                                    InetSocketAddress sa = (InetSocketAddress)s.getRemoteSocketAddress();
                                    log.debug("Read From: " + sa);
                                    
                                    /**
                                     * Process Received Stream/Socket
                                     * Do this in a try-catch-finally block
                                     * to ensure stream gets closed when we're done
                                     * (Assuming we don't have continuous streams
                                     * of input)
                                     */
                                    try {
                                        
                                        /**
                                         * Read data into buffer. 
                                         * ACCOUNT FOR 0 or -1. 
                                         * 0 means nothing more to read.
                                         * -1 means troubled Socket and closing.
                                         */
                                        if (sc.read(buffer) > 0) {
                                        /**
                                         * Create Message from Byte Buffer
                                         */
                                            buffer.flip();
                                            Charset defaultCharset = Charset.forName("UTF-8");
                                            CharsetDecoder decoder = defaultCharset.newDecoder();
                                            // Each read is one message, with no joining across
                                            // reads. A message therefore holds at most the 2048
                                            // bytes of the buffer.
                                            CharBuffer chars = decoder.decode(buffer);
                                            String message = chars.toString();
                                        /**
                                         * Let's get this message to State controller
                                         * as soon and fast as possible.
                                         */
                                            /**
                                             * Create an IP Response Object
                                             */
                                            Response response = new Response(sa.toString(), message);
                                            log.debug("Unsolicited Response received: " + response.toString());
                                            /**
                                             * ControlState
                                             */
                                            log.debug("Notify StateController");
                                            ControlState.setControlState(response);
                                            log.debug("StateController notified");
                                       }
                                       else {
                                           log.error("Cannot Read from Socket. Closing...");
                                           key.cancel();
                                       }
                                       /**
                                        * NB!! Clear Buffers!!.
                                        */
                                       buffer.clear();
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
                                    }
                                    finally {
                                        // The connection is closed after every read, so a device
                                        // must reconnect to send each message.
                                        sc.close();
                                    }
                                    log.debug("Key.isReadable() - Exit");
                                }
                            }
                        }
                        /**
                         * Fall through to re-execute Select
                         */
                    }
                    catch (IOException ex) {
                        /**
                         * Select cannot be executed in this instance.
                         * The thread will be stopped.
                         */
                        setRunning(false);
                        log.error("IOException occurred with Socket Listener", ex);
                    }
                }
                /**
                 * Close selector
                 */
                selector.close();
            }
            else {
                log.error("Not initialized. A ServerSocketChannel must be added first.");
            }
        }
        catch (IOException ex) {
            log.error("Cannot open Selector - IOException: " + ex);
        }
        
        log.info("run() - Exit");
    }
}
