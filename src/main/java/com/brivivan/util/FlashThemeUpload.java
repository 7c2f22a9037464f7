/*
 * Parses XML from a caller-supplied Reader with the Xerces SAX parser and a FlashContentHandler,
 * inserting each template under the given theme name. setReader and setTheme must both be called
 * before flashUpload, which otherwise throws IOException without parsing. SAX and I/O errors
 * during parsing are only logged, so rows inserted before an error stay in place.
 */
package com.brivivan.util;

import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class FlashThemeUpload {
	private static final Logger log = Logger.getLogger(FlashThemeUpload.class);
	
	private Reader reader = null;
	private String theme = null;
	
	public void flashUpload() throws IOException {
        if (isReadReady()) {
            try {
                // The parser is loaded by class name; if it is unavailable a SAXException is
                // thrown, logged below, and nothing is inserted.
                XMLReader xmlReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
                // do not resolve external entities or DTDs
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // This feature name is specific to Xerces; a parser that does not recognise it
                // throws SAXNotRecognizedException, a SAXException, which abandons the upload.
                xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                FlashContentHandler handler = new FlashContentHandler();
                handler.setThemeName(getTheme());
                      
                xmlReader.setContentHandler(handler);
                // The Reader is not closed here; the caller still owns it.
                xmlReader.parse(new InputSource(getReader()));
            } catch (SAXException e) {
                log.error("SAXException occurred: " + e.getMessage());
            } catch (IOException e) {
                log.error("IOException occurred: " + e.getMessage());
            }
        } else {
        	throw new IOException("Unable to read file.");
        }
    }

	private Reader getReader() {
		return reader;
	}

	public void setReader(Reader reader) {
		this.reader = reader;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}
	
	/**
	 * The reader is checked before the theme, so when both are missing only the reader error is
	 * logged.
	 */
	private boolean isReadReady() {
		boolean readReady = true;
		
		if(getReader() == null) {
			readReady = false;
			log.error("Unable to upload. No input reader specified.");
		} else if (getTheme() == null) {
			readReady = false;
			log.error("Unable to upload. No Theme Name specified.");
		}
		
		return readReady;
	}
	
	
}
