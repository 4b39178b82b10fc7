package com.welnemex.framework.devices;

import com.welnemex.framework.node.interfaces.CommunicationController;

/**
 * A device reached over a communication link.
 */
public interface VTDevice
{
	/**
	 * @return the name of the device
	 */
	String getName();

	/**
	 * @return the state of the connection to the device
	 */
	int getConnectionStatus();

	/**
	 * @return true while the device is connected
	 */
	boolean isConnected();

	/**
	 * @return the address of the device on its link
	 */
	String getAddress();

	/**
	 * @return the controller that sends commands to the device
	 */
	CommunicationController getCommunicationController();

	/**
	 * Disconnects from the device
	 */
	void disconnect();

	/**
	 * Connects to the device
	 */
	void connect();

	/**
	 * Handles one byte received from the device
	 * 
	 * @param dataToProcess
	 */
	void processByte(byte dataToProcess);

	/**
	 * Handles bytes received from the device, in order
	 * 
	 * @param dataBytes
	 */
	void processBytes(byte[] dataBytes);
}
