/*
 * Shared helpers for importing a configuration file into the database: they record an upload, then
 * create categories, commands, controls, control-command links, state determiners, views and
 * display objects. Every record is stamped with uploadKey, so setUploadKey must run before any
 * create method, or the rows carry -1. Lookups by name or id scan the full list the DAO returns,
 * compare names case-insensitively, and return 0 or "" when nothing matches. Insert failures are
 * logged and reported as -1, and the caller decides whether to continue. Category ids for five
 * well-known names are cached in fields for the life of the instance.
 */
package com.brivivan.parser;

import com.brivivan.common.Command;
import com.brivivan.common.StateDeterminer;
import com.brivivan.common.Upload;
import com.brivivan.common.XCategory;
import com.brivivan.controls.Control;
import com.brivivan.controls.ControlBase;
import com.brivivan.controls.ControlCommand;
import com.brivivan.controls.ControlFactory;
import com.brivivan.db.sql.CategoryMapDao;
import com.brivivan.db.sql.CommandMapDao;
import com.brivivan.db.sql.ControlCategoryMapDao;
import com.brivivan.db.sql.ControlCommandMapDao;
import com.brivivan.db.sql.ControlMapDao;
import com.brivivan.db.sql.DeterminerMapDao;
import com.brivivan.db.sql.DisplayMapDao;
import com.brivivan.db.sql.UploadMapDao;
import com.brivivan.db.sql.ViewMapDao;
import com.brivivan.view.DisplayObject;
import com.brivivan.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Parser {

	private static final Logger log = Logger.getLogger(Parser.class.getName());

	//upload unique identifier
	protected int uploadKey = -1;
	
	/**
	 * Cache of ids for the five well-known top-level command categories (Vantage, Lutron,
	 * Lighting, Security, HVAC); -1 means not yet found, so getCommandCategoryId goes to the
	 * database.
	 */
	protected int vantageCommandCategoryId = -1;
	protected int lutronCommandCategoryId = -1;
	protected int lightingCommandCategoryId = -1;
	protected int securityCommandCategoryId = -1;
	protected int hvacCommandCategoryId = -1;
	/**
	 * The same cache for control categories, filled by getControlCategoryId and kept apart from
	 * the command ids above.
	 */
	protected int vantageControlCategoryId = -1;
	protected int lutronControlCategoryId = -1;
	protected int lightingControlCategoryId = -1;
	protected int securityControlCategoryId = -1;
	protected int hvacControlCategoryId = -1;
	/**
	 * Copied onto every command made by createCommandRecord; it stays -1 unless something assigns
	 * it.
	 */
	protected int hardwareDeviceId = -1;
	/**
	 * The theme parameter of createViewRecord shadows this field, so that method stores its
	 * argument, not this value.
	 */
	protected String theme = "";
	
	public Parser(){
		
	}
	
	public void setFileInput(File fileInput, String creator,
			String description, String fileName) throws FileNotFoundException {
		
		
	}

	public void parse() {
		
		
	}

	//reuses a matching earlier upload (clearing its data) or creates a new one
	protected void setUploadKey(String creator, String fileName) {
		// The lookup object carries only this text, the creator and id -1, so those are what a
		// match can rest on; for example file "home.xml" gives "Imported from file: home.xml", and
		// a second import of that file by the same creator can find the first.
		String description = "Imported from file: " + fileName;
		Upload upload = new Upload();
		upload.setUploadId(-1);
		upload.setCreator(creator);
		upload.setDescription(description);
		UploadMapDao uploadDao = new UploadMapDao();
		Upload existingUpload = uploadDao.getUploadByMatch(upload);
		log.debug("is Upload Match? " + (existingUpload != null));
		try {
			if (existingUpload != null) {
				log.debug("Removing previous upload");
				// The earlier upload's key is reused and the data stored under it is cleared
				// first, so the new rows replace the old ones rather than sit beside them.
				uploadKey = existingUpload.getUploadId();
				uploadDao.deleteUploadData(uploadKey);
				log.debug("Previous upload removed");
			} else {
				Upload newUpload = new Upload();
				newUpload.setCreator(creator);
				newUpload.setDescription(description);
				uploadKey = uploadDao.insertUpload(newUpload);
			}
		} catch (SQLException e) {
			// On SQLException uploadKey keeps its prior value, -1 on a fresh instance, and later
			// records are stamped with that.
			log.error("ERROR: " + e.getMessage());
		}
	}

	//next display order in the view; 0 when no view is given
	protected int getViewSortNext(int viewId) {
		int highestOrder = 0;
		DisplayMapDao displayDao = new DisplayMapDao();
		if (viewId != 0) {
			List displays = displayDao.getDisplaysInView(viewId, true);
			if (displays != null) {
				for (DisplayObject disp : (List<DisplayObject>) displays) {
					int displayOrder = disp.getDisplayOrder();
					if (displayOrder > highestOrder) {
						highestOrder = displayOrder;
					}
				}
			}
			// The result is one past the highest order found; for example, orders 1, 3 and 2 give
			// 4, and an empty or null list gives 1. Orders below 0 never win, because the search
			// starts at 0.
			highestOrder++;
		}
		return highestOrder;
	}

	/**
	 * Returns the id of the first control whose name matches ignoring case, or 0 when the list is
	 * null or nothing matches, so 0 means "not found" to callers.
	 */
	protected int getControlId(String controlName) {
		List controlList = new ControlMapDao().getControlList();
		if (controlList != null) {
			Iterator iterator = controlList.iterator();
			while (iterator.hasNext()) {
				Control control = (Control) iterator.next();
				if (control.getName().equalsIgnoreCase(controlName)) {
					return control.getId();
				}
			}
		}
		return 0;
	}

	/**
	 * Same scan over views: first case-insensitive name match wins, 0 when none.
	 */
	protected int getViewID(String viewName) {
		List viewList = new ViewMapDao().getViewList();
		if (viewList != null) {
			Iterator iterator = viewList.iterator();
			while (iterator.hasNext()) {
				View view = (View) iterator.next();
				if (view.getName().equalsIgnoreCase(viewName)) {
					return view.getId();
				}
			}
		}
		return 0;
	}

	/**
	 * Reverse lookup from id to name; an unknown id gives "".
	 */
	protected String getViewName(int viewId) {
		List viewList = new ViewMapDao().getViewList();
		if (viewList != null) {
			Iterator iterator = viewList.iterator();
			while (iterator.hasNext()) {
				View view = (View) iterator.next();
				if (view.getId() == viewId) {
					return view.getName();
				}
			}
		}
		return "";
	}

	//looks up (or creates) a top-level command category, caching the well-known ones
	protected int getCommandCategoryId(String categoryName) {
		// A cache hit returns without touching the database; because names compare ignoring case,
		// "hvac" and "HVAC" share one slot.
		if (vantageCommandCategoryId != -1 && "Vantage".equalsIgnoreCase(categoryName)) {
			return vantageCommandCategoryId;
		}
		if (lutronCommandCategoryId != -1 && "Lutron".equalsIgnoreCase(categoryName)) {
			return lutronCommandCategoryId;
		}
		if (lightingCommandCategoryId != -1 && "Lighting".equalsIgnoreCase(categoryName)) {
			return lightingCommandCategoryId;
		}
		if (securityCommandCategoryId != -1 && "Security".equalsIgnoreCase(categoryName)) {
			return securityCommandCategoryId;
		}
		if (hvacCommandCategoryId != -1 && "HVAC".equalsIgnoreCase(categoryName)) {
			return hvacCommandCategoryId;
		}
		int categoryId = -1;
		CategoryMapDao categoryDao = new CategoryMapDao();
		List categoryList = categoryDao.getCategoryList();
		if (categoryList != null) {
			// The loop does not break, so if several categories share the name ignoring case, the
			// last one in the list wins. Any category can match, not only top-level ones.
			for (XCategory category : (List<XCategory>) categoryList) {
				if (category.getName().equalsIgnoreCase(categoryName)) {
					categoryId = category.getId();
				}
			}
		}
		// Nothing matched, so a new top-level category (parent 0) is created under the current
		// uploadKey; on SQLException categoryId stays -1.
		if (categoryId == -1) {
			try {
				XCategory category = new XCategory();
				category.setName(categoryName);
				category.setParentId(0);
				category.setTopLevel(1);
				category.setUploadKey(uploadKey);
				categoryId = categoryDao.insertCategory(category);
				category.setId(categoryId);
			} catch (SQLException e) {
				log.debug("SQL - Error:" + e);
			}
		}
		if (categoryId == -1) {
			log.debug("Error: category not found - " + categoryName);
		}
		// Slots are filled only for the five known names and only while still -1. A failed create
		// stores -1 and so leaves the slot empty, and the next call retries. Other names hit the
		// database on every call.
		if (vantageCommandCategoryId == -1 && "Vantage".equalsIgnoreCase(categoryName)) {
			vantageCommandCategoryId = categoryId;
		}
		if (lutronCommandCategoryId == -1 && "Lutron".equalsIgnoreCase(categoryName)) {
			lutronCommandCategoryId = categoryId;
		}
		if (lightingCommandCategoryId == -1 && "Lighting".equalsIgnoreCase(categoryName)) {
			lightingCommandCategoryId = categoryId;
		}
		if (securityCommandCategoryId == -1 && "Security".equalsIgnoreCase(categoryName)) {
			securityCommandCategoryId = categoryId;
		}
		if (hvacCommandCategoryId == -1 && "HVAC".equalsIgnoreCase(categoryName)) {
			hvacCommandCategoryId = categoryId;
		}
		// -1 here means both the lookup and the insert failed.
		return categoryId;
	}

	//looks up (or creates) a top-level control category, caching the well-known ones
	protected int getControlCategoryId(String categoryName) {
		// Mirrors getCommandCategoryId, but it reads and writes control categories through
		// ControlCategoryMapDao and uses its own five cache fields.
		if (vantageControlCategoryId != -1 && "Vantage".equalsIgnoreCase(categoryName)) {
			return vantageControlCategoryId;
		}
		if (lutronControlCategoryId != -1 && "Lutron".equalsIgnoreCase(categoryName)) {
			return lutronControlCategoryId;
		}
		if (lightingControlCategoryId != -1 && "Lighting".equalsIgnoreCase(categoryName)) {
			return lightingControlCategoryId;
		}
		if (securityControlCategoryId != -1 && "Security".equalsIgnoreCase(categoryName)) {
			return securityControlCategoryId;
		}
		if (hvacControlCategoryId != -1 && "HVAC".equalsIgnoreCase(categoryName)) {
			return hvacControlCategoryId;
		}
		int categoryId = -1;
		ControlCategoryMapDao categoryDao = new ControlCategoryMapDao();
		List categoryList = categoryDao.getControlCategoryList();
		if (categoryList != null) {
			for (XCategory category : (List<XCategory>) categoryList) {
				if (category.getName().equalsIgnoreCase(categoryName)) {
					categoryId = category.getId();
				}
			}
		}
		// As for commands: create a top-level control category when the name is unknown, leaving
		// -1 if the insert throws.
		if (categoryId == -1) {
			try {
				XCategory category = new XCategory();
				category.setName(categoryName);
				category.setParentId(0);
				category.setTopLevel(1);
				category.setUploadKey(uploadKey);
				categoryId = categoryDao.insertControlCategory(category);
				category.setId(categoryId);
			} catch (SQLException e) {
				log.debug("SQL - Error:" + e);
			}
		}
		if (categoryId == -1) {
			log.debug("Error: category not found - " + categoryName);
		}
		if (vantageControlCategoryId == -1 && "Vantage".equalsIgnoreCase(categoryName)) {
			vantageControlCategoryId = categoryId;
		}
		if (lutronControlCategoryId == -1 && "Lutron".equalsIgnoreCase(categoryName)) {
			lutronControlCategoryId = categoryId;
		}
		if (lightingControlCategoryId == -1 && "Lighting".equalsIgnoreCase(categoryName)) {
			lightingControlCategoryId = categoryId;
		}
		if (securityControlCategoryId == -1 && "Security".equalsIgnoreCase(categoryName)) {
			securityControlCategoryId = categoryId;
		}
		if (hvacControlCategoryId == -1 && "HVAC".equalsIgnoreCase(categoryName)) {
			hvacControlCategoryId = categoryId;
		}
		return categoryId;
	}

	/**
	 * Convenience form that never forces lockstep.
	 */
	protected int createControlRecord(String controlName, String controlType, int stateCommandId, int controlCategoryId) {
		return createControlRecord(controlName, controlType, stateCommandId, false, controlCategoryId);
	}

	/**
	 * The name and type go into a ControlBase, and ControlFactory turns that into the Control that
	 * is inserted. The result is the new control id, or -1 when the insert throws.
	 */
	protected int createControlRecord(String controlName, String controlType, int stateCommandId, boolean forceLockstep, int controlCategoryId) {
		int controlId = -1;
		ControlMapDao controlDao = new ControlMapDao();
		ControlBase newCtrl = new ControlBase();
		newCtrl.setControlType(controlType);
		newCtrl.setName(controlName);
		Control control = ControlFactory.createControl(newCtrl);
		// -1 means no state command, so the value the factory gave the control is left in place.
		if (stateCommandId != -1) {
			control.setStateCommandId(stateCommandId);
		}
		control.setCategoryId(controlCategoryId);
		control.setForceLockstep(forceLockstep);
		control.setUploadKey(uploadKey);
		try {
			controlId = controlDao.insertControl(control);
			control.setCategoryId(controlId);
		} catch (SQLException e) {
			log.debug("SQL - Error:" + e);
		}
		return controlId;
	}

	/**
	 * Each command is tied to the current hardwareDeviceId field and uploadKey. The result is the
	 * new id, or -1 after the error is logged.
	 */
	protected int createCommandRecord(String commandName, String description, String hardwareAddress, boolean response, String commandText, int categoryId) {
		CommandMapDao commandDao = new CommandMapDao();
		Command comm = new Command();
		comm.setName(commandName);
		comm.setDescription(description);
		comm.setAddress(hardwareAddress);
		comm.setReturnsResponse(response);
		comm.setCommand(commandText);
		comm.setCategoryId(categoryId);
		comm.setHardwareDeviceId(hardwareDeviceId);
		comm.setUploadKey(uploadKey);
		int commandId = -1;
		try {
			commandId = commandDao.insertCommand(comm);
		} catch (SQLException e) {
			log.error(e);
		}
		return commandId;
	}

	/**
	 * Places a command at position order in a control's command list. A failed insert is only
	 * logged; the caller gets no signal.
	 */
	protected void createControlCommandLink(int controlId, int commandId, int order) {
		ControlCommandMapDao mapDao = new ControlCommandMapDao();
		ControlCommand comLink = new ControlCommand(controlId, commandId, order);
		comLink.setUploadKey(uploadKey);
		try {
			mapDao.insertControlCommand(comLink);
		} catch (SQLException e) {
			log.debug("SQL - Error:" + e);
		}
	}

	protected int createStateDeterminerRecord(String expectedResponse, String state, String graphicState, int controlId) {
		// Shortest form: the comparator is "=", and the five-argument form supplies the remaining
		// defaults.
		return createStateDeterminerRecord(expectedResponse, "=", state, graphicState, controlId);
	}

	//conversion type 4, no fire control
	protected int createStateDeterminerRecord(String expectedResponse, String comparator, String state, String graphicState, int controlId) {
		return createStateDeterminerRecord(expectedResponse, comparator, state, graphicState, 4, 0, controlId);
	}

	/**
	 * The DAO receives controlId together with the determiner. The result is the new determiner
	 * id, or -1 when the insert throws.
	 */
	protected int createStateDeterminerRecord(String expectedResponse, String comparator, String state, String graphicState, int conversionType, int fireControlId, int controlId) {
		int stateDeterId = -1;
		DeterminerMapDao deterDao = new DeterminerMapDao();
		try {
			StateDeterminer newDeter = new StateDeterminer();
			newDeter.setConversionType(conversionType);
			newDeter.setExpectedResponse(expectedResponse);
			newDeter.setComparator(comparator);
			newDeter.setState(state);
			newDeter.setGraphicState(graphicState);
			newDeter.setFireControlId(fireControlId);
			newDeter.setUploadKey(uploadKey);
			stateDeterId = deterDao.insertDeterminer(newDeter, controlId);
			newDeter.setDeterminerId(stateDeterId);
		} catch (SQLException e) {
			log.debug("SQL - Error:" + e);
		}
		return stateDeterId;
	}

	protected void createControlDeterminerLink(int controlId, int determinerId) {
		DeterminerMapDao determinerDao = new DeterminerMapDao();
		try {
			// A separate link row, also tagged with uploadKey so it goes with the rest of the
			// upload's data.
			determinerDao.insertDeterminerControlLink(controlId, determinerId, uploadKey);
		} catch (SQLException e) {
			log.debug("SQL - Error:" + e);
		}
	}

	/**
	 * inViewId is the view the entry is shown in. The in-view name is always the fixed text
	 * "parent view name".
	 */
	protected int createDisplayRecord(String displayName, int order, String displayTemplate, String flashTemplate, String icon, int viewId, int controlId, int inViewId) {
		// Passing getViewSortNext(viewId) as order places the entry after the view's existing
		// displays. The result is the new display id, or -1 on SQLException.
		DisplayObject disp = new DisplayObject();
		disp.setName(displayName);
		disp.setDisplayTemplate(displayTemplate);
		disp.setDisplayOrder(order);
		disp.setInView(inViewId);
		disp.setInViewName("parent view name");
		disp.setControlId(controlId);
		disp.setViewId(viewId);
		disp.setFlashTemplate(flashTemplate);
		disp.setGraphic(icon);
		disp.setUploadKey(uploadKey);
		int displayId = -1;
		try {
			displayId = new DisplayMapDao().insertDisplayObject(disp);
			disp.setId(displayId);
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		return displayId;
	}

	/**
	 * Stores the given theme and refreshRate under the current uploadKey. The result is the new
	 * view id, or -1 when the insert throws.
	 */
	protected int createViewRecord(String viewName, String viewTemplate, String flashTemplate, String theme, int refreshRate) {
		int viewId = -1;
		try {
			View view = new View();
			view.setName(viewName);
			view.setViewTemplate(viewTemplate);
			view.setFlashTemplate(flashTemplate);
			view.setTheme(theme);
			view.setRefreshRate(refreshRate);
			view.setUploadKey(uploadKey);
			viewId = new ViewMapDao().insertView(view);
			view.setId(viewId);
		} catch (SQLException e) {
			log.error(e);
		}
		return viewId;
	}
}
