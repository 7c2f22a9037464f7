/*
 * SAX handler that turns each "template" element of an uploaded flash theme document into a
 * FlashTemplate row. startDocument creates the FlashMapDao and endDocument drops it, so insertData
 * depends on the parser calling startDocument first. Each insert takes the element's "name" and
 * "type" attributes plus the theme name, which must be set through setThemeName before parsing.
 */
package com.brivivan.util;

import com.brivivan.common.FlashTemplate;
import com.brivivan.db.sql.FlashMapDao;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * FlashContentHandler used by SAX parser for uploading flash object/theme
 *
 */
public class FlashContentHandler extends DefaultHandler {
	private static final Logger log = Logger.getLogger(FlashContentHandler.class);


	private FlashMapDao dao = null;
	private String themeName = null;
	private StringBuffer textBuffer = null;
	
	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

    /**
     * Inserts a flash template into the database
     * @param attr
     */
    private void insertData(Attributes attr) {
    	log.debug("insertData() - Enter");
        
        if (null!=attr) {
        	FlashTemplate flashTemplate = null;
        	
            try {
            	flashTemplate = new FlashTemplate();
            	
            	for (int i=0; i<attr.getLength(); i++) {
            		String name = attr.getLocalName(i);
            		if("".equals(name)) {
            			name = attr.getQName(i);
            		}
            		
            		// Attribute names match case-insensitively and unknown attributes are ignored;
            		// an absent "name" or "type" leaves that field unset on the template.
            		if("name".equalsIgnoreCase(name)) {
            			flashTemplate.setTemplate(attr.getValue(i));
            		}
            		if("type".equalsIgnoreCase(name)) {
            			flashTemplate.setType(attr.getValue(i));
            		}
            	}
            	flashTemplate.setTheme(getThemeName());
            	dao.insertFlashTemplate(flashTemplate);
                
                log.debug("Row inserted for flash upload");
            } catch (SQLException e) {
                // Only SQLException is caught: it is logged and parsing continues, so one failed
                // row does not stop later templates from being inserted.
                log.error("Unable to insert into database." + e.getMessage());
            }
        }
        
        log.debug("insertData() - Exit");
    }
	
    @Override public void startDocument() throws SAXException {
    	log.debug("startDocument() - Enter");
    	
    	dao = new FlashMapDao();
    	
    	log.debug("startDocument() - Exit");
    }

    @Override public void endDocument() throws SAXException {
		log.debug("endDocument() - Enter");
		
		dao = null;
		
		log.debug("endDocument() - Exit");
    }
    
    /**
     * Parse elements and call insertData when template elements are encountered
     */
    @Override public void startElement(String uri, String name, String qName, Attributes atts) 
    	throws SAXException {       
        if ("".equals(name)) {
        	name = qName;
        }
        
        // The "flash_theme" root needs no work, and any other element name is ignored.
        if ("flash_theme".equalsIgnoreCase(name)) {
        	// Nothing to do
        } else if ("template".equalsIgnoreCase(name)) {
        	insertData(atts);
        }
    }

    @Override public void endElement(String uri, String name, String qName) 
    throws SAXException {
    }

    /**
     * SAX may deliver one run of text in several chunks, so each chunk is appended to a single
     * buffer created on the first call and never reset.
     */
    @Override public void characters(char buf[], int offset, int len) throws SAXException {
        final String inString = new String(buf, offset, len);
        if (null==textBuffer) {
            textBuffer = new StringBuffer(inString);
        } else {
            textBuffer.append(inString);
        }
    }
}
