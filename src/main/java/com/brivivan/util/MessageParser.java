/*
 * Replaces numbered placeholders "{0}", "{1}"... in a message with the array entry of that index;
 * every occurrence is replaced, and null entries leave their placeholder as it is. A null array is
 * caught as NullPointerException and logged, and the message is returned unchanged.
 */
package com.brivivan.util;

import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class MessageParser {
    private static final Logger log = Logger.getLogger(MessageParser.class);
	private MessageParser() {
	}
	
	public static String parse(String[] parsables, String message) {
		String retMsg = message;
	      
	    try {
	        for (int i=0; i<parsables.length; i++) {
	            if (parsables[i]!=null) {
	                // The value is quoted, so a "$" or "\" in it is inserted as it is.
	                retMsg = retMsg.replaceAll("\\{" + String.valueOf(i) + "\\}", Matcher.quoteReplacement(parsables[i]));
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
