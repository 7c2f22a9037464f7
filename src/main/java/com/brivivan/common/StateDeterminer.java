package com.brivivan.common;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.server.BrivivanServer;
import com.brivivan.util.CommLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Class which houses all of the data required by the BrivivanServer
 * in order to determine the "state" of a device.
 * 
 *
 */
public class StateDeterminer implements Comparable<StateDeterminer> {
	
	/**
	 * Determiner type is integer.
	 */
	public static final int DETERMINER_TYPE_INT = 0;
	
	/**
	 * Determiner type is long.
	 */
	public static final int DETERMINER_TYPE_LONG = 1;
	
	/**
	 * Determiner type is float.
	 */
	public static final int DETERMINER_TYPE_FLOAT = 2;
	
	/**
	 * Determiner type is double.
	 */
	public static final int DETERMINER_TYPE_DOUBLE = 3;
	
	/**
	 * Determiner type is string.
	 */
	public static final int DETERMINER_TYPE_STRING = 4;
	
	/**
	 * The function markers are matched as written, so only upper case forms are recognised.
	 */
	private static final String HEX_2_BIN_STR = "HEX2BIN[";
	private static final String VTHERM_STR = "VTHERM[";
	private static final String STATE_PARSE_STR = "[STATE]";
	/**
	 * Regex-escaped form of STATE_PARSE_STR, for use with replaceAll, where a bare "[" would start
	 * a character class.
	 */
	private static final String STATE_PARSE_STR_ESC = "\\[STATE\\]";

	private static final Logger log = Logger.getLogger(StateDeterminer.class);
	
	/**
	 * Any token holding one of these markers makes hasFunction true and routes the response
	 * through the conversion steps.
	 */
	private static final List<String> functionTypes = new ArrayList<String>();
	static {
		functionTypes.add(HEX_2_BIN_STR);
		functionTypes.add(VTHERM_STR);
	}
	
	/**
	 * setComparator accepts only these exact strings. The numeric comparisons handle only the
	 * first five; any other comparator never matches a number.
	 */
	private static final List<String> VALIDCOMPARATORS = new ArrayList<String>();
	static {
		VALIDCOMPARATORS.add("<");
		VALIDCOMPARATORS.add(">");
		VALIDCOMPARATORS.add("=");
		VALIDCOMPARATORS.add("<=");
		VALIDCOMPARATORS.add(">=");
		VALIDCOMPARATORS.add("!=");
		VALIDCOMPARATORS.add("!null");
		VALIDCOMPARATORS.add("null");
		VALIDCOMPARATORS.add("exists");
		VALIDCOMPARATORS.add("!exists");
		VALIDCOMPARATORS.add("beginsWith");
		VALIDCOMPARATORS.add("endsWith");
		VALIDCOMPARATORS.add("patternMatch");
	}
	
	/**
	 * Maps the conversion type index, as a string, to its name, e.g. "4" to "String". The order
	 * must follow the DETERMINER_TYPE_ constants.
	 */
	private static final HashMap<String,String> conversionTypeMap = new HashMap<String,String>();
	
	private static final String[] conversionTypes = {
		"Integer",
		"Long",
		"Float",
		"Double",
		"String"
	};
	
	/**
	 * The control messages, read when a conversion type or comparator is refused.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle("controlMessages");
	static {
		for (int x = 0; x < conversionTypes.length; x++) {
		    conversionTypeMap.put(String.valueOf(x), conversionTypes[x]);
        }
	}
	
	private int determinerId;
	private int conversionType;
	private String expectedResponse;
	private String comparator;
	private String state;
	private String graphicState;
	private int fireControlId;
	private int uploadKey;
	
	private boolean specialState = false;
	private String specialStateString = null;
	private String expectedResponseParsed = null;
	
	/**
	 * Constructor
	 * 
	 */
	public StateDeterminer() {
		setDeterminerId( 0 );
	}
	
	/**
	 * Constructor
	 * Uses the provided StateDeterminer to initialize the object.
	 * 
	 * @param sd The StateDeterminer to obtain data from.
	 */
	public StateDeterminer(StateDeterminer sd) {
		// graphicState and uploadKey are not copied, and neither is the special state data.
		this();
		setDeterminerId( sd.getDeterminerId() );
		setConversionType( sd.getConversionType() );
		setExpectedResponse( sd.getExpectedResponse() );
		setComparator( sd.getComparator() );
		setState( sd.getState() );
		setFireControlId( sd.getFireControlId() );
	}
	
	/**
	 * Returns a map of all defined conversion types.
	 * 
	 * @return A map object of all defined conversion types.
	 */
    public Map<String,String> getConversionTypes() {
        return Collections.unmodifiableMap(conversionTypeMap);
    }
    
    /**
     * Returns a string value the current conversion type.
     * 
     * @return String value of conversion type.
     */
    public String getConversionTypeString() {
        // The type is kept within 0..4 by setConversionType, so this index stays in range.
        return conversionTypes[getConversionType()];
    }
	
	/**
	 * Returns the conversion type.
	 * 
	 * @return The conversion type.
	 */
	public int getConversionType() {
		return conversionType;
	}
	
	
	/**
	 * Sets the conversion type.
	 * 
	 * @param conversionType The conversion type.
	 */
	public void setConversionType(int conversionType) {
		// An out of range value is logged and ignored; the previous type is kept.
		if (conversionType >= 0 && conversionType <= DETERMINER_TYPE_STRING) {
			this.conversionType = conversionType;
		} else {
			log.error(messages.getString("ValueMustBeBetweenZeroAndFour"));
		}
	}
	
	/**
	 * Sets the determiner Id.
	 * 
	 * @param determinerId The determiner Id.
	 */
	public void setDeterminerId(int determinerId) {
		this.determinerId = determinerId;
	}
	
	/**
	 * Gets the determiner Id.
	 * 
	 * @return The determiner Id.
	 */
	public int getDeterminerId() {
		return determinerId;
	}
	
	/**
	 * Sets the expected response value.
	 * 
	 * @param expectedResponse The expected response value.
	 */
	public void setExpectedResponse(String expectedResponse) {
		this.expectedResponse = expectedResponse;
	}
	
	/**
	 * Gets the expected response value.
	 * 
	 * @return the expected response value.
	 */
	public String getExpectedResponse() {
		return expectedResponse;
	}
	
	/**
	 * Sets the state.
	 * 
	 * @param state The state.
	 */
	public void setState(String state) {
		this.state = state;
	}
	
	/** 
	 * Gets the state.
	 * 
	 * @return The state.
	 */
	public String getState() {
		return state;
	}
	
	/**
	 * Sets the graphic state.
	 * 
	 * @param graphState The graphic state.
	 */
	public void setGraphicState(String graphState) {
		this.graphicState = graphState;
	}
	
	/**
	 * Gets the graphic state.
	 * 
	 * @return The graphic state.
	 */
	public String getGraphicState() {
		return graphicState;
	}
	
	/**
	 * Gets the id of the control to fire.
	 * 
	 * @return The id of the control to fire.
	 */
	public int getFireControlId() {
		return fireControlId;
	}
	
	/**
	 * Sets the id of the control to fire.
	 * 
	 * @param id The id of the control to fire.
	 */
	public void setFireControlId(int id) {
		fireControlId = id;
	}
	
	/**
	 * Sets the comparator value.
	 * 
	 * @param comparator The comparator value.
	 */
	public void setComparator(String comparator) {
		// An unlisted comparator is logged and the previous comparator is kept.
		if (isValidComparator(comparator)) {
			this.comparator = comparator;
		} else {
			log.error(messages.getString("InvalidComparator") + " (" + comparator + ")");
		}
	}
	
	/**
	 * Gets the comparator value.
	 * 
	 * @return The comparator value.
	 */
	public String getComparator() {
		return comparator;
	}
	
	
	/**
	 * True when the input holds HEX2BIN[ or VTHERM[ anywhere; the search is case sensitive.
	 */
	private boolean hasFunction(String inputStr) {
		
		boolean doesFunctionExist = false;
		
		for (int x = 0; x < functionTypes.size(); x++) {
			if (inputStr.indexOf(functionTypes.get(x)) != -1) {
				doesFunctionExist = true;
				break;
			}
		}
		
		return doesFunctionExist;
	}
	
	/**
	 * Returns the firmware upload key value.
	 * 
	 * @return The firmware upload key value.
	 */
	public int getUploadKey() {
		return uploadKey;
	}
	
    /**
     * Sets the firmware upload key value.
	 * 
	 * @param uploadKey The firmware upload key value.
     */
	public void setUploadKey(int uploadKey) {
		this.uploadKey = uploadKey;
	}
	
	/**
	 * Fires the attached control on the BrivivanServer, if one is set.
	 */
	public void fireAttachedControl() {
		
		log.debug("fireAttachedControl - Enter()");

		// Zero or a negative id means no control is attached.
		if (getFireControlId() > 0) {
			log.debug("Firing determiner control " + getFireControlId());
			BrivivanServer.getInstance().execControl(getFireControlId());
		}
		
		log.debug("fireAttachedControl - Exit()");
	}
	
	/**
	 * Pulls the value that stands where [STATE] sits in the expected response. Words are matched
	 * by their position, so the actual response must split on whitespace into the same words. As a
	 * side effect it stores the expected response with [STATE] replaced by the found value.
	 */
	private String parseSpecialState(String response) {
		
		String findState = null;
		
		// Only the expected response is upper-cased, so the token search is case insensitive and
		// the prefix check uses equalsIgnoreCase.
		if (getExpectedResponse() == null) { return null; }
		
		// Parse out expected response
		String expectedResp = getExpectedResponse().toUpperCase();
		
		// 1. Identify the (first)STATE portion in the exp_resp
		int stateLocation = expectedResp.indexOf(StateDeterminer.STATE_PARSE_STR);
		if (stateLocation >= 0) {
			
			// 2. Find the [STATE] token in the string split by token(s)
			int stateTokenIndex = -1;
			String[] splitResp = expectedResp.split("\\s+");
			for (int x = 0, y = splitResp.length; x < y; x++) {
				if (splitResp[x].indexOf(StateDeterminer.STATE_PARSE_STR) != -1) {
					
					stateTokenIndex = x;
					
					// Inside a function, e.g. VTHERM[[STATE]], the compare prefix ends where the
					// whole word starts rather than at [STATE].
					if (hasFunction(splitResp[stateTokenIndex])) { 
						
						stateLocation = expectedResp.indexOf(splitResp[stateTokenIndex]);
						
					}
					
					break;
				}
			}
			
			// 3. STATE token not found in expected response. (i.e. found "ON" when we were supposed to find "ON[STATE]")
			if (stateTokenIndex < 0) { return null; }
			
			// 4. Make sure that the responses are equal from 0 to the location of the STATE token (i.e. make sure we heard "ON" when we were supposed to hear "ON[STATE]"
			int parseCnt = (response.length() > stateLocation) ? stateLocation : response.length();
			// 5. Respond matches expected response (now take the [STATE] value)
			if (response.substring(0,parseCnt).equalsIgnoreCase(expectedResp.substring(0, parseCnt))) {
				String[] actualResp = response.split("\\s+");
				int stateFoundLoc = splitResp[stateTokenIndex].indexOf(StateDeterminer.STATE_PARSE_STR);
				// A response that ends before the [STATE] word, or before [STATE] in it, holds no
				// state value.
				if (stateFoundLoc > -1 && stateTokenIndex < actualResp.length && response.length() >= stateLocation) {
					
					// Cover the case where we are in a function
					if (hasFunction(splitResp[stateTokenIndex].substring(0, stateFoundLoc))) {
						stateFoundLoc = 0;
					}

					// Taking off what is after the [STATE] token we found in the expected response
					int suffixCnt = splitResp[stateTokenIndex].length() - (stateFoundLoc + StateDeterminer.STATE_PARSE_STR.length());
					
					// Find the which contains [STATE]
					findState = actualResp[stateTokenIndex];
					
					// Grab the [STATE] value out of the response (should be between the first element 
					// before the [STATE] token and then last index right after the suffixCnt.
					int truncLoc = findState.length() - suffixCnt;
					// With expected "T=[STATE]C" and actual "T=72C", the value runs from 2 to 4,
					// giving "72".
					if (truncLoc > stateFoundLoc) {
						findState = findState.substring(stateFoundLoc, truncLoc);
					} else {
						findState = findState.substring(stateFoundLoc);
					}
					
					// Special state found, go ahead and change the expected response in case it has a function in it.
					String newExpResp = expectedResp.replaceAll(STATE_PARSE_STR_ESC, findState);
					setExpectedResponseParsed(newExpResp);
				}
			}
		}
		return findState;
	}
	
	
	/**
	 * Applies HEX2BIN and then VTHERM to the actual response, word by word in step with the
	 * expected response. The text before each function must match exactly first.
	 */
	private String convertResponse(String response, String expResp) {
		
		String tempResp = response;
		
		if (expResp == null) {
			return tempResp;
		}
		
		// Convert any HEX2BIN
		int functionStart = expResp.indexOf(HEX_2_BIN_STR);
		if (functionStart != -1 && functionStart < tempResp.length()) {
			
			// Make sure original prefix is equal up to the function start
			if (tempResp.substring(0, functionStart).equals(expResp.substring(0, functionStart)))
			{
				StringBuffer buf = new StringBuffer();
				
				// Words are split on single whitespace characters here, but on runs of whitespace
				// in the VTHERM step.
				String[] expRespSplit = expResp.split("\\p{Space}");
				String[] tempRespSplit = tempResp.split("\\p{Space}");
				
				for (int x = 0; x < expRespSplit.length && x < tempRespSplit.length; x++) {
					if (expRespSplit[x].indexOf(HEX_2_BIN_STR) != -1) {
						
						StringBuffer tempBuf = new StringBuffer();
						for (int y = 0; y < tempRespSplit[x].length(); y++) {
							// Each hex digit becomes four bits, e.g. "A3" gives "10100011".
							tempBuf.append(forceToLength(Integer.toBinaryString(Character.digit(tempRespSplit[x].charAt(y), 16)),4));
						}
						
						log.debug("HEX2BIN: " + tempRespSplit[x] + " --> " + tempBuf.toString());
						tempRespSplit[x] = tempBuf.toString();
					}
				}
				
				for (int x = 0; x < tempRespSplit.length; x++) {
					// The words are joined again with single spaces, so the original spacing is
					// lost.
					buf.append(tempRespSplit[x] + " ");
				}
				
				tempResp = buf.toString().trim();
			}
		}

		functionStart = expResp.indexOf(VTHERM_STR);
		if (functionStart != -1 && functionStart < tempResp.length()) {
			
			if (tempResp.substring(0, functionStart).equals(expResp.substring(0, functionStart)))
			{
				StringBuffer buf = new StringBuffer();
				
				String[] expRespSplit = expResp.split("\\s+");
				String[] tempRespSplit = tempResp.split("\\s+");
				
				for (int x = 0; x < expRespSplit.length && x < tempRespSplit.length; x++) {
					if (expRespSplit[x].indexOf(VTHERM_STR) != -1) {
						
						buf.append(convertVTherm(tempRespSplit[x]));
						
					} else {
						
						// The converted VTHERM word is appended with no trailing space, so it
						// joins the next word.
						buf.append(tempRespSplit[x] + " ");
						
					}
				}
				
				tempResp = buf.toString().trim();
			}
		}
		
		return tempResp;
	}
	
	/**
	 * Strips the function wrappers from the expected response so it can be compared with the
	 * converted actual response. HEX2BIN[x] becomes x, and VTHERM[n] becomes n converted by
	 * convertVTherm.
	 */
	private String convertExpectedResponse(String expResp) {
		
		String tempResp = expResp;
		
		// Convert for HEX2BIN
		int funcLoc = tempResp.indexOf(HEX_2_BIN_STR);
		if (funcLoc != -1) {
			StringBuffer buf = new StringBuffer(tempResp);
			int funcLoc2 = tempResp.indexOf(HEX_2_BIN_STR, funcLoc);
			int closeBracket1 = buf.indexOf("]", funcLoc);
			while (funcLoc2 != -1 && closeBracket1 != -1) {
				// The bracket is removed before the name so the earlier name position stays valid.
				buf.deleteCharAt(closeBracket1);
				buf.delete(funcLoc2, funcLoc2 + HEX_2_BIN_STR.length());
				tempResp = buf.toString();
				funcLoc2 = tempResp.indexOf(HEX_2_BIN_STR, funcLoc);
				closeBracket1 = buf.indexOf("]", funcLoc); 
			}
		}
		
		// Convert for VTherm
		funcLoc = tempResp.indexOf(VTHERM_STR);
		if (funcLoc != -1) {
			StringBuffer buf = new StringBuffer(tempResp);
			int funcLoc2 = tempResp.indexOf(VTHERM_STR, funcLoc);
			// VTHERM uses the last ']' in the text, while HEX2BIN uses the first ']' after the
			// function.
			int closeBracket1 = buf.lastIndexOf("]");
			while (funcLoc2 != -1 && closeBracket1 != -1) {
				buf.delete(funcLoc2, funcLoc2 + VTHERM_STR.length());
				
				int closeFuncBracket = buf.lastIndexOf("]");
				buf.deleteCharAt(closeFuncBracket);
				
				String tempValue = buf.substring(funcLoc2,closeFuncBracket);
				String afterVTherm = convertVTherm(tempValue);
				buf.replace(funcLoc2, closeFuncBracket, afterVTherm);
				tempResp = buf.toString();
				
				// The converted VTHERM value is kept as the special state string, which
				// determineState then reads back.
				setSpecialStateString(afterVTherm);
				
				funcLoc2 = tempResp.indexOf(VTHERM_STR, funcLoc);
				closeBracket1 = buf.lastIndexOf("]");
			}
		}		
	
		return tempResp;
	}
	
	/**
	 * Values from 25 to 59 are halved and others are divided by 1.8, both truncated: 50 gives 25,
	 * 180 gives 100. Text that is not a number is logged and returned unchanged.
	 */
	private String convertVTherm(String str) {
		if (str == null || str.length() < 1) { return ""; }
		
		String tempParsed = str;
		try {
			
			int reading = Integer.parseInt(tempParsed);
			int newValue;
			
			if (reading >= 25 && reading <= 59) {
				
				newValue = (reading / 2);
				
			} else {
				
				newValue = (int)(reading / 1.8);
				
			}
			
			tempParsed = String.valueOf(newValue);
			
		} catch (NumberFormatException nfe) {
			log.error("Unable to convert VTherm temp " + nfe.getMessage());
		}
		return tempParsed;
	}
	
	/**
	 * Left-pads with zeros up to the given length; longer input is returned as it is.
	 */
	private String forceToLength(String inputStr, int length) {
		
		int padCnt = length - inputStr.length();

		StringBuffer buf = new StringBuffer(inputStr);
		for (int x = 0; x < padCnt; x++) {
			buf.insert(0,'0');
		}
		
		return buf.toString();
	}
	
	private void logBoth(String message) {
		log.debug(message);
		CommLog.writeCommLog(message);
	}
	
	/**
	 * Evaluates the provided device response against this determiner's
	 * conditions to decide the state.
	 * 
	 * @param response The response from a device.
	 * 
	 * @return The determined state, or null if none was determined.
	 */
	public String determineState(String response) {
		
		log.debug("determineState - Enter");
		
		String determinedState = null;

		String tempResp = response; 
		
		log.debug("DETERMINESTATE conversion type: >>" + getConversionTypeString() + "<<");
		log.debug("DETERMINESTATE comparator: >>" + getComparator() + "<<");
		log.debug("DETERMINESTATE expected response: >>" + getExpectedResponse() + "<<");
		log.debug("DETERMINESTATE actual response: >>" + tempResp + "<<");
		
		CommLog.writeCommLog(this.shortString());
		
		if (getConversionType() == DETERMINER_TYPE_STRING) {
			
			String compareResp = getExpectedResponse();
			
			// Each response starts without the special state of an earlier one.
			setSpecialState(false);
			setSpecialStateString(null);
			setExpectedResponseParsed(null);
			
			String findState = parseSpecialState(tempResp);
			if (findState != null) {
				setSpecialState(true);
				setSpecialStateString(findState);
				log.debug("findState = " + findState);
				
				CommLog.writeCommLog("Found [state] value --> " + findState);
			}
			
			String parsedResponse = getExpectedResponseParsed();
			
			// Uses the expected response with [STATE] already replaced when parseSpecialState set
			// one; otherwise it uses the raw expected response.
			if (parsedResponse != null && hasFunction(parsedResponse)) {
				tempResp = convertResponse(tempResp,parsedResponse);
				compareResp = convertExpectedResponse(parsedResponse);
				
				log.debug("DETERMINESTATE CONVERTED expected response: >>" + parsedResponse + "<<");
				log.debug("DETERMINESTATE CONVERTED actual response: >>" + tempResp + "<<");
				
				// Conversions may have set the special state value.  Go ahead and handle it.
				findState = getSpecialStateString();
			}
			
			if (findState != null) {
				
				CommLog.writeCommLog("State determined to be --> " + findState);
				
				log.debug("findState not null: " + findState);
				log.debug("determineState - Exit");
				
				// State set using specialState.  Return null.
				return null;
			}
			
			// Compare as strings
			if ("=".equals(getComparator())) {
				if (tempResp.equals(compareResp)) {
					
					determinedState = getState();
					log.debug("(=) State determined to be: " + determinedState);
				}
			} else if ("!=".equals(getComparator())) {
				if (!tempResp.equals(compareResp)) {
					
					determinedState = getState();
					log.debug("(!=) State determined to be: " + determinedState);
				}
			} else if ("beginsWith".equals(getComparator())) {
				if (tempResp.startsWith(compareResp)) {
					
					determinedState = getState();
					log.debug("(beginsWith) State determined to be: " + determinedState);
				}
			} else if ("endsWith".equals(getComparator())) {
				if (tempResp.endsWith(compareResp)) {
					
					determinedState = getState();
					log.debug("(endsWith) State determined to be: " + determinedState);
				}
			} else if ("!null".equals(getComparator())) {
				if (tempResp != null) {
					
					determinedState = getState();
					log.debug("(!null) State determined to be: " + determinedState);
				}
			} else if ("null".equals(getComparator())) {
				if (tempResp == null) {
					
					determinedState = getState();
					log.debug("(null) State determined to be :" + determinedState);
				}
			} else if ("exists".equals(getComparator())) {
				if (tempResp.indexOf(compareResp) >= 0) {
					
					determinedState = getState();
					log.debug("(exists) State determined to be :" + determinedState);
				}
			} else if ("!exists".equals(getComparator())) {
				if (tempResp.indexOf(compareResp) == -1) {
					
					determinedState = getState();
					log.debug("(!exists) State determined to be :" + determinedState);
				}
			} else if ("patternMatch".equals(getComparator())) {
				
				log.debug("comparator patternMatch - Enter");
				
				String pattern = compareResp;
				// The pattern is cut at the first character with code 13, so a trailing line end
				// on the stored pattern is dropped.
				int exists = pattern.indexOf(13);
				if (exists >= 0) {
					pattern = pattern.substring(0,exists);
					log.debug("Changed response to:" + pattern);
				}
				
				// DOTALL lets '.' match line breaks, and matches() needs the whole response to
				// fit.
				Pattern p1 = Pattern.compile(pattern,Pattern.DOTALL);
				Matcher m1 = p1.matcher(tempResp);
				if (m1.matches()) {
					
					determinedState = getState();
					log.debug("MATCH!");
					log.debug("(patternMatch) State determined to be :" + determinedState);
				}
				
				
				log.debug("comparator patternMatch - Exit");
				
			} else {
				log.error("Invalid comparator: " + getComparator());
			}
		} else if (getConversionType() == DETERMINER_TYPE_INT) {
			try {
				if (compareInt(Integer.parseInt(tempResp),Integer.parseInt(getExpectedResponse()))) {
					determinedState = getState();
					logBoth("(DETERMINER_TYPE_INT) State determined to be: " + determinedState);
				}
			} catch (NumberFormatException nfe) {
				log.error("Unable to convert response to " + getConversionTypeString() + " " + nfe.getMessage());
			}
		} else if (getConversionType() == DETERMINER_TYPE_LONG) {
			try {
				if (compareLong(Long.parseLong(tempResp),Long.parseLong(getExpectedResponse()))) {
					determinedState = getState();
					logBoth("(DETERMINER_TYPE_LONG) State determined to be: " + determinedState);
				}
			} catch (NumberFormatException nfe) {
				log.error("Unable to convert response to " + getConversionTypeString() + " " + nfe.getMessage());
			}
		} else if (getConversionType() == DETERMINER_TYPE_FLOAT) {
			try {
				if (compareFloat(Float.parseFloat(tempResp),Float.parseFloat(getExpectedResponse()))) {
					determinedState = getState();
					logBoth("(DETERMINER_TYPE_FLOAT) State determined to be: " + determinedState);
				}
			} catch (NumberFormatException nfe) {
				log.error("Unable to convert response to " + getConversionTypeString() + " " + nfe.getMessage());
			}
		} else if (getConversionType() == DETERMINER_TYPE_DOUBLE) {
			try {
				if (compareDouble(Double.parseDouble(tempResp),Double.parseDouble(getExpectedResponse()))) {
					determinedState = getState();
					logBoth("(DETERMINER_TYPE_DOUBLE) State determined to be: " + determinedState);
				}
			} catch (NumberFormatException nfe) {
				log.error("Unable to convert response to " + getConversionTypeString() + " " + nfe.getMessage());
			}
		} else {
			log.error("Invalid conversion type: " + getConversionType());
		}
		
		log.debug("determineState - Exit");
		
		return determinedState;
	}
	
	private boolean compareInt(int value, int compValue) {
		
		boolean matched = false;
		
		if ("<".equals(getComparator())) {
			if (value < compValue) matched = true;
		} else if (">".equals(getComparator())) {
			if (value > compValue) matched = true;
		} else if ("=".equals(getComparator())) {
			if (value == compValue) matched = true;
		} else if ("<=".equals(getComparator())) {
			if (value <= compValue) matched = true;
		} else if (">=".equals(getComparator())) {
			if (value >= compValue) matched = true;
		}	
		
		return matched;
	}

	private boolean compareLong(long value, long compValue) {
		
		boolean matched = false;
		
		if ("<".equals(getComparator())) {
			if (value < compValue) matched = true;
		} else if (">".equals(getComparator())) {
			if (value > compValue) matched = true;
		} else if ("=".equals(getComparator())) {
			if (value == compValue) matched = true;
		} else if ("<=".equals(getComparator())) {
			if (value <= compValue) matched = true;
		} else if (">=".equals(getComparator())) {
			if (value >= compValue) matched = true;
		}	
		
		return matched;
	}

	private boolean compareFloat(float value, float compValue) {
		
		boolean matched = false;
		
		if ("<".equals(getComparator())) {
			if (value < compValue) matched = true;
		} else if (">".equals(getComparator())) {
			if (value > compValue) matched = true;
		} else if ("=".equals(getComparator())) {
			if (value == compValue) matched = true;
		} else if ("<=".equals(getComparator())) {
			if (value <= compValue) matched = true;
		} else if (">=".equals(getComparator())) {
			if (value >= compValue) matched = true;
		}	
		
		return matched;
	}

	private boolean compareDouble(double value, double compValue) {
		
		boolean matched = false;
		
		if ("<".equals(getComparator())) {
			if (value < compValue) matched = true;
		} else if (">".equals(getComparator())) {
			if (value > compValue) matched = true;
		} else if ("=".equals(getComparator())) {
			if (value == compValue) matched = true;
		} else if ("<=".equals(getComparator())) {
			if (value <= compValue) matched = true;
		} else if (">=".equals(getComparator())) {
			if (value >= compValue) matched = true;
		}	
		
		return matched;
	}

	private boolean isValidComparator(String comp) {
		return VALIDCOMPARATORS.contains(comp);
	}
	
	/**
	 * Returns a list of valid comparators for this determiner.
	 * 
	 * @return A List object containing a list of valid comparators for this determiner. 
	 */
	public List<String> getValidComparators() {
		return Collections.unmodifiableList(VALIDCOMPARATORS);
	}
	
	/**
	 * Returns true of this determiner is for a special state.
	 * 
	 * @return True if this determiner is a for special state.
	 */
	public boolean isSpecialState() {
		return specialState;
	}
	
	/**
	 * Set this determiner as a special state.
	 * 
	 * @param specialState True if this determiner will be a special state.
	 */
	public void setSpecialState(boolean specialState) {
		this.specialState = specialState;
	}
	
	/**
	 * Returns the parsed special state string.
	 * 
	 * @return The parsed special state string.
	 */
	public String getSpecialStateString() {
		return specialStateString;
	}
	
	/**
	 * Set the special state string.
	 * 
	 * @param specialStateString The special state string. 
	 */
	public void setSpecialStateString(String specialStateString) {
		this.specialStateString = specialStateString;
	}
	
	/**
	 * Returns the parsed expected response.
	 * 
	 * @return The parsed expected response.
	 */
	public String getExpectedResponseParsed() {
		// Falls back to the raw expected response until parseSpecialState stores a parsed one.
		if (expectedResponseParsed == null) {
			return getExpectedResponse();
		} else {
			return expectedResponseParsed;
		}
	}
	
	/**
	 * Set the parsed expected response string.
	 * 
	 * @param expectedResponseParsed The parsed expected response string.
	 */
	public void setExpectedResponseParsed(String expectedResponseParsed) {
		this.expectedResponseParsed = expectedResponseParsed;
	}
	
	/**
	 * Returns a short string representing the determiner for use in logging.
	 * 
	 * @return A short string containing information about the determiner.
	 */
	public String shortString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Determiner(" + getDeterminerId() + ")");
		buf.append(" ExpResp " + getExpectedResponse() );
		buf.append(" - Compare using ");
		buf.append("(" + getComparator() + ")");
		buf.append(" CurrentState = " + getState());
		return buf.toString();
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(StateDeterminer data) {
		// Sorts in ascending order of determiner id.
		int thisDeterminer = getDeterminerId();
        if (thisDeterminer > data.getDeterminerId()) {
            return(1);
        } else if (thisDeterminer < data.getDeterminerId()) {
            return(-1);
        } else {
            return(0);
        }
	}


	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		buf.append("StateDeterminer:" + BrivivanProperties.LINEFEED);
		buf.append("           id: " + getDeterminerId() + BrivivanProperties.LINEFEED);
		buf.append("     convType: " + getConversionType() + BrivivanProperties.LINEFEED);
		buf.append("   comparator: " + getComparator() + BrivivanProperties.LINEFEED);
		buf.append("      expResp: " + getExpectedResponse() + BrivivanProperties.LINEFEED);
		buf.append(" expRespParse: " + getExpectedResponseParsed() + BrivivanProperties.LINEFEED);
		buf.append(" graphicState: " + getGraphicState() + BrivivanProperties.LINEFEED);
		buf.append("        state: " + getState() + BrivivanProperties.LINEFEED);
		
		
		return buf.toString();
		
	}
}
