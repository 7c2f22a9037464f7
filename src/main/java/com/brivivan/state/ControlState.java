/*
 * Keeps the latest determined state of each control in a static map keyed by control id, and turns
 * device responses into those states. setControlState(Response) cleans the response text and
 * reshapes it through a response mask, or cuts it down to a "%" wildcard pattern. It then looks up
 * the controls that match and runs each control's determiners against the raw response.
 * getControlState and getControlGraphicState read a stored State back through the determiner it
 * names, and return "unknown" when nothing is stored or found. The mask map is filled when the
 * class is first used and can be reloaded with resetResponseMasks.
 */
package com.brivivan.state;

import com.brivivan.common.Response;
import com.brivivan.common.ResponseMask;
import com.brivivan.common.StateDeterminer;
import com.brivivan.controls.Control;
import com.brivivan.db.sql.DeterminerMapDao;
import com.brivivan.db.sql.ResponseMaskMapDao;
import com.brivivan.server.ServerDbUtil;
import com.brivivan.util.CommLog;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ControlState {
	
	private static final Logger log = Logger.getLogger(ControlState.class);
    
    /**
     * Holds one State per control id and is touched only inside synchronized methods. Each match
     * replaces the entry, and resetControl removes it.
     */
    private static HashMap<Integer, State> controlStates = new HashMap<Integer, State>();
    
    /**
     * Maps each response key to its mask. resetResponseMasks rebuilds the whole map, so if two
     * masks share a key, the last one in the DAO list wins.
     */
    private static HashMap<String, ResponseMask> responseMasks;
    
    /**
     * Number of leading characters kept from a response with no space, before "%" is appended.
     */
    private static final int TOKEN_TRIM_SIZE = 3;
    
    static {
    	// Loads the masks when the class is first used, so setControlState finds the map filled.
    	ControlState.resetResponseMasks();
    }
    
    private ControlState() {}
    
    public synchronized static void resetControl(int controlId) {
    	ControlState.controlStates.remove(controlId);
    }
    
    private synchronized static State getState(int controlId) {
    	return ControlState.controlStates.get(controlId);
    }
    
    private synchronized static void setState(int controlId, int determinerId) {
    	ControlState.controlStates.put(controlId, new State(determinerId)); 
    }
    
    
    
    private synchronized static void setState(int controlId, String specialState) {
    	ControlState.controlStates.put(controlId, new State(specialState));
    }
    
    
    public static Control getControl(int controlId) {
    	
    	return ServerDbUtil.getControl(controlId);
    }
    
    /**
     * A special state returns its stored text directly. Otherwise the determiner is fetched again
     * from the DAO on every call, and its current state text is returned.
     */
    public static String getControlState(int controlId) {
    	
    	State state = ControlState.getState(controlId);
    	
    	if (state != null) {
    		log.debug("getControlState() - " + state);
    		if (state.isSpecial())
    			return state.getSpecial();
    		else {
    			StateDeterminer determiner = ControlState.getDeterminer(state.getDeterminerId());
    			if (determiner != null)
    				return determiner.getState();
    		}
    	}
    	return "unknown";
    }
    
    /**
     * This method does not check for a special state. A special State keeps the int default 0 as
     * its determiner id, so the result then depends on what the DAO returns for id 0.
     */
    public static String getControlGraphicState(int controlId) {
    	
    	log.debug("getControlGraphicState - Enter()");
    	
    	State state = ControlState.getState(controlId);
    	
    	if (state != null) {
    		log.debug("getControlGraphicState() - " + state);
    		StateDeterminer determiner = ControlState.getDeterminer(state.getDeterminerId());
    		if (determiner != null) {
    			log.debug("GraphicState = " + determiner.getGraphicState());
    			return determiner.getGraphicState();
    		}
    	}
    	
    	return "unknown";
    }
    
    private static StateDeterminer getDeterminer(int determinerId) {
    	DeterminerMapDao dao = new DeterminerMapDao();
    	StateDeterminer sd = dao.getDeterminer(determinerId);
    	log.debug("StateDeterminer for determinerId (" + determinerId + ") --> " + sd);
    	return sd;
    }
    
    /**
     * The new map is assigned before it is filled. Being synchronized keeps setControlState, which
     * is also synchronized, from reading it half built.
     */
    public synchronized static void resetResponseMasks() {
    	log.debug("resetResponseMasks() - Enter");
    	ControlState.responseMasks = new HashMap<String, ResponseMask>();
    	ResponseMaskMapDao dao = new ResponseMaskMapDao();
    	List<ResponseMask> maskList = dao.getResponseMaskList();
    	for (ResponseMask rm : maskList) {
    		ControlState.responseMasks.put(rm.getResponseKey(), rm); 
    	}
    	log.debug("RESPONSE MASKS: " + ControlState.responseMasks);
    	log.debug("resetResponseMasks() - Exit");
    }
    
    /**
     * Skips response matching and runs the determiners of the given control directly.
     */
    public synchronized static void setControlState(int controlId, Response response) {
    	log.debug("setControlState(int, Response) - Enter");
    	determineState(ServerDbUtil.getControl(controlId), response);
    	log.debug("setControlState(int, Response) - Exit");
    }
    
    /**
     * Returns without doing anything unless both the address and the response text are non-null.
     */
    public synchronized static void setControlState(Response response) {
    	
    	log.debug("setControlState(Response) - Enter");
 
    	if (response == null)
    		return;
    	
    	String address = response.getAddress();
    	String resp = (response.getResponse() != null) ? response.getResponse().trim() : null;
    	
    	if ((address != null) && (resp != null)) {
 	    	log.debug("address = " + address);
	    	log.debug("response = " + resp);
	    	// replace bracket and colon characters so the response can be matched
	    	String trimmedResp = resp.replace('[', '_').replace(']', '_').replace('(', '_').replace(')', '_').replace(':', '_');
	    	log.debug("fixed response = " + trimmedResp);
	    	
	    	// Text before the first space is the mask key. A response with no space is cut down
	    	// instead: "POWERON" becomes "POW%", while a token of three characters or fewer is
	    	// kept whole.
	    	int index = trimmedResp.indexOf(' ');
	    	if (index != -1) {
	    		String key = trimmedResp.substring(0, index);
	    		log.debug("ParserMask to match: " + key);
	    		
	    		if (ControlState.responseMasks == null)
	    			ControlState.resetResponseMasks();
		    	// If the key is found but its mask is null, trimmedResp stays as it is.
		    	if (ControlState.responseMasks.containsKey(key)) {
		    		String mask = ControlState.responseMasks.get(key).getMask();
		    		log.debug("ParserMask Found: " + mask);
		    		if (mask != null) {
			    		log.debug("response mask = " + mask);
			    		// The buffer starts as a copy of the mask, and its dots are filled in
			    		// below before the mask is split into words.
			    		StringBuffer buffer = new StringBuffer(mask);
			    		// Each '.' in the mask takes the response character at the same position.
			    		// For example, mask "PWR .." with response "PWR 1A" gives "PWR 1A". A '.'
			    		// past the end of the response stays as it is.
			    		for (int j = 0; j < buffer.length() && j < trimmedResp.length(); j++) {
			    			if (buffer.charAt(j) == '.')
			    				buffer.setCharAt(j, trimmedResp.charAt(j));
			    		}
			    		
			    		StringBuffer newString = new StringBuffer();
			    		// Response words come from the cleaned response, and mask words come from
			    		// the mask after its dots were filled.
			    		String[] words = trimmedResp.split("\\s+");
			    		String[] maskWords = buffer.toString().split("\\s+");
			    		// Mask words equal to "X" in any case take the response word at the same
			    		// index, or nothing past the last response word; other mask words stay
			    		// literal. For example, mask "VOL X 00" with response "VOL 25 10" gives
			    		// "VOL 25 00".
			    		for (int k = 0; k < maskWords.length; k++) {
			    			if ("X".equalsIgnoreCase(maskWords[k]))
			    				newString.append((k < words.length) ? words[k] + " " : "");
			    			else
			    				newString.append(maskWords[k] + " ");
			    		}
			    		// The trim removes the trailing space that every appended word leaves
			    		// behind.
			    		trimmedResp = newString.toString().trim();
			    		
			    		log.debug("response modified = " + trimmedResp);
		    		}
		    	} else {
		    		
		    		// need to trim off last word
		    		int i = trimmedResp.lastIndexOf(' ');
		    		// With no mask for the key, the last word is dropped and the "%" wildcard is
		    		// added. For example, "VOL UP 25" becomes "VOL UP%".
		    		if (i != -1) {
		    			trimmedResp = trimmedResp.substring(0, i).trim() + "%";
		    			log.debug("response truncated = " + trimmedResp);
		    		}
		    	}
	    		
	    	} else {
	    		
	    		// keep only the first characters and match the rest with a wildcard
	    		if (trimmedResp.length() > TOKEN_TRIM_SIZE)
	    			trimmedResp = trimmedResp.substring(0, TOKEN_TRIM_SIZE) + "%"; 
	    		
	    		log.debug("Attempting to match determiners with: " + trimmedResp);
    		}

	    	// get controls matching the response
	    	List<Control> controls = ServerDbUtil.getControlListByResponse(trimmedResp);
	    	// The lookup uses the rewritten string, which may end in the "%" wildcard.
	    	log.debug("Found " + controls.size() + " controls that match.");
	    	for(Control c : controls) {
	    		log.debug("Working On Control: (" + c.getId() + ") " + c.getName());
	    		// Determiners get the original Response, not the rewritten string, so they see the
	    		// untrimmed raw text.
	    		determineState(c, response);
	    	}
	    	log.debug("setControlState(Response) - Exit");
    	}
    }
    
    /**
     * Runs every determiner of the control without stopping early. Each match fires its attached
     * control and overwrites the stored state, so the last match in list order wins. It needs a
     * non-null control, a response and an address.
     */
    private static void determineState(Control c, Response response) {
    	
    	log.debug("determineState() - Enter");
    	
    	if ((c == null) || (response == null))
    		return;
    	
    	String resp = response.getResponse();
    	log.debug("response = " + resp);
    	
		if (response.getAddress() == null)
			return;
		
		List<StateDeterminer> determiners = ServerDbUtil.getDeterminersForControl(c.getId());
		if ((determiners != null)&&(determiners.size() > 0)) {
			log.debug("# of determiners = " + determiners.size());
			ControlState.logBoth("---- Control(" + c.getId() + ") " + c.getName() + " ----");
			for (StateDeterminer sd : determiners) {
				
				log.debug("Start Determiner Match");
				
				String state = sd.determineState(resp);
				log.debug("DETERMINER STATE: (" + state + "), key: ("+ sd.getDeterminerId() + "), DETERMINERS : (" + 
						  determiners.size() + "), response: (" + resp + ")" +
						  "), fire_control: (" + sd.getFireControlId() + ")" );
				
				// A non-null result counts as a match. Only the determiner id is stored, so reads
				// work out the state text again later.
				if (state != null) {
					sd.fireAttachedControl();
					ControlState.setState(c.getId(), sd.getDeterminerId());
					ControlState.logBoth("State determined to be: " + sd.getState());
				} else {
					
					// A special determiner matches even when determineState returns null, and its
					// string is stored directly as the state.
					if (sd.isSpecialState()) {
						ControlState.logBoth("Special state encountered.");
						sd.fireAttachedControl();
						ControlState.setState(c.getId(), sd.getSpecialStateString());
						ControlState.logBoth("State determined to be: " + sd.getSpecialStateString());
					} else {
						log.debug("End Determiner Match");
				    }
				}
			}
		}
    	
    	log.debug("determineState() - Exit");
    }
    
    /**
     * Sends the message both to the debug log and to the communications log.
     */
    private static void logBoth(String msg) {
    	ControlState.log.debug(msg);
    	CommLog.writeCommLog(msg);
    }

}
