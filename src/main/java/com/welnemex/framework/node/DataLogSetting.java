package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.node.interfaces.CommunicationController;

/**
 * The datalog settings of a node, as last reported by it.
 */
public class DataLogSetting
{
	// reply ids (second prefix byte after 32) follow the order of the requests
	private static final byte STATE = 0;
	private static final byte PERIOD = 1;
	private static final byte FREE_MEMORY_SPACE = 2;
	private static final byte ALLOWED_STATE = 3;

	private final CommunicationController controller;
	private int state = -1;
	private int period = -1;
	private int freeMemorySpace = -1;
	private int allowedState = -1;

	public DataLogSetting(CommunicationController controller)
	{
		this.controller = controller;
	}

	/**
	 * Asks whether the datalog is recording
	 */
	public void requestState()
	{
		this.controller.sendString("$DLSTATE$");
	}

	/**
	 * Asks for the datalog period
	 */
	public void requestPeriod()
	{
		this.controller.sendString("$DLPERIOD$");
	}

	/**
	 * Asks for the free datalog memory
	 */
	public void requestFreeMemorySpace()
	{
		this.controller.sendString("$DLMEM$");
	}

	/**
	 * Asks whether datalogging is allowed
	 */
	public void requestAllowedState()
	{
		this.controller.sendString("$DLALLOWED$");
	}

	/**
	 * @return the datalog state (1 recording), -1 until reported
	 */
	public int getState()
	{
		return this.state;
	}

	/**
	 * @return the datalog period, -1 until reported
	 */
	public int getPeriod()
	{
		return this.period;
	}

	/**
	 * @return the free datalog memory in bytes, -1 until reported
	 */
	public int getFreeMemorySpace()
	{
		return this.freeMemorySpace;
	}

	/**
	 * @return the allowed state (1 allowed), -1 until reported
	 */
	public int getAllowedState()
	{
		return this.allowedState;
	}

	/**
	 * Handles a datalog reply: one byte for the state and the allowed state,
	 * a little-endian int for the period and the free memory.
	 * 
	 * @return true once the reply is complete, false while bytes are missing
	 */
	boolean processData(NodeDevice device, byte cmd, byte[] data, int offset, int length)
	{
		switch (cmd)
		{
			case STATE:
				this.state = data[offset];
				return true;
			case ALLOWED_STATE:
				this.allowedState = data[offset];
				return true;
			case PERIOD:
				if (length < 4)
					return false;
				this.period = ByteUtilities.byteArrayToIntLE(data, offset);
				return true;
			case FREE_MEMORY_SPACE:
				if (length < 4)
					return false;
				this.freeMemorySpace = ByteUtilities.byteArrayToIntLE(data, offset);
				return true;
			default:
				return true;
		}
	}
}
