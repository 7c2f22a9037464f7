package com.brivivan.common;

import com.brivivan.admin.BrivivanProperties;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Class which represents valid, trusted IP address.
 * 
 *
 */
public class TrustedIP {
	
	private static final Logger log = Logger.getLogger(TrustedIP.class);

	private int id;
	private String trustedIP;
	private String description;
	
	/**
	 * Returns the unique Id for this trusted IP.
	 * 
	 * @return The unique Id for this trusted IP.
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Sets the unique id for this IP.
	 * 
	 * @param id The unique id for this IP.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Returns the trusted IP address string.
	 * 
	 * @return The trusted IP address string.
	 */
	public String getTrustedIP() {
		return trustedIP;
	}
	
	/**
	 * Sets the trusted IP address string.
	 * The address is stored in lower case with every "xx" 
	 * sequence removed. 
	 * 
	 * @param trustedIP The trusted IP address string.
	 */
	public void setTrustedIP(String trustedIP) {
		// Every "xx" pair is removed, repeating until none are left: "xxx" ends as "x", and
		// "192.168.1.xxx" is stored as "192.168.1.x".
		String find = "xx".toLowerCase();
		int replaceLength = find.length();
		if (trustedIP != null) {
			// The address is lower-cased so the "x" wildcard checks in compare see lower case. A
			// null input leaves the old value in place.
			StringBuilder value = new StringBuilder(trustedIP.toLowerCase());
			while (value.indexOf(find) >= 0) {
				int location = value.indexOf(find);
				value.delete(location, location + replaceLength);
			}
			this.trustedIP = value.toString();
		}
	}
	
	/**
	 * Returns the trusted IP description.
	 * 
	 * @return The trusted IP description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the trusted IP description.
	 * 
	 * @param description The trusted IP description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Determine if the provided trusted IP address is a valid 
	 * trusted address for the stored address.  The comparison accepts 'x' 
	 * masks or "wild cards" in addresses.
	 * 
	 * @param trustedIP Address which should be compared to this trusted ip 
	 * instance .
	 * 
	 * @return True if the provided TrustedIP address is in the stored
	 * address range.
	 */
	public boolean compare(TrustedIP trustedIP) {
		if (trustedIP != null) {
			return compare(trustedIP.getTrustedIP());
		}
	    return false;
	}
	
	/**
	 * Determine if the provided address is a valid trusted address. 
	 * The comparison accepts 'x' masks or "wild cards" in addresses. 
	 * 
	 * @param address String representation of the IP address to compare.
	 * 
	 * @return True if the provided IP address is trusted.
	 */
	public boolean compare(String address) {
		
		String addressTemplate = this.getTrustedIP();
		
		if (addressTemplate == null || address == null) {
			return false;
		}
		
		// Perfect match!
		if (addressTemplate.equalsIgnoreCase(address)) {
			return true;
		}
		
		boolean isTrusted = false;
		
		// Start determining if this is a wildcard IP address...
		if (addressTemplate.indexOf("x") >= 0) {
			
			StringTokenizer templateST = new StringTokenizer(addressTemplate,".");
			StringTokenizer addressST = new StringTokenizer(address,".");
			
			while (templateST.hasMoreTokens()) {
				
				String templateToken = templateST.nextToken();
				// Parts are paired by position. Extra parts in the address beyond the template's
				// are never looked at.
				String dataToken = addressST.nextToken();
				
				if (templateToken.startsWith("x") || templateToken.equals(dataToken)) {
					isTrusted = true;
				} else {
					isTrusted = false;
					break;
				}
			}
			
		}
		
		log.debug("isTrusted = " + isTrusted);
		
		return isTrusted;
		
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("TrustedIP" + BrivivanProperties.LINEFEED);
		buf.append("         id: \t" + this.id + BrivivanProperties.LINEFEED);
		buf.append("  trustedIP:\t\t" + this.trustedIP + BrivivanProperties.LINEFEED);
		buf.append("description:\t\t" + this.description);
		return buf.toString();
	}

}
