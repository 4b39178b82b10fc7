package com.welnemex.framework.node.interfaces;

/**
 * The link that carries commands to a node.
 */
public interface CommunicationController
{
	/**
	 * Sends one command to the node
	 * 
	 * @param toSend
	 *            a node command such as "$VER$"
	 * @return true if the command was sent
	 */
	boolean sendString(String toSend);
}
