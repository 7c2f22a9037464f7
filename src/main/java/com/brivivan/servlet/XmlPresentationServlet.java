package com.brivivan.servlet;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.server.ServerDbUtil;
import com.brivivan.view.TemplateManager;
import com.brivivan.view.Theme;
import com.brivivan.view.View;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * XmlPresentationServlet builds the XML description of a view.
 * 
 */
public class XmlPresentationServlet extends BasePresentationServlet {
    private static final Logger log =
            Logger.getLogger(XmlPresentationServlet.class);

    /**
     * Handles request by pushing new values to the context, so velocity templates can access them.  Also changes
     * the response content type to "text/xml".
     */
    @Override
    public Template handleRequest(HttpServletRequest request,
                                  HttpServletResponse response,
                                  Context context) {

        // Fills the context for the XML view template. When no view is found or a step throws, the
        // result is null and only the log records why. Templates reach flashString and
        // validateChars through the "xml" entry. The content type is set to text/xml in every
        // case.
        log.debug("handleRequest() - Enter");

        HttpSession session = request.getSession();
        Template template = null;
        // The session theme is read before getView runs, so the value held at the start of the
        // request can be restored below.
        boolean themeStringSet = false;

        // get the user's present theme
        Theme sessionTheme = (Theme) session.getAttribute("theme");

        // if found... store it in the session
        String themeXml = request.getParameter("themeXml");
        // A non-empty themeXml is kept in the session as "themeString". An empty or missing one
        // leaves any earlier value in place.
        if (themeXml != null && themeXml.length() > 0) {
            // save it for transforms
            session.setAttribute("themeString", themeXml);
            themeStringSet = true;
        }

        // get the view so we have it
        View view = this.getView(request, response, context);

        if (view != null) {
            try {
                log.debug("   viewId = " + view.getId());

                String themeName = super.getTheme().getName();
                log.debug("Theme Name = " + themeName);

                // allow access to xml translating methods
                context.put("xml", this);
                // put import things in the context that the template can use
                // to decide how to layout the gui.
                context.put("view", view);
                context.put("theme", themeName);
                context.put("themeList", ServerDbUtil.getThemes());
                context.put("views", ServerDbUtil.getViewsByTheme(themeName));

                // iterate navigators and related controls
                List displayObjects = view.getDisplayObjects();
                context.put("displayObjects", displayObjects);
                context.put("displayControls", view.getDisplayControls(displayObjects));
                context.put("displayNavigators", view.getDisplayNavigators(displayObjects));

                // various properties that can be used in XML
                context.put("animation", BrivivanProperties.getPropertyValue("Animation"));
                context.put("slider_rate", BrivivanProperties.getPropertyValue("Slider Speed"));
                context.put("xml_debug", BrivivanProperties.getPropertyValue("XML Debugging"));

                // we are almost done
                template = TemplateManager.getXMLTemplate();

                // set the user's theme to be the one specified... but NOT SAVED
                if (themeStringSet && (sessionTheme != null)) {
                    // Restores the "theme" attribute to the object read at the start, undoing any
                    // change made to it while this request was handled. This happens only when
                    // themeXml was given and the session already held a theme.
                    log.debug("Resetting theme to --> " + sessionTheme.getName());
                    session.setAttribute("theme", sessionTheme);
                }
            } catch (ParseErrorException e) {
                log.error("XmlPresentationServlet : parse error for template " + e);
            } catch (ResourceNotFoundException e) {
                log.error("XmlPresentationServlet : template not found " + e);
            } catch (Exception e) {
                log.error("Error: " + e);
            }
        }

        // set the content type back to xml
        response.setContentType("text/xml");

        log.debug("handleRequest() - Exit");

        return template;
    }

    /**
     * Turns a string into a Flash string: escapes it, drops a trailing '.vm' and replaces dots
     * and slashes with underscores.
     *
     * @param word the string you wish to translate.
     * @return resultant string.
     */
    public String flashString(String word) {
        // A null word maps to an empty string, so templates never print "null".
        if (word == null) {
            return "";
        }
        // Escaping runs first, so the '&' and ';' of entities such as "&amp;" are kept; only dots
        // and slashes are replaced afterwards.
        String workingString = validateChars(word);
        // remove '.vm' for .vm template files (in controls  menu)
        int vmIndex = workingString.lastIndexOf(".vm");
        // The cut is at the last ".vm" anywhere in the string, not only at the end.
        // "controls/button.vm" gives "controls_button", and "a.vmx" gives "a".
        if (vmIndex >= 0) {
            workingString = workingString.substring(0, vmIndex);
        }
        return workingString.replace('.', '_').replace('\\', '_').replace('/', '_');
    }

    /**
     * Ensures names do not have evil characters that might break XML.
     *
     * @param word source string to be checked and possibly modified.
     * @return sanitized string.
     */
    public String validateChars(String word) {
        // escapeHtml turns &, <, > and " into entities, as well as characters outside ASCII. A
        // null word returns null.
        return StringEscapeUtils.escapeHtml(word);
    }
}
