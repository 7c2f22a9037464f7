/*
 * Handles the administrative requests for hardware devices of the serial and IP types, using a new
 * HardwareMapDao per request. Results and choice lists go into request attributes, and each
 * handler returns a named forward. newForm saves a transaction token that create checks. create,
 * delete and update each end by passing the affected device id to
 * BrivivanUtils.sendToBrivivanServerDeviceReset, and a mapping whose parameter is reset makes that
 * call alone. newForm and retrieve give the form pages serial port, parity, flow control and
 * device mode lists, and execute logs JVM memory figures before delegating.
 */
package com.brivivan.admin;

import com.brivivan.db.sql.HardwareMapDao;
import com.brivivan.hardware.Hardware;
import com.brivivan.util.BrivivanUtils;

import gnu.io.SerialPort;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.util.LabelValueBean;

/**
 * This class handles User requests for hardware device Actions.<br>
 * It is dependent on the state transitions defined in the Struts-Config.xml file.
 */
public final class HardwareDeviceAction extends BaseAction {
	/**
	 * Passes the base class a logger named after this class; the handlers log through the
	 * inherited log field.
	 */
	public HardwareDeviceAction() {
		super(Logger.getLogger(HardwareDeviceAction.class));
	}

	/**
	 * Process create request
	 */
	protected ActionForward create(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) throws SQLException, Exception {
		log.debug("Create - Enter");

		// Validate the transaction token saved in the session
		if (!isTokenValid(request, mapping)) {
			// On a missing or stale token, adds a global errors.token message and returns
			// invalidToken before any validation or insert.
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(
					"errors.token"));
			saveErrors(request, errors);
			return mapping.findForward("invalidToken");
		}

		// A null or whitespace-only name, such as "  ", is rejected before any insert. The form
		// matching the device type is shown again with error.name.required.
		String name = (String) form.get("name");
		if (name == null || "".equals(name.trim())) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(
					"error.name.required"));
			saveErrors(request, errors);
			String type = (String) form.get("type");
			// Only the IP type string returns to ipForm. Any other value, null included, returns
			// to serialForm.
			if (Hardware.getIPTypeString().equals(type)) {
				return mapping.findForward("ipForm");
			} else {
				return mapping.findForward("serialForm");
			}
		}

		// The token is reset only after the name check passes, so a form redisplayed for a missing
		// name still carries a valid token and can be posted again.
		resetToken(request, mapping);

		Hardware hardwareDevice = new Hardware();
		// Copies every form property whose name matches a Hardware bean property onto the new
		// device.
		BeanUtils.populate(hardwareDevice, form.getMap());

		HardwareMapDao sqlMap = new HardwareMapDao();
		// The DAO returns the inserted row's id. That id is stored on the device and then passed
		// to the reset call.
		int hardwareId = sqlMap.insertHardware(hardwareDevice);
		hardwareDevice.setHardwareId(hardwareId);
		BrivivanUtils.sendToBrivivanServerDeviceReset(hardwareId);

		log.debug("Create - Exit");
		return mapping.findForward("success");
	}

	/**
	 * Process delete request
	 */
	protected ActionForward delete(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) throws SQLException {

		// As with the flash delete, the id comes from the form's id property, not hardwareId.
		Integer hardwareId = (Integer) form.get("id");

		HardwareMapDao sqlMap = new HardwareMapDao();
		sqlMap.deleteHardware(hardwareId);
		// The reset call runs after the row is deleted, with the id of the device just removed.
		BrivivanUtils.sendToBrivivanServerDeviceReset(hardwareId);

		return mapping.findForward("success");
	}

	/**
	 * Process list/all request
	 */
	protected ActionForward list(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) {

		log.debug("...entering list/all processing block...");

		HardwareMapDao sqlMap = new HardwareMapDao();

		// Two separate DAO queries fill serialDevices and ipDevices, one per type string, so the
		// page can list each kind apart.
		request.setAttribute("serialDevices", sqlMap.getHardwareList(Hardware
				.getSerialTypeString()));
		request.setAttribute("ipDevices", sqlMap.getHardwareList(Hardware
				.getIPTypeString()));

		log.debug("...exiting list/all processing block...");
		return mapping.findForward("success");
	}

	/**
	 * Process new form request
	 */
	protected ActionForward newForm(ActionMapping mapping,
			DynaActionForm form, HttpServletRequest request) {
		log.debug("New - Enter");

		// Generate the transaction token and save it to the session
		saveToken(request, mapping);
		// Supplies the serial option lists and device modes the form page needs, once the token is
		// saved.
		addSerialOptionsLists(request);
		request.setAttribute("deviceMode", Hardware.getDeviceModes());

		log.debug("New - Exit");
		return mapping.findForward("success");
	}

	/**
	 * Process retrieve request
	 */
	protected ActionForward retrieve(ActionMapping mapping,
			DynaActionForm form, HttpServletRequest request) {

		log.debug("Retrieve - Enter");

		// The id is logged and passed to the DAO as read. The loaded record is stored under the
		// mapping's form name, along with the same choice lists newForm supplies.
		Integer hardwareId = (Integer) form.get("hardwareId");
		log.debug("hardwareId = " + hardwareId);

		HardwareMapDao sqlMap = new HardwareMapDao();
		request.setAttribute(mapping.getName(), sqlMap.getHardware(hardwareId));
		request.setAttribute("deviceMode", Hardware.getDeviceModes());
		addSerialOptionsLists(request);

		log.debug("Retrieve - Exit");
		return mapping.findForward("success");
	}

	protected ActionForward process(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Handles only mappings whose parameter is reset: it sends the device reset for the form's
		// hardwareId and leaves the database alone. Any other parameter gets the failure forward.
		if (mapping.getParameter().equals("reset")) {
			DynaActionForm f = (DynaActionForm) form;
			log.debug("Reset - Enter");
			BrivivanUtils.sendToBrivivanServerDeviceReset((Integer) f
					.get("hardwareId"));
			log.debug("Reset - Exit");
			return mapping.findForward("success");
		} else {
			return mapping.findForward("failure");
		}
	}

	/**
	 * Loads the stored device, lets the form's properties overwrite it, saves it, and then sends
	 * the reset for that id. Returns true once these calls return.
	 */
	protected boolean update(ActionMapping mapping, DynaActionForm form,
			HttpServletRequest request) throws SQLException, Exception {
		log.debug("Update - Enter");

		Integer hardwareId = (Integer) form.get("hardwareId");

		HardwareMapDao sqlMap = new HardwareMapDao();

		Hardware hardware = sqlMap.getHardware(hardwareId);
		BeanUtils.populate(hardware, form.getMap());

		sqlMap.updateHardware(hardware);
		BrivivanUtils.sendToBrivivanServerDeviceReset(hardwareId);

		log.debug("Update - Exit");
		return true;
	}

	@Override
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Logs the JVM's total and free heap bytes from Runtime at info level, then passes the
		// request unchanged to the base execute.
		log.info("********** Total Memory: " + Runtime.getRuntime().totalMemory());
		log.info("**********  Free Memory: " + Runtime.getRuntime().freeMemory());
		return super.execute(mapping, form, request, response);
	}

	
	private void addSerialOptionsLists(HttpServletRequest request) {
		// Ports are numbered 1 to 8. Each is labelled "Serial Port n" with the value "n", for
		// example "Serial Port 3" and "3".
		ArrayList<LabelValueBean> serialPorts = new ArrayList<LabelValueBean>();
		for (int i = 1; i <= 8; i++) {
			LabelValueBean entry = new LabelValueBean("Serial Port " + i, String.valueOf(i));
			serialPorts.add(entry);
		}
		request.setAttribute("serialPorts", serialPorts);

		ArrayList<LabelValueBean> parityOptions = new ArrayList<LabelValueBean>();
		// Option values are the gnu.io SerialPort constants turned into strings, so a submitted
		// value is the constant's number in text form.
		parityOptions.add(new LabelValueBean("None", String.valueOf(SerialPort.PARITY_NONE)));
		parityOptions.add(new LabelValueBean("Even", String.valueOf(SerialPort.PARITY_EVEN)));
		parityOptions.add(new LabelValueBean("Odd", String.valueOf(SerialPort.PARITY_ODD)));
		parityOptions.add(new LabelValueBean("Mark", String.valueOf(SerialPort.PARITY_MARK)));
		parityOptions.add(new LabelValueBean("Space", String.valueOf(SerialPort.PARITY_SPACE)));
		request.setAttribute("parityOptions", parityOptions);

		ArrayList<LabelValueBean> flowControlInOptions = new ArrayList<LabelValueBean>();
		// Input and output flow control get separate lists because the Xon/Xoff and RTS/CTS
		// constants differ by direction. Both lists start with None.
		flowControlInOptions.add(new LabelValueBean("None", String.valueOf(SerialPort.FLOWCONTROL_NONE)));
		flowControlInOptions.add(new LabelValueBean("Software Xon/Xoff In", String.valueOf(SerialPort.FLOWCONTROL_XONXOFF_IN)));
		flowControlInOptions.add(new LabelValueBean("Hardware RTS/CTS In", String.valueOf(SerialPort.FLOWCONTROL_RTSCTS_IN)));
		request.setAttribute("flowControlInOptions", flowControlInOptions);

		ArrayList<LabelValueBean> flowControlOutOptions = new ArrayList<LabelValueBean>();
		flowControlOutOptions.add(new LabelValueBean("None", String.valueOf(SerialPort.FLOWCONTROL_NONE)));
		flowControlOutOptions.add(new LabelValueBean("Software Xon/Xoff Out", String.valueOf(SerialPort.FLOWCONTROL_XONXOFF_OUT)));
		flowControlOutOptions.add(new LabelValueBean("Hardware RTS/CTS Out", String.valueOf(SerialPort.FLOWCONTROL_RTSCTS_OUT)));
		request.setAttribute("flowControlOutOptions", flowControlOutOptions);
	}
}
