package com.brivivan.util;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.common.X10Object;
import com.brivivan.hardware.HCMsg;
import com.brivivan.hardware.HardwareDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Splits a raw device response into complete lines, collected in responses, plus any unterminated
 * tail kept as the partial response. X10 devices are parsed word by word instead.
 */
public class DeviceResponseHandler
{

	private static final Logger	log								= Logger.getLogger(DeviceResponseHandler.class);

	private static final int		FIND_LINEFEED					= 1;
	private static final int		FIND_LINE_SEPARATOR			= 2;
	private static final int		FIND_EOL							= 3;
	private static final int		FIND_CTRL_Z						= 4;
	private static final char		EOL								= '\n';
	private static final char		CTRL_Z							= '\u001A';

	/**
	 * Stores the last X10 state that was received. Initial state is <code>null</code>.
	 */
	private static String			lastState						= null;
	
	private ArrayList<String>	responses						= new ArrayList<String>();
	private String					partialResponse				= null;

	public DeviceResponseHandler(HCMsg msg)
	{
		this(msg.getHardwareDevice(), msg.getResponse());
	}

	public DeviceResponseHandler(HardwareDevice hwDev, String response)
	{
		log.debug("device = " + hwDev);
		// With a null device nothing is parsed: responses stays empty and the partial response
		// stays null.
		if (hwDev != null)
		{
			if (hwDev.isX10())
			{
				// Strip the ACK and NACK response codes
				String rspns = BrivivanUtils.stripChars(response, new char[]{X10ProtocolUtil.ACK, X10ProtocolUtil.NACK});
				log.debug("response = " + rspns);

				// The X10 path never sets a partial response.
				getX10Response(rspns);
			}
			else
			{
				log.debug("response = " + response);
				processResponse(response);
			}
		}
	}
	
	public List<String> getResponses()
	{
		return responses;
	}
	
	private void addResponse(String s)
	{
		responses.add(s);
		log.debug("added response " + s);
	}
	
	public String getPartialResponse()
	{
		return partialResponse;
	}

	private void setPartialResponse(String partialResp)
	{
		this.partialResponse = partialResp;
	}

	private void processResponse(String response)
	{
		log.debug("processResponse() - Enter");

		if (response != null)
		{
			// Process through responses
			if (response.length() > 0 && Character.isISOControl(response.charAt(0)))
			{
				log.debug("Hex response found");
				response = toHex(response);
			}
			
			// check all responses to determine 
			// if a partial line of response is
			// in the response.
			int stringType = FIND_LINEFEED;
			int index = 0;
			StringBuffer tempResponse = new StringBuffer(response);

			index = tempResponse.indexOf(BrivivanProperties.LINEFEED);
			if ( index == -1)
			{
				index = tempResponse.toString().indexOf('\r');
				if ( index != -1 )
				{
					// lines are terminated by a carriage return
					stringType = FIND_LINE_SEPARATOR;
				}
				else
				{
					// check for an EOL termination character
					index = tempResponse.toString().indexOf(EOL);
					if ( index != -1 )
					{
						stringType = FIND_EOL;
					}
					else
					{
						// if neither a LINEFEED or EOL is present then check for the
						// CTRL_Z (0x1a) character.
						index = tempResponse.toString().indexOf(CTRL_Z);
						if ( index != -1 )
						{
							stringType = FIND_CTRL_Z;
						}
					}
				}
			}
			
			log.debug("Line termination char = " + stringType);
			
			while (index != -1)
			{
				// Each line keeps the character at index. For example, with carriage return
				// chosen, "OK\rERR\rab" gives "OK\r" and "ERR\r", and leaves "ab" as the partial
				// response.
				addResponse(tempResponse.substring(0, index + 1));

				// Update the index loaction and new start location
				tempResponse.delete(0, index + 1);

				switch (stringType)
				{
				case FIND_LINEFEED:
					index = tempResponse.indexOf(BrivivanProperties.LINEFEED);
					break;
					
				case FIND_LINE_SEPARATOR:
					index = tempResponse.toString().indexOf('\r');
					break;
					
				case FIND_EOL:
					index = tempResponse.toString().indexOf(EOL);
					break;
					
				case FIND_CTRL_Z:
					index = tempResponse.toString().indexOf(CTRL_Z);
					break;

				}
			}
			// if anything is left over then keep it as the partial response.
			if ( tempResponse.length() > 0 )
			{
				setPartialResponse(tempResponse.toString());
			}
		}

		log.debug("processResponse() - Exit");
	}

	/**
	 * Converts each character of the <code>String</code> to its hexadecimal form, separated by spaces.
	 * 
	 * @param text The <code>String</code> to be converted.
	 * @return A converted <code>String</code>.
	 */
	private String toHex(String text)
	{
		StringBuilder sb = new StringBuilder();
		char[] charArray = text.toCharArray();
		for (char ch : charArray)
		{
			// Hex digits are not zero-padded, so 0x02 becomes "2", not "02".
			sb.append(Integer.toHexString(ch)).append(" ");
		}
		sb.append(BrivivanProperties.LINEFEED);
		log.debug("toHex = " + sb.toString());
		return sb.toString();
	}

	/**
	 * Determines if the <code>String</code> is in X10 ASCII format.
	 * 
	 * @param response The <code>String</code> to examine.
	 * @return <code>true</code> if the <code>String</code> matches the X10 ASCII expected format, <code>false</code> otherwise.
	 */
	private boolean isX10Format(String response)
	{
		log.debug("isX10Format() - Enter");
		boolean isX10 = false;
		// Response should be at least four characters long
		if (response != null && response.length() >= 4)
		{
			// A four-character word is measured with LINEFEED appended. Either way the word must
			// then be exactly six characters long and start with 'x' or 'X'. The appended text
			// stays local; the caller keeps the original word.
			if (response.length() == 4)
			{
				response += BrivivanProperties.LINEFEED;
			}
			char ch = response.toLowerCase().charAt(0);
			log.debug(Arrays.toString(response.toCharArray()));
			log.debug("First char = " + ch);
			log.debug("respLen = " + response.length());
			if (ch == 'x' && response.length() == 6)
			{
				isX10 = true;
			}
		}
		log.debug("X10 format? " + isX10);
		log.debug("isX10Format() - Exit");
		return isX10;
	}

	/**
	 * Processes information that was received in X10 ASCII format.
	 * 
	 * @param response A <code>String</code> representing the response to process
	 * @return <code>true</code> if a response was added to the responses, <code>false</code> otherwise.
	 */
	private boolean getX10Response(String response)
	{
		log.debug("getX10Response() - Enter");
		boolean addedResp = false;
		// Lines are split on CR or LF and words on single spaces. Empty pieces from adjacent
		// separators fail the length check and are skipped.
		String[] lines = response.split("\\r|\\n");
		log.debug("response lines found = " + lines.length);
		for (String resp : lines)
		{
			log.debug("resp = " + resp);
			String[] devices = resp.split(" ");
			if (devices != null)
			{
				log.debug("response word size = " + devices.length);
				for (int j = 0; j < devices.length; j++)
				{
					if (isX10Format(devices[j]))
					{
						X10Object x10Obj = new X10Object(devices[j]);
						Character house = x10Obj.getHouseCode();
						Integer unit = x10Obj.getUnitCode();
						String function = x10Obj.getFuncCode();
						String device = x10Obj.toAscii();
						// With a unit code the device is stored as the last state.
						// Without a unit code the function is applied to the last state,
						// or to the house code if there is no last state yet.
						if (house != null)
						{
							if (unit != null)
							{
								// A word with a unit code replaces the shared last state even when
								// it has no function, and such a word adds no response.
								setLastState(device);
								log.debug("Set state to " + getLastState());
								if (function != null)
								{
									log.debug("Func not null " + function);
									addResponse(device);
									addedResp = true;
								}
							}
							else
							{
								log.debug("Unit is null");
								if (function != null)
								{
									log.debug("Func not null " + function);
									if (getLastState() != null)
									{
										addResponse(getLastState() + " " + function);
									}
									else
									{
										addResponse(house + " " + function);
									}
									addedResp = true;
								}
							}
						}
					}
				}
			}
		}
		log.debug("getX10Response() - Exit");
		return addedResp;
	}

	/**
	 * Gets the last X10 state as a <code>String</code>.
	 * If there has never been a last state, then it will be <code>null</code>.
	 * @return the <code>String</code> representation of the last state.
	 */
	public static synchronized String getLastState()
	{
		return lastState;
	}

	/**
	 * Stores the last X10 state as a trimmed <code>String</code>. A <code>null</code> value is ignored.
	 * @param lastState The last state to be stored.
	 */
	public static synchronized void setLastState(String lastState)
	{
		if (lastState != null)
		{
			// lastState is static, so every handler and thread sees the same value, guarded by
			// these synchronized accessors.
			DeviceResponseHandler.lastState = lastState.trim();
		}
	}
}
