package com.brivivan.pronto;

import com.brivivan.common.XCategory;
import com.brivivan.controls.Control;
import com.brivivan.db.sql.ControlCategoryMapDao;
import com.brivivan.db.sql.DisplayMapDao;
import com.brivivan.view.DisplayControl;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ControlViewLinker {

	private static final Logger log = Logger.getLogger( ControlViewLinker.class );
	private static final String DEFAULT_CATEGORY = "Audio/Video";
	
    /**
     * Holds only the most recent DisplayControl built; each link overwrites it.
     */
    private DisplayControl dispControl = null;
    /**
     * Starts at 1 and increases by one for each control linked through this instance, giving
     * controls their order in the view.
     */
    private int currentDisplayOrder = 1;
	private String device = null;   
	private int viewId = -1;
	
	public ControlViewLinker(String device, int viewId ){
		this.setDevice(device);		
		this.setViewId(viewId);
	}
	
	/**
	 * The view this category items should be associated with.
	 */
	public int getViewId() {
		return viewId;
	}

	private void setViewId(int viewId) {
		this.viewId = viewId;
	}
	
	/**
	 * The name of the device pairing this created command with
	 * @return device name
	 */
	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}	
	
	/**
	 * Retrieves the default Category type for controls upload via .ccf files ("Audio/Video").
	 * @return index to XCategory type
	 */
	public int getDefaultCategoryType() {
		// Returns -1 when no category named "Audio/Video" exists.
		int catType = -1;
        ControlCategoryMapDao dao = new ControlCategoryMapDao();
        XCategory cc = dao.getControlCategoryByName(DEFAULT_CATEGORY);
        if (cc != null) {
        	catType = cc.getId();
        }
        log.debug("CatType = " + catType );
        return catType;			
	}	
	/**
	 * Attaches a Control to a View.
	 * @param control which has an ID already created
	 * @param device device name used as the template prefix
	 */
	private void createDisplayControl(Control control, String device) {

		log.debug("createDisplayControl() - Enter");
		dispControl = null;
		// The device and control name form a template base. For example "TV" and "Power" give
		// "tv_power.vm" for display and "tv_power" for Flash.
		String displayTemplate = device + "_" + control.getName();
		log.debug("displayControl templateName = " + displayTemplate);
		
		dispControl = new DisplayControl();
		dispControl.setName(control.getName());
		dispControl.setDisplayOrder(currentDisplayOrder++);
		dispControl.setDisplayTemplate(displayTemplate.toLowerCase().concat(".vm"));
		dispControl.setFlashTemplate(displayTemplate.toLowerCase());
		dispControl.setControlId(control.getId());
		dispControl.setInView(getViewId());		
		
		log.debug("createDisplayControl() - Exit");	
	}

	public boolean createLinks(Control control, int uploadKey){
		log.debug("createLinks() - Enter");
		
		boolean result = false;
		createDisplayControl(control, this.getDevice());
		if(dispControl != null){
			dispControl.setUploadKey(uploadKey);
			DisplayMapDao displayDao = new DisplayMapDao();
			try{
				int key = displayDao.insertDisplayObject(dispControl);
				dispControl.setId(key);
				result = true;
			}
			catch(SQLException e){
				// A failed insert is logged and reported as false; the DisplayControl keeps its
				// old id.
				log.error("ERROR: " + e);
			}
		}
		
		log.debug("createLinks() - Exit");
		return result;
	}	
}
