/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto.
 */
package com.neuron.app.tonto;

/**
 * Visits a device of a loaded CCF: first the device itself, then each of its buttons in file
 * order.
 */
public class CCFWalker {

	private final CCF ccf;

	public CCFWalker(CCF ccf) {
		if (ccf == null) {
			throw new IllegalArgumentException("ccf is null");
		}
		this.ccf = ccf;
	}

	/**
	 * @throws IllegalArgumentException if walker or device is null, or device is not from this CCF
	 */
	public void walk(IWalker walker, CCFDevice device) {
		if (walker == null || device == null) {
			throw new IllegalArgumentException("walker and device must not be null");
		}
		if (!ccf.getDevices().contains(device)) {
			throw new IllegalArgumentException("device " + device.getName() + " is not in this CCF");
		}
		walker.onNode(device);
		for (CCFButton button : device.getButtons()) {
			walker.onNode(button);
		}
	}
}
