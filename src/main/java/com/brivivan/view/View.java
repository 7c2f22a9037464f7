/*
 * Holds one view's settings and the display objects shown in it. getDisplayObjects loads those
 * objects from ServerDbUtil on first use and sorts them by display order. getDisplayControls and
 * getDisplayNavigators then split a list of them into the objects bound to a control and the
 * objects that link to another view. Views order among themselves by name.
 */
package com.brivivan.view;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.server.ServerDbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class View implements Comparable<View>
	{
	private static final Logger log = Logger.getLogger ( View.class );
	
	private int id;
	private String name;
	private String description;
	private String viewTemplate;
	private String flashTemplate;
	private String theme;
	private int refreshRate; 
	private int fireControlId; 
	private int uploadKey;
	/**
	 * Stays null until the first getDisplayObjects call or until setDisplayObjects is called. A
	 * list given to setDisplayObjects is kept as it is and is not sorted.
	 */
	private List<DisplayObject> displayObjects;	// children to display

	public View ()
		{
		super ( );
		}

	public int getId ( )
		{
		return id;
		}

	public void setId ( int id )
		{
		this.id = id;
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

	public String getViewTemplate ( )
		{
		return viewTemplate;
		}

	public void setViewTemplate ( String viewTemplate )
		{
		this.viewTemplate = viewTemplate;
		}

	public String getFlashTemplate ( )
		{
		return flashTemplate;
		}

	public void setFlashTemplate ( String flashTemplate )
		{
		this.flashTemplate = flashTemplate;
		}

	public String getTheme ( )
		{
		return theme;
		}

	public void setTheme ( String theme )
		{
		this.theme = theme;
		}

	public String getThemeDescription ( )
		{
		// The theme is stored only as a string, and its description is looked up from that string
		// on every call.
		return BrivivanProperties.lookupThemeDescription ( getTheme ( ) );
		}
	
	public int getRefreshRate ( )
		{
		return refreshRate;
		}

	public void setRefreshRate ( int refreshRate )
		{
		this.refreshRate = refreshRate;
		}
	
	public int getFireControlId ( )
		{
		return fireControlId;
		}

	public void setFireControlId ( int fireControlId )
		{
		this.fireControlId = fireControlId;
		}
	
	public int getUploadKey()
		{
		return uploadKey;
		}

	public void setUploadKey(int uploadKey)
		{
		this.uploadKey = uploadKey;
		}

	public List<DisplayObject> getDisplayObjects ( )
		{
		log.debug("getDisplayObjects() - Enter");
		// load from the database on first access and sort by display order
		if ( displayObjects == null )
			{
			// The lookup uses the current id, so setId should be called before the first access.
			// If the load returns null, the field stays null and the next call tries the database
			// again. The sort uses DisplayObject.compareTo, so display orders 3, 1, 2 come out as
			// 1, 2, 3.
			displayObjects = ServerDbUtil.getViewDisplayObjects ( getId ( ) );
			if ( displayObjects != null )
				{
				Collections.sort ( displayObjects );
				}
			}
		log.debug("displayObjects size = " + ( displayObjects == null ? 0 : displayObjects.size() ) );
		log.debug("getDisplayObjects() - Exit");
		return displayObjects;
		}

	public void setDisplayObjects ( List<DisplayObject> displayObjects )
		{
		log.debug("setDisplayObjects() - Enter");
		this.displayObjects = displayObjects;
		log.debug("setDisplayObject() - Exit");
		}
	
	/**
	 * Filters the list passed in, not the field; callers usually pass the result of
	 * getDisplayObjects. The input order is kept. An object with both ids above 0 shows up here
	 * and in getDisplayNavigators, and one with neither id set shows up in neither.
	 */
	public synchronized List<DisplayObject> getDisplayControls ( List<DisplayObject> displayObjects )
		{
		log.debug("getDisplayControls - Enter");
		List<DisplayObject> controls = new ArrayList<DisplayObject>( );
		// keep only the objects bound to a control
		Iterator<DisplayObject> iter = displayObjects.iterator();
		while (iter.hasNext())
			{
			DisplayObject currentObject = iter.next();
			if (currentObject.getControlId() > 0)
				{
				controls.add(currentObject);
				}
			}
		log.debug("getDisplayControls - Exit");
		return controls;
		}

	public synchronized List<DisplayObject> getDisplayNavigators ( List<DisplayObject> displayObjects )
		{
		log.debug("getDisplayNavigators - Enter");
		List<DisplayObject> navigators = new ArrayList<DisplayObject>( );
		// keep only the objects linking to another view
		Iterator<DisplayObject> iter = displayObjects.iterator();
		while (iter.hasNext())
			{
			DisplayObject currentObject = iter.next();
			if (currentObject.getViewId() > 0)
				{
				navigators.add(currentObject);
				}
			}
		log.debug("getDisplayNavigators - Exit");
		return navigators;
		}

	/**
	 * Orders by name with the plain String comparison. For example, a null name against "Alpha"
	 * compares "" with "Alpha" and gives a negative result.
	 */
	public int compareTo ( View v )
		{
		String tmpName = this.getName ( );
		String otherName = v.getName ( );
		// A null name on either side counts as empty.
		return (tmpName == null ? "" : tmpName).compareTo ( otherName == null ? "" : otherName );
		}

	public String toString ( )
		{
		StringBuffer sb = new StringBuffer ( );
		
		sb.append ( "View:").append(BrivivanProperties.LINEFEED);
		sb.append ( "              id: ").append(this.getId()).append(BrivivanProperties.LINEFEED);
		sb.append ( "            name: ").append(this.getName()).append(BrivivanProperties.LINEFEED);
		sb.append ( "        template: ").append(this.getViewTemplate()).append(BrivivanProperties.LINEFEED);
		sb.append ( "           theme: ").append(this.getTheme());
		
		return sb.toString();
		}
	}
