package com.brivivan.view;

import org.apache.log4j.Logger;

/**
 * <p>
 * A NavigationBean is just a bean with a view ID and a display name.
 * </p>
 * 
 *
 */

public class NavigationBean
	{
	private static final Logger log = Logger.getLogger(NavigationBean.class);
	
	private int viewId;
	private String viewName;
	
	public NavigationBean(int id, String name)
		{
		log.debug("NavigationBean() - Enter");
		viewId = id;
		viewName = name;
		log.debug("NavigationBean() - Exit");
		}

	public int getViewId()
		{
		return viewId;
		}

	public void setViewId(int viewId)
		{
		this.viewId = viewId;
		}

	public String getViewName()
		{
		return viewName;
		}

	public void setViewName(String viewName)
		{
		// The log text names setInViewName, but this call sets viewName.
		log.debug("setInViewName() - Enter");
		this.viewName = viewName;
		log.debug("setInViewName() - Exit: " + this.viewName);
		}
	
	}
