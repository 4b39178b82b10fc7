package com.welnemex.framework.android.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.framework.node.NodeDevice;

/**
 * A node reached over Bluetooth. Connecting, disconnecting and sending go
 * through the node's own {@link BluetoothService}.
 */
public class BluetoothNodeDevice extends NodeDevice
{
	/**
	 * @param device
	 *            the paired device; gives the node its name and address
	 */
	public BluetoothNodeDevice(BluetoothDevice device)
	{
		super(new BluetoothService(device), device.getAddress());
		setName(device.getName());
	}

	private BluetoothService service()
	{
		return (BluetoothService) this.communicationController;
	}

	/**
	 * Connects asynchronously; the outcome is dispatched to the connection
	 * listeners.
	 */
	@Override
	public void connect()
	{
		service().connect(this);
	}

	@Override
	public void disconnect()
	{
		service().disconnect();
	}

	@Override
	public boolean sendBytes(byte[] input, int offset, int length)
	{
		return service().sendBytes(input, offset, length);
	}
}
