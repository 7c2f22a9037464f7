/*
 * Holds one theme's settings and works out where its files live. getRealThemeLocation picks a base
 * folder and appends the theme name, and getGraphicsLocation builds on that result. Themes sort by
 * description, both through compareTo and through the compare method of the Comparator interface.
 * Two themes are equal when both their id and their name match. getBlankTheme gives a starting
 * object for a theme that has not been saved yet.
 */
package com.brivivan.view;

import com.brivivan.admin.BrivivanProperties;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * <p>
 * Just a bean with theme information
 * </p>
 * 
 *
 */

public class Theme implements Comparator<Theme>, Comparable<Theme>
	{
	private static final Logger log = Logger.getLogger(Theme.class);
	private int themeId;
	private String name;
	private String description;
	private boolean isVisible;
	private boolean isUserCreated;
	private boolean isDefaultTheme;
	private int defaultView;
	private String defaultViewName;
	private String locationOverride;
	private int uploadKey;
	
	public Theme () 
		{
		super ();
		}
	
	/**
	 * Copies each of the ten instance fields through the matching getter and setter. Because
	 * locationOverride passes through getLocationOverride, a stored text "null" (in any case)
	 * becomes a real null in the copy.
	 */
	public Theme ( Theme source )
		{
		setThemeId ( source.getThemeId()) ;
		setName ( source.getName ( ) );
		setDescription ( source.getDescription ( ) );
		setVisible ( source.isVisible ( ) );
		setUserCreated ( source.isUserCreated ( ) );
		setDefaultTheme ( source.isDefaultTheme ( ) );
		setDefaultView ( source.getDefaultView ( ) );
		setDefaultViewName ( source.getDefaultViewName ( ) );
		setLocationOverride ( source.getLocationOverride ( ) );
		setUploadKey ( source.getUploadKey ( ) );
		}
	
	/**
	 * Blank template - Id is -1 so it is clear this shouldn't be hit
	 * 
	 * @return a blank theme object for adding a new theme
	 */
	public static Theme getBlankTheme ( )
		{
		// The theme id and the default view are both -1, so neither points at a stored record.
		// locationOverride stays null and uploadKey stays 0, which means getRealThemeLocation
		// falls back to the user-theme folder because user-created is set to true.
		Theme theme = new Theme ( );
		theme.setThemeId ( -1 );
		theme.setDefaultTheme ( false );
		theme.setDefaultView ( -1 );
		theme.setDefaultViewName ( "" );
		theme.setDescription ( "New Theme" );
		theme.setName ( "New Theme" );
		theme.setUserCreated ( true );
		theme.setVisible ( true );
		return theme;
		}
	
	/*
	 * Getters & Setters
	 */
	public int getThemeId ( )
		{
		return themeId;
		}
	
	public void setThemeId ( int themeId )
		{
		this.themeId = themeId;
		}
	
	public String getName ( )
		{
		return name;
		}
	
	public void setName ( String name )
		{
		this.name = name;
		}
	
	public String getDescription ( )
		{
		return description;
		}
	
	public void setDescription ( String description )
		{
		this.description = description;
		}
	
	public boolean isVisible ( )
		{
		return isVisible;
		}
	
	public void setVisible ( boolean isVisible )
		{
		this.isVisible = isVisible;
		}
	
	public boolean isUserCreated ( )
		{
		return isUserCreated;
		}
	
	public void setUserCreated ( boolean isUserCreated )
		{
		this.isUserCreated = isUserCreated;
		}
	
	public boolean isDefaultTheme ( )
		{
		return isDefaultTheme;
		}
	
	public void setDefaultTheme ( boolean isDefaultTheme )
		{
		this.isDefaultTheme = isDefaultTheme;
		}
	
	public int getDefaultView ( )
		{
		return defaultView;
		}
	
	public void setDefaultView ( int defaultView )
		{
		this.defaultView = defaultView;
		}
	
	public String getDefaultViewName ( )
		{
		return defaultViewName;
		}
	
	public void setDefaultViewName ( String defaultViewName )
		{
		this.defaultViewName = defaultViewName;
		}
	
	public String getLocationOverride ( )
		{
		// The text "null" is treated as no override whatever its case, so "NULL" or "Null" also
		// returns null.
		if ( this.locationOverride == null || "null".equalsIgnoreCase(this.locationOverride) )
			{
			return null;
			}
		return this.locationOverride;
		}
	
	public void setLocationOverride ( String locationOverride )
		{
		this.locationOverride = locationOverride;
		}
	
	public int getUploadKey()
		{
		return uploadKey;
		}

	public void setUploadKey(int uploadKey)
		{
		this.uploadKey = uploadKey;
		}
	
	public String getRealThemeLocation ( )
		{
		String real = null;
		// An override wins only when it is non-empty. For example, with override "/themes/x/" and
		// name "dark" the result is "/themes/x/dark". No separator is added between the parts, so
		// the base value must end with one. Without an override, the base is the user or built-in
		// theme folder, chosen by isUserCreated.
		if ( getLocationOverride() != null && getLocationOverride().length ( ) > 0 )
			{
			real = getLocationOverride() + getName( );
			} else
			{
			if ( isUserCreated ( ) )
				{
				real = BrivivanProperties.THEME_USER_DEFAULT_LOC + getName ( );
				} else
				{
				real = BrivivanProperties.THEME_DEFAULT_LOC + getName ( );
				}
			}
		return real;
		}
	
	public String getGraphicsLocation ( )
		{
		log.debug( "graphics loc: " + getRealThemeLocation() + BrivivanProperties.THEME_GRAPHICS);
		// Appends the graphics subpath to the resolved theme folder, so it changes whenever the
		// override, the user-created flag or the name changes.
		return getRealThemeLocation ( ) + BrivivanProperties.THEME_GRAPHICS;
		}
	
	/**
	 * Default compare method - simply tests descriptions
	 */
	public int compare ( Theme t1, Theme t2 )
		{
		// The receiving object plays no part here; only the two arguments' descriptions are
		// compared, in natural String order.
		return t1.getDescription ( ).compareTo ( t2.getDescription ( ) );
		}
	
	/**
	 * Default compareTo method - test descriptions
	 */
	public int compareTo ( Theme o )
		{
		String description = getDescription ( );
		// Only this object's own null description is replaced by the empty string before the
		// comparison.
		if ( description == null )
			{
			description = "";
			}
		return description.compareTo ( o.getDescription ( ) );
		}
	
	/**
	 * Equality test - same ID & name
	 */
	public boolean equals ( Object o )
		{
		if ( o == null )
			{
			return false;
			}
		
		if ( ! ( o instanceof Theme ) )
			{
			return false;
			}
		
		Theme t = ( Theme ) o;
		// The id and the name must both match. For example, id 4 "dark" and id 4 "Dark" are not
		// equal, because String.equals is case-sensitive.
		if ( getThemeId ( ) == t.getThemeId ( ) && getName ( ).equals ( t.getName ( ) ) )
			{
			return true;
			} else
			{
			return false;
			}
		}
	
	
	public String toString ( )
		{
		StringBuffer sb = new StringBuffer ( );
		
		sb.append ( "Theme:").append(BrivivanProperties.LINEFEED);
		sb.append ( "              id: ").append(this.getThemeId()).append(BrivivanProperties.LINEFEED);
		sb.append ( "            name: ").append(this.getName()).append(BrivivanProperties.LINEFEED);
		sb.append ( "     description: ").append(this.getDescription()).append(BrivivanProperties.LINEFEED);
		sb.append ( "       isVisible: ").append(this.isVisible()).append(BrivivanProperties.LINEFEED);
		sb.append ( "   isUserCreated: ").append(this.isUserCreated()).append(BrivivanProperties.LINEFEED);
		sb.append ( "  isDefaultTheme: ").append(this.isDefaultTheme()).append(BrivivanProperties.LINEFEED);
		sb.append ( "     defaultView: ").append(this.getDefaultView()).append(BrivivanProperties.LINEFEED);
		sb.append("locationOverride: ").append(this.getLocationOverride());
		
		return sb.toString();
		}
	}
