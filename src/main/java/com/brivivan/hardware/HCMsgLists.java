package com.brivivan.hardware;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Holds the outgoing message queue and the replies received. Both collections are returned
 * directly, so callers change them in place.
 */
public class HCMsgLists {
  // This class stores two lists. The list of messages to be sent. 
  // The list of messages that received a response (replies).
  
  private LinkedList<HCMsg> msgList = new LinkedList<HCMsg>();
  private Hashtable<Object, HCMsg> rspList = new Hashtable<Object, HCMsg>();
  
  public LinkedList<HCMsg> getMsgList() {
    return msgList;
  }
  public Hashtable<Object, HCMsg> getRspList() {
    return rspList;
  }
}
