package com.brivivan.common;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * MessageConverter provides core messaging conversion that will be performed 
 * for messages sent to specific devices.
 */
public class MessageConverter {
	
	private static final Logger log = Logger.getLogger(MessageConverter.class);
	
	private static final String DEFAULT_CHARS_SET = "UTF-8";

	/**
	 * This converts a supplied message for a device to its byte equivalent dependent on 
	 * the set command language.  The device command translation is assumed to be in UTF-8 format.
	 * The byte array value is returned.
	 * 
	 * @param msg the message to convert
	 * @return byte array
	 */
	public static byte[] getBytes(String msg) {
		return getBytes(msg, DEFAULT_CHARS_SET);
	}
	
	/**
	 * This converts a supplied message for a device to its byte equivalent as 
	 * dependent on the specified character set.  The byte array value is returned.
	 *  
	 * @param msg the message to convert
	 * @param charsetName the name of the character encoding to use
	 * @return byte array
	 */
	public static byte[] getBytes(String msg, String charsetName) {
		
		// If msg is null or empty, a zero-byte array will be returned. 
		byte[] out = new byte[0];
		if (msg != null && msg.length() > 0) {
			
			// Is this a HEX command?
			log.debug("is HexCommand? " + msg);
			out = CommandHex.parse(msg);
			
			// Not a HEX command, so convert the message using the character set.
			if (out.length == 0) {
				log.debug("Not HEX");
				try {
					log.debug("before convert = " + msg);
					out = msg.getBytes(charsetName);
					log.debug("after = " + Arrays.toString(out));
				} catch (UnsupportedEncodingException e) {
					// On an unknown charset the empty hex result is returned.
					log.error("Error converting command to bytes", e);
				}
			} else {
				log.debug("after HexCommand = " + Arrays.toString(out));
			}
		}
		
		return out;
	}
}
