package com.brivivan.common;

import java.util.Comparator;
import java.util.Objects;

/**
 * FlashTemplate - template for flash widget
 * 
 * Future: This is a preliminary template. This will need detailed discernment
 *  performed on it when it relates to how we provide our widgets to our users
 *  as templates and how it fully supports level of effort for a set of skins.
 */
public class FlashTemplate implements Comparator, Comparable<FlashTemplate> {

	private int flashId;

	private String theme = null;
	
	private String type = null; //or skin type
	
	private String template = null;
	
	public FlashTemplate() {
		// Type is not set by these constructors and stays null.
		this(0, null, null);
	}
	
	public FlashTemplate(int id, String theme, String template) {
		this.setFlashId(id);
		this.setTemplate(template);
		this.setTheme(theme);
	}

	/**
	 * Create a copy of the the supplied template/skin.
	 * @param template
	 */
	public FlashTemplate (FlashTemplate template) {
		this.setFlashId(template.getFlashId());
		this.setTemplate(template.getTemplate());
		this.setTheme(template.getTheme());
		this.setType(template.getType());
	}
	
	/**
	 * @return the id for this object
	 */
	public int getFlashId() {
		return flashId;
	}

	/**
	 * @param flashId
	 *            the id to set
	 */
	public void setFlashId(int flashId) {
		this.flashId = flashId;
	}

	/**
	 * @return the theme
	 */
	public String getTheme() {
		return theme;
	}

	/**
	 * @param theme
	 *            the theme to set
	 */
	public void setTheme(String theme) {
		this.theme = theme;
	}

	/**
	 * @return String value template
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * @return String value template type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Template type, NAV, LOCATION, MEDIA, ROOM/DEVICE
	 * @param type 
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * @param template
	 *            the template to set
	 */
	public void setTemplate(String template) {
		this.template = template;
	}
	
	/**
	 * String comparison on the contents of the template.
	 */
	public int compare(Object o1, Object o2) {
		// Throws when either template is null, unlike compareTo, which treats a null as "".
		return ((FlashTemplate) o1).getTemplate().compareTo(
				((FlashTemplate) o2).getTemplate());
	}

	public int compareTo(FlashTemplate temp) {
		String templ = this.getTemplate();
		String templ2 = temp.getTemplate();
		if (templ == null)
			templ = "";
		if (templ2 == null)
			templ2 = "";
		return templ.compareTo(templ2);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FlashTemplate)) return false;
		FlashTemplate t = ((FlashTemplate)o);
		// A null theme, type or template equals only null. hashCode is not overridden,
		// so hash collections do not honour this equality.
		if (this.getFlashId() == t.getFlashId()
				&& Objects.equals(this.getTheme(), t.getTheme())
				&& Objects.equals(this.getType(), t.getType())
				&& Objects.equals(this.getTemplate(), t.getTemplate())) {
			return true;
		}
		return false;
	}


	@Override
	public java.lang.String toString() {
		StringBuilder str = new StringBuilder();
		str.append("id = ").append(this.getFlashId());
		str.append(" / theme = ").append(this.getTheme());
		str.append(" / ").append(this.getTemplate());
		return str.toString();
	}
}
