package com.brivivan.view;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.state.ControlState;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * <p>
 * The DisplayObject is positioned within a View and represents either a Control (if the controlId attribute is populated)
 * or a link to another View (if the viewId attribute is populated).
 * </p>
 * <p>
 * Each DisplayObject has its own template and a designer-assigned display order.
 * </p>
 * 
 *
 */

public class DisplayObject implements Comparable<DisplayObject>
	{
	private static final Logger log = Logger.getLogger ( DisplayObject.class );
	protected static ResourceBundle srbMessages =  ResourceBundle.getBundle("displayObjectMessages");
	
	private int id;
	private String name;
	private int inView;
	private String inViewName;
	private int displayOrder;
	private String displayTemplate;
	private String flashTemplate;
	private String graphic;
	private int viewId = 0;
	private String viewName;
	private int controlId = 0;
	private String controlName;
	private int fireControlId = 0;
	private String fireControlName;
	private int uploadKey;
	
	public DisplayObject ( )
		{
		super ( );
		}
	
	/**
	 * Copy a DisplayObject from another object. This is important when dealing with
	 * inherited objects.
	 * 
	 * @param source the DisplayObject we are cloning/copying from
	 */
	public DisplayObject ( DisplayObject source )
		{
		log.debug ( "DisplayObject() - Enter" );
		// A null source throws NullPointerException here, before any field is set.
		setId ( source.getId ( ) );
		setName ( source.getName ( ) );
		setDisplayTemplate ( source.getDisplayTemplate ( ) );
		setFlashTemplate ( source.getFlashTemplate ( ) );
		setDisplayOrder ( source.getDisplayOrder ( ) );
		setInView ( source.getInView ( ) );
		setInViewName ( source.getInViewName ( ) );
		setViewId ( source.getViewId ( ) );
		setControlId ( source.getControlId ( ) );
		setControlName ( source.getControlName ( ) );
		setGraphic ( source.getGraphic ( ) );
		setViewName ( source.getViewName ( ) );
		setFireControlId ( source.getFireControlId ( ) );
		setFireControlName ( source.getFireControlName ( ) );
		setUploadKey ( source.getUploadKey ( ) );
		log.debug ( "DisplayObject() - Exit" );
		}
	
	/*
	 * Getters & Setters
	 */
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
		// An invalid name is logged and ignored rather than thrown, so the previous name stays,
		// which is null on a fresh object.
		if ( name == null || name.trim ( ).length ( ) < 1 )
			{
			String message = srbMessages.getString ( "DisplayObjectNameCannotBeNullOrEmpty" ) ;
	        log.error ( message );
			} else
			{
			this.name = name;
			}
		}
	
	public int getDisplayOrder ( )
		{
		return displayOrder;
		}
	
	public void setDisplayOrder ( int displayOrder )
		{
		// Zero is accepted even though the message says greater than zero; only negative values
		// are rejected and leave the old order in place.
		if ( displayOrder < 0 )
			{
			String message = srbMessages.getString ( "DisplayOrderMustBeGreaterThanZero" ) ;
	        log.error ( message );
			} else
			{
			this.displayOrder = displayOrder;
			}
		}
	
	public String getDisplayTemplate ( )
		{
		return displayTemplate;
		}
	
	public void setDisplayTemplate ( String displayTemplate )
		{
		this.displayTemplate = displayTemplate;
		}
	
	public String getFlashTemplate ( )
		{
		// Callers always get a string here, never null, so a template can test for emptiness
		// without a null check.
		if ( flashTemplate == null )
			{
			return "";
			}
		return flashTemplate;
		}
	
	public void setFlashTemplate ( String flashTemplate )
		{
		this.flashTemplate = flashTemplate;
		}
	
	public String getGraphic ( )
		{
		return graphic;
		}
	
	public void setGraphic ( String graphic )
		{
		this.graphic = graphic;
		}
	
	public int getInView ( )
		{
		return inView;
		}
	
	public void setInView ( int inView )
		{
		this.inView = inView;
		}
	
	public String getInViewName ( )
		{
		return inViewName;
		}
	
	public void setInViewName ( String value )
		{
		// Null becomes an empty string so the view name never reads as null once set.
		this.inViewName = value == null ? "" : value;
		}
	
	public void setControlId ( int controlId )
		{
		this.controlId = controlId;
		}

	public int getControlId ( )
		{
		return controlId;
		}
	
	public void setControlName ( String controlName )
		{
		this.controlName = controlName;
		}

	public String getControlName ( )
		{
		return controlName;
		}

	public int getViewId ( )
		{
		return viewId;
		}

	public void setViewId ( int viewId )
		{
		this.viewId = viewId;
		}
	
	public String getViewName ( )
		{
		return viewName;
		}
	
	public void setViewName ( String value )
		{
		this.viewName = value == null ? "" : value;
		}

	public int getFireControlId ( )
		{
		return fireControlId;
		}

	public void setFireControlId ( int fireControlId )
		{
		this.fireControlId = fireControlId;
		}
	
	public String getFireControlName ( )
		{
		return fireControlName;
		}
	
	public void setFireControlName ( String fireControlName )
		{
		this.fireControlName = fireControlName;
		}
	
	public int getUploadKey ( )
		{
		return uploadKey;
		}

	public void setUploadKey ( int uploadKey )
		{
		this.uploadKey = uploadKey;
		}
	
	/**
	 * For subclasses implementing the State pattern (ala ControlObject) this returns
	 * the graphic that represents the current state. It will also work correctly for
	 * non-state controls as well. 
	 * 
	 * @return the current graphic or "unknown" if no graphic is found
	 */
	public String getDisplayState ( )
		{
		String graphicState = "unknown";
		// A positive viewId marks a link to another view and takes priority over any controlId.
		if ( getViewId ( ) > 0 )
			{
			// this is a NavigationObject, so the graphic is already set
			if ( getGraphic ( ) != null )
				{
				graphicState = getGraphic ( );
				}
			} else
			{
			// this is a ControlObject
			String stateGraphic = ControlState.getControlGraphicState(getControlId()); 
			// The lookup returns the literal "unknown" when no state graphic exists, which is also
			// this method's fallback value.
			if (!"unknown".equals(stateGraphic))
				{
				// state graphic is defined
				graphicState = stateGraphic;
				} else
				{
				// state graphic not defined, so try single setting or default
				if ( getGraphic ( ) != null && getGraphic ( ).length ( ) > 0 )
					{
					graphicState = getGraphic ( );
					} else
					{
					// This assumes ControlState.getControl returns an object for this controlId;
					// the result is dereferenced without a null check.
					String graphicFromControl = ControlState.getControl(getControlId()).getGraphic();
					if (graphicFromControl != null && graphicFromControl.length() > 0)
						{
						graphicState = graphicFromControl;
						}
					}
				}
			}
		return graphicState;
		}
	
	/**
	 * For subclasses implementing the State pattern (ala ControlObject) this returns
	 * the current state for a DisplayControl.
	 * 
	 * @return the current state of the bound control
	 */
	public String getState ( )
		{
		return ControlState.getControlState(getControlId());
		}
	
	/**
	 * For comparison in order to sort
	 */
	@Override
	public int compareTo(DisplayObject compareObject)
		{
		// Only displayOrder is compared, so two objects with equal order compare as 0 even when
		// their ids differ.
		int thisOrder = this.getDisplayOrder();
		if ( thisOrder > compareObject.getDisplayOrder() )
			{
			return 1;
			} else if ( thisOrder < compareObject.getDisplayOrder() )
			{
			return -1;
			} else
			{
			return 0;
			}
		}
	
	public String toString ( )
		{
		StringBuffer sb = new StringBuffer ( );
		
		sb.append("DisplayObject: ").append(BrivivanProperties.LINEFEED);
		sb.append("displayId = ").append(this.getId()).append(BrivivanProperties.LINEFEED);
		sb.append("name = ").append(this.getName()).append(BrivivanProperties.LINEFEED);
		sb.append("sortOrder = ").append(this.getDisplayOrder()).append(BrivivanProperties.LINEFEED);
		sb.append("template = ").append(this.getDisplayTemplate()).append(BrivivanProperties.LINEFEED);
		sb.append("viewId = ").append(this.getViewId()).append(BrivivanProperties.LINEFEED);
		sb.append("controlId = ").append(this.getControlId()).append(BrivivanProperties.LINEFEED);
		sb.append("inViewId = ").append(this.getInView());
		
		return sb.toString();
		}
	}
