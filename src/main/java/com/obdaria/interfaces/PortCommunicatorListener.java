/*
 * Declares a single no-argument callback, onPacketReceived, for implementing listeners.
 */
package com.obdaria.interfaces;

public interface PortCommunicatorListener {
	
	public void onPacketReceived();

}
