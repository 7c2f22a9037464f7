/*
 * Builds an HTML text input whose name addresses an indexed list property as
 * listName[index].fieldName, with the value escaped for an attribute. OrderInputField fixes the
 * size at six for sort orders. toString gives the markup, and compareTo orders cells by the
 * wrapped value.
 */
package com.brivivan.admin.displaytag;

/**
 * TextInputField
 * 
 * This class supports the decorator table functionality for rendering elements and comparing them.
 *
 */
public class TextInputField implements Comparable {
	private String listName;
	private String fieldName;
	private int index;
	private Comparable value;
	private int fieldSize;
	
	TextInputField(String listName, String fieldName, int index, Comparable value) {
		this(listName, fieldName, index, value, 0);
	}
	
	TextInputField(String listName, String fieldName, int index, Comparable value, int fieldSize) {
		this.listName = listName;
		this.fieldName = fieldName;
		this.index = index;
		this.value = value;
		this.fieldSize = fieldSize;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer theInput = new StringBuffer();
		theInput.append("<input type=\"text\" name=\"");
		theInput.append(listName);
		theInput.append('[');
		theInput.append(index);
		theInput.append("].");
		theInput.append(fieldName);
		theInput.append("\" value=\"");
		theInput.append(escapeAttribute(String.valueOf(value)));
		// For example, list commandList, index 2, field sortOrder, value 5 and size 6 give <input
		// type="text" name="commandList[2].sortOrder" value="5" size="6"/>. A size of zero or less
		// drops the size attribute.
		if (fieldSize > 0) {
			theInput.append("\" size=\"");
			theInput.append(fieldSize);
		}
		theInput.append("\"/>");
		
		return theInput.toString();
	}

	public int compareTo(Object obj) {
		return value.compareTo(((TextInputField)obj).value);
	}

	/**
	 * Replaces &, <, >, " and ' with entities so the value cannot end the attribute early; other
	 * characters pass through unchanged.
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
