package com.brivivan.common;

import com.brivivan.state.HardwareController;
import com.brivivan.util.X10ProtocolUtil;
import com.brivivan.util.BrivivanUtils;

import org.apache.log4j.Logger;

/**
 * CommandX10 - provides specialized processing to handle X10 database values and 
 * translates them into appropriate byte codes for the X10 protocol.
 *
 */
public class CommandX10 {
	
	private static final Logger log = Logger.getLogger(CommandX10.class);
	
	private static final String PRESET = "PRESET";
	
	private CommandX10() {
	}
	
	/**
	 * @param command an X10 command to process.  The command is in the following
	 *  format: <br><code>housecode unit function repeater<br><br></code> 
	 *  For more information on the different settings for these commands, refer 
	 *  to the X10 documentation specifications.
	 * @return byte code that represents the command if one is available.
	 */
	public static synchronized String parse(String command) {
		
		if (command != null && command.length() > 0) {
			Character houseCode = X10ProtocolUtil.EMPTY;
			Character unitCode  = X10ProtocolUtil.EMPTY;
			Character funcCode  = X10ProtocolUtil.EMPTY;
			Character repCode 	= 'A';
			String percCode = null;
			
			// Index of the first token that may hold the repeat count; a PRESET with a percentage
			// moves it to 3.
			int tokenIndex = 2;
			
			//	Check if device number exists, A-P; 1-16
		
			try {
				String[] tokens = command.toUpperCase().split("\\s+");
				houseCode = X10ProtocolUtil.lookupHouseCode(tokens[0].charAt(0));
				
				// if no house code specified, then just return
				if (houseCode == null) {
					return null;
				}
				try {
					// The unit number follows the house letter in the first token, e.g. "A12"
					// gives unit 12.
					int tempUnitCode = Integer.parseInt(tokens[0].substring(1));
					if (tempUnitCode <= 0 || tempUnitCode >= 17) {
						return null;
					} else {
						unitCode = X10ProtocolUtil.lookupUnitCode(new Integer(tempUnitCode));
					}
				} catch (NumberFormatException e) {
					log.error("Invalid value for unit - " + e.getMessage());
				}
				
				//tokens.length can be 1 at this point
				if (tokens.length > 1) {
					String tmpFnCmd = tokens[1];
					String tmpFnPercentage = null;
					if (tmpFnCmd.startsWith(PRESET) && tokens.length > 2) {
						tmpFnPercentage = tokens[2];
						// Strip out spaces.
						tmpFnPercentage = BrivivanUtils.stripChar(tmpFnPercentage, ' ');
						
						tokenIndex++;
					}
					// A purely numeric function token leaves funcCode EMPTY.
					try {
						// Let's check to see if function is a percentage command.
						new Integer(tmpFnCmd);
						
					} catch (NumberFormatException nfe) {
						// Function is not a preset number, so it is either a Preset command 
						// with percent or a function.
						if (tmpFnPercentage != null) {
							// Build PRESET/DIM code with percentage if a valid percentage 
							// was specified, else just build a PRESET with no percentage specifed.
							int pval = BrivivanUtils.convertStringToInt(BrivivanUtils.stripChar(tmpFnPercentage, '%'));
							// -99 is taken as convertStringToInt's failure value, in which case
							// the preset is built without a percentage.
							if (pval != BrivivanUtils.CONVERT_BAD_VALUE) {
								percCode = X10ProtocolUtil.buildPresetDimCode(pval);
							}
						}
						
						// Convert a string function into a number, A-P if possible.
						funcCode = X10ProtocolUtil.lookupFuncCode(tmpFnCmd);
						if (funcCode == null) {
							funcCode = X10ProtocolUtil.EMPTY;
						}
					}
				}

				if (tokens.length > tokenIndex) {
					//	Check if repeat code is definied, 0-15
					int tempRepCode = 0;
					try {
						// The last token is taken as the repeat count; 1-15 map to 'A'+n-1 as
						// 64+n, e.g. 3 gives 'C', otherwise 'A' stays.
						tempRepCode = Integer.parseInt(tokens[tokens.length-1]);
						if (tempRepCode > 0 && tempRepCode < 16) {
							// Get the number as a ASCII char, A~O
							repCode = (char)(64+tempRepCode);
						}
					} catch (NumberFormatException e) {
						log.warn("Unable to create repeat count from - " + tokens[tokens.length-1]);
					}
				}
			} catch (Exception e) {
				log.error("Exception occurred " + e.getMessage());
				e.printStackTrace();
			}
			
			// First make sure a housecode was found.
			if (houseCode != null) {
				StringBuffer bb = new StringBuffer(X10ProtocolUtil.INIT);
				bb.append(houseCode).append(unitCode).append(funcCode).append(repCode);
				if (percCode != null) {
					// The percentage code follows the "<<X10BRK>>" marker.
					bb.append(HardwareController.CMD_BREAK + percCode);
				}
				command =  bb.toString();
			} else {
				log.error("Invalid house code specified");
			}
		}
		
		// With a null or empty command the input is returned unchanged.
		return command;
	}
}
