package com.brivivan.view;

import com.brivivan.admin.BrivivanProperties;

import java.io.File;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * <p>
 * Logic for determining correct templates to return 
 * </p>
 * 
 *
 */

public class TemplateManager
	{
	private static final Logger log = Logger.getLogger(TemplateManager.class);
	private static ResourceBundle srbMessages =  ResourceBundle.getBundle("templateManagerMessages");
	public static final int MAIN = 0;
	public static final int VIEW = 1;
	public static final int VIEW_NAV = 2;
	public static final int DISPLAY_CONTROL = 3;
	
	
	/**
	 *  Returns "current template" - either a full path of a preset velocity template
	 *  that can be used directly or a path (relative to the velocity loader path)
	 *  that needs to be evaluated.
	 *  
	 * @param theme The theme we are using
	 * @param templateName The template we are looking to use in conjunction with the theme
	 * @param templateType MAIN, VIEW, VIEW_NAV, or DISPLAY_CONTROL
	 * @return The path to the template we are using. Note that this is a path
	 * that can be used with Velocity to retrieve the actual template.
	 * @throws ParseErrorException
	 * @throws ResourceNotFoundException
	 * @throws Exception
	 */
	public String getTemplate ( Theme theme, String templateName, int templateType ) throws ParseErrorException, ResourceNotFoundException, Exception 
		{
		log.debug ( "getTemplate() - Enter" );
		
		// build template name, including either full or relative path
		StringBuilder sb = new StringBuilder ( );
		String themeName = theme.getName ( );
		log.debug ( "themeName = " + themeName );
		log.debug ( "templateName = " + templateName );
		// A null name is treated as empty, so the composed path ends at the type's directory and
		// the default template then takes over.
		if ( templateName == null )
			{
			templateName = "";
			}
		Template t = null;
		String defaultTemplate = null;
		
		// For a user-created theme the path becomes separator + CUSTOM_THEMES + themeName;
		// otherwise it is separator + themeName.
		sb.append(File.separator);
		if ( theme.isUserCreated() )
			{
			sb.append(BrivivanProperties.CUSTOM_THEMES);
			}
		sb.append(themeName);
		switch ( templateType )
			{
			case MAIN:
				sb.append(File.separator);
				// Only MAIN prefixes CATALINA_HOME to the default path; the other defaults stay
				// relative to the Velocity loader path.
				defaultTemplate = BrivivanProperties.CATALINA_HOME + sb.toString() + "main.vm";
				break;
			case VIEW:
				sb.append(BrivivanProperties.THEME_DIR_VIEW);
				defaultTemplate = sb.toString() + themeName + "_view.vm"; 
				break;
			case VIEW_NAV:
				sb.append(BrivivanProperties.THEME_DIR_VIEWNAV);
				defaultTemplate = sb.toString() + themeName + "_viewnav.vm";
				break;
			case DISPLAY_CONTROL:
				sb.append(BrivivanProperties.THEME_DIR_DISPLAYCONTROL);
				defaultTemplate = sb.toString() + themeName + "_display.vm";
				break;
			}
		sb.append(templateName);

		// if it has a separator, it is a specific template name (not a general name - i.e., "xxx.vm"),
		// so it probably will work; if it doesn't try to find something to use...
		if ( templateName.indexOf ( File.separator ) >= 0 )
			{
			log.debug("sending " + templateName + "...");
			t = getTemplateFromPath ( templateName );
			} else
			{
			String fullPath = sb.toString();
			log.debug ( "sending composed template string " + fullPath);
			t = getTemplateFromPath ( fullPath );
			} 
		
		if ( t == null )
			{
			log.debug ( "Unable to find template; trying default - " + defaultTemplate );
			t = getTemplateFromPath ( defaultTemplate );
			if ( t == null ) 
				{	
				log.error ( "Unable to find defaultTemplate" );
				// The message reports the composed path, even when the lookup that failed used a
				// templateName given with its own path.
				throw new ResourceNotFoundException ( "Unable to find template: " + sb.toString ( ) );
				}
			}
		
		log.debug ( "final template name = " + t.getName ( ) );
		log.debug ( "getTemplate() - Exit" );
		// The name is returned rather than the Template, so the caller loads the template again by
		// name.
		return t.getName ( );
		}
	
	private Template getTemplateFromPath ( String templatePath ) 
		{
		Template t = null;

		try
			{
			// Any loading or parse error is logged and turned into null, so the caller falls back
			// to the default.
			t = Velocity.getTemplate ( templatePath );
			} catch ( Exception e )
			{
			log.error ( "private getTemplateFromPath() - " + e.getMessage ( ) );
			}
		
		return t;
		}

	/**
	 * Returns the XML view template, which is the same for every theme.
	 * 
	 * @return The XML view template
	 * @throws ParseErrorException
	 * @throws ResourceNotFoundException
	 * @throws Exception
	 */
	public static Template getXMLTemplate ( ) throws ParseErrorException, ResourceNotFoundException, Exception
		{
		log.debug("getXMLTemplate() - Enter");
		Template t = Velocity.getTemplate ( File.separator + "xml_view.vm" );
		log.debug("getXMLTemplate() - Exit" );
		return t;
		}
	
	/**
	 * Returns the error template
	 * 
	 * @return the error template, or null if it could not be loaded
	 */
	public static Template getErrorTemplate ( )
		{
		log.debug("getErrorTemplate() - Enter");
		Template t = null;
		try
			{
			// Returns null on failure instead of throwing, so this can be called while an error is
			// already being handled.
			t = Velocity.getTemplate ( File.separator + "errors.vm" );
			} catch ( Exception ee )
			{
			String message = "VelocityPresentationServlet: problem encountered with error template " + ee.getMessage ( );
			log.error ( message );
			}
		log.debug("getErrorTemplate() - Exit");
		return t;
		}
	}
