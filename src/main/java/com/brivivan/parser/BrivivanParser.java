/*
 * Defines how a parser receives an uploaded file, hardware device id and theme, then parses it.
 */
package com.brivivan.parser;

import java.io.File;
import java.io.FileNotFoundException;

public interface BrivivanParser {
	
	public void setFileInput(File file, String uploadFileName, String hardwareDeviceIdValue, String themeValue) throws FileNotFoundException;
	
	public void parse();
}
