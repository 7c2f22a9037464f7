package com.brivivan.hardware;

import com.brivivan.common.Command;
import com.brivivan.state.HardwareController;
import com.brivivan.util.BrivivanUtils;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A Hardware record bound to a concrete transport. Subclasses are created by
 * Hardware.getHardwareDevice().
 */
public abstract class HardwareDevice extends Hardware implements Serializable {

    private static final Logger log = Logger.getLogger(HardwareDevice.class);

    private static final String INIT_STR_DELIMITER = "<CR>";

    /**
     * Non-Arg Constructor
     */
    public HardwareDevice() {
        super();
    }

    /**
     * Copy Constructor
     * 
     * @param hardware hardware to copy over
     */
    public HardwareDevice(Hardware hardware) {
        super(hardware);
    }
    
    /**
     * @return the name of the device
     */
    public String getDeviceName() {
        return super.getName();
    }

    /**
     * Initializes this hardware device. Will skip if command is null or nothing
     * configured.
     */
    public void initDevice() {
        log.debug("initDevice() - Enter");

        String initCommand = getInitCommand();
        log.debug("init command = " + initCommand);
        // A null or empty init string sends nothing.
        if (initCommand != null && initCommand.length() > 0) {
            // split takes a regex. "<CR>" has no metacharacters, so it splits literally. Trailing
            // empty pieces are dropped, but an empty leading piece, or one between two delimiters,
            // is still sent as an empty command.
            String[] commands = initCommand.split(INIT_STR_DELIMITER);

            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {

                    // Store the single command in a command object so we can
                    // retain the deviceId from which the command originated.
                    log.info("Sending init command ... " + commands[i].trim());
                    Command command = new Command();
                    // -1 marks a command that is not stored and exists only for init.
                    command.setCommandId(-1);
                    command.setCommand(commands[i].trim());
                    command.setHardwareDeviceId(this.getHardwareId());

                    boolean available = true;
                    // The reachability probe is made per command and only for IP devices. Serial
                    // devices always send.
                    if (this.isTypeIP()) {
                        available = BrivivanUtils.checkConnect(getHost(), getPort());
                    }
                    if (available) {
                        // A device that is unreachable just skips that command. Later commands are
                        // still tried.
                        HardwareController.getInstance().sendMsg(command, null);
                    } else {
                        log.info("Command Not Sent - Device not available");
                    }
                }

            }

        }
        log.debug("initDevice() - Exit");
    }

    @Override
    public String toString() {
        return "Hardware: " + getHardwareId() + " Name: " + getDeviceName() + " Mode: " + getMode() + " Address: " + getAddress();
    }
}
