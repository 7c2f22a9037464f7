/*
 * Filename filter that accepts names ending with the given suffix, or every name when the suffix
 * is null; getCustomGraphics passes it to File.list.
 */
package com.brivivan.util;

import java.io.File;
import java.io.FilenameFilter;

public class FilterGraphics implements FilenameFilter {
	private String filter = null;
	
	public FilterGraphics(String filter) {
		this.filter = filter;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		boolean accept = false;
		
		if(filter != null) {
			if(name.endsWith(filter)) {
				accept = true;
			}
		} else {
			accept = true;
		}
		
		return accept;
	}
}
