/*
 * Imports one CCF file as a new category, a new control category and IR controls. load first
 * checks that a device id and an address were set, then reads the CCF from disk and rejects the
 * file name if it already names a category or control category. It then finds or creates an upload
 * record keyed by the Pronto creator and the file name, and inserts both categories under it. Next
 * it walks the CCF's first device with a ProntoWalker that carries those keys, the address, the
 * repeat count and, optionally, a ControlViewLinker. The returned lines report either the failure
 * or the walker's results and totals.
 */
package com.brivivan.pronto;

import com.neuron.app.tonto.CCF;
import com.neuron.app.tonto.CCFWalker;
import com.brivivan.common.Upload;
import com.brivivan.common.XCategory;
import com.brivivan.db.sql.CategoryMapDao;
import com.brivivan.db.sql.ControlCategoryMapDao;
import com.brivivan.db.sql.UploadMapDao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IRLoader {

    private static final Logger log = Logger.getLogger(IRLoader.class);

    private static final String UPLOAD_TYPE = "Pronto";

    /**
     * Set by prepareForUpload when an earlier upload with the same description was reused; load
     * then adds an overwrite notice to the report.
     */
    private boolean overwritePrevious = false;
    private String description = null;
    private String address = null;
    /**
     * Passed to the walker as its repeat count; it stays -1 until set.
     */
    private int irRepeat = -1;
    private int deviceId = -1;
    /**
     * Negative means no view: load attaches a ControlViewLinker only when this is 0 or more.
     */
    private int viewId = -1;    

    /**
     * The list starts with the failure line, so a loader that is not ready returns that line
     * alone, and a load that throws inside the try returns it followed by the reason; on success
     * the list is cleared and rebuilt. ccf.load sits outside the try, so its IOException goes to
     * the caller.
     */
    public synchronized List<String> load(String filePath, String filename) throws IOException {
    	log.debug("load - Enter");
    	log.debug("filename = " + filename);
    	ArrayList<String> resultLines = new ArrayList<String>();
    	resultLines.add("Unable to upload --> " + filename);
    	if(isReady()){
    		
	        CCF ccf = new CCF();
	       	ccf.load(filePath);
	
	        log.debug("Create walker");
	        
	        try {

	            if (ccf.getFirstDevice() == null) {
	                throw new Exception("No device name found.");
	            } 
            
	            String deviceName = ccf.getFirstDevice().getName();
	                        	
	            log.debug("deviceName = " + deviceName);
	            setDescription(deviceName);

	            // Runs before prepareForUpload, so a name clash stops the load before any earlier
	            // upload data is deleted or a new upload row is inserted.
	            validateDeviceName(filename);
	            ProntoWalker cw = new ProntoWalker();     
	            
	            int uploadKey = prepareForUpload(filename);
	            cw.setUploadKey(uploadKey);	
	            cw.setDeviceKey(getDeviceId());
	            cw.setCommandAddress(this.getAddress());
	            cw.setIrRepeats(this.getIrRepeat());

	            int catKey = createNewCategory(filename, uploadKey);
	            cw.setCategoryKey(catKey);	
	            
	            int controlCatKey = createNewControlCategory(filename, uploadKey);
	            cw.setControlCategoryKey(controlCatKey);	            
	            
	            //Associate controls to a view
	            if(getViewId() >= 0){
	            	cw.setLinker(new ControlViewLinker(deviceName, getViewId()));
	            }
	           
	            log.debug("Start walk");
	            CCFWalker walker = new CCFWalker(ccf);
	            walker.walk(cw, ccf.getFirstDevice());
	            log.debug("End walk");
	            
	            // Example: a file tv.ccf whose first device is TV gives TV UPLOAD, then the
	            // category line for tv, the walker's lines, a separator and the two totals. When a
	            // previous upload was replaced, the overwrite notice is inserted at index 1.
	            resultLines.clear();
                resultLines.add(deviceName + " UPLOAD");
                resultLines.add("** Category Added ** - " + filename);
                resultLines.addAll(cw.getResultList());
                resultLines.add("---------------------------------------------");
                resultLines.add("Total Controls Uploaded: " + cw.getNumControls());
                resultLines.add("Total Commands Uploaded: " + cw.getNumCommands());
                if(isOverwrite())
                	resultLines.add(1, "*** Overwriting previous upload of " + getDescription() + " ***");
	            
	        } 
	        catch (IllegalStateException ex) {
	            log.error(ex);
	            resultLines.add(ex.getMessage());
	        }
	        catch (Exception e) {
	            // Catches everything else, including SQLException from prepareForUpload and the
	            // missing-device exception above, which gives the line "Possible invalid tempFile
	            // format: No device name found."
	            log.error(e);
	            resultLines.add("Possible invalid tempFile format: " + e.getMessage());
	        }
    	}

        log.debug("load - Exit");
        return resultLines;
    }
    
    private void validateDeviceName(String name) throws Exception{
		log.debug("validateDeviceName() - Enter");
    	CategoryMapDao cdao = new CategoryMapDao();
    	XCategory cat = cdao.getCategoryByName(name);
    	if(cat != null){
    		throw new IllegalStateException("Invalid upload. Category type already exists.");
    	}

    	ControlCategoryMapDao ccdao = new ControlCategoryMapDao();
		XCategory ccat = ccdao.getControlCategoryByName(name); 
		if(ccat != null){
    		throw new IllegalStateException("Invalid upload. Control Category type already exists.");
    	}
		
		log.debug("validateDeviceName() - Exit");    	
    }

    /**
     * A previous upload that matches creator Pronto and this description has its data deleted and
     * its id reused, returning early. Otherwise a new upload row is inserted and the key returned
     * by the DAO is used.
     */
    private int prepareForUpload(String descr) throws SQLException{

		log.debug("prepareForUpload() - Enter");
        Upload upload = new Upload();
        upload.setUploadId(-1);
        upload.setCreator(UPLOAD_TYPE);
        upload.setDescription(descr);
        
        UploadMapDao dao = new UploadMapDao();
        Upload ret = dao.getUploadByMatch(upload);
        boolean match = (ret != null);
        log.debug("is Upload Match? " + match);
        int key = 0;
        if(match){
        	log.debug("Removing previous upload");
        	key = ret.getUploadId();
        	//remove previous upload items
        	dao.deleteUploadData(key);
        	log.debug("Previous upload removed");
        	setOverwrite(true);
        	return key;
        }
        else{
            key = dao.insertUpload(upload);
            upload.setUploadId(key);
        }
        
        log.debug("prepareForUpload() - Exit");    	
        return key;
    }

    /**
     * An SQLException is only logged, and 0 is returned as the key, which the walker then receives
     * as its category key.
     */
    private int createNewCategory(String name, int uploadKey) {

        log.debug("createNewCategory() - Enter");
        int id = 0;
        try {
            CategoryMapDao dao = new CategoryMapDao();
            XCategory cat = new XCategory();
            cat.setName(name);
            cat.setParentId(0);
            cat.setUploadKey(uploadKey);
            id = dao.insertCategory(cat);
            cat.setId(id);
        } catch (SQLException e) {
            log.error("SQL Insert - Error:" + e);
        }

        log.debug("createNewCategory() - Exit");
        return id;
    }
    
    /**
     * Same as createNewCategory but for the control category table, with the same key of 0 on
     * failure.
     */
    private int createNewControlCategory(String name, int uploadKey) {

        log.debug("createNewControlCategory() - Enter");
        int id = 0;
        try {
            ControlCategoryMapDao dao = new ControlCategoryMapDao();
            XCategory cat = new XCategory();
            cat.setName(name);
            cat.setParentId(0);
            cat.setUploadKey(uploadKey);
            id = dao.insertControlCategory(cat);
            cat.setId(id);
        } catch (SQLException e) {
            log.error("SQL Insert - Error:" + e);
        }

        log.debug("createNewControlCategory() - Exit");
        return id;
    }    
    
    public String getDescription(){
    	return description;
    }
    
    private void setDescription(String deviceName){
        description = deviceName;
    }

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getIrRepeat() {
		return irRepeat;
	}

	public void setIrRepeat(int irRepeat) {
		this.irRepeat = irRepeat;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}	
	
    private boolean isOverwrite(){
    	return overwritePrevious;
    }
    
    private void setOverwrite(boolean overwrite){
    	overwritePrevious = overwrite;
    }

    /**
     * View this category should be associated to.
     * @return index to View
     */
	public int getViewId() {
		return viewId;
	}

	/**
	 * Set the view to be associated with an upload.
	 * @param viewId index to View
	 */
	public void setViewId(int viewId) {
		this.viewId = viewId;
	}
	
    /**
     * Example: a device id of 0, or an address that is null or empty, fails; an address of a
     * single space passes, since testString checks only the length.
     */
    private boolean isReady(){
    	if(getDeviceId() < 1){
    		return false;
    	}
    	if(!testString(getAddress())){
    		return false;
    	}
    	return true;
    }
    
    private boolean testString(String str){
    	if( str == null || str.length() < 1)
    		return false;
    	return true;
    }
}
