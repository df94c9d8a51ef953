package com.obdaria.interfaces;

/**
 * This interface represents a thread that receives data from a local port.
 */
public interface ListeningThread extends Runnable {
	/**
	 * Identifier of the tunnel this listener serves.
	 */
	public int getTunnel();
	/**
	 * Stops listening and releases the port's resources.
	 */
	public void closeL();

}
