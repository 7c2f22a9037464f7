package com.brivivan.common;

/**
 * Class to communicate a response to a command.
 * 
 *
 */
public class Response {

	private String address = null;
	private String response = null;
	
	/**
	 * Constructor
	 * Sets the address and response to provided values.
	 * 
	 * @param address Address of the device.
	 * @param response Response to the command.
	 */
	public Response(String address, String response) {
		// Both values pass through the setters, so the response is trimmed here too.
		setAddress( address );
		setResponse( response );
	}
	
	/**
	 * Gets the device address.
	 * 
	 * @return The device address.
	 */
	public String getAddress() {
		return this.address;
	}
	
	/**
	 * Sets the device address.
	 * 
	 * @param data The device address.
	 */
	public void setAddress( String data ) {
		this.address = data;
	}
	
	/**
	 * Gets the response to the device command.
	 * 
	 * @return The response to the device command.
	 */
	public String getResponse() {
		return this.response;
	}
	
	/**
	 * Sets the response to the device command.
	 * Trailing and leading whitespace is removed from response. 
	 * 
	 * @param data The response to the device command.
	 */
	public void setResponse( String data ) {
		// A null response stays null rather than becoming an empty string, so later null checks
		// still see it.
		if (data != null) {
			// Leading and trailing whitespace is dropped, e.g. " OK\r\n" is stored as "OK".
			this.response = data.trim();
		} else {
			this.response = null;
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Null fields print as the text "null".
		return( this.getAddress() + " / " + this.getResponse() );
	}

}
