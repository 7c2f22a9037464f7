/*
 * Builds an HTML text input whose name addresses a mapped form property as mapName(key), with the
 * key and value escaped for an attribute. Decorators return it as a cell value: toString gives the
 * markup, and compareTo orders cells by the wrapped value.
 */
package com.brivivan.admin.displaytag;

/**
 * MappedPropertyTextInput
 * 
 * This class supports the decorator table functionality for rendering elements and comparing them.
 *
 */
public class MappedPropertyTextInput implements Comparable {
	private String mapName;
	private Object key;
	private Comparable value;
	private int fieldSize;
	
	MappedPropertyTextInput(String mapName, Object key, Comparable value) {
		this(mapName, key, value, 0);
	}
	
	MappedPropertyTextInput(String mapName, Object key, Comparable value, int fieldSize) {
		this.mapName = mapName;
		this.key = key;
		this.value = value;
		this.fieldSize = fieldSize;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer theInput = new StringBuffer();
		theInput.append("<input type=\"text\" name=\"");
		theInput.append(mapName);
		theInput.append('(');
		theInput.append(escapeAttribute(String.valueOf(key)));
		theInput.append(")\" value=\"");
		theInput.append(escapeAttribute(String.valueOf(value)));
		// A size of zero or less leaves out the size attribute. For example, key 7, value 3 and
		// size 6 give <input type="text" name="commandsDisplayOrder(7)" value="3" size="6"/>.
		if (fieldSize > 0) {
			theInput.append("\" size=\"");
			theInput.append(fieldSize);
		}
		theInput.append("\"/>");
		
		return theInput.toString();
	}

	public int compareTo(Object obj) {
		// Both values must be comparable with each other, such as two Integers; mixed types make
		// the cast or the comparison throw.
		return value.compareTo(((MappedPropertyTextInput)obj).value);
	}

	/**
	 * Replaces the five characters that could close the attribute or start markup; for example,
	 * a"b becomes a&quot;b.
	 */
	private static String escapeAttribute(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
