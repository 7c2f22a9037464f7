package com.brivivan.servlet;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.server.BrivivanServer;
import com.brivivan.util.BrivivanUtils;
import com.brivivan.view.DisplayControl;
import com.brivivan.view.DisplayObject;
import com.brivivan.view.NavigationBean;
import com.brivivan.view.TemplateManager;
import com.brivivan.view.Theme;
import com.brivivan.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.servlet.VelocityServlet;

public abstract class BasePresentationServlet extends VelocityServlet {

	private final static Logger log = Logger.getLogger(BasePresentationServlet.class);
	
	protected TemplateManager tManager;

	// per-request state; one servlet instance serves all concurrent requests.
	private final ThreadLocal<String> defaultViewId = new ThreadLocal<String>();
	private final ThreadLocal<String> viewId = new ThreadLocal<String>();
	private final ThreadLocal<Theme> theme = new ThreadLocal<Theme>();
	private final ThreadLocal<LinkedList<NavigationBean>> navList = new ThreadLocal<LinkedList<NavigationBean>>();
	
	private final ThreadLocal<List<String>> errors = new ThreadLocal<List<String>>();
	
	// BrivivanServer has the actual heart.
	private static BrivivanServer xServer; // singleton

	private static Properties configProps;
	
	/* (non-Javadoc)
	 * @see org.apache.velocity.servlet.VelocityServlet#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, org.apache.velocity.context.Context)
	 */
	public abstract Template handleRequest(HttpServletRequest request, HttpServletResponse response,Context ctx);

	
    // This method is invoked in this class' init() method.
    protected Properties loadConfiguration(ServletConfig config)
    	throws  IOException, FileNotFoundException	{

    	// generate TemplateManager here because getServletContext is not available in the constructor.
    	setTemplateManager(new TemplateManager());
		
		// Properties are shared through a static field. Later servlets skip the load and get the
		// wrapper whose values are p as defaults.
		if (configProps != null)	{ 
			return configProps;
		}
		
		Properties p;
		// The lock is this servlet instance, not the class.
		synchronized(this)	{
		    
			xServer = BrivivanServer.getInstance();
			if(xServer == null){
	    		String errorMsg = "Unable to initialize Brivivan Server";
	    		log.fatal(errorMsg + " (xServer is null).");
				throw new RuntimeException(errorMsg);
			}

			// propsFile = location and filename of the velocity properties file; 
			// configured in web.xml as param-name="org.apache.velocity.properties"
			String propsFile = config.getInitParameter("org.apache.velocity.properties");
			log.info("propsFile = " + propsFile);

			p = new Properties();
	        p.load(getServletContext().getResourceAsStream(propsFile));
			
    		p.setProperty("runtime.log.logsystem.log4j.category", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
    		
    		String vLogFile = p.getProperty("runtime.log");
    		log.debug("log = " + vLogFile);
    		if(vLogFile == null){
    			vLogFile = "velocity.log";
    		}
    		// A relative log name is placed under the server log directory. Without a runtime.log
    		// setting, the name is velocity.log.
    		p.setProperty("runtime.log", BrivivanProperties.TOMCAT_LOGS + vLogFile);
    		log.debug("Velocity log file = " + BrivivanProperties.TOMCAT_LOGS + vLogFile);

    		// set up the file resource loader.
    		p.setProperty("resource.loader","file");
    		p.setProperty("file.loader.description","Velocity File Resource Loader");
    		String resLoaderPath = BrivivanProperties.THEME_DEFAULT_LOC + ", " + BrivivanProperties.THEME_USER_DEFAULT_LOC; // note the delimiter here is ", "!!!
    		p.setProperty("file.resource.loader.path", resLoaderPath);
    		log.debug("file loader path out of props file = " + resLoaderPath);
	        
	        // later calls get these properties as defaults.
	        configProps = new Properties(p);
		}
		
        // The first caller gets p itself; later callers get the cached wrapper.
        return p; 
    }
    
	
	/**
	 * Checks for active authentication
	 */
	private boolean isAuthenticated(HttpServletRequest req, HttpServletResponse resp){

		log.debug("isAuthenticated() - Enter");

		boolean status = false;

		HttpSession session = req.getSession();

		// Only the session flag grants access; a missing attribute counts as not authenticated.
		Boolean auth = (Boolean)session.getAttribute("authenticated");
		if(auth != null){
			status = auth.booleanValue();
		}

		// if not authenticated -- check the ip address
		if(!status){
			log.debug("Not authenticated.");
			String ipAddr = req.getRemoteAddr();
			// An unauthenticated client is still let through when its address is trusted.
			status = isTrustedIP(ipAddr);
			
			if(!status){
				// not a trusted ip; redirect to the login page
				// and require authentication.
				
				String requestUrl = req.getRequestURL().toString();
				log.debug("requestUrl = " + requestUrl);
				try {
					String redirectStr = "/Brivivan";
					log.debug("send redirect " + redirectStr);
					resp.sendRedirect(redirectStr);
				} catch (IOException e) {
					log.error("could not redirect to struts.");
				}
				// The redirect has already been sent, so the caller must return without writing
				// more to the response.
				return false;
			}
		}

		log.debug("isAuthenticated() - Exit");		
		return status;
	}

	/**
	 * Gets view to be displayed
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 * @return view to be displayed, null if error of any kind
	 */
	protected View getView(
		HttpServletRequest req, 
		HttpServletResponse resp, 
		Context ctx){
		log.debug("getView() - Enter");

		// always reset the error messages on each request so they don't
		// accumulate across requests.
		errors.set(new ArrayList<String>());
		// Container threads are reused across requests, so each per-thread value left by an
		// earlier request is cleared first.
		theme.remove();
		viewId.remove();
		defaultViewId.remove();
		navList.remove();
		
		HttpSession session = req.getSession();
		
		// make sure the client is authenticated before rendering anything.
		if(!isAuthenticated(req, resp)){
			// null here means a redirect was sent, not that the view was missing.
			return null;
		}

		String themeCookie = findDefaultThemeCookieValue(req);
		if(themeCookie != null){
			log.debug("Cookie theme is set to: " + themeCookie);
			// A cookie re-applies its theme on every request, since themeString is removed once it
			// has been used.
			session.setAttribute("themeString", themeCookie);
		}
		
		// check for valid theme; may be set in the cookie
		// named "cookieDefaultTheme" or in the session as "themeString".
		// If nothing is set for theme then just make sure we have one already set.
    	String themeStr = (String)session.getAttribute("themeString");
    	log.debug("themeStr = " + themeStr);
    	
		if(themeStr != null){
	    	ThemeMapDao themeMapDao = new ThemeMapDao();

	    	// get Theme based on string passed in
			setTheme(themeMapDao.getTheme(themeStr));
			// themeString is used once; the chosen theme then persists through the "theme" session
			// attribute.
			session.removeAttribute("themeString");
		}else{
			// get the theme object if we have it already
			setTheme((Theme)session.getAttribute("theme"));

			// use the default, if still not defined.
			if(getTheme() == null){
				setTheme((Theme)getServletContext().getAttribute("defaultTheme"));
			}
		}

		// if theme is still null, then theme was invalid.
		if(getTheme() == null){
			// Reaching here with themeStr null means neither the session nor the application has a
			// theme.
			errorList().add("Invalid theme specified --> " + themeStr);
			log.error("Invalid theme specified --> " + themeStr);
			return null;
		}
		log.debug("*** theme = " + getTheme().getName() + " ***");
		
		// make sure the theme is not the Admin theme.
		if(getTheme().getName().equalsIgnoreCase(BrivivanProperties.ADMIN_THEME_NAME)){
			errorList().add("Theme is still set to Admin");
			return null;
		}
		
		// save theme to session.
		session.setAttribute("theme", getTheme());
		
		// make sure a default view is set.
		if(getTheme().getDefaultView() < 1){
			errorList().add("Default View is not set for theme '" + getTheme().getName() + "'. Please login as Admin and set the default view for this theme using the 'Theme' menu.");
			return null;
		}
		
		// store default view id.
		defaultViewId.set(String.valueOf(getTheme().getDefaultView()));
		log.debug("defaultViewId = " + defaultViewId.get());
		
		// get request variables, if any
		String action = req.getParameter("action");
		viewId.set(req.getParameter("viewId"));
		log.debug("request.getParameter() returned '" + viewId.get() + "' for viewId");
		// default to main view if none set
		if(viewId.get() == null) viewId.set(defaultViewId.get());

		// defaults
		if(action == null){
			action = "";
		}

		// vars for execute only
		String controlId = req.getParameter("controlId");
		String value = req.getParameter("value");
		log.debug("value = " + value);

		// extra control on whether to refresh the controls on this view
		boolean norefresh = new Boolean(req.getParameter("norefresh")).booleanValue();
		log.debug("noRefresh = " + norefresh);		
		
		boolean displayRefresh = new Boolean(req.getParameter("displayRefresh")).booleanValue();
		log.debug("displayRefresh = " + displayRefresh);		
		
		View view = null;
		
		// get action
		if(action.equals("execute")){
			log.debug("action = execute");

			view = execute(viewId.get(), controlId, value, norefresh, displayRefresh);
		}else if(action.equals("display")){
			log.debug("action = display");

			// An empty or unknown action falls through to display and adds an error message.
			view = display(viewId.get(), norefresh, displayRefresh);
		}else{
			// action is not supported
			setErrorMessage("Action not supported: " + action);
			
			// default to display view
			view = display(viewId.get(), norefresh, displayRefresh);
		}

		if(view != null){

			log.debug("   viewId = " + viewId.get());
			String viewName = view.getName();

			// build navigation history list
			navList.set((LinkedList<NavigationBean>)session.getAttribute("nav"));
			if(navList.get() == null) {
				navList.set(new LinkedList<NavigationBean>());
				// Safe to parse here because a view was found; display() sets viewId to the
				// default id when it falls back.
				NavigationBean navBean = new NavigationBean(Integer.parseInt(viewId.get()), viewName);
		    	log.debug("NavigationBean: " + navBean.getViewId() + ", " + navBean.getViewName());
				navList.get().add(navBean);
			}else{
				refreshNavList(Integer.parseInt(viewId.get()), viewName);
			}

			// save nav list to session
			session.setAttribute("nav", navList.get());

			// add navigation list to context
			ctx.put("nav", navList.get());
			
		}else{
			// no view id?
			if(!norefresh){
				errorList().add("Invalid view id specified: " + viewId.get());
			}
		}

		// add error messages to context
		ctx.put("errors", errorList());
		
		// add default view id to context
		ctx.put("mainView", defaultViewId.get());
		log.debug("defaultViewId = " + defaultViewId.get());
		
		log.debug("view = " + (view != null ? String.valueOf(view.getId()) : "null"));
		log.debug("getView() - Exit");		
		return view;
	}

	protected void setTemplatePaths(View view) throws ParseErrorException, ResourceNotFoundException, Exception{
		log.debug("setTemplatePaths() - Enter");
		// get template paths and set them.
		log.debug("view template from view object = " + view.getViewTemplate());
		// Template lookups use the theme held for this thread, so getView must have run first on
		// the same thread.
		view.setViewTemplate(getTemplateManager().getTemplate(getTheme(), view.getViewTemplate(), 1));
		log.debug("view template from view object = " + view.getViewTemplate());
		List<DisplayObject> viewDisplayObjectList = view.getDisplayObjects();
		Iterator<DisplayObject> diter = viewDisplayObjectList.iterator();
		while(diter.hasNext()){
			DisplayObject displayObject = diter.next();
			log.debug("display template from display object = " + displayObject.getDisplayTemplate());
			if (displayObject instanceof DisplayControl) {
				displayObject.setDisplayTemplate(getTemplateManager().getTemplate(getTheme(), displayObject.getDisplayTemplate(), 3));
			}else{
				displayObject.setDisplayTemplate(getTemplateManager().getTemplate(getTheme(), displayObject.getDisplayTemplate(), 2));
			}
		}
		log.debug("setTemplatePaths() - Exit");		
	}
	
	private View execute(String viewId, String controlId, String value, boolean norefresh, boolean displayRefresh){
		log.debug("execute() - Enter");		
		
		// viewId is the one to display
		int viewId_int = Integer.parseInt(viewId);
		
		// controlId is the one that was clicked for execution
		int controlId_int = Integer.parseInt(controlId);

		// execute the control
		xServer.execControl(controlId_int, value);
		
		// get the view for this control id
		log.debug("find view = " + viewId_int);
		View view = xServer.getView(BrivivanServer.ACTION_EXECUTE,viewId_int, norefresh, displayRefresh);
		if(view == null){
			errorList().add("control id " + controlId + " not found; cannot execute control. Redisplaying current view.");
			
			// get current view, since a new one could not be found for the control
			int currViewId = Integer.parseInt(defaultViewId.get());
			// The fallback ignores the request's norefresh and displayRefresh flags and does a
			// plain refresh.
			view = xServer.getView(BrivivanServer.ACTION_EXECUTE, currViewId);
		}
		
		log.debug("execute() - Exit");		
		return view;
	}
	
	
	private View display(String viewIdStr, boolean norefresh, boolean displayRefresh){
		log.debug("display() - Enter");		

		View view = null;
		// A value below zero marks a viewId string that could not be converted.
		int viewId_int = BrivivanUtils.convertStringToInt(viewIdStr);
		log.debug("viewIdValue = " + viewId_int);
		
		// display not supported ONLY if BasePresentationServlet was not initialized.
		if(xServer != null){
			if(viewId_int >= 0){ // if viewIdValue is < 0 then there is an error converting '' to an int.
				view = xServer.getView(BrivivanServer.ACTION_DISPLAY, viewId_int, norefresh, displayRefresh);

		    	// get the default view for this theme
		    	if(view == null){ 
		    		log.debug("view is null.");
		    		log.debug("...getting default view...");
		    		// Updates this thread's viewId so the navigation list records the default view
		    		// that was actually shown.
		    		viewId.set(defaultViewId.get());
		    		int defaultViewId_int = Integer.parseInt(viewId.get());
		    		view = xServer.getView(BrivivanServer.ACTION_DISPLAY, defaultViewId_int, norefresh, displayRefresh);
		    	}
		    	
		    	// check for fire actions
		    	if(view != null
		    			&& !displayRefresh){ // don't do firecontrols when this display is being refreshed from another display
		    		// The view's own fire control runs after the per-object fire controls that ran
		    		// inside xServer.getView.
		    		int fireId = view.getFireControlId();
		    		if(fireId > 0){
		    			log.debug("Fire control!");
		    			xServer.execControl(fireId);
		    		}
		    	}
			}else{
				log.error("display() - Invalid viewIdStr (" + viewIdStr + ")");
			}
    	}else{
    		log.fatal("xServer is null");
    		throw new RuntimeException("Brivivan Server was not initialized.");
    	}
        
		log.debug("display() - Exit");		
        return view;
	}
	
	
	private void refreshNavList(int thisViewId, String viewName){
		log.debug("refreshNavList() - Enter");		

		boolean found = false;
		int navListSize = navList.get().size();
		log.debug("..." + navListSize + " items in navList.");
		
        ListIterator<NavigationBean> literator = navList.get().listIterator();
        while(literator.hasNext()){
            NavigationBean navBean = literator.next();
            int viewId = navBean.getViewId();

            // if already had the same viewId in list, remove subsequent ones from list.
            if(viewId == thisViewId){
            	found = true;
            	navListSize = navList.get().size();
            	// After next(), nextIndex is the matched position plus one, so everything after
            	// the match is removed. Example: [A,B,C,D] visiting B gives size 4 and cursor 2,
            	// so 2 items are removed, leaving [A,B].
            	int cursorIndex = literator.nextIndex();
            	if(cursorIndex != 0){
	            	int removeCnt = navListSize - cursorIndex;
	            	if(removeCnt != 0){
	            		log.debug("...removing " + removeCnt + " items from list.");
	            		for(int i = 0; i < removeCnt; i++){
	                		navBean = literator.next();
	                		log.debug("...removing " + navBean.getViewId() + " from navList.");
	            			literator.remove();	            			
	            		}
	            		log.debug("...removed items; navList size now = " + navList.get().size());
	            	}
            	}
       		}
        } 

        // A view not in the list is appended to the end; one already present becomes the last
        // entry.
        if(!found){
        	// not in the list yet; add this one to the end of the list.
    		log.debug("id(" + thisViewId + ") not found; adding to end of navList.");
    		NavigationBean navBean = new NavigationBean(thisViewId, viewName);
	    	log.debug("NavigationBean: " + navBean.getViewId() + ", " + navBean.getViewName());
    		navList.get().addLast(navBean);
        }
        
		log.debug("refreshNavList() - Exit()");	        
	}

	
	
	private boolean isTrustedIP(String ip){
		boolean isTrusted = false;

		Authenticator authenticator = Authenticator.getInstance(); // Singleton
		
		try{
			isTrusted = authenticator.isTrustedIP(ip);
		}catch(Exception e){
			isTrusted = false;
		}

		return isTrusted;
	}
	
	/**
	 * @return Returns the tManager.
	 */
	protected TemplateManager getTemplateManager() {
		return tManager;
	}
	/**
	 * @param manager The tManager to set.
	 */
	private void setTemplateManager(TemplateManager manager) {
		tManager = manager;
	}
	/**
	 * @return Returns the theme.
	 */
	public Theme getTheme() {
		return theme.get();
	}
	/**
	 * @param theme The theme to set.
	 */
	private void setTheme(Theme theme) {
		this.theme.set(theme);
	}

	/**
	 * Returns the error messages collected for the current request.
	 */
	public List<String> getErrorMessages(){
		return errorList();
	}

	public void setErrorMessage(String errMsg){
		errorList().add(errMsg);
	}

	private List<String> errorList(){
		List<String> list = errors.get();
		// Created on demand, so error messages can be added before getView has run on this thread.
		if(list == null){
			list = new ArrayList<String>();
			errors.set(list);
		}
		return list;
	}
	
    /** Finds value in the cookie that specifies default theme.
    * @param req request object from servlet
    */
    public static String findDefaultThemeCookieValue(HttpServletRequest req){
        log.debug("findDefaultThemeCookieValue() - Enter");
        Cookie[] cookieList = req.getCookies();
        // getCookies returns null when the request has no cookies.
        if(cookieList == null){
            return null;
        }
        
        String cookieVal = null;
        int cookieLen = cookieList.length;
        for(int i = 0; i < cookieLen; i++){
            // The first cookie with the name wins; the names are compared case-sensitively.
            if(cookieList[i].getName().equals("cookieDefaultTheme")){
                cookieVal = cookieList[i].getValue();
                break;
            }
        }
        log.debug("findDefaultThemeCookieValue() - Exit");
        return cookieVal;
    }
	
	
}
