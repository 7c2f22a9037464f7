package com.brivivan.util;

import com.brivivan.admin.BrivivanProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers for parsing numbers, editing strings, probing a device socket and sending
 * requests to the XServer servlet.
 */
public class BrivivanUtils {
	private static final Logger log = Logger.getLogger(BrivivanUtils.class);

	// key constants
	private static final String BRIVIVAN_SERVLET = "/Brivivan/XServer";

	// local constants
	private static final int socketTimeout = 5;

	// public constants
	public static final int CONVERT_BAD_VALUE = -99;

	/**
	 * Returns CONVERT_BAD_VALUE (-99) for null, blank or unparseable text. The text "-99" also
	 * yields -99, so callers cannot tell it apart from a failed parse.
	 */
	public static int convertStringToInt(String textValue) {
		int intValue = CONVERT_BAD_VALUE;
		if (textValue == null)
			return intValue;
		try {
			intValue = Integer.parseInt(textValue.trim());
		} catch(NumberFormatException e) {
			// quiet
		} catch(NullPointerException e) {
			// quiet
		}

		return intValue;
	}

	/**
	 * The fallback replaces any -99 result, including text that really reads "-99".
	 */
	public static int convertStringToInt(String textValue, int defaultValue) {
		int retValue = convertStringToInt(textValue);
		if (retValue == CONVERT_BAD_VALUE)
			retValue = defaultValue;
		return retValue;
	}

	/**
	 * Unlike convertStringToInt, failure is reported as null rather than -99, so every int value,
	 * -99 included, round-trips.
	 */
	public static Integer convertStringToInteger(String textValue) {
		Integer intValue = null;
		if (textValue != null) {
			try {
				intValue = Integer.valueOf(textValue.trim());
			} catch(NumberFormatException e) {
				// quiet
			}
		}

		return intValue;
	}

	/**
	 * remove all occurrences of the specified characters from the specified string
	 * @param inString - source string
	 * @param stripChars - characters to strip from source string
	 * @return cleaned string
	 */
	public static String stripChars(String inString, char[] stripChars) {
		for (char singleChar : stripChars) {
			inString = BrivivanUtils.stripChar(inString, singleChar);
		}
		return inString;
	}

	/**
	 * remove all occurrences of the specified character from the specified string
	 * @param inString source string
	 * @param stripChar specified character to remove
	 * @return cleaned string
	 */
	public static String stripChar(String inString, char stripChar) {
		return stripChar(inString, String.valueOf(stripChar));
	}

	/**
	 * Removes matches of the whole stripStr, scanning from the end. Each match loses only its
	 * first character, so a single-character stripStr removes all occurrences ("a-b-c" with "-"
	 * gives "abc"), but "xaby" with "ab" gives "xby".
	 */
	public static String stripChar(String inString, String stripStr) {
		if (inString != null) {
			StringBuffer strBuff = new StringBuffer(inString);

			// replace all occurrences of the character
			int stripPos = 0;	// initialize strip offset to zero
			while(stripPos != -1) {
				// find the index of the last occurrence in the buffer
				stripPos = strBuff.lastIndexOf(stripStr);
				if (stripPos != -1) {
					// remove the character at the strip position
					strBuff.deleteCharAt(stripPos);
				}
			}
			return strBuff.toString();
		}
		// return original string since null was passed
		return inString;
	}

	/**
	 * this method removes all non-numeric characters from the input string
	 * @param inString
	 * @return
	 */
	public static String stripNonNumericChars(String inString) {
		if (inString == null)
			return null;
		StringBuffer strBuff = new StringBuffer(inString);
		// Walks backwards so a deletion never shifts characters that are still to be checked.
		for(int i = strBuff.length() - 1; i >= 0; i--) {
			if (Character.isDigit(strBuff.charAt(i)) == false) {
				// remove the non-numeric character
				strBuff.deleteCharAt(i);
			}
		}
		return strBuff.toString();
	}

	public static String getNotNullString(String inStr) {
		//	return an empty string if a null value was passed
		return StringUtils.defaultString(inStr);
	}

	public static String getNotNullStringDefault(String inStr, String defStr) {
		//	return the default string if a null value was passed
		return StringUtils.defaultString(inStr, defStr);
	}

	/**
	 * 	count the number of times the specified character is used within the specified string
	 * @param inString	- string to count characters in
	 * @param countThis	- specific character to count within the string
	 * @return	- integer which represents the number of times 'countThis' character was found in the specified string
	 */
	public static int countChar(String inString, char countThis) {
		int count = 0;
		// A null inString throws NullPointerException; there is no null guard here.
		for (int i = 0; i < inString.length(); i++) {
			if (inString.charAt(i) == countThis)
				count++;
		}
		return count;
	}

	/**
	 * finds the index of the nth instance of the search string
	 * @param inString
	 * @param searchStr
	 * @param inIndex
	 * @return
	 */
	public static int indexNth(String inString, String searchStr, int inIndex) {
		// An inIndex of zero or less returns -1. Each search resumes one past the previous match,
		// so overlapping matches count: "aaa", "aa", 2 gives 1.
		int nextIndex = -1;
		for(int i = 0; i < inIndex; i++) {
			nextIndex = inString.indexOf(searchStr, nextIndex + 1);
			if (nextIndex == -1)
				break;
		}
		return nextIndex;
	}

	/**
	 * does a reverse lookup in the string searching for the nth instance of the search string
	 * @param inString
	 * @param searchStr
	 * @param inIndex
	 * @return
	 */
	public static int lastIndexNth(String inString, String searchStr, int inIndex) {
		// Starting at length() makes the first lastIndexOf search from the last character.
		// Example: "abab", "ab", 2 gives 0. An inIndex of zero or less returns length(), not -1.
		int nextIndex = inString.length();
		for(int i = 0; i < inIndex; i++) {
			nextIndex = inString.lastIndexOf(searchStr, nextIndex - 1);
			if (nextIndex == -1)
				break;
		}
		return nextIndex;
	}

	/**
	 * check the device connection to ensure the device is accessible
	 * @param ipAddress	- device ip address
	 * @param port - port used for device connection
	 * @return true - if device connection is alive
	 *         false- device is not accessible
	 */
	public static boolean checkConnect(String ipAddress, int port) {
		boolean success = false;
		if ((ipAddress != null) && (port > 0)) {
			// strip the IP address of any potential port sections ( >> 10.0.0.1:23 )
			int colonIndex = ipAddress.indexOf(':');
			if (colonIndex != -1)
				ipAddress = ipAddress.substring(0, colonIndex);

			// open a socket using the given ip address and port
			Socket testConnSocket;
			try {
				// Any failure while opening, such as a refusal or a timeout, is reported as
				// unreachable rather than propagated.
				testConnSocket = TrySocketConnect.openSocket(ipAddress, port, socketTimeout);
			} catch(Exception e) {
				return false;
			}
			// check if the socket was opened and allocated
			if (testConnSocket != null) {
				success = true;

				// close out the socket connection
				TrySocketConnect.closeSocket(testConnSocket);
				log.info(" - Device is available at " + ipAddress + ":" + port);
			} else {
				// socket was not allocated successfully
				success = false;
			}
		}
		log.debug("Checking connection (" + ipAddress + ") success? " + success);
		return success;
	}

	/**
	 * sends the specified commandId to the remote XServer for execution
	 * @param commandId
	 */
	public static void sendToBrivivanServerCommand(int commandId) {
		final ArrayList<URLParam> urlParams = new ArrayList<>(1);
		urlParams.add(new URLParam("commandId", String.valueOf(commandId)));
		sendToBrivivanServer(urlParams);
	}

	/**
	 * sends the specified commandId with the given value to the remote XServer for proper processing
	 * @param commandId
	 * @param value
	 */
	public static void sendToBrivivanServerCommand(int commandId, String value) {
		if ((value != null) && (value.length() >= 1)) {
			final ArrayList<URLParam> urlParams = new ArrayList<>(2);
			urlParams.add(new URLParam("commandId", String.valueOf(commandId)));
			urlParams.add(new URLParam("value", value));
			sendToBrivivanServer(urlParams);
		} else {
			// no value given, so send the command alone
			sendToBrivivanServerCommand(commandId);
		}
	}

	/**
	 * sends the specified hardwareId to the remote XServer for reset action
	 * @param hardwareId
	 */
	public static void sendToBrivivanServerDeviceReset(int hardwareId) {
		final ArrayList<URLParam> urlParams = new ArrayList<>(1);
		urlParams.add(new URLParam("hardwareId", String.valueOf(hardwareId)));
		sendToBrivivanServer(urlParams);
	}

	/**
	 * sends the specified controlId to the remote XServer for control reload
	 * @param controlId
	 */
	public static void sendToBrivivanServerControlReload(int controlId) {
		final ArrayList<URLParam> urlParams = new ArrayList<>(1);
		urlParams.add(new URLParam("controlId", String.valueOf(controlId)));
		sendToBrivivanServer(urlParams);
	}

	/**
	 * sends the specified timerId to the remote XServer for control reload
	 * @param timerId
	 */
	public static void sendToBrivivanServerTimerControlReload(int timerId) {
		final ArrayList<URLParam> urlParams = new ArrayList<>(1);
		urlParams.add(new URLParam("timerId", String.valueOf(timerId)));
		sendToBrivivanServer(urlParams);
	}

	/**
	 * sends the specified request to the remote XServer for full system reset
	 */
	public static void sendToBrivivanServerSystemReset() {
		final ArrayList<URLParam> urlParams = new ArrayList<>(1);
		urlParams.add(new URLParam("reset", "true"));
		sendToBrivivanServer(urlParams);
	}

	/**
	 * sends the specified request to the remote XServer for properties reset
	 */
	public static void sendToBrivivanServerPropertiesReset() {
		final ArrayList<URLParam> urlParams = new ArrayList<>(1);
		urlParams.add(new URLParam("propsRst", "true"));
		sendToBrivivanServer(urlParams);
	}

	/**
	 * sends the specified parameters to the remote XServer
	 * @param urlParams - list of name/value pair objects for parameter list
	 */
	public static void sendToBrivivanServer(List<URLParam> urlParams) {
		// send data to remote brivivan server for processing
		String serverLoc = BrivivanProperties.getPropertyValue("Brivivan Server Location");
		if ((serverLoc == null) || (serverLoc.length() < 1))
			serverLoc = "localhost";
		log.info("serverLoc = " + serverLoc);
		// A missing or non-numeric port property falls back to 80.
		int serverPort = convertStringToInt(BrivivanProperties.getPropertyValue("Brivivan Server Port"));
		if (serverPort == BrivivanUtils.CONVERT_BAD_VALUE)
			serverPort = 80;	// if conversion went bad, use default web port
		log.info("server port = " + serverPort);

		// encode the parameters prior to sending
		String encParams = URLParam.convertList(urlParams);
		log.debug("encParams: " + encParams);

		// send data to server for processing
		try {
			// create the remote servlet URL for data transfer
			URL	xServerURL;
			// For port 80 the URL is built without an explicit port, which is the http default.
			if (serverPort != 80)
				xServerURL = new URL("http", serverLoc, serverPort, BRIVIVAN_SERVLET + "?" + encParams);
			else
				xServerURL = new URL("http", serverLoc, BRIVIVAN_SERVLET + "?" + encParams);
			log.info("URL = " + xServerURL.toString());

			// open the connection to the remote XServer node
			HttpURLConnection urlConn = (HttpURLConnection)xServerURL.openConnection();

			// Reading the response is what actually sends the request. Only the first line is
			// consumed and its content is ignored. The stream is not closed if readLine throws.
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			in.readLine();
			in.close();

		} catch(MalformedURLException muex) {
			// the URL should always be valid but just in case we put our error handling here
			log.error("Invalid URL " + muex.getMessage());
		} catch(IOException e) {
			// Failures are only logged; callers get no signal that the command was not delivered.
			log.error("sendToBrivivanServer - IOException: " + e.getMessage());
		}
	}
}
