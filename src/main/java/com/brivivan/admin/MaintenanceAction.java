/*
 * Carries out administrative maintenance from the web: the Struts mapping parameter picks one
 * operation, such as a data reset sent to the server, a restart script, an interface restart or a
 * change to the eth0 settings. The restart operations all pass through executeScript, which hands
 * the form's message to ShellExec before running a script from a fixed bin directory. retrieve
 * fills request attributes and form fields from the current eth0 and eth1 state, and
 * updateEthernet later compares the submitted fields with that same state. update runs the update
 * script with the submitted password and reports failure as a global Struts error.
 */
package com.brivivan.admin;

import com.brivivan.util.EthernetInterface;
import com.brivivan.util.NetworkInterface;
import com.brivivan.util.ShellExec;
import com.brivivan.util.BrivivanUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class MaintenanceAction extends BaseAction {
    
    /**
     * Constructor for this action class.
     */
    public MaintenanceAction() {
        super(Logger.getLogger(MaintenanceAction.class));
    }
    
    @Override
    protected ActionForward process(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        DynaActionForm actionForm = (DynaActionForm) form;
        
        // The operation comes from the parameter attribute of the action mapping, not from the
        // request, so each operation needs its own mapping; any other value, including a missing
        // parameter, falls through to the failure forward.
        if ("refreshData".equals(mapping.getParameter())) {
            return refreshData(mapping, actionForm);
        } else if ("restartApplication".equals(mapping.getParameter())) {
            return restartApplication(mapping, actionForm);
        } else if ("restartServer".equals(mapping.getParameter())) {
            return restartServer(mapping, actionForm);
        } else if ("restartEth0".equals(mapping.getParameter())) {
            return restartInterface(mapping, actionForm, "eth0");
        } else if ("restartEth1".equals(mapping.getParameter())) {
            return restartInterface(mapping, actionForm, "eth1");
        } else if ("updateInterface".equals(mapping.getParameter())) {
            return updateEthernet(mapping, actionForm);
        }
        return mapping.findForward("failure");
    }
    
    /***
     * Execute the given script after handing the message to ShellExec
     *
     * @param scriptName name of script to run
     * @param message message associated with the caller
     */
    void executeScript(String scriptName, String message) {
        // Scripts are always looked up in this fixed directory, so scriptName may carry arguments
        // after the name, as restartInterface does.
        String execPath = "/opt/brivivan/bin/";
        System.out.println("Message: " + message);
        // The message goes into ShellExec through a static setter before the command runs, and the
        // results are read back afterwards through a static accessor, so these calls must stay in
        // this order.
        ShellExec.setMessage(message);
        System.out.println("getMessage: " + ShellExec.getMessage());
        ShellExec.executeCommand(execPath + scriptName);
        System.out.println("Exec Results: " + scriptName + "\n" + ShellExec.getResults());
    }
    
    /***
     * Rebuild data
     *
     * @param mapping mapping used to select this instance
     * @param form action-form bean - unused
     */
    protected ActionForward refreshData(
            ActionMapping mapping,
            DynaActionForm form) {
        // Sends a system reset to the server instead of running a script; nothing in the form,
        // including the message, is read.
        BrivivanUtils.sendToBrivivanServerSystemReset();
        return mapping.findForward("success");
    }
    
    /***
     * Restart application
     */
    protected ActionForward restartApplication(
            ActionMapping mapping,
            DynaActionForm form) {
        executeScript("app_restart.sh", (String) form.get("message"));
        return mapping.findForward("success");
    }
    
    /***
     * Restart server
     */
    protected ActionForward restartServer(
            ActionMapping mapping,
            DynaActionForm form) {
        executeScript("svr_restart.sh", (String) form.get("message"));
        return mapping.findForward("success");
    }
    
    /***
     * Restart selected interface
     */
    protected ActionForward restartInterface(
            ActionMapping mapping,
            DynaActionForm form,
            String ifaceName) {
        String message = (String) form.get("message");
        // The interface name is appended after a space, so for eth1 the string handed on is
        // /opt/brivivan/bin/eth_restart.sh eth1.
        executeScript(
                "eth_restart.sh " + ifaceName,
                message);
        return mapping.findForward("success");
    }
    
    @Override
    protected ActionForward retrieve(
            ActionMapping mapping,
            DynaActionForm form,
            HttpServletRequest request) {
        log.debug("Retrieve - Enter");
        
        EthernetInterface eth0 = new EthernetInterface("eth0");
        EthernetInterface eth1 = new EthernetInterface("eth1");
        
        // The public attributes are filled from eth1, the private ones and the form fields below
        // from eth0.
        if ((eth1.getAddress() == null) || (eth1.getAddress().length() < 1)) {
            request.setAttribute("publicAddress", "none");
        } else {
            request.setAttribute("publicAddress", eth1.getAddress());
        }
        if ((eth1.getMacAddress() == null) || (eth1.getMacAddress().length() < 1)) {
            request.setAttribute("publicMacAddress", "none");
        } else {
            request.setAttribute("publicMacAddress", eth1.getMacAddress());
        }
        log.info("eth1 = " + eth1);
        log.info("eth1.getAddress() = " + eth1.getAddress());
        log.info("eth1.getMacAddress() = " + eth1.getMacAddress());
        
        if ((eth0.getAddress() == null) || (eth0.getAddress().length() < 1)) {
            request.setAttribute("privateAddress", "none");
        } else {
            request.setAttribute("privateAddress", eth0.getAddress());
        }
        if ((eth0.getMacAddress() == null) || (eth0.getMacAddress().length() < 1)) {
            request.setAttribute("privateMacAddress", "none");
        } else {
            request.setAttribute("privateMacAddress", eth0.getMacAddress());
        }
        
        // These fields are what updateEthernet later compares against, so a form submitted back
        // unchanged leads to no call to change.
        form.set(
                "ethernet-type",
                eth0.isStatic() ? "static" : "dhcp");
        form.set("ethernet-address", eth0.getAddress());
        form.set("ethernet-netmask", eth0.getNetmask());
        form.set("ethernet-gateway", eth0.getGateway());
        // Nameservers come from NetworkInterface rather than from eth0, the same source
        // updateEthernet compares against.
        form.set("ethernet-nameservers", NetworkInterface.getNameservers());
        
        log.debug("Retrieve - Exit");
        return mapping.findForward("success");
    }
    
    @Override
    protected boolean update(
            ActionMapping mapping,
            DynaActionForm form,
            HttpServletRequest request) {
        String adminPassword = (String) form.get("password");
        // the update succeeded only if it exited with 0 and produced no error output
        if (runUpdate(adminPassword)) {
            return true;
        }

        // On failure a single global error with the key error.update.failed is saved to the
        // request and false is returned to the caller.
        ActionErrors errors = new ActionErrors();
        errors.add(
                ActionErrors.GLOBAL_ERROR,
                new ActionError("error.update.failed"));
        saveErrors(request, errors);
        return false;
    }
    
    /***
     * Run the update script with the password as a single argument
     *
     * @param adminPassword password handed to the script
     * @return true if the script exited with 0 and wrote nothing to its error output
     */
    private boolean runUpdate(String adminPassword) {
        try {
            // The password is its own element in the command list, so it reaches the script as one
            // argument with no shell splitting or quoting.
            Process proc = new ProcessBuilder(
                    "/opt/brivivan/bin/update.sh", adminPassword).start();
            // Closing standard input at once means the script sees end of input if it tries to
            // read from it.
            proc.getOutputStream().close();
            final InputStream out = proc.getInputStream();
            // Standard output is drained on its own thread while this thread reads the error
            // stream; if either pipe went unread its buffer could fill, the script would block,
            // and waitFor would never return.
            Thread drain = new Thread() {
                public void run() {
                    try {
                        byte[] b = new byte[1024];
                        while (out.read(b) != -1) {
                            // discard standard output
                        }
                    } catch (IOException e) {
                        // stream closed
                    }
                }
            };
            drain.start();
            InputStream err = proc.getErrorStream();
            long errorBytes = 0;
            byte[] buf = new byte[1024];
            int n;
            // Only the count of error bytes matters and the content is discarded. Example: a
            // script that exits 0 but writes a 12-byte warning gives errorBytes 12 and so a false
            // result.
            while ((n = err.read(buf)) != -1) {
                errorBytes += n;
            }
            // waitFor runs only after the error stream has reached end of file, and join makes
            // sure the drain thread has finished before the result is returned.
            int exitCode = proc.waitFor();
            drain.join();
            // Success means a zero exit code and nothing written to the error output.
            return exitCode == 0 && errorBytes == 0;
        } catch (IOException e) {
            log.error("Unable to run update: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the call can still see the
            // interruption, and treats the run as failed.
            Thread.currentThread().interrupt();
            return false;
        }
    }
    
    /***
     * Update the ethernet settings if they have changed from what currently exists
     */
    protected ActionForward updateEthernet(
            ActionMapping mapping,
            DynaActionForm form) {
        
        String type = (String) form.get("ethernet-type");
        String address = (String) form.get("ethernet-address");
        String netmask = (String) form.get("ethernet-netmask");
        String gateway = (String) form.get("ethernet-gateway");
        String nameservers = (String) form.get("ethernet-nameservers");
        
        EthernetInterface eth0 = new EthernetInterface("eth0");
        // Any type other than exactly static, including dhcp, null or a different letter case, is
        // treated as DHCP.
        boolean newIsStatic = "static".equals(type);
        // Trimming and turning CRLF into LF means browser-style line breaks and outer whitespace
        // in the submission do not by themselves count as a change, provided the stored list uses
        // LF; the normalized text is also what is passed to change.
        nameservers = nameservers.trim().replaceAll("\r\n", "\n");
        // Any single difference rewrites all five settings. Example: eth0 is DHCP and the form
        // says static with identical address fields, so isStatic() false differs from newIsStatic
        // true and change is called. A null current value never equals a submitted string, so it
        // also counts as a change.
        boolean dataHasChanged =
                (eth0.isStatic() != newIsStatic) ||
                !address.equals(eth0.getAddress()) ||
                !netmask.equals(eth0.getNetmask()) ||
                !nameservers.equals(NetworkInterface.getNameservers()) ||
                !gateway.equals(eth0.getGateway());
        if (dataHasChanged) {
            eth0.change(
                    newIsStatic,
                    address,
                    netmask,
                    gateway,
                    nameservers);
        }
        
        // Success is returned whether or not anything changed.
        return mapping.findForward("success");
    }
    
}
