package com.brivivan.util;

import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class MessageParser {
    private static final Logger log = Logger.getLogger(MessageParser.class);
	private MessageParser() {
	}
	
	/**
	 * Replaces each "{i}" in message with parsables[i]; null entries leave their placeholder as it
	 * is.
	 */
	public static String parse(String[] parsables, String message) {
		String retMsg = message;
	      
	    try {
	        for (int i=0; i<parsables.length; i++) {
	            if (parsables[i]!=null) {
	                // The replacement is treated as a regex replacement string, so "$" or "\" in a
	                // value can throw or change the output. That is why the exceptions are caught
	                // and the partly replaced message is returned.
	                retMsg = retMsg.replaceAll("\\{" + String.valueOf(i) + "\\}", parsables[i]);
	            }
	        }
	    } catch (PatternSyntaxException es) {
	        log.error("PatternSyntaxException: " + es);
	    } catch (NullPointerException ex) {
	        log.error("NullPointerException in MessageParser:parse: " + ex);
	    }
	
	    return retMsg;
	}
}
