/*
 * Stand-in for the Tonto CCF reader library (com.neuron.app.tonto), written from the callers in
 * com.brivivan.pronto.
 */
package com.neuron.app.tonto;

/**
 * Receives each node a CCFWalker visits.
 */
public interface IWalker {

	void onNode(CCFNode node);
}
