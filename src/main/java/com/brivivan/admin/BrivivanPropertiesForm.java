/*
 * A Struts ActionForm that carries data between BrivivanPropertiesAction and the page. The action
 * fills it with the property list, one property or trusted IP, and the trusted IP list. It reads
 * back the property for an update and the trusted IP for a create or update.
 */
package com.brivivan.admin;

import com.brivivan.common.TrustedIP;
import com.brivivan.common.BrivivanProperty;

import java.util.Collection;
import java.util.List;

import org.apache.struts.action.ActionForm;

public class BrivivanPropertiesForm extends ActionForm {

	private String propertyName;
	/**
	 * The single property shown by retrieve and read back by update; null when the requested id
	 * was not found.
	 */
	private BrivivanProperty property;
	/**
	 * Holds the read-only view from BrivivanProperties.getProperties(), so the list cannot be
	 * changed through the form.
	 */
	private Collection<BrivivanProperty> brivivanProperties;

	/**
	 * Set to a new empty TrustedIP for newTrustedIP and loaded for retrieveTrustedIP; the create
	 * and update actions read it.
	 */
	private TrustedIP trustedIP;
	private String trustedIPId;
	private List<TrustedIP> trustedIPList;
	
	public BrivivanPropertiesForm() {
		super();
	}

	public String getPropertyName() {
		return propertyName;
	}
	
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public BrivivanProperty getProperty() {
		return property;
	}

	public void setProperty(BrivivanProperty property) {
		this.property = property;
	}

	public Collection<BrivivanProperty> getBrivivanProperties() {
		return brivivanProperties;
	}

	public void setBrivivanProperties(Collection<BrivivanProperty> brivivanProperties) {
		this.brivivanProperties = brivivanProperties;
	}

	public String getTrustedIPId() {
		return trustedIPId;
	}

	public void setTrustedIPId(String trustedIPId) {
		this.trustedIPId = trustedIPId;
	}
	
	public TrustedIP getTrustedIP() {
		return trustedIP;
	}

	public void setTrustedIP(TrustedIP trustedIP) {
		this.trustedIP = trustedIP;
	}

	public List<TrustedIP> getTrustedIPList() {
		return trustedIPList;
	}

	public void setTrustedIPList(List<TrustedIP> trustedIPList) {
		this.trustedIPList = trustedIPList;
	}

}
