package com.brivivan.hardware;

import com.brivivan.admin.BrivivanProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Configuration record for one device, reached either over IP or over a serial port. Instances
 * sort by name, with a null name treated as an empty string.
 */
public class Hardware implements Comparable<Hardware>{

    private static final Logger log = Logger.getLogger(Hardware.class);

    /*
     * Resource Bundles
     */
    private static ResourceBundle messages;

    /**
     * The position of each entry matters: IP_TYPE, SERIAL_TYPE and the mode getters look entries
     * up by index, so reordering these adds changes what every index-based lookup returns.
     */
    private static final ArrayList<String> DEVICE_TYPES = new ArrayList<String>();
    private static final ArrayList<String> DEVICE_MODES = new ArrayList<String>();
    /**
     * Index into DEVICE_TYPES, not a stored type value. The type field holds the matching string.
     */
    public static final int IP_TYPE = 0;
    public static final int SERIAL_TYPE = 1;

    private int hardwareId;

    private String name = null;

    /**
     * Device Type
     */
    private String type = null;
    /**
     * Device Mode
     */
    private String mode = null;

    /*
     * IP Stuff
     */
    private String host = null;
    private int port;
    /*
     * Serial Stuff
     */
    private int baudRate = 9600;
    /**
     * One-based port number. On Linux it maps to /dev/ttyS(N-1), so the default 1 becomes
     * /dev/ttyS0.
     */
    private int serialPort = 1;
    private int flowControlIn = 0;
    private int flowControlOut = 0;
    private int databits = 8;
    private int stopbits = 1;
    private int parity = 0;
    private int timeout = 30000;

    /**
     * Separate init strings with <CR>. E.g pulse 1<CR>pulse 2<CR>
     */
    private String initCommand = null;
    private boolean x10 = false;

    /*
     * Helper Fields
     */

    private int uploadKey;

    static {
        DEVICE_TYPES.add("IP");
        DEVICE_TYPES.add("SERIAL");

        DEVICE_MODES.add("LOCKSTEP");
        DEVICE_MODES.add("LISTENER");

        // Loaded once when the class initializes. If the bundle is missing, getBundle throws and
        // the class cannot be used at all.
        messages = ResourceBundle.getBundle("hardwareControllerMessages");
    }

    /**
     * Non-Arg Constructor
     */
    public Hardware() {
        super();
    }

    /**
     * Copy Constructor
     * 
     * @param hardware the hardware object to copy
     */
    public Hardware(Hardware hardware) {
        // uploadKey is not copied, so a copy always starts with uploadKey 0.
        setHardwareId(hardware.getHardwareId());
        setName(hardware.getName());
        // Type and mode go through the validating setters, so a source value that is not in the
        // lists leaves the copy's field null.
        setType(hardware.getType());
        setMode(hardware.getMode());
        setHost(hardware.getHost());
        setPort(hardware.getPort());
        setBaudRate(hardware.getBaudRate());
        setSerialPort(hardware.getSerialPort());
        setFlowControlIn(hardware.getFlowControlIn());
        setFlowControlOut(hardware.getFlowControlOut());
        setDatabits(hardware.getDatabits());
        setStopbits(hardware.getStopbits());
        setParity(hardware.getParity());
        setTimeout(hardware.getTimeout());
        setInitCommand(hardware.getInitCommand());
        setX10(hardware.isX10());
    }

    /**
     * @return the deviceTypes
     */
    public static List<String> getDeviceTypes() {
        return Collections.unmodifiableList(DEVICE_TYPES);
    }

    /**
     * @return the deviceModes
     */
    public static List<String> getDeviceModes() {
        return Collections.unmodifiableList(DEVICE_MODES);
    }

    public static String getIPTypeString() {
        return getDeviceTypes().get(IP_TYPE);
    }

    public static String getSerialTypeString() {
        return getDeviceTypes().get(SERIAL_TYPE);
    }

    public static String getLockstepModeString() {
        return getDeviceModes().get(0);
    }

    public static String getListenerModeString() {
        return getDeviceModes().get(1);
    }

    /**
     * @return the hardwareId
     */
    public int getHardwareId() {
        return hardwareId;
    }

    /**
     * @param hardwareId
     *            the hardwareId to set
     */
    public void setHardwareId(int hardwareId) {
        this.hardwareId = hardwareId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // A null or blank name is only logged. It is still stored, so later code may see null or
        // blank names.
        if (null == name || name.trim().length() < 1) {
            log.error(messages.getString("HardwareControlNameCannotBeNullOrEmpty"));
        }
        this.name = name;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        // Values not in DEVICE_TYPES, including null, are ignored silently and the previous type
        // is kept. The match is case-sensitive, unlike isTypeIP.
        if (getDeviceTypes().contains(type)) {
            this.type = type;
        }
    }

    /**
     *
     * @param i
     *            index value of device type
     */
    public void setTypeIntVal(int i) {
        // An index outside 0..1 throws IndexOutOfBoundsException from the list.
        setType(getDeviceTypes().get(i));
    }

    public boolean isTypeIP() {
        // A null type gives false here, because equalsIgnoreCase(null) returns false.
        return this.getIPTypeString().equalsIgnoreCase(getType()) ? true : false;
    }

    public boolean isTypeSerial() {
        return this.getSerialTypeString().equalsIgnoreCase(getType()) ? true : false;
    }

    /**
     * @return the mode
     */
    public String getMode() {
        return mode;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(String mode) {
        // As with setType, an unknown or null mode is ignored silently and the previous mode is
        // kept.
        if (getDeviceModes().contains(mode)) {
            this.mode = mode;
        }
    }

    public void setModeIntVal(int i) {
        setMode(getDeviceModes().get(i));
    }

    public boolean isModeLockstep() {
        return this.getLockstepModeString().equalsIgnoreCase(getMode()) ? true : false;
    }

    /*
     * IP stuff below
     */

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the port number
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /*
     * Serial stuff below
     */

    /**
     * @return the serial port value N
     */
    public int getSerialPort() {
        return serialPort;
    }

    /**
     * @return the appropriate String value of the serial port depending on the OS
     */
    public String getSerialPortString() {
        // For example, serialPort 3 gives /dev/ttyS2 on Linux and COM3 on any other OS.
        if (BrivivanProperties.IS_OS_LINUX) {
            return "/dev/ttyS" + (getSerialPort() - 1);
        } else {
            return "COM" + getSerialPort();
        }
    }

    /**
     * @param serialPort the serial port to set
     */
    public void setSerialPort(int serialPort) {
        this.serialPort = serialPort;
    }

    /**
     * @return the baudRate
     */
    public int getBaudRate() {
        return baudRate;
    }

    /**
     * @param baudRate
     *            the baudRate to set
     */
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * @return the flowControlIn
     */
    public int getFlowControlIn() {
        return flowControlIn;
    }

    /**
     * @param flowControlIn
     *            the flowControlIn to set
     */
    public void setFlowControlIn(int flowControlIn) {
        this.flowControlIn = flowControlIn;
    }

    /**
     * @return the flowControlOut
     */
    public int getFlowControlOut() {
        return flowControlOut;
    }

    /**
     * @param flowControlOut
     *            the flowControlOut to set
     */
    public void setFlowControlOut(int flowControlOut) {
        this.flowControlOut = flowControlOut;
    }

    /**
     * @return the databits
     */
    public int getDatabits() {
        return databits;
    }

    /**
     * @param databits
     *            the databits to set
     */
    public void setDatabits(int databits) {
        this.databits = databits;
    }

    /**
     * @return the stopbits
     */
    public int getStopbits() {
        return stopbits;
    }

    /**
     * @param stopbits
     *            the stopbits to set
     */
    public void setStopbits(int stopbits) {
        this.stopbits = stopbits;
    }

    /**
     * @return the parity
     */
    public int getParity() {
        return parity;
    }

    /**
     * @param parity
     *            the parity to set
     */
    public void setParity(int parity) {
        this.parity = parity;
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout
     *            the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /*
     * Common stuff
     */

    /**
     * @return the initCommand
     */
    public String getInitCommand() {
        return initCommand;
    }

    /**
     * @param initCommand
     *            the initCommand to set
     */
    public void setInitCommand(String initCommand) {
        this.initCommand = initCommand;
    }

    /**
     * @return whether the connection is X10
     */
    public boolean isX10() {
        return x10;
    }

    /**
     * @param x10 the x10 flag to set
     */
    public void setX10(boolean x10) {
        this.x10 = x10;
    }

    /**
     * @return the uploadKey
     */
    public int getUploadKey() {
        return uploadKey;
    }

    /**
     * @param uploadKey
     *            the uploadKey to set
     */
    public void setUploadKey(int uploadKey) {
        this.uploadKey = uploadKey;
    }

    /**
     * Creates the appropriate child of this class from the factory
     *
     * @return HardwareDevice
     */
    public HardwareDevice getHardwareDevice() {
        HardwareDevice device = null;

        // The match is exact and case-sensitive. A null or unrecognised type returns null, so
        // callers must check for null.
        if (DEVICE_TYPES.get(IP_TYPE).equals(this.getType())) {
            device = new HardwareDeviceIP(this);
        }
        if (DEVICE_TYPES.get(SERIAL_TYPE).equals(this.getType())) {
            device = new HardwareDeviceSP(this);
        }

        return device;
    }

    public String getAddress() {
        String address = "";
        if (DEVICE_TYPES.get(IP_TYPE).equals(this.getType())) {
            address = this.getHost() + ":" + this.getPort();
        }
        if (DEVICE_TYPES.get(SERIAL_TYPE).equals(this.getType())) {
            address = this.getSerialPortString();
        }
        return address;
    }

    @Override
    public int compareTo(Hardware hardware) {
        String name = this.getName();

        if (name == null) {
            name = "";
        }

        String otherName = hardware.getName();
        if (otherName == null) {
            otherName = "";
        }

        // Ordering is case-sensitive, lexicographic String order.
        return name.compareTo(otherName);
    }

}
