/*
 * Holder pairing a peer name with its group and an integer status starting at 0.
 */
package com.obdaria.gui;

public class PeerState
{
	public String peername;
	public String groupname;
	public int status = 0;
}
