package com.brivivan.hardware;

/**
 * Serial-transport device. Its behaviour is all inherited.
 */
public class HardwareDeviceSP extends HardwareDevice {

    /**
     * Copy Constructor
     * 
     * @param hardware the unified device to convert
     */
    public HardwareDeviceSP(Hardware hardware) {
        super(hardware);
    }
}
