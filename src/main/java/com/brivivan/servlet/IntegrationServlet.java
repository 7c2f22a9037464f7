package com.brivivan.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * The IntegrationServlet can be sent commands to either store or retrieve data from the webserver's heap
 * via a standard HTML request.  This provides a way for automation hardware to send/receive data
 * from the Brivivan system which almost any automation hardware will support.
 *
 */
public class IntegrationServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(IntegrationServlet.class);

    // storage specific constants
    private static final int KEY_LIMIT = 500;
    /**
     * Longer values are cut to their first 500 characters before they are stored.
     */
    private static final int MAX_VALUE_SIZE = 500;

    private enum CommandType {STORE, RETRIEVE}

    /**
     * One map for the whole application, held only in memory. Its contents are lost when the web
     * application stops.
     */
    private static HashMap<String, String> storage = new HashMap<String, String>();

    /**
     * Parses the GET request for the named request parameters and determines which action should be taken.
     *
     * @param request  passed in request
     * @param response passed in response
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        log.debug("doGet - Enter");

        String cmdName = request.getParameter("action");
        String name = request.getParameter("name");
        String value = request.getParameter("value");

        log.debug("action = " + cmdName);
        log.debug("name = " + name);
        log.debug("value = " + value);

        if (cmdName != null) {
            // valueOf throws IllegalArgumentException for any action other than store or retrieve
            // (case is ignored). An unknown action therefore ends the request with that exception.
            CommandType cmd = CommandType.valueOf(cmdName.toUpperCase());
            log.debug("cmd = " + cmd);

            // A request without a name does nothing, whatever the action.
            if (name != null) {
                switch (cmd) {
                    case STORE:
                        addStorageValue(name, value);
                        break;

                    case RETRIEVE:
                        String foundValue = retrieveStorageValue(name);
                        addToResponse(response, name, foundValue);
                        break;

                    default:
                        log.error("Invalid command: " + cmdName);
                }
            }
        }

        log.debug("doGet - Exit");
    }

    /**
     * Passes the POST request to the doGet method
     *
     * @param request  passed in request
     * @param response passed in response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        doGet(request, response);
    }

    /**
     * Adds a value to storage given a name/key.  If a null value is passed in, then an attempt will be
     * made to remove the name/key pair from the map.
     *
     * @param name  key of the stored value.
     * @param value value of the stored key/name.
     */
    private synchronized void addStorageValue(String name, String value) {
        // size() <= KEY_LIMIT lets a put through while 500 keys are held, so the map can reach 501
        // entries. After that every store is refused, even for a key already present. Removal
        // through a null value is always allowed.
        if (value != null) {
            if (storage.size() <= KEY_LIMIT) {
                if (value.length() > MAX_VALUE_SIZE) {
                    value = value.substring(0, MAX_VALUE_SIZE);
                }
                log.debug("Add " + name + " = " + value);
                storage.put(name, value);
            } else {
                log.error("Storage is maximum capacity");
            }
        } else {
            log.debug("Remove " + name);
            storage.remove(name);
        }
    }

    /**
     * Searches the storage HashMap for the given value.
     *
     * @param name name of the key used to lookup the value.
     * @return value found or null
     */
    private synchronized String retrieveStorageValue(String name) {
        String value = storage.get(name);
        log.debug("Found " + name + " = " + value);
        return value;
    }

    /**
     * Takes the found value and adds it to a response message.
     *
     * @param response servlet response.
     * @param name     original name named passed in the parameter
     * @param value    value found from the HashMap named storage.
     */
    private void addToResponse(HttpServletResponse response, String name, String value) {
        try {
            StringBuilder sb = new StringBuilder("&");
            // The reply is one pair such as "&temp=72". An unknown name comes back as
            // "&temp=null", because the null value passes through the escaping and is appended as
            // text.
            sb.append(StringEscapeUtils.escapeHtml(name)).append("=").append(StringEscapeUtils.escapeHtml(value));
            response.setContentType("text/html");
            PrintWriter writer = response.getWriter();
            writer.print(sb.toString());
            writer.flush();
        } catch (IOException e) {
            log.error("Unable to send value");
        }
    }
}
