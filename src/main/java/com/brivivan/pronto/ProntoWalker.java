/*
 * Turns the buttons of a CCF tree into stored commands and controls. The tree's walker calls
 * onNode for each node, and each button's IR code actions are converted by Pronto2GC into Command
 * rows. Those commands are then grouped under a new SequentialControl and joined to it by
 * ControlCommand rows. The key, address, repeat and linker setters must be called before the walk,
 * because every insert reads them at that moment. resultList and the two counters build up across
 * all nodes visited, and when a linker is set each new control is also handed to it.
 */
package com.brivivan.pronto;

import com.neuron.app.tonto.ActionIRCode;
import com.neuron.app.tonto.CCFAction;
import com.neuron.app.tonto.CCFButton;
import com.neuron.app.tonto.CCFIRCode;
import com.neuron.app.tonto.CCFNode;
import com.neuron.app.tonto.IWalker;
import com.brivivan.common.Command;
import com.brivivan.controls.Control;
import com.brivivan.controls.ControlCommand;
import com.brivivan.controls.SequentialControl;
import com.brivivan.db.sql.CommandMapDao;
import com.brivivan.db.sql.ControlCommandMapDao;
import com.brivivan.db.sql.ControlMapDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ProntoWalker implements IWalker {
    private static final Logger log = Logger.getLogger(ProntoWalker.class);

	/**
	 * Readable progress and problem messages, one per control, command or rejected IR code, in the
	 * order they happened.
	 */
	private List<String> resultList = new ArrayList<String>();
	/**
	 * Counts link rows actually inserted, so a command whose link insert throws is not counted.
	 */
	private long numCommands = 0;
	/**
	 * Incremented before the control's own insert, so it counts controls attempted rather than
	 * rows stored.
	 */
	private long numControls = 0;
	
	/**
	 * Copied onto every Command created; null unless setCommandAddress is called.
	 */
	private String commandAddress = null;
	private int categoryKey = 0;
	private int controlCategoryKey = 0;
	private int deviceKey = 0;
	/**
	 * Stamped on every command, control and control-command row written during the walk.
	 */
	private int uploadKey = 0; 
	/**
	 * Passed to Pronto2GC each time a command string is built.
	 */
	private int irRepeats = 0;
	private ControlViewLinker linker;

	
	/**
	 * Method getResultList.
	 * @return List<String>
	 */
	public List<String> getResultList() {
		return resultList;
	}

	/**
	 * Method getNumCommands.
	 * @return long
	 */
	public long getNumCommands() {
		return numCommands;
	}

	/**
	 * Method getNumControls.
	 * @return long
	 */
	public long getNumControls() {
		return numControls;
	}

	/**
	 * Method setCommandAddress.
	 * @param address String
	 */
	public void setCommandAddress(String address) {
		this.commandAddress = address;
	}

	/**
	 * Method getCommandAddress.
	 * @return String
	 */
	private String getCommandAddress() {
		return commandAddress;
	}

	/**
	 * Method getCategoryKey.
	 * @return int
	 */
	private int getCategoryKey() {
		return categoryKey;
	}

	/**
	 * Method setCategoryKey.
	 * @param categoryKey int
	 */
	public void setCategoryKey(int categoryKey) {
		this.categoryKey = categoryKey;
	}

	/**
	 * Method getControlCategoryKey.
	 * @return int
	 */
	private int getControlCategoryKey() {
		return controlCategoryKey;
	}

	/**
	 * Method setControlCategoryKey.
	 * @param key int
	 */
	public void setControlCategoryKey(int key) {
		this.controlCategoryKey = key;
	}

	/**
	 * Method getDeviceKey.
	 * @return int
	 */
	private int getDeviceKey() {
		return deviceKey;
	}
	/**
	 * Method setDeviceKey.
	 * @param deviceKey int
	 */
	public void setDeviceKey(int deviceKey) {
		this.deviceKey = deviceKey;
	}
	/**
	 * Method getUploadKey.
	 * @return int
	 */
	private int getUploadKey() {
		return uploadKey;
	}
	/**
	 * Method setUploadKey.
	 * @param uploadKey int
	 */
	public void setUploadKey(int uploadKey) {
		this.uploadKey = uploadKey;
	}

	/**
	 * Method getIrRepeats.
	 * @return int
	 */
	private int getIrRepeats() {
		return irRepeats;
	}

	/**
	 * Method setIrRepeats.
	 * @param irRepeats int
	 */
	public void setIrRepeats(int irRepeats) {
		this.irRepeats = irRepeats;
	}
	

	/**
	 * Method getLinker.
	 * @return ControlViewLinker
	 */
	public ControlViewLinker getLinker() {
		return linker;
	}

	/**
	 * Method setLinker.
	 * @param linker ControlViewLinker
	 */
	public void setLinker(ControlViewLinker linker) {
		this.linker = linker;
	}

	/**
	 * Only CCFButton nodes are handled; a button whose actions yield no commands produces no
	 * control and no result messages.
	 */
	public void onNode(CCFNode node) {
		if (node instanceof CCFButton) {
			if (node == null) {
				log.error("node is null");
			}
			CCFButton controlButton = (CCFButton) node;
			if (controlButton == null) {
				log.error("controlButton is null");
			}
			String name = this.fixControlName(controlButton.getName());
			log.debug("Control Name = " + name);
			List<Command> commands = parseCommands(controlButton);
			if (commands.size() > 0) {
				Control c = createControlLinks(name, commands, this.getUploadKey());
				log.debug("control = " + c);
				
				// Without a linker only the controls are created; no links are made.
				if (getLinker() != null) {
					boolean result = getLinker().createLinks(c, getUploadKey()); 
					if (!result) {
						log.debug("Error occurred - No Display Control added");	
					}
				}
			}
		}
	}

	/**
	 * Null or empty names become "unknown", and names of two or more characters are kept
	 * unchanged; only a one-character name goes through the digit and symbol handling below.
	 */
	private String fixControlName(String name) {
		if (name == null || name.length() < 1) {
			return "unknown";
		} else if (name.length() > 1) {

		} else {
			char symbol;
			char[] chars = name.toCharArray();
			if (chars.length > 0) {
				symbol = chars[0];
				log.debug("image value ----------> " + (int)symbol);
				// The characters '0' through '9' keep their own value as the name, e.g. a button
				// named "5" stays "5".
				if (symbol >= 48 && symbol <= 57) {
					// do nothing
				} else {
					// Any other single character is looked up as an image symbol; when there is no
					// match the name becomes "unknown symbol".
					String ccfSymbolName = CCFImageConverter.lookup((int) symbol); 
					if (ccfSymbolName != null){
						name = ccfSymbolName;
					} else 	{
						name = "unknown symbol";
					}
					log.debug("converting control name to --> " + ccfSymbolName);
				}
			} else {
				log.error("Corrupt String in fixControlName");
			}
		}
		log.debug("fixControlName = " + name);
		return name;
	}
	
	/**
	 * Category comes from controlCategoryKey when it is positive, else from the linker's default
	 * when that is positive; e.g. key 0 with linker default 4 gives category 4, while key 0 with
	 * no linker leaves the category as SequentialControl sets it.
	 */
	private Control createControl(String name) {
		log.debug("createControl() - Enter");
		Control c = new SequentialControl(name);
		if (this.getControlCategoryKey() > 0) {
			c.setCategoryId(this.getControlCategoryKey());
		} else if (this.getLinker() != null) {
			if (this.getLinker().getDefaultCategoryType() > 0) {
				c.setCategoryId(this.getLinker().getDefaultCategoryType());
			}
		}
		log.debug("createControl() - Exit");
		return c;
	}
	
	// will send empty list IF no commands were parsed
	private List<Command> parseCommands(CCFButton controlButton) {
		List<Command> commands = new ArrayList<Command>();
		CCFAction[] actions = controlButton.getActions();
		// A null action array and null elements are skipped, and only IR code actions become
		// commands, kept in action order.
		if ((actions != null)) {
			for (CCFAction action : actions) {
				if (action != null) {
					// action type 1 is an IR code action
					if (action.getActionType() == CCFAction.ACT_IRCODE) {
						ActionIRCode irAction = (ActionIRCode) action;
						Command c = createCommand(irAction.getIRCode());
						if (c != null) {
							commands.add(c);
						} else {
							resultList.add(action.toString() + " - not added.");
						}
					}
				}
			}
		} 
		return commands;
	}
	

	
	/**
	 * Only the frequency decides validity: with a positive frequency the command is saved,
	 * otherwise nothing is written and a message goes to resultList.
	 */
	private Command createCommand(CCFIRCode ccfIRCode) {
		Pronto2GC gc = new Pronto2GC();
		gc.setCCFCode(ccfIRCode.getCode());
		Command c = new Command();
		if (gc.getFrequency() > 0) {	
			try {
				c.setHardwareDeviceId(this.getDeviceKey());
				c.setName(ccfIRCode.getName());
				c.setCategoryId(this.getCategoryKey());
				c.setAddress(this.getCommandAddress());
				c.setUploadKey(this.getUploadKey());				

				CommandMapDao dao = new CommandMapDao();
				// The row is inserted first because the generated command id is part of the
				// command string built below, which updateCommand then saves.
				int commandId = dao.insertCommand(c);					
				c.setCommandId(commandId);
				c.setCommand(gc.getGCCommand(commandId, this.getIrRepeats()));
				dao.updateCommand(c);
				
			} catch (SQLException e) {
				// On failure the partly filled Command is still returned, and the caller adds it
				// to its list.
				log.error("SQLException orrurred: " + e.getMessage());
			}
		} else {
			resultList.add("Invalid IR frequency value (" + gc.getFrequency() + ")" + " - (must be in range 1-65535)");
		}
		return c;
	}

	/**
	 * Inserts the control, then one ControlCommand row per command in list order, each carrying
	 * the command's stored id; an SQLException stops the loop, so later commands are neither
	 * linked nor counted.
	 */
	public Control createControlLinks(String name, List<Command> commands, int uploadKey) {
		log.debug("createControlLinks() - Enter");
		Control control = null;
		if (commands != null){
			control = this.createControl(name);
			control.setUploadKey(uploadKey);
			
			resultList.add("**Control added: " + name);
			this.numControls++;
			
			if (control != null) {
				ControlCommandMapDao controlCommandMapDao = new ControlCommandMapDao();
				ControlMapDao controlMapDao = new ControlMapDao();
				try {
					int controlId = controlMapDao.insertControl(control);
					control.setId(controlId);
					Iterator<Command> iter = commands.iterator();
					ControlCommand ctrlCmd = null;
					Command c = null;
					while (iter.hasNext()) {
						c = iter.next();
						// Uses the id from insertControl, so the control row must exist before any
						// link is written.
						ctrlCmd = new ControlCommand(control.getId(), c.getCommandId());
						ctrlCmd.setUploadKey(uploadKey);
						controlCommandMapDao.insertControlCommand(ctrlCmd);
						resultList.add("Command added: " + c.getName());
						log.debug("Command added: " + c.getName());
						log.debug("Command value --> " + c.getCommand());
						this.numCommands++;
					}
				} catch (SQLException e) {
					log.error("SQL Error while creating controls: " + e);
				}
			}
		}
		log.debug("createControlLinks() - Exit");
		return control;
	}
}
