package com.welnemex.framework.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth link to one paired node: an RFCOMM socket on the serial port
 * profile, a read thread handing received bytes to the node, and sends
 * written to the socket. Connection events go out through the
 * {@link DefaultNotifier}.
 */
public class BluetoothService implements CommunicationController
{
	private static final String TAG = "Node.Android.Bluetooth";

	/** The serial port profile the node listens on */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static volatile boolean sStreamingFix;

	private final BluetoothDevice mDevice;
	private NodeDevice mNode;
	private BluetoothSocket mSocket;
	private volatile OutputStream mOutput;
	private volatile Thread mReadThread;

	BluetoothService(BluetoothDevice device)
	{
		this.mDevice = device;
	}

	/**
	 * Creates a node for every device bonded with this phone, each with its
	 * own service, and dispatches onNodeDiscovered for each.
	 * 
	 * @return the nodes, not connected
	 */
	public static List<NodeDevice> discoverBondedNodes()
	{
		List<NodeDevice> nodes = new ArrayList<NodeDevice>();

		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
		{
			NodeDevice node = new BluetoothNodeDevice(device);
			nodes.add(node);
			DefaultNotifier.instance().dispatchNodeDiscovered(node);
		}

		return nodes;
	}

	/**
	 * Set while any sensor streams, so the read threads collect the stream's
	 * packets in large chunks.
	 * 
	 * @param enable
	 *            true while anything streams
	 */
	public static void enableStreamingFixCommand(boolean enable)
	{
		sStreamingFix = enable;
	}

	/**
	 * Opens the link on a background thread. Once connected the node is marked
	 * connected, the read thread starts and the node's sensors are requested.
	 */
	void connect(final NodeDevice node)
	{
		this.mNode = node;

		new Thread(() -> {
			DefaultNotifier.instance().dispatchConnecting(node);
			BluetoothSocket socket = null;
			Thread reader;

			try
			{
				socket = this.mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				socket.connect();
				InputStream input = socket.getInputStream();
				reader = new Thread(() -> read(input), "NodeRead-" + node.getAddress());
				synchronized (this)
				{
					this.mSocket = socket;
					this.mOutput = socket.getOutputStream();
					this.mReadThread = reader;
				}
			}
			catch (IOException | SecurityException e)
			{
				Log.w(TAG, "Connection failed", e);
				if (socket != null)
					close(socket);
				DefaultNotifier.instance().dispatchConnectionFailed(node, e);
				return;
			}

			node.isConnected(true);
			DefaultNotifier.instance().dispatchConnected(node);
			reader.start();
			node.initSensors();
		}, "NodeConnect-" + node.getAddress()).start();
	}

	/**
	 * Closes the link and stops the read thread, then dispatches onDisconnect.
	 * Does nothing when not connected.
	 */
	synchronized void disconnect()
	{
		if (this.mSocket == null)
			return;

		Thread reader = this.mReadThread;
		this.mReadThread = null;
		this.mOutput = null;
		close(this.mSocket);
		this.mSocket = null;
		// closing the socket ends a blocked read on a device; the interrupt also ends one on a pipe
		if (reader != Thread.currentThread())
			reader.interrupt();

		this.mNode.isConnected(false);
		this.mNode.reset(true);
		DefaultNotifier.instance().dispatchDisconnect(this.mNode);
	}

	/**
	 * Passes everything received to the node until the stream ends or fails,
	 * which disconnects, or until disconnect() replaces this thread.
	 */
	private void read(InputStream input)
	{
		byte[] buffer = new byte[1024];

		try
		{
			while (this.mReadThread == Thread.currentThread())
			{
				// While streaming, a read takes up to the whole buffer so a burst of stream packets
				// is handed on at once; otherwise a read takes at most one packet's worth.
				int count = input.read(buffer, 0, sStreamingFix ? buffer.length : 42);
				if (count < 0)
					break;
				this.mNode.processBytes(Arrays.copyOf(buffer, count));
			}
		}
		catch (IOException e)
		{
			Log.d(TAG, "Read ended", e);
		}

		synchronized (this)
		{
			if (this.mReadThread == Thread.currentThread())
				disconnect();
		}
	}

	@Override
	public boolean sendString(String toSend)
	{
		byte[] bytes = toSend.getBytes();
		return sendBytes(bytes, 0, bytes.length);
	}

	/**
	 * Writes the bytes to the socket.
	 * 
	 * @return false when not connected or when the write fails
	 */
	boolean sendBytes(byte[] input, int offset, int length)
	{
		OutputStream output = this.mOutput;
		if (output == null)
			return false;

		try
		{
			synchronized (output)
			{
				output.write(input, offset, length);
			}
			return true;
		}
		catch (IOException e)
		{
			Log.w(TAG, "Send failed", e);
			return false;
		}
	}

	private static void close(BluetoothSocket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Log.w(TAG, "Close failed", e);
		}
	}
}
