/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto.
 */
package com.neuron.app.tonto;

/**
 * A named IR code; getCode gives Pronto hex text such as "0000 006D 0022 0002 0157 00AC ...".
 */
public class CCFIRCode {

	private final String name;
	private final String code;

	public CCFIRCode(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String toString() {
		return name + ": " + code;
	}
}
