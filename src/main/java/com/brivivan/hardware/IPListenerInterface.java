package com.brivivan.hardware;

/**
 * Controls for an IP listener thread: running state and timeout.
 */
@SuppressWarnings("all") 
public interface IPListenerInterface {
    
    /**
     * isRunning
     */
    public boolean isRunning();
    
    /**
     * setRunning(boolean)
     * @param b
     */
    public void setRunning(boolean b);
    
    /**
     * getTimeout
     * @return int - DEFAULT_TIMEOUT
     */
    public int getTimeout();

    /**
     * setTimeout(int)
     * @param i
     */
    public void setTimeout(int i);
}
