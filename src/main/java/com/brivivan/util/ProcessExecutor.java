package com.brivivan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A utility class for executing an OS process from within the
 * JVM. This class captures the process return code and formats/prints a message
 * in the event of an error.
 */
public class ProcessExecutor {

	private static final Logger log = Logger.getLogger(ProcessExecutor.class);
    
    
    /**
     * The stdout lines from the executed process.
     */
    private String[] standardOutput;

    /**
     * The stderr lines from the executed process.
     */
    private String[] standardError;

    /**
     * The return code from the executed process.
     */
    private int returnCode;

    /**
     * Constructs an instance of the <tt>ProcessExecutor</tt> class with the
     * given command to execute.
     * @param command the fully qualified name of the command to execute.
     */
    public ProcessExecutor(String command) {
        try {
            // The command string is split on whitespace with no shell, so quotes and pipes are
            // passed through literally.
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader stdout = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            final BufferedReader stderr = new BufferedReader(new InputStreamReader(
                    process.getErrorStream()));

            // Both streams are read while the process runs, stderr on its own thread, so a
            // process that fills either output pipe is not blocked before exiting.
            Thread stderrReader = new Thread() {
                public void run() {
                    standardError = readStream(stderr);
                }
            };
            stderrReader.start();
            standardOutput = readStream(stdout);
            stderrReader.join();

            returnCode = process.waitFor();

            if (standardError.length > 0) {
                log.debug("Error executing " + command + ":");
                for (int i = 0; i < standardError.length; i++) {
                    log.debug(standardError[i]);
                }
            }

            if (returnCode != 0) {
                System.err.println("Error " + returnCode
                        + " executing command " + command);
                for (int i = 0; i < standardError.length; i++) {
                    System.err.println(standardError[i]);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            returnCode = -1;
            standardOutput = null;
            standardError = null;
        }
    }

    /**
     * Buffers a stream into a String array and returns the array.
     */
    private String[] readStream(BufferedReader reader) {
    	Vector<String> buffer= new Vector<String>();
        try {
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.add(line);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // An IOException stops reading and keeps the lines read so far.
        return buffer.toArray(new String[buffer.size()]);
    }

    /**
     * @return the standard output lines from this <tt>ProcessExecutor</tt>'s
     *         executed process.
     */
    public String[] getStandardOutput() {
        return standardOutput;
    }

    /**
     * @return the standard error lines from this <tt>ProcessExecutor</tt>'s
     *         executed process.
     */
    public String[] getStandardError() {
        return standardError;
    }

    /**
     * @return the return code from this <tt>ProcessExecutor</tt>'s executed
     *         process.
     */
    public int getReturnCode() {
        return returnCode;
    }
}
