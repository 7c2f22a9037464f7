/*
 * Serves the admin page for stored properties and the trusted IP list. Non-admin sessions are
 * forwarded to the login mapping. For admins, the action parameter (list by default) first passes
 * a repeat-create guard kept in the session, and a Struts token check for changing actions. It
 * then selects a block that calls BrivivanPropertiesDao, TrustedIPDao or BrivivanProperties and
 * fills BrivivanPropertiesForm. A new token is saved and the forward is named after the action,
 * but any collected error sends the request back to the mapping's input page.
 */
package com.brivivan.admin;

import static com.brivivan.admin.BrivivanProperties.*;

import com.brivivan.common.TrustedIP;
import com.brivivan.common.BrivivanProperty;
import com.brivivan.db.sql.TrustedIPDao;
import com.brivivan.db.sql.BrivivanPropertiesDao;
import com.brivivan.server.Authenticator;
import com.brivivan.util.BrivivanUtils;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts runs one instance of an Action for all requests, so the forward name and the errors are
 * kept per request in execute.
 */
public final class BrivivanPropertiesAction extends Action {
	private static final Logger log = Logger.getLogger(BrivivanPropertiesAction.class);
	

	/**
	 * Suffix joined to the shared keys: "create" + "TrustedIP" gives the action and forward name
	 * "createTrustedIP", and "createDone" + "TrustedIP" gives the session flag
	 * "createDoneTrustedIP".
	 */
	private String TRUSTED_IP = "TrustedIP";
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.debug("execute() - Enter");
		ActionErrors actionErrors = new ActionErrors();
		// Stays "retrieve" when the action matches none of the blocks below, so an unknown action
		// forwards as a retrieve.
		String mappingValue = ACTION_RETRIEVE;
 
		HttpSession session = request.getSession();

		if (Authenticator.isAdmin(session)) {
			try {
				String action = request.getParameter(PARAM_ACTION);
				log.debug("action = " + action);
				
				// A request with no action parameter is handled as a list.
				if (action == null) {
					action = ACTION_LIST;
					log.debug("BrivivanPropertiesAction:  Processing " + action + " action");
				}
				
				Boolean createDone = (Boolean) session.getAttribute(SESSION_CREATE_COMPLETED + TRUSTED_IP);
				boolean reentrantCreate = (createDone == null) ? false : createDone.booleanValue();
				log.debug("reentrant create = " + reentrantCreate);
				
				// After a completed create the flag is set, so sending the same create again, for
				// instance by refreshing the page, is turned into a plain list.
				if (reentrantCreate && (ACTION_CREATE + TRUSTED_IP).equalsIgnoreCase(action)) {
					action = ACTION_LIST;
				}
				
				// A change is made only with the token saved for the page that sent it, so a forged or
				// repeated submission is refused and the list is shown with the error.
				if ((action.equals(ACTION_UPDATE) || action.equals(ACTION_CREATE + TRUSTED_IP)
						|| action.equals(ACTION_UPDATE + TRUSTED_IP) || action.equals(ACTION_DELETE + TRUSTED_IP))
						&& !isTokenValid(request, true)) {
					actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.token"));
					action = ACTION_LIST;
				}
				
				// Runs before the blocks, so a createTrustedIP request clears the flag here and
				// the create block sets it again, while a list leaves it in place.
				if (action != null && !(action.equalsIgnoreCase(ACTION_LIST))) {
					session.removeAttribute(SESSION_CREATE_COMPLETED + TRUSTED_IP);
				}
				
				String id = request.getParameter(PARAM_TRUSTEDIP_ID);
				// A form of another type throws ClassCastException, which the outer catch turns
				// into the "exception" error.
				BrivivanPropertiesForm propsForm = (BrivivanPropertiesForm) form;

				// Both list and all load the cached properties and a fresh trusted IP list, then
				// forward to "list" or "all" respectively.
				if (action.equals(ACTION_LIST) || action.equals(ACTION_ALL)) {
					log.debug("...entering list/all processing block...");
					mappingValue = action;
					propsForm.setBrivivanProperties(BrivivanProperties.getProperties());
					propsForm.setTrustedIPList(getTrustedList());
					log.debug("...exiting list/all processing block...");
				}

				if (action.equals(ACTION_RETRIEVE)) {
					log.debug("Retrieve Action - Enter");
					mappingValue = action;
					String pid = request.getParameter(PARAM_PROPERTY_ID);
					if (pid == null) {
						actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.retrieve"));
						log.error("retrieve - propertyId is null");
					} else {
						log.debug("property id = " + pid);
						// An unknown id sets the form's property to null without adding an error.
						propsForm.setProperty(BrivivanProperties.getProperty(pid));
					}
					log.debug("Retrieve Action - Exit");
				}

				if (action.equals(ACTION_UPDATE)) {
					log.debug("Update Action - Enter");
					mappingValue = action;
					BrivivanProperty prop = propsForm.getProperty();
					if (prop != null) {
						// Only a property accepted by validate is written. The shared cache is
						// reloaded and given to the form either way.
						boolean goodProp = validate(prop);
						if (goodProp) {
							try {
								new BrivivanPropertiesDao().updateBrivivanProperty(prop);
							} catch (SQLException e) {
								log.error(e);
								// if we get here, then there was a database error:
								actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.update"));
							}
						}

						BrivivanProperties.reset();
						propsForm.setBrivivanProperties(BrivivanProperties.getProperties());
						BrivivanUtils.sendToBrivivanServerPropertiesReset();
					}
					log.debug("Update Action - Exit");
				}

				if (action.equals(ACTION_RETRIEVE + TRUSTED_IP)) {
					log.debug("Retrieve Trusted IP Action - Enter");
					mappingValue = action;
					if (id != null) {
						log.debug("trusted ip id = " + id);
						// A non-numeric id throws NumberFormatException here, which the outer
						// catch reports as "exception".
						int theId = Integer.parseInt(id);

						TrustedIP trusted = new TrustedIPDao().getTrustedIP(theId);
						propsForm.setTrustedIP(trusted);
					} else {
						actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.retrieve"));
						log.error("retrieveTrustedIP - trustedIPId is null");
					}
					log.debug("Retrieve Trusted IP Action - Exit");
				}

				if (action.equals(ACTION_NEW + TRUSTED_IP)) {
					log.debug("New Trusted IP Action - Enter");
					mappingValue = action;
					propsForm.setTrustedIP(new TrustedIP());
					log.debug("New Trusted IP Action - Exit");
				}

				if (action.equals(ACTION_CREATE + TRUSTED_IP)) {
					log.debug("Create Trusted IP Action - Enter");
					mappingValue = action;
					TrustedIP trustedIP = propsForm.getTrustedIP();
					if (trustedIP != null) {
						try {
							// The generated key is only logged; the form's list is reloaded after
							// the insert.
							int key = new TrustedIPDao().insertTrustedIP(trustedIP);
							log.debug("key = " + key);
							propsForm.setTrustedIPList(getTrustedList());
						} catch (SQLException e) {
							log.error(e);
							actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.update"));
						}
					} else {
						log.error("Dao Create - Trusted IP Object not available.");
						actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.create"));
					}
					
					// session is used to prevent re-entrance of this method due to a refresh
					// of the page (after an error) and the form still contains data from
					// the last successful create call. It is cleared by any non-list action.
					session.setAttribute(SESSION_CREATE_COMPLETED + TRUSTED_IP, Boolean.TRUE);
					log.debug("Create Trusted IP Action - Exit");
				}

				if (action.equals(ACTION_UPDATE + TRUSTED_IP)) {
					log.debug("Update Trusted IP - Enter");
					mappingValue = action;
				
					// fall back to the request parameter when the form's trusted IP has no id
					int testId = propsForm.getTrustedIP().getId();
					log.debug("testId: " + testId);
					// An id of 0 is taken to mean the form carried none, so the request parameter
					// is parsed and set on the form's object before the update.
					if (testId == 0) {
						id = request.getParameter(PARAM_TRUSTEDIP_ID);
						log.debug("Reset id to " + id);
						propsForm.getTrustedIP().setId(Integer.parseInt(id));
					}
					// When the form already had an id, id still holds the parameter read before
					// the blocks, so the update runs only if that parameter was sent.
					if (id != null) {
						try {
							new TrustedIPDao().updateTrustedIP(propsForm.getTrustedIP());
							propsForm.setTrustedIPList(getTrustedList());
						} catch (SQLException e) {
							log.error(e);
							actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.update"));
						}
					} else {
						log.error("updateTrustedIP - trustedIPId is null");
						actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.retrieve"));
					}
					log.debug("Update Trusted IP - Exit");
				}

				if (action.equals(ACTION_DELETE + TRUSTED_IP)) {
					log.debug("Delete Trusted IP Action - Enter");
					mappingValue = action;
					// Delete needs the id parameter; both a missing id and a database failure
					// report error.dao.delete.
					if (id != null) {
						int theId = Integer.parseInt(id);
						try {
							new TrustedIPDao().deleteTrustedIP(theId);
							propsForm.setTrustedIPList(getTrustedList());
						} catch (SQLException e) {
							log.error(e);
							actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.delete"));
						}
					} else {
						log.error("trusted ip id is null");
						actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.dao.delete"));
					}
					log.debug("Delete Trusted IP Action - Exit");
				}
				
				/** REQUIRE FOR ALL SECURITY TOKEN TRANSACTIONS **/
				log.debug(" Setting transactional control token");
				// Saves a new transaction token for every action that gets this far, so the next
				// submitted form or delete link can be checked against it.
				saveToken(request);

			} catch (Exception e) {
				// An exception in any block skips the saveToken call above, so no new token is
				// saved, and the error sends the request to the input page.
				log.error(e);
				actionErrors.add(ActionErrors.GLOBAL_ERROR, new ActionError("exception"));
			}
		} else {
			// Non-admin sessions skip all handling and the token, and forward to
			// STRUTS_FORCE_LOGIN.
			log.debug("Not an admin user");
			mappingValue = STRUTS_FORCE_LOGIN;
		}
		
		// Errors from any source are stored on the request for display, and the chosen forward is
		// replaced with the mapping's input page.
		if (!actionErrors.isEmpty()) {
			saveErrors(request, actionErrors);
			mappingValue = mapping.getInput();
			log.error("Action Errors redirecting mapping to " + mappingValue);
		}
		log.debug(" Forwarding to " + mappingValue + " page");
		log.debug("execute() - Exit");
		return mapping.findForward(mappingValue);
	}

	/**
	 * True for any non-empty string, so a value of only spaces passes.
	 */
	private boolean hasData(String what) {
		if (what != null && what.length() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Picks a rule by matching the property name against the PROP_ constants, ignoring case. It
	 * returns true only when the value fits that rule and falls through to false otherwise,
	 * including for unknown names. Password and Username values always pass, while the admin
	 * password and admin username must be non-empty.
	 */
	private boolean validate(BrivivanProperty prop) {
		log.debug("validate - Enter");
		if (prop == null) {
			log.error("Unable to validate property. Property is null.");
			return false;
		}
		
		String name = prop.getPropertyName();
		String value = prop.getPropertyValue();
		int v = BrivivanUtils.convertStringToInt(value);

		if (name == null) {
			log.error("Unable to validate property. Property name is null.");
			return false;
		}
		log.debug("name = " + name);
		if (value != null) {
			log.debug("value = " + value);
		}
		
		if (name.equalsIgnoreCase(PROP_PASSWORD_ADMIN)){
			return hasData(value);
		} else if (name.equalsIgnoreCase(PROP_PASSWORD)){
			return true;
		} else if (name.equalsIgnoreCase(PROP_USERNAME_ADMIN)){
			return hasData(value);
		} else if (name.equalsIgnoreCase(PROP_USERNAME)){
			return true;
		} else if (name.equalsIgnoreCase(PROP_DEVICE_RESPONSE_TIMEOUT)){
			// Numeric rules test v: this one needs at least 100, and Slider Speed needs at least
			// 150.
			if (v >= 100) {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_FLASH_ANIMATION_OFF_ON)){
			if ("off".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_XML_DEBUG_OFF_ON)){
			if ("off".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_INIT_LISTENER_ON_STARTUP)){
			if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_SESSION_TIMEOUT)){
			if (v != -99) {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_TRUSTED_SESSION_TIMEOUT)){
			if (v != -99) {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_SLIDER_DATA_RATE)){
			if (v >= 150) {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_BRIVIVAN_PORT)){
			// The empty branch rejects v outside 1..65535, so 0 and 65536 fail while 1 and 65535
			// pass.
			if (v <= 0 || v >= 65536) {
			} else {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_LOGGING_MODE)){			
			// Accepts only these log4j level names, in any case.
			if ("ALL".equalsIgnoreCase(value) || "DEBUG".equalsIgnoreCase(value)
			 || "INFO".equalsIgnoreCase(value) || "WARN".equalsIgnoreCase(value)
			 || "ERROR".equalsIgnoreCase(value) || "FATAL".equalsIgnoreCase(value)
			 || "OFF".equalsIgnoreCase(value)) {
				return true;
			}
		} else if (name.equalsIgnoreCase(PROP_USER_THEME_LOCATION)){
			return true;
		} else {
			log.debug("Invalid Property");
		}
		
		return false;
	}

	/**
	 * Each call builds a new TrustedIPDao and returns its list, so the form gets a fresh read
	 * after every change.
	 */
	private List<TrustedIP> getTrustedList() {
		return new TrustedIPDao().getTrustedIPList();
	}
}
