package com.brivivan.servlet;

import com.brivivan.admin.BrivivanProperties;
import com.brivivan.server.ServiceLocator;
import com.brivivan.server.BrivivanServer;
import com.brivivan.state.ControlState;
import com.brivivan.state.HardwareController;
import com.brivivan.util.CommLog;
import com.brivivan.util.GetMacAddress;
import com.brivivan.util.BrivivanUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * BrivivanServerServlet establishes the main server entry into the Brivivan application.
 * 
 */
public class BrivivanServerServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(
            BrivivanServerServlet.class);

    /**
     * One server object shared by every instance of this servlet. Init, reloads, timer resets,
     * logging reloads and shutdown all lock on it, so none of them interleave with another.
     * destroy() sets it back to null.
     */
    private static BrivivanServer brivivanServer = null;

    /**
     * Initializes the server system.  This main object BrivivanServer acts as the single entry
     * point into the core internal structure of Brivivan.
     *
     * @param config <code>ServletConfig</code> for this servlet.
     * @throws ServletException when code is broken or files are missing.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        log.debug("init() - Enter");

        // Call out to get registered
        try {
            // Registration runs first. Any failure is only logged, so startup continues when the
            // registration host cannot be reached. The reply stream is opened but never read.
            String macAddress = GetMacAddress.getMacAddress();
            String urlString = "http://registration.example/reg/updateRegistration.php?machine="
                    + macAddress;
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            conn.connect();
            conn.getInputStream();
        } catch (MalformedURLException e) {
            log.error("Registration Error.");
        } catch (IOException e) {
            log.error("Registration Error.");
        }

        // super.init must come before getServletConfig(), which returns the config that
        // GenericServlet stores during init; earlier it would be null.
        super.init(config);
        ServletContext servletContext = getServletConfig().getServletContext();

        // get the Brivivan core server entry system
        brivivanServer = BrivivanServer.getInstance();

        // configure the database and other services used by Brivivan
        ServiceLocator.getInstance().configureDriverManager(
                servletContext.getResourceAsStream("/WEB-INF/db.properties"));

        // system is starting. ensure that BrivivanProperties have been created in the DB.
        BrivivanProperties.reset();

        // add a message letting the Administrator know the system is up.
        CommLog.writeCommLog("System initialized");

        // test for DB connection
        try {
            // A failed or throwing connection test is only logged. Startup still goes on to the
            // DB-backed steps below.
            if (ServiceLocator.getInstance().testConnection()) {
                log.info("DB Connection tested successfully");
            } else {
                log.error("DB Connection FAILED");
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }

        log.info("Brivivan version: " + BrivivanProperties.REVISION);
        log.info("OS version: " + BrivivanProperties.OS_NAME);
        log.info("OS arch: " + BrivivanProperties.OS_ARCH);
        log.info("Catalina HOME: " + BrivivanProperties.CATALINA_HOME);
        log.info("Brivivan Web App location: " + BrivivanProperties.BRIVIVAN_LOC);
        log.info("System themes location: " + BrivivanProperties.THEME_DEFAULT_LOC);
        log.info("User themes location: " + BrivivanProperties.THEME_USER_DEFAULT_LOC);

        // Any exception here aborts startup. The server is shut down through destroy(), and the
        // ServletException tells the container this servlet could not be put into service.
        try {
            // reset the BrivivanServer
            synchronized (brivivanServer) {
                // apply log4j settings
                brivivanServer.setupBrivivanLogging();

                // encrypt any of the unencrypted DB values
                brivivanServer.encryptPasswords();

                // setup application... look in the DB
                brivivanServer.initAppFromDB(servletContext);

                // start services
                brivivanServer.startServices();

                // post processing on all components (e.g. reset any other states of components)
                brivivanServer.postInitialization(true);
            }
        } catch (Exception e) {
            log.fatal(e);
            e.printStackTrace();

            // can't do anything at all
            destroy();
            throw new ServletException(e);
        }
        log.info("BrivivanServerServlet initialized.");

        log.debug("init() - Exit");
    }

    /**
     * Services commands that come in through get.  This is used to take in hardware,
     * navigator, and view/control messages.
     *
     * @param req  passed in <code>HttpServletRequest</code>
     * @param resp passed in <code>HttpServletResponse</code>
     * @throws ServletException when code is broken or files are missing.
     * @throws java.io.IOException         when code is broken or files are missing.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Every parameter is optional, and several may arrive in one request. They are acted on in
        // a fixed order: command, control, hardware, timer, reset, then properties reset. No
        // response body is ever written.
        log.debug("doGet() - Enter");

        // get the IDs of the objects whose state has changed successfully
        Integer commandId = BrivivanUtils.convertStringToInteger(req.getParameter("commandId"));
        log.debug("commandId = " + commandId);

        Integer controlId = BrivivanUtils.convertStringToInteger(req.getParameter("controlId"));
        log.debug("controlId = " + controlId);

        Integer hardwareId = BrivivanUtils.convertStringToInteger(req.getParameter("hardwareId"));
        log.debug("hardwareId = " + hardwareId);

        Integer timerId = BrivivanUtils.convertStringToInteger(req.getParameter("timerId"));
        log.debug("timerId = " + timerId);

        // Boolean.valueOf gives true only for "true", in any case. A missing or different value
        // means false.
        boolean reset = Boolean.valueOf(req.getParameter("reset")).booleanValue();
        log.debug("reset = " + reset);

        boolean propsReset = Boolean.valueOf(req.getParameter("propsRst")).booleanValue();
        log.debug("propsRst = " + propsReset);

        String value = req.getParameter("value");
        log.debug("value = " + value);

        // send engine command on an event to trigger on, command, and control.
        // do this first since an event refresh can cause messages to go out as well.
        if (commandId != null) {
            HardwareController.getInstance().sendMsg(commandId.intValue(), value);
        }

        // activated a control directly from hardware feedback processing script
        if (controlId != null) {
            ControlState.resetControl(controlId);
        }

        // activated a hardware device directly from hardware feedback processing script
        if (hardwareId != null) {
            HardwareController.resetHardwareDevice(hardwareId.intValue());
        }

        // activated a timer control directly from hardware feedback processing script
        if (timerId != null) {
            // Locked on the shared server so a timer reset cannot run in the middle of a reload or
            // a logging reset.
            synchronized (brivivanServer) {
                brivivanServer.resetTimerControl(timerId);
            }
        }

        // if admins make system changes, then need to reset the Brivivan system.
        if (reset) {
            // Unlike init(), this reload neither reapplies logging nor starts services, and it
            // passes false to postInitialization.
            ServletContext servletContext = getServletConfig().getServletContext();
            // The hardware restart and the response-mask reset are inside the try, so they are
            // skipped when the reload throws. The exception is only logged, and the request ends
            // normally.
            try {
                // reset the BrivivanServer
                synchronized (brivivanServer) {
                    // encrypt any of the unencrypted DB values
                    brivivanServer.encryptPasswords();

                    // setup application... look in the DB for the new objects
                    brivivanServer.initAppFromDB(servletContext);

                    // post processing on all components (e.g. reset any other states of components)
                    brivivanServer.postInitialization(false);
                }

                // restart hardware control
                HardwareController.getInstance().restart();

                // reset and resynchonize all controls
                ControlState.resetResponseMasks();
            } catch (Exception e) {
                log.error("Unable to reload reinitialize system");
            }
        }

        // BrivivanProperties have been changed, reset Brivivan logging.
        if (propsReset) {
            synchronized (brivivanServer) {
                brivivanServer.setupBrivivanLogging();
            }
        }

        log.debug("doGet() - Exit");
    }

    /**
     * Passes POST requests to doGet.
     *
     * @param request  passed in <code>HttpServletRequest</code>
     * @param response passed in <code>HttpServletResponse</code>
     * @throws ServletException when code is broken or files are missing.
     * @throws java.io.IOException         when code is broken or files are missing.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.debug("doPost() - Enter");

        // POST is handled exactly like GET, so parameters may come from the query string or a form
        // body.
        doGet(request, response);

        log.debug("doPost() - Exit");
    }

    /**
     * Shuts down and mops up the system.
     */
    public void destroy() {

        log.debug("destroy() - Enter");

        log.warn("System shutting down.");
        // add a message letting the Administrator know the system is going down.
        CommLog.writeCommLog("System shutting down.");

        // The server is shut down first and then the shared reference is cleared, so the next
        // init() fetches the instance again.
        synchronized (brivivanServer) {
            // shut down the server
            brivivanServer.shutdown();
            brivivanServer = null;
        }

        log.debug("destroy() - Exit");
    }
}
