package com.brivivan.common;

import org.apache.log4j.Logger;

/**
 * CommandHex - handles processing commands that include hexadecimal formatted 
 * values.  An example of a hex command: 
 * <pre>  (HEX) 23 00 27 03 50 21 04</pre>
 * Acceptable hex formatted values: 
 * <pre>0x##, 0x0##, ##, ##h, or, 0##, Values are delimited by whitespace or one of , : . -</pre>
 * 
 *
 */
public class CommandHex {
	
	private static final Logger log = Logger.getLogger(CommandHex.class);

	private static final String HEX = "(HEX)";
	
	private static final int MAX_RANGE = 256;
	
	private CommandHex() {
	}
	
	/**
	 * Is this a HEX command?
	 * @param cmd the command to interrogate
	 * @return true if specified command is for HEX.
	 */
	public static boolean isHex(String cmd) {
		// Case-sensitive containment test, while parse matches the function case-insensitively.
		if (cmd != null && cmd.indexOf(HEX) != -1) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Parse the command and return the byte code associated with the command.  If the 
	 * command is not for HEX, or holds a value that is not valid hex, then a 0 length byte
	 * array is returned.
	 * @param cmd the command to parse.
	 * @return the byte array associative with the command or 0 length array if not supported.
	 */
	public static byte[] parse(String cmd) {
		if (cmd != null && cmd.length() > 0) {
			CommandFunctionTranslator translator = new CommandFunctionTranslator(cmd);
			if (HEX.equalsIgnoreCase(translator.getFunction())) {
				String hexCmd = translator.getCommand().trim();
				// Splits on whitespace runs or on a single , : . - each; two delimiters in a row
				// give an empty token, which fails parsing and so the whole command.
				String[] hexValues = hexCmd.split("\\s+|[,:\\.\\-]");
				byte[] bytes = new byte[hexValues.length];
				for (int i=0; i<hexValues.length; i++) {
					try {
						int value = toHex(hexValues[i]);
						
						if (value < 0 || value >= MAX_RANGE) {
							throw new NumberFormatException("Value is out of range.");
						}
						bytes[i] = (byte)value;
					} catch (NumberFormatException e) {
						log.error("Unable to process value ("+hexValues[i]+"). " + e.getMessage());
						return new byte[0];
					}
				}
				
				// A single zero byte is treated as not-hex and an empty array returned, so the
				// caller falls back to text encoding.
				if (bytes.length != 1 || bytes[0] != 0x00) {
					return bytes;
				} // else the "0" is most likely the result of an unknown macro and not an invalid value.
			}
		}
		// Not a hex command so use other processing.
		return new byte[0];
	}
	
	/**
	 * @param value hex value as ##, ##h or 0x##.
	 * @return hex value if formatting is supported.
	 * @throws NumberFormatException 
	 */
	private static int toHex(String value) {
		int number = 0;
		
		//use value['sub']string() to trim off modifier prefixes/suffixes
        if (value.toLowerCase().startsWith("0x")) {
        	number = Integer.parseInt(value.substring(2),16);
        } else if (value.toLowerCase().endsWith("h")) {
        	number = Integer.parseInt(value.substring(0, value.length()-1),16);
        } else {
        	number = Integer.parseInt(value,16);
        }
		return number;
	}
}
