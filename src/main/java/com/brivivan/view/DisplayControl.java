package com.brivivan.view;

/**
 * A "special case" subclass of a DisplayObject - in most cases, you 
 * can just create the DisplayObject from scratch and get on with things ;-)
 * 
 *
 */
public class DisplayControl  extends DisplayObject
	{
	public DisplayControl ( )
		{
		super ( );
		}
	
	/**
	 * Copy a DisplayControl from another object - particularly useful when dealing
	 * with inherited objects.
	 * 
	 * @param source the DisplayControl we are cloning/copying from
	 */
	public DisplayControl ( DisplayObject source )
		{
		// Copies every field that DisplayObject's copy constructor copies, so a plain
		// DisplayObject can be turned into a DisplayControl without losing its ids, names or
		// templates.
		super ( source ) ;
		}
	}
