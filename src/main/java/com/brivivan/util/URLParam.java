package com.brivivan.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A name/value pair of a URL query.
 */
public class URLParam {
	private String name;
	private String value;

	public URLParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the parameters URL-encoded as name=value pairs joined by '&amp;'
	 */
	public static String convertList(List<URLParam> params) {
		// An empty list gives an empty string.
		StringBuilder query = new StringBuilder();
		try {
			for (URLParam param : params) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Name and value are both form-encoded, so a space becomes '+' and '&' becomes
				// %26. A null name or value throws NullPointerException.
				query.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
						.append(URLEncoder.encode(param.value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
