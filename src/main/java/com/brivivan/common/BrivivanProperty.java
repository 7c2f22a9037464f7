/*
 * Holds one named setting with its value and description, and keeps password values encrypted. A
 * property counts as a password when its lowercased name contains "password". For those
 * properties, encryptPropertyValue adds PREFIX to the value and encrypts it, and
 * getPropertyValueUnencrypted decrypts the value and strips PREFIX. setPropertyValue stores its
 * argument as given, so callers wanting encryption must use encryptPropertyValue, and the name
 * must already be set or no encryption happens.
 */
package com.brivivan.common;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.util.StringEncryption;

import java.io.Serializable;

/**
 * Brivivan Properties class. Represents a single named brivivan property.
 * Password properties are stored encrypted.
 */
public class BrivivanProperty implements Serializable, Comparable<BrivivanProperty> {

    private String propertyName;

    private String propertyValue;
    
    private String description;

    private static final String PSWD = "password";
    private static final String PREFIX = "X^ENC";
    
    public BrivivanProperty() {
        return;
    }

    /*
        Getters/Setters
     */
    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    /**
     * Returns the stored value unchanged for non-password properties. It does the same for
     * password values whose decryption does not begin with PREFIX.
     */
    public String getPropertyValueUnencrypted() {
        return checkProperty(this.propertyValue);
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
    
    public void encryptPropertyValue(String propertyValue) {
        this.propertyValue = validateProperty(propertyValue);
    }

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
   
    /*
        Private Methods
     */
    private String checkProperty(String value) {
        /*
            check for encryption
         */
        if (value != null && this.getPropertyName() != null && isPasswordProperty()) {
            String sDecode = StringEncryption.decrypt(value);
            if (sDecode.startsWith(PREFIX)) {
                value = sDecode.substring(PREFIX.length());
            }
        }

        return value;
    }

    private boolean isPasswordProperty() {
         if (this.getPropertyName().toLowerCase().indexOf(PSWD) >= 0){
             return true;
         }
         return false;
    }

    private String validateProperty(String value) {

        // Encrypts only when checkProperty hands the value back unchanged, that is, when it did
        // not already decrypt to a PREFIX-marked string. A value that has already passed through
        // here is therefore not encrypted a second time.
        if (value != null && this.getPropertyName() != null && isPasswordProperty()) {
            String sTestDecode = checkProperty(value);
            if (value.equals(sTestDecode)) {
                value = StringEncryption.encrypt(PREFIX + value);
            }
        }
        return value;
    }

	@Override
	public int compareTo(BrivivanProperty brivivanProperty) {
		// Orders by propertyName using case-sensitive String ordering.
		return (this.getPropertyName().compareTo(brivivanProperty.getPropertyName()));
	}
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("BrivivanProperty:"  + BrivivanProperties.LINEFEED)
		.append("    propertyName: \t\t "  + propertyName + BrivivanProperties.LINEFEED)
		.append("   propertyValue:\t\t " + propertyValue + BrivivanProperties.LINEFEED)
		.append("     description:\t\t " + description);
		return buff.toString();
	}

}
