/*
 * Checked exception raised when a serial port cannot be opened or configured.
 */
package com.brivivan.hardware;

public class SerialConnectionException extends Exception {

    public SerialConnectionException(String message) {
        super(message);
    }

    public SerialConnectionException() {
        super();
    }

}
