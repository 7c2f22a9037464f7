package com.brivivan.admin;

import com.brivivan.db.sql.ThemeMapDao;
import com.brivivan.server.Authenticator;
import com.brivivan.server.Authenticator.UserType;
import com.brivivan.servlet.BasePresentationServlet;
import com.brivivan.view.Theme;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class handles User requests for Login Actions.<br>
 * It is dependent on the state transitions defined in the Struts-Config.xml file.
 */
public final class LoginAction extends Action {

   private static final Logger log = Logger.getLogger(LoginAction.class);

   private static final String STRUTS_FWD_THEMESPAGE = "themeSuccess";
   private static final String STRUTS_FWD_ADMINPAGE = "adminSuccess";
   private static final String STRUTS_FWD_FORCELOGIN = "forceLogin";

   /**
    * This error list is an instance field that this class never adds to, so the mapping.getInput()
    * branch below is only reached if something outside this class fills it.
    */
   private ActionErrors actionErrors = new ActionErrors();
   private Authenticator auth = Authenticator.getInstance();


   /**
    * Processes a login request and redirects the User to his next destination.
    * 
    * @return A forward action mapping to the Struts -config.xml file.
    * @param mapping An ActionMapping class to aid in the processing of Struts actions.
    * @param form An ActionForm class to aid in the processing of Struts actions.
    * @param request The HTTP Request we are processing.
    * @param response The HTTP Response we are creating.
    */
   public ActionForward execute(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

      log.debug("execute() - Enter");

      String forward = STRUTS_FWD_FORCELOGIN;

      HttpSession session = request.getSession();

      LoginForm loginForm = (LoginForm) form;

      String login = request.getParameter("action");
      String requestURL = "";

      // The admin theme must be present in the servlet context, or the cast and getName() throw.
      // Its name decides the admin path below.
      String name = ((Theme) getServlet().getServletContext().getAttribute("adminTheme")).getName();
      String theme = loginForm.getTheme();

      log.debug("Theme = " + theme);

      log.debug("login = " + login);

      if (login == null) {
         log.debug("action is null; setting action to 'login'");
         login = "login";
      }

      // requestURL is always "" at this point and never null, so the login URL below is never used
      // and the form always gets "".
      if (requestURL == null) {
         requestURL = "/Brivivan/Login.do";
         log.error("requestUrl was null. Setting to '" + requestURL + "'");
      }

      loginForm.setRequestUrl(requestURL);
      log.debug("request URL = " + requestURL);

      String clientIP = request.getRemoteAddr();

      // if a logout is requested, clear the authentication session data and redirect to login
      if (login.equals("logout") && session != null) {
         log.debug("clearing authentication...");
         login = "login";
         theme = (String) session.getAttribute("themeString");

         session.setAttribute("authenticated", Boolean.FALSE);
         session.setAttribute("userType", UserType.NONE);
         session.removeAttribute("theme");
         session.removeAttribute("themeString");
         session.removeAttribute("nav");
      }

      // set the user timeout and send the user to login
      if (login.equals("login")) {
         log.debug("login Action - Enter");
         int timeout = auth.getUserTimeoutValue(clientIP);
         // Each login request sets the session timeout to the value the authenticator returns for
         // the client IP, in seconds.
         session.setMaxInactiveInterval(timeout);

         log.info("Session Timeout set to " + timeout + " seconds");

         forward = STRUTS_FWD_FORCELOGIN;

         log.debug("login Action - Exit");
      }

      // get theme filename from login select form, verify username and password
      if (login.equals("verifyIdentity")) {
         log.debug("verifyIdentity Action - Enter");

         // The cookie and store-theme logic runs only for non-admin themes. theme must be non-null
         // here, or equalsIgnoreCase throws.
         if (!theme.equalsIgnoreCase(name)) {
            String storeDefaultTheme = loginForm.getThemeCookie();
            log.debug("storeDefaultTheme = " + storeDefaultTheme);
            // Get theme stored in cookie
            String cookieDefaultView = BasePresentationServlet.findDefaultThemeCookieValue(request);
            if (cookieDefaultView != null) {
               log.debug("Cookie theme is set to: " + cookieDefaultView);
               // A stored cookie theme replaces the theme chosen in the form. The store-theme
               // branch then takes the form's theme back.
               theme = cookieDefaultView;
               session.setAttribute("themeString", theme);
            }

            // write a cookie for the default theme if requested
            if ("storeTheme".equalsIgnoreCase(storeDefaultTheme)) {
               theme = loginForm.getTheme();
               // make sure that the theme wasn't the administrative theme and that we found a view to use
               if ((!theme.equalsIgnoreCase(name)) &&
                  (new ThemeMapDao().getTheme(theme).getDefaultView() >= 0)) {
                  Cookie cookieTheme = new Cookie("cookieDefaultTheme", theme);
                  cookieTheme.setMaxAge(BrivivanProperties.COOKIE_EXP); // set cookie age to 365 days
                  response.addCookie(cookieTheme);
                  session.setAttribute("themeString", theme);
                  log.debug("Setting cookie theme to: " + theme);
               }
            }
         }

         log.debug("Theme = " + theme);

         String username = loginForm.getUsername();
         String password = loginForm.getPassword();

         // First we go off to the authenticator to authenticate the User
         UserType userType = auth.authenticateUser(username, password);

         // If the User couldn't be authenticated we check the ipaddress to see if they are on a trusted address
         if ((userType == UserType.NONE) && auth.isTrustedIP(clientIP)) {
            log.debug("clientIP " + clientIP + " is a trusted address.");
            log.debug("setting authentication to type 'User'");
            forward = STRUTS_FWD_THEMESPAGE;
            userType = UserType.USER;

            log.debug("isTrustedIP - Exit");
         }

         // If the User was authenticated we set their profile data into a session.
         if (userType != UserType.NONE) {
            // The session is replaced before the authenticated flag is set, so the id issued
            // before login does not carry the logged-in state. The old attributes and timeout are
            // copied across.
            session = renewSession(request, session);
            session.setAttribute("authenticated", Boolean.TRUE);
            session.setAttribute("themeString", theme);
            session.setAttribute("userType", userType);

            // A non-admin who picked the admin theme is sent back to login even though
            // authenticated is set to TRUE.
            if (theme.equalsIgnoreCase(name)) {
               if (Authenticator.isAdmin(userType)) {
                  forward = STRUTS_FWD_ADMINPAGE;
               } else {
                  forward = STRUTS_FWD_FORCELOGIN;
               }
            } else {
               forward = STRUTS_FWD_THEMESPAGE;
            }

            // the User was not authenticated so we refresh the login page
         } else {
            log.error("bad authentication.");
            forward = STRUTS_FWD_FORCELOGIN;
         }

         log.debug("verifyIdentity Action - Exit");
      }

      // if admin menu selected redirect to admin page
      if (login.equals("adminPage")) {
         log.debug("adminPage Action - Enter");

         if (Authenticator.isAdmin(session)) {
            forward = STRUTS_FWD_ADMINPAGE;
         } else {
            forward = STRUTS_FWD_FORCELOGIN;
         }

         log.debug("adminPage Action - Exit");
      }

      // if main menu selected redirect to main page
      if (login.equals("mainPage")) {
         log.debug("mainPage Action - Enter");

         if (Authenticator.isUser(session)) {
            forward = STRUTS_FWD_THEMESPAGE;
         } else {
            forward = STRUTS_FWD_FORCELOGIN;
         }

         log.debug("mainPage Action - Exit");
      }

      // if there were any errors with the authentication process, we cannot succeed
      if (!actionErrors.isEmpty()) {
         forward = mapping.getInput();
         log.error("Action Errors redirecting mapping to " + forward);
      }

      // The form is reset on every path, so the credentials are not kept for the next display.
      loginForm.reset();

      log.debug("...forwarding to " + forward);
      log.debug("execute() - Exit");
      return (mapping.findForward(forward));
   }

   /**
    * Replaces the given session with a new one that carries the same attributes and timeout.
    */
   private static HttpSession renewSession(HttpServletRequest request, HttpSession session) {
      Map<String, Object> attributes = new HashMap<String, Object>();
      Enumeration<?> names = session.getAttributeNames();
      while (names.hasMoreElements()) {
         String attrName = (String) names.nextElement();
         attributes.put(attrName, session.getAttribute(attrName));
      }
      int maxInactiveInterval = session.getMaxInactiveInterval();
      session.invalidate();
      HttpSession newSession = request.getSession(true);
      newSession.setMaxInactiveInterval(maxInactiveInterval);
      for (Map.Entry<String, Object> entry : attributes.entrySet()) {
         newSession.setAttribute(entry.getKey(), entry.getValue());
      }
      return newSession;
   }
}
