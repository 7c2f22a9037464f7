/*
 * Opens one serial port for a HardwareDeviceSP through the gnu.io API, writes outgoing HCMsg text
 * followed by CR LF, and turns incoming bytes into responses paired with the last message written.
 * The constructor opens the port at once; if that fails it only logs, leaving outputStream null so
 * writeMsg later returns without sending. writeMsg gives each message the next id, keeps only that
 * message in messagesSent and the message list, and may clear writable so the next write waits up
 * to one second. serialEvent, run when the port reports data, reads what is available, sets
 * writable again and files the reply under id idStamp - 1 in the response list, or under -1 when
 * no such message is held.
 */
package com.brivivan.hardware;

import com.brivivan.common.MessageConverter;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

public class SerialConnection implements SerialPortEventListener, CommPortOwnershipListener{
    private static final Logger log = Logger.getLogger(SerialConnection.class);

    /**
     * Terminator written after every outgoing message's bytes.
     */
    private static final byte[] CRLF = { 13, 10 };
    /**
     * Milliseconds slept between checks of writable while writeMsg waits.
     */
    private static final int THREAD_SLEEP = 5;

    private HardwareDeviceSP hardwareDeviceSP;
    private OutputStream outputStream;
    private InputStream inputStream;
    private CommPortIdentifier commPortIdentifier;
    private SerialPort serialPort;
    /**
     * Set only as the last step of openConnection, so closeConnection does nothing for a port that
     * failed part way through opening.
     */
    private boolean open = false;

    private HCMsgLists msgLists = null;
    private HashMap messagesSent = null;
    /**
     * Next id to hand out; after a write, idStamp - 1 is the id of the most recent message, which
     * serialEvent uses to match a reply. The first message gets id 0.
     */
    private long idStamp = 0;
    /**
     * Cleared by writeMsg when the caller asked to wait for a reply and set again when non-empty
     * data arrives; while false, the next writeMsg waits up to one second before sending anyway.
     */
    private boolean writable = true;

    /**
     * A failed open is only logged, so the object still exists with null streams and can be stored
     * by callers.
     */
    public SerialConnection(HardwareDeviceSP device){
        log.debug("SerialConnection() - Enter");

        hardwareDeviceSP = device;

        try{
            openConnection();
        }catch(SerialConnectionException e){
            log.error(e + " -- Please check to ensure that your have a serial device attached to the serial port.");
        }

        log.debug("SerialConnection() - Exit");
    }

    private void openConnection() throws SerialConnectionException {
        log.debug("openConnection() - Enter");
        // Obtain a CommPortIdentifier object for the port you want to open
        try {
            log.debug("Serial Port = " + hardwareDeviceSP.getSerialPortString());
            // The identifier is kept once found, so the name lookup happens only the first time.
            if(commPortIdentifier == null){
                commPortIdentifier = CommPortIdentifier.getPortIdentifier(hardwareDeviceSP.getSerialPortString());
            }
        } catch (NoSuchPortException e) {
            throw new SerialConnectionException(e.getMessage() + ": No Such port");
        }

        // Get the port's ownership
        try {
            log.debug("Device Name = " + hardwareDeviceSP.getDeviceName());
            // The second argument is the device timeout in milliseconds to wait for the port; a
            // port held by another owner raises PortInUseException.
            serialPort = (SerialPort) commPortIdentifier.open(hardwareDeviceSP.getDeviceName(), hardwareDeviceSP.getTimeout());
        } catch (PortInUseException e) {
            throw new SerialConnectionException(e.getMessage() + ": Port in use");
        }

        // Set the parameters of the connection.
        try{
            // Each failing step below closes the port before throwing, so a half-opened port is
            // not left owned.
            setConnectionParameters();
        } catch (SerialConnectionException e) {
            serialPort.removeEventListener();
            serialPort.close();
            throw e;
        }

        // Open the input and output streams for the connection. If they won't
        // open, close the port before throwing an exception.
        try{
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
        } catch (IOException e) {
            serialPort.removeEventListener();
            serialPort.close();
            log.error("openConnection: Error opening i/o streams");
            throw new SerialConnectionException("Error opening i/o streams");
        }

        // Add this object as an event listener for the serial port.
        try{
            serialPort.addEventListener(this);
        } catch (TooManyListenersException e) {
            serialPort.removeEventListener();
            serialPort.close();
            log.error("Error too many listerners added");
            throw new SerialConnectionException("Error too many listeners added");
        }

        // serialEvent acts on these two event types and ignores any other.
        serialPort.notifyOnDataAvailable(true);
        serialPort.notifyOnBreakInterrupt(true);

        try{
            // Bounds how long each read in serialEvent waits for more bytes; if the driver cannot
            // set it, only a log entry results.
            serialPort.enableReceiveTimeout(2);
        } catch (UnsupportedCommOperationException e) {
            log.error("UnsupportedCommOperationException: " + e);
        }

        // Registers ownershipChange, which only logs requests from other programs for this port.
        commPortIdentifier.addPortOwnershipListener(this);

        setOpen(true);

        log.debug("openConnection() - Exit, Baud " + serialPort.getBaudRate() + " DSP:" + serialPort.getDataBits() + serialPort.getStopBits()
                + serialPort.getParity() + " Flow: " + serialPort.getFlowControlMode());
    }

    private void setConnectionParameters() throws SerialConnectionException{
        log.debug("setConnectionParameters() - Enter");
        // Save state of parameters before trying a set.
        log.debug("Baud setting: " + hardwareDeviceSP.getBaudRate());
        int oldBaudRate = serialPort.getBaudRate();
        int oldDatabits = serialPort.getDataBits();
        int oldStopbits = serialPort.getStopBits();
        int oldParity = serialPort.getParity();

        // Set connection parameters, if set fails, return parameters to
        // the way they were before trying the set.
        try{
            // On failure the device object is overwritten with the values the port still uses, so
            // it no longer holds the rejected settings.
            serialPort.setSerialPortParams(hardwareDeviceSP.getBaudRate(), hardwareDeviceSP.getDatabits(),
                    hardwareDeviceSP.getStopbits(), hardwareDeviceSP.getParity());
        } catch (UnsupportedCommOperationException e) {
            hardwareDeviceSP.setBaudRate(oldBaudRate);
            hardwareDeviceSP.setDatabits(oldDatabits);
            hardwareDeviceSP.setStopbits(oldStopbits);
            hardwareDeviceSP.setParity(oldParity);

            log.error("SerialConnectionException: " + e);
            throw new SerialConnectionException("Unsupported parameter");
        }

        // Set flow control.
        try{
            // Inbound and outbound flow control flags are combined with bitwise OR into one mode
            // value.
            serialPort.setFlowControlMode(hardwareDeviceSP.getFlowControlIn() | hardwareDeviceSP.getFlowControlOut());
        } catch (UnsupportedCommOperationException e) {
            log.error("SerialConnectionException: " + e);
            throw new SerialConnectionException("Unsupported flow control");
        }

        log.debug("setConnectionParameters() - Exit");
    }

    public void closeConnection(){
        log.debug("closeConnection() - Enter");
        // If port is already closed there is nothing to do.
        if (isOpen()) {
            try{
                // Kept in its own try so a failure here still lets the streams and the port close
                // below.
                serialPort.removeEventListener();
            } catch (Exception e) {
                log.error("Error trying to removeEventListener.");
            }

            // Check to make sure serialPort has reference to avoid a NPE.
            if (serialPort != null) {
                try {
                    outputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    log.debug(e);
                }

                serialPort.close();
                commPortIdentifier.removePortOwnershipListener(this);
            }

            setOpen(false);
        }

        log.debug("closeConnection() - Exit");
    }

    private boolean isOpen(){
        return open;
    }

    private void setOpen(boolean open){
        this.open = open;
    }

    public boolean isWritable(){
        return writable;
    }

    private void setWritable(boolean b){
        this.writable = b;
    }

    public void serialEvent(SerialPortEvent event){
        log.debug("serialEvent() - Enter");
        int data;
        StringBuffer readBuffer = new StringBuffer();

        // Event types other than BI and DATA_AVAILABLE match no case and do nothing.
        switch (event.getEventType()) {
        case SerialPortEvent.BI:
            log.debug("\n--- BREAK RECEIVED ---\n");
            break;

        case SerialPortEvent.DATA_AVAILABLE:
            data = 0;
            // Reads one byte at a time until read returns -1; each CR becomes LF, so the bytes for
            // "OK" then CR give the string "OK\n".
            while (data != -1) {
                try {
                    data = inputStream.read();

                    if (data == -1) {
                        break;
                    }

                    if ('\r' == (char) data) {
                        readBuffer.append('\n');
                    } else {
                        readBuffer.append((char) data);
                    }
                } catch (IOException e) {
                    log.error("IOException: " + e);
                    // The bytes read so far are dropped and nothing is stored.
                    return;
                }
            }
            String response = readBuffer.toString();
            // Check string response to ensure that it contains data.
            log.debug("SC-Response: " + response);
            // An empty read leaves writable and both lists unchanged.
            if (response.length() > 0) {
                setWritable(true);

                // We have a valid response. Assume that we have a match for the previous outgoing
                // message.
                Long key = new Long(idStamp - 1);
                // Example: after writes with ids 0 and 1, idStamp is 2, key is 1, and the map
                // holds only message 1. Before any write the key is -1, the map is empty and the
                // reply is treated as unexpected.
                HCMsg message = (HCMsg) getMessagesSent().get(key);

                if (message != null) {
                    log.debug("found expected response");
                    message.setResponse(readBuffer.toString());
                    // SPController.getMsg looks for this key equal to the message id, and
                    // processIncoming takes any entry. The message stays in messagesSent, so a
                    // second reply before the next write matches it again and replaces this entry.
                    getHCMsgLists().getRspList().put(key, message);
                    getHCMsgLists().getMsgList().remove(message);
                } else {
                    log.debug("unexpected response");
                    message = new HCMsg(hardwareDeviceSP, "unexpected");
                    message.setResponse(readBuffer.toString());
                    // Every unmatched reply uses key -1, so a later one replaces an earlier one
                    // not yet taken.
                    getHCMsgLists().getRspList().put(new Long(-1), message);
                }
            } else {
                log.debug("Throw away invalid response");
            }
            break;
        }
        log.debug("serialEvent() - Exit");
    }

    public void ownershipChange(int type) {
        if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
            log.debug("Ownership Change Request");
        }
    }

    /**
     * Returns without sending when the port never opened or the message has no text.
     */
    public synchronized void writeMsg(HCMsg msg, boolean waitForResponse){
        if (outputStream == null){
            log.error("writeMsg: outputStream is null");
            return;
        }

        if (msg == null || msg.getMessage() == null){
            log.error("writeMsg: msg is null");
            return;
        }

        // Holding thread max of 1 second...
        long startTime = System.currentTimeMillis();
        // Stops waiting as soon as a reply sets writable, or after about 1000 ms.
        while (isWritable() == false && (System.currentTimeMillis() - startTime) <= 1000){
            log.debug("Waiting...");
            pause();
        }

        // Keep writable set to true unless waitForResponse requires otherwise.
        setWritable(true);

        String outgoingMessage = msg.getMessage();
        try{
            log.debug("SENDING SERIAL MSG: " + outgoingMessage + " @" + hardwareDeviceSP.getBaudRate());
            // MessageConverter turns the message text into the bytes sent; CRLF follows as a
            // separate write.
            byte[] bytes = MessageConverter.getBytes(outgoingMessage);
            outputStream.write(bytes);
            outputStream.write(CRLF);
            log.debug("Byte output = " + Arrays.toString(bytes));

            // Keep track of the sent message so we can associate the next "response" with it.
            msg.setMsgId(idStamp++);
            // Only the last sent message (idStamp - 1) is matched to a response, so the earlier
            // ones are let go.
            getMessagesSent().clear();
            getMessagesSent().put(new Long(msg.getMsgId()), msg);
            // The message list likewise holds only the newest message, which serialEvent removes
            // once its reply arrives.
            getHCMsgLists().getMsgList().clear();
            getHCMsgLists().getMsgList().add(msg);
            log.debug("Setting Message Id = " + msg.getMsgId());

            // Done only after a successful write, so a failed write never blocks the next one.
            if (waitForResponse == true){
                setWritable(false);
            }
        } catch (IOException e) {
            // A failed write leaves the message without a new id and both lists unchanged, since
            // the id and lists are set after the writes.
            log.error("IOException: " + e);
        }
    }

    /**
     * Created on first call and reused afterwards; SPController reads the same instance's response
     * list.
     */
    public HCMsgLists getHCMsgLists(){
        if (msgLists == null){
            msgLists = new HCMsgLists();
        }
        return msgLists;
    }

    public HashMap getMessagesSent(){
        if (messagesSent == null){
            messagesSent = new HashMap();
        }
        return messagesSent;
    }

    public HardwareDeviceSP getHardwareDeviceSP(){
        return hardwareDeviceSP;
    }

    /**
     * An interrupt ends this sleep early and is otherwise ignored.
     */
    private void pause(){
        try{
            Thread.sleep(THREAD_SLEEP);
        } catch (InterruptedException e1) {
        }
    }
}
