package com.brivivan.hardware;

import java.io.Serializable;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * A message to send to a hardware device plus the response it gets; error texts come from the
 * hCMsgMessages resource bundle.
 */
public class HCMsg implements Serializable {
  private static final Logger log = Logger.getLogger(HCMsg.class);
  
  private static ResourceBundle srbMessages = ResourceBundle.getBundle("hCMsgMessages");
  
  private long msgId = 0;
  private HardwareDevice hardwareDevice;
  private String message = "";
  private String response = "";
  
  public HCMsg(HardwareDevice hc, String msg) {

    // Validation checks
    if (null == hc) {
      log.error(srbMessages.getString("HardwareControlCannotBeNull"));
      throw new IllegalArgumentException(srbMessages.getString("HardwareControlCannotBeNull"));
    }
    // Blank messages are refused too: msg.trim() must leave at least one character.
    if (null == msg || msg.trim().length() < 1) {
      log.error(srbMessages.getString("MessageCannotBeNullOrEmpty"));
      throw new IllegalArgumentException(srbMessages.getString("MessageCannotBeNullOrEmpty"));
    }
    
    // Save the message.
    setHardwareDevice(hc);
    setMessage(msg);
  }
  
  public long getMsgId() {
    return msgId;
  }
  public void setMsgId(long msgId) {
    this.msgId = msgId;
  }
  public HardwareDevice getHardwareDevice() {
    return hardwareDevice;            
  }
  public void setHardwareDevice(HardwareDevice hc) {
    this.hardwareDevice = hc;
  }
  public String getMessage() {
    return message;
  }
  public void setMessage(String msg) {
    this.message = msg;
  }
  public String getResponse() {
    return response;
  }
  public void setResponse(String rsp) {
    this.response = rsp;
  }
  
  @Override
  public String toString() {
    return "HCMsg: " + getMsgId() + "   Device: " + getHardwareDevice() + "  Message: " + getMessage() + " Response: " + getResponse();
  }
}
