/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto.
 */
package com.neuron.app.tonto;

/**
 * Base of everything a CCFWalker hands to IWalker.onNode (devices and buttons).
 */
public abstract class CCFNode {

	public abstract String getName();
}
