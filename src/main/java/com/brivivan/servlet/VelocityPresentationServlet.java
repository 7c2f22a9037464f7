/*
 * Builds the Velocity template and context for the main view page. handleRequest takes the view
 * resolved by the base class, looks up the theme's main.vm path and fills the context with the
 * view, theme name, theme and view lists, and display objects, controls and navigators. It then
 * loads the template. A missing template in a theme folder holding index.html leads to a redirect
 * instead; other failures become error messages.
 */
package com.brivivan.servlet;

import com.brivivan.server.ServerDbUtil;
import com.brivivan.view.TemplateManager;
import com.brivivan.view.Theme;
import com.brivivan.view.View;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * VelocityPresentationServlet builds the main view page to be displayed in the browser window.
 * 
 */
public class VelocityPresentationServlet extends BasePresentationServlet {

    private static final Logger log =
            Logger.getLogger(VelocityPresentationServlet.class);

    /**
     * Returns null when no view is found and no error is recorded, or when a redirect has been
     * sent.
     */
    @Override
    public Template handleRequest(HttpServletRequest request,
                                  HttpServletResponse response,
                                  Context context) {

        log.debug("handleRequest() - Enter");

        Template template = null;
        // get the view so we have it
        View view = this.getView(request, response, context);

        if (view != null) {
            log.debug("View = " + view.getName());
            try {
                Theme theme = super.getTheme();
                String themeName = theme.getName();
                String templatePath = getTemplateManager().getTemplate(theme, "main.vm", 0);

                // set the template paths for this view
                synchronized (this) {
                    // One servlet instance serves concurrent requests, so setTemplatePaths runs
                    // under a lock on this instance.
                    setTemplatePaths(view);
                }

                // put import things in the context that the template can use
                // to decide how to layout the gui.
                context.put("view", view);
                context.put("theme", themeName);
                log.debug("Theme Name = " + themeName);
                context.put("themeList", ServerDbUtil.getThemes());
                // Views are listed only for the current theme name, the same name placed in the
                // context as theme.
                context.put("views", ServerDbUtil.getViewsByTheme(themeName));

                // iterate navigators and related controls
                List displayObjects = view.getDisplayObjects();
                context.put("displayObjects", displayObjects);
                context.put("displayControls", view.getDisplayControls(displayObjects));
                context.put("displayNavigators", view.getDisplayNavigators(displayObjects));

                // we are about done
                template = getTemplate(templatePath);
            } catch (ParseErrorException e) {
                String msg = "Velocity Template: parse error for template " + e;
                log.error(msg);
                setErrorMessage(msg);
            } catch (ResourceNotFoundException e) {
                log.debug("theme = " + getTheme());
                log.debug("themeLoc = " + getTheme().getRealThemeLocation());
                // The flash check looks for index.html on disk in the theme's real folder, while
                // the redirect uses the web path, e.g. a theme named blue redirects to
                // /Brivivan/themes/blue/index.html.
                String flashLoc = getTheme().getRealThemeLocation() + File.separator + "index.html";
                log.debug("flashLoc = " + flashLoc);
                if (isFlashTheme(flashLoc)) {
                    String flashWeb = "/Brivivan/themes/" +
                            super.getTheme().getName() + "/" + "index.html";
                    log.debug("flashWeb = " + flashWeb);
                    try {
                        response.sendRedirect(flashWeb);
                        // Returning here skips the error check below, so a redirected request
                        // never gets the error template.
                        return null;
                    } catch (IOException e1) {
                        // A failed redirect falls through, and the missing template is reported as
                        // an error.
                        log.error(e1.getMessage());
                    }
                }
                String msg = "Velocity Template not found. " + e.getMessage();
                log.fatal(msg);
                setErrorMessage(msg);
            } catch (Exception e) {
                setErrorMessage(e.getMessage());
                System.out.println("Error " + e);
            }
        }

        // Any message in the list switches the result to the error template, even when a view
        // template was loaded above.
        if (getErrorMessages().size() > 0) {
            log.debug("Errors found. Adding to context.");
            context.put("errors", getErrorMessages());
            template = TemplateManager.getErrorTemplate();
        }

        log.debug("handleRequest() - Exit");
        return template;
    }

    /**
     * Checks to see if the theme has an index html file.
     *
     * @param indexPath location of index html file.
     * @return boolean  true if the index file exists.
     */
    private boolean isFlashTheme(String indexPath) {
        log.debug("isFlashTheme() - Enter");
        boolean flash = false;

        // Without a current theme the file is not checked and the result stays false.
        if (getTheme() != null) {
            log.debug("Looking for index file: " + indexPath);
            File file = new File(indexPath);
            // A directory named index.html does not count as a flash theme.
            if (file.exists() && file.isFile()) {
                flash = true;
            }
        }
        log.debug("isFlash = " + flash);
        log.debug("isFlashTheme() - Exit");

        return flash;
    }
}
