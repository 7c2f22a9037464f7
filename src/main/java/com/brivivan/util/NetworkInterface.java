package com.brivivan.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * The <tt>NetworkInterface</tt> class is used for management of one of the
 * operating system's configured network devices.
 */
public abstract class NetworkInterface {

    private static final String CONFIG_COMMAND = "/sbin/ifconfig";
    private static final String CONFIG_PATH = "/etc/sysconfig/network-scripts";
    private static final String CONFIG_RESOLV = "/etc/resolv.conf";
    private static final String NETCTRL_COMMAND = "/opt/brivivan/bin/netctrl";

    /**
     * Both are loaded together on first access and kept for the life of the object; "" means not
     * found.
     */
    private String address, netmask;

    /**
     * Returns the name of the interface.
     */
    protected abstract String getInterfaceName();

    /**
     * Returns the current IP address assigned to this interface. If the
     * interface does not have an address assigned an empty String will be
     * returned.
     */
    public String getAddress() {
        loadInformation();
        return address;
    }

    /**
     * Returns the netmask for this interface. If the interface does not have a
     * netmask assigned an empty String will be returned.
     */
    public String getNetmask() {
        loadInformation();
        return netmask;
    }

    /**
     * @return Returns MAC Address regardless of Ethernet, can't get multiple
     *         adapters, need to edit GetMacAddress library to do that.
     */
    public String getMacAddress() {
        String mac = "NOTFOUND";
        try {
            mac = GetMacAddress.getMacAddress();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Print stack trace and move on...
        }
        return mac;
    }

    /**
     * Loads the IP address and netmask information for this device from the
     * operating system.
     */
    private void loadInformation() {
        // After the first load address is never null, so the command runs at most once per
        // instance, even when it failed.
        if (address == null) {
            String[] lines = executeConfigCommand();
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (address == null) {
                        address = parseLine(line, "addr:");
                    }
                    if (netmask == null) {
                        netmask = parseLine(line, "Mask:");
                    }

                    if (address != null && netmask != null) {
                        break;
                    }
                }
            }

            if (address == null) {
                address = "";
            }
            if (netmask == null) {
                netmask = "";
            }
        }
    }

    /**
     * Parses a line of in the format XXX.... addr:127.0.0.1 BroadCast:.....
     * returning the value after the given 'key', up to the next space.
     */
    private String parseLine(String line, String key) {
        String value = null;
        int start = line.indexOf(key);
        if (start > -1) {
            start = start + key.length();
            int end = line.indexOf(" ", start);
            if (end == -1) {
                value = line.substring(start);
            } else {
                value = line.substring(start, end);
            }
        }

        return value;
    }

    /**
     * Queries the OS for the current networking configuration for this device.
     */
    private String[] executeConfigCommand() {
        String[] lines = null;
        ProcessExecutor exec = new ProcessExecutor(CONFIG_COMMAND + " "
                + getInterfaceName());

        // On a non-zero exit, or when the process could not start (code -1), no lines are parsed
        // and both values end up "".
        if (exec.getReturnCode() == 0) {
            lines = exec.getStandardOutput();
        }

        return lines;
    }

    /**
     * @return the value of the given setting from this interface's
     *         configuration file. If the file does not have the given property
     *         then the empty String will be returned.
     */
    protected String readInterfaceConfigSetting(String name) {
        // When a key appears more than once, the last occurrence wins. A missing file or key gives
        // "".
        String value = "";
        File iface = getInterfaceFile();
        String property = name + "=";
        if (iface.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(iface));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(property)) {
                        value = line.substring(property.length());
                    }
                }
            } catch (IOException ioe) {
                System.err.println("Error reading interface file: " + iface);
                ioe.printStackTrace();
            }
        }

        return value;
    }

    /**
     * @return the file containing network configuration properties for this
     *         device.
     */
    private File getInterfaceFile() {
        return new File(CONFIG_PATH, "ifcfg-" + getInterfaceName());
    }

    /**
     * Writes the DEVICE, ONBOOT, and additional settings from the given String
     * to the interface file.
     */
    protected void writeInterfaceFile(String settings) {
        File iface = getInterfaceFile();
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(iface));
            writer.write("DEVICE=" + getInterfaceName() + "\n");
            writer.write(settings + "\n");
            writer.write("ONBOOT=yes\n");
            writer.flush();
            writer.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Takes the interface down.
     */
    protected void downInterface() {
        // The return code is ignored; failures only show up on stderr and in the log.
        new ProcessExecutor("/sbin/ifdown " + getInterfaceName());
    }

    /**
     * Brings the interface up.
     */
    protected void upInterface() {
        new ProcessExecutor("/sbin/ifup " + getInterfaceName());
    }

    /**
     * @return true if the given String is a valid IP address.
     */
    public static boolean isValidAddress(String address) {
        // Requires exactly four dot-separated numbers from 0 to 255. Empty parts are skipped by
        // StringTokenizer, so "1..2.3.4" passes, and signs like "+1" parse.
        StringTokenizer tokens = new StringTokenizer(address, ".");
        int tokenCount = 0;
        boolean isValid = true;

        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            try {
                int num = Integer.parseInt(token);
                isValid = num >= 0 && num < 256;
                if (isValid) {
                    tokenCount++;
                } else {
                    break;
                }
            } catch (NumberFormatException nfe) {
                isValid = false;
                break;
            }
        }

        if (tokenCount != 4) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * @return true if the given String contains only nameservers in IP address
     *         format.
     */
    public static boolean isValidNameservers(String nameServers) {
        // One address per line; blank lines are ignored, so an empty string is valid.
        StringTokenizer tokenizer = new StringTokenizer(nameServers, "\n");
        boolean isValid = true;
        while (tokenizer.hasMoreTokens()) {
            String address = tokenizer.nextToken().trim();
            if (address.length() > 0 && !isValidAddress(address)) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    /**
     * @return true if the given String is a valid IP netmask.
     */
    public static boolean isValidNetmask(String netmask) {
        // sorted ascending for Arrays.binarySearch
        int[] validTokens = { 0, 128, 192, 224, 240, 248, 252, 254 };

        boolean isValid = false;
        if (isValidAddress(netmask)) {
            isValid = true;
            boolean foundLastToken = false;
            StringTokenizer tokenizer = new StringTokenizer(netmask, ".");
            while (tokenizer.hasMoreTokens()) {
                // Safe to parse because isValidAddress has already accepted every octet.
                int octet = Integer.parseInt(tokenizer.nextToken());
                if (foundLastToken) {
                    if (octet != 0) {
                        isValid = false;
                        break;
                    }
                } else {
                    // Leading 255 octets are skipped until the first octet from the table; every
                    // octet after that must be 0, and any other octet is invalid.
                    if (octet == 255) {
                        // do nothing
                    } else if (Arrays.binarySearch(validTokens, octet) > -1) {
                        foundLastToken = true;
                    } else {
                        isValid = false;
                        break;
                    }
                }

            }
        }

        return isValid;
    }

    /**
     * Returns the addresses from "nameserver " lines, one per line. A missing file gives "".
     */
    public static String getNameservers() {
        String nameservers = "";
        try {
            String[] lines = FileUtilities.readFile(CONFIG_RESOLV);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.startsWith("nameserver ")) {
                    if (nameservers.length() > 0) {
                        nameservers += "\n";
                    }

                    nameservers += line.substring("nameserver ".length());
                }
            }
        } catch (IOException ioe) {
            System.err.println("Error reading from " + CONFIG_RESOLV);
            ioe.printStackTrace();
        }

        return nameservers;
    }

    protected void writeNameservers(String nameservers) {
        try {
            StringTokenizer tokenizer = new StringTokenizer(nameservers, "\n");
            // The new nameserver lines come first, then every other non-blank line of the old
            // file, trimmed. The old file's comment lines and one-character lines are dropped
            // because readFile filters them.
            String nameserverProps = "\n";
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                if (token.length() > 0) {
                    nameserverProps += "nameserver " + token + "\n";
                }
            }

            String[] lines = FileUtilities.readFile(CONFIG_RESOLV);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!line.startsWith("nameserver ") && line.length() > 0) {
                    nameserverProps += line + "\n";
                }
            }

            // The file is rewritten in place, not through a temporary file, so a failed write can
            // leave it truncated.
            FileWriter writer = new FileWriter(CONFIG_RESOLV);
            writer.write(nameserverProps);
            writer.close();
        } catch (IOException ioe) {
            System.err.println("Error writing to " + CONFIG_RESOLV);
            ioe.printStackTrace();
        }
    }
}
