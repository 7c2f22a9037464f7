package com.brivivan.common;

import com.brivivan.admin.BrivivanProperties;

/**
 * Class representing a response mask.
 * 
 *
 */
public class ResponseMask implements Comparable<ResponseMask> {
	
	private Integer responseId = null;
	private String responseKey = null;
	private String mask = null;
	
	/**
	 * Returns the Response Mask Id.
	 * 
	 * @return the Response Mask Id
	 */
	public Integer getResponseId() {
		return responseId;
	}
	
	/**
	 * Set the Response Mask Id.
	 * 
	 * @param responseId The Response Mask Id.
	 */
	public void setResponseId(Integer responseId) {
		this.responseId = responseId;
	}
	
	/**
	 * Returns the response key.
	 * 
	 * @return The response key.
	 */
	public String getResponseKey() {
		return responseKey;
	}
	
	/**
	 * Set the response key.
	 * 
	 * @param responseKey The response key.
	 */
	public void setResponseKey(String responseKey) {
		this.responseKey = responseKey;
	}
	
	/**
	 * Gets the response mask.
	 * 
	 * @return The response mask.
	 */
	public String getMask() {
		return mask;
	}
	
	/**
	 * Sets the response mask.
	 * 
	 * @param mask The response mask.
	 */
	public void setMask(String mask) {
		this.mask = mask;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(ResponseMask data) {
		// A null key on either side sorts as the empty string, so it comes before every non-empty
		// key.
		String thisKey = this.getResponseKey();
		String dataKey = data.getResponseKey();
		if (thisKey == null) {
			thisKey = "";
		}
		if (dataKey == null) {
			dataKey = "";
		}
		// Ordering is by response key alone; id and mask do not take part in the comparison.
		return thisKey.compareTo(dataKey);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The output spans several lines joined by BrivivanProperties.LINEFEED, with no separator
		// after the mask.
		StringBuffer buf = new StringBuffer();
		buf.append("View:" + BrivivanProperties.LINEFEED);
		buf.append("              id: " + getResponseId() + BrivivanProperties.LINEFEED);
		buf.append("    response key: " + getResponseKey() + BrivivanProperties.LINEFEED);
		buf.append("            mask: " + getMask());
		return buf.toString();
	}

}
