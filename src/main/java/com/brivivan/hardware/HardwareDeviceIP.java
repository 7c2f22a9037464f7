package com.brivivan.hardware;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * IP-transport device. The socket address is resolved lazily and cached until the host or port
 * changes.
 */
public class HardwareDeviceIP extends HardwareDevice {

    private static final Logger log = Logger.getLogger(HardwareDeviceIP.class);

    private InetSocketAddress inetSocketAddress;

    /**
     * Non-Arg Constructor
     */
    public HardwareDeviceIP() {
    }

    /**
     * Copy Constructor
     * 
     * @param hardware the unified device to convert
     */
    public HardwareDeviceIP(Hardware hardware) {
        super(hardware);
    }

    /**
     * @param host the host to set
     */
    @Override
    public void setHost(String host) {
        // Trimming here stops stray whitespace from breaking address resolution. setAddress
        // bypasses this trim.
        if (host != null) {
            host = host.trim();
        }
        super.setHost(host);
        inetSocketAddress = null;
    }

    /**
     * @param port the port to set
     */
    @Override
    public void setPort(int port) {
        super.setPort(port);
        inetSocketAddress = null;
    }

    /**
     * @param address the host and port
     */
    public void setAddress(InetSocketAddress address) {
        // The cached inetSocketAddress is reset, so getInetAddress builds the new address.
        super.setHost(address.getHostName());
        super.setPort(address.getPort());
        inetSocketAddress = null;
    }

    /**
     * @return the address of the device
     */
    public InetSocketAddress getInetAddress() {
        if (inetSocketAddress == null) {
            log.info("host = " + getHost() + " / port = " + getPort());
            try {
                // Any failure, such as a null host or a port out of range, is logged and null is
                // returned. The next call tries again.
                inetSocketAddress = new InetSocketAddress(getHost(), getPort());
            } catch (Exception e) {
                log.error("Unable to create address connection: " + e);
            }
        }

        return inetSocketAddress;
    }
}
