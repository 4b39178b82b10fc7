package com.welnemex.framework.node;

import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.devices.VTDevice;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.framework.node.enums.NodeEnums.QuietModeSetting;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An Android abstraction of a Variable Node. Subclasses provide the
 * connection handling and the transport used to send bytes to the node.
 */
public abstract class NodeDevice implements VTDevice
{
	private String mDeviceName;
	private int mConnectionStatus;
	private boolean mIsConnected;
	private String mAddress;

	private final AtomicInteger mSignalStrength;
	private final AtomicInteger mConnectionHandle;
	private final AtomicReference<Float> mBatteryLevel;
	private QuietModeSetting mQuietMode;
	private final AtomicReference<String> mModelName;
	private byte[] mCryptoData;
	protected final CommunicationController communicationController;
	private final DataLogSetting mDatalogSettings;
	private final BaseSensor[] sensorDevices;

	private long startTime;

	private Date dlog_time;

	/** Indicates whether or not this instance is ready for use */
	protected final AtomicBoolean isInitialized = new AtomicBoolean(false);

	private final byte[] mPrefixBuffer;
	private byte[] mPayloadBuffer;
	private final AtomicInteger mByteIndex;
	private int majorVersion;
	private int minorVersion;

	private static final int PREFIX_SIZE = 2;
	private static final int PAYLOAD_SIZE = 40;
	public static final int CRYPTO_SIZE = 512;

	public NodeDevice(CommunicationController commController, String address)
	{

		this.communicationController = commController;
		this.mAddress = address;

		this.mSignalStrength = new AtomicInteger(-1000);
		this.mConnectionHandle = new AtomicInteger(-1);
		this.mBatteryLevel = new AtomicReference<Float>(-1F);
		this.mQuietMode = QuietModeSetting.UNKNOWN;
		this.mModelName = new AtomicReference<String>("Not Available");
		this.mCryptoData = new byte[CRYPTO_SIZE];
		this.mDatalogSettings = new DataLogSetting(commController);

		this.sensorDevices = new BaseSensor[3];
		this.sensorDevices[0] = null; // the motion sensor is set once its serial is received
		this.sensorDevices[1] = new BaseSensor(ModuleLocation.PortA);
		this.sensorDevices[2] = new BaseSensor(ModuleLocation.PortB);

		this.mPrefixBuffer = new byte[PREFIX_SIZE];
		this.mPayloadBuffer = new byte[PAYLOAD_SIZE];
		this.mByteIndex = new AtomicInteger(0);
		this.reset(true);
		this.majorVersion = -1;
		this.minorVersion = -1;
	}

	/**
	 * Indicates whether or not this node has initialized and is ready for use
	 * 
	 * @return
	 */
	public boolean isInitialized()
	{
		return this.isInitialized.get();
	}

	@Override
	public String getName()
	{
		return this.mDeviceName;
	}

	public void setName(String name)
	{
		this.mDeviceName = name;
	}

	@Override
	public int getConnectionStatus()
	{
		return this.mConnectionStatus;
	}

	public void setConnectionStatus(int status)
	{
		this.mConnectionStatus = status;
	}

	@Override
	public boolean isConnected()
	{
		return this.mIsConnected;
	}

	public void isConnected(boolean isConnected)
	{
		this.mIsConnected = isConnected;
	}

	@Override
	public String getAddress()
	{
		return this.mAddress;
	}

	@Override
	public CommunicationController getCommunicationController()
	{
		return this.communicationController;
	}

	/**
	 * 
	 * @return The descriptive model name of the Node
	 */
	public String getModel()
	{
		return this.mModelName.get();
	}

	public DataLogSetting getDatalogSettings()
	{
		return this.mDatalogSettings;
	}

	public Float getBatteryLevel()
	{
		return this.mBatteryLevel.get();
	}

	public Integer getConnectionHandle()
	{
		return this.mConnectionHandle.get();
	}

	public void setConnectionHandle(Integer handle)
	{
		this.mConnectionHandle.getAndSet(handle);
	}

	public Integer getSignalStrength()
	{
		return mSignalStrength.get();
	}

	public void setSignalStrength(Integer signalStrength)
	{
		mSignalStrength.set(signalStrength);
	}

	/**
	 * Exposes a copy of the data received from crypto reads
	 * 
	 * @return ByteBuffer containing the data received from crypto reads
	 */
	public ByteBuffer getCryptoData()
	{
		byte[] cryptoCopy = new byte[this.mCryptoData.length];
		System.arraycopy(this.mCryptoData, 0, cryptoCopy, 0, this.mCryptoData.length);
		return ByteBuffer.wrap(cryptoCopy).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Gets a reference to an Oxymeter Sensor if it is associated with this
	 * Node at the specified location
	 * 
	 * @param location
	 * @return
	 */
	public OxaSensor getOxaSensor(ModuleLocation location)
	{
		return sensorDevices[location.ordinal()] instanceof OxaSensor ? (OxaSensor) sensorDevices[location.ordinal()] : null;
	}

	/**
	 * Searches for the first sensor matching the provided module type
	 * 
	 * @param type
	 * @return a sensor if connected, otherwise null
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseSensor> T findSensor(ModuleType type)
	{
		BaseSensor toReturn = getSensorOnPortA();
		BaseSensor toScan = getSensorOnPortB();

		if (toReturn.getModuleType() != type)
			toReturn = toScan.getModuleType() == type ? toScan : null;

		return (T) toReturn;
	}

	@SuppressWarnings("unchecked")
	public <T extends BaseSensor> List<T> findAllSensors(ModuleType type)
	{
		List<T> toReturn = new LinkedList<T>();

		if (this.getSensorOnPortA().getModuleType() == type)
			toReturn.add((T) getSensorOnPortA());

		if (this.getSensorOnPortB().getModuleType() == type)
			toReturn.add((T) getSensorOnPortB());

		return toReturn;
	}

	/**
	 * 
	 * @return The sensor on Port A
	 */
	public BaseSensor getSensorOnPortA()
	{
		return this.sensorDevices[ModuleLocation.PortA.ordinal()];
	}

	/**
	 * 
	 * @return The sensor on Port B
	 */
	public BaseSensor getSensorOnPortB()
	{
		return this.sensorDevices[ModuleLocation.PortB.ordinal()];
	}

	void setSensor(ModuleLocation location, BaseSensor sensor)
	{
		this.sensorDevices[location.ordinal()] = sensor;
	}

	public QuietModeSetting getQuietMode()
	{
		return this.mQuietMode;
	}

	synchronized void setQuietMode(QuietModeSetting quietMode)
	{
		this.mQuietMode = quietMode;
	}

	public void requestVersion()
	{
		sendString("$VER$");
	}

	/**
	 * Requests the firmware version, the module status and the datalog
	 * settings from the node. Module updates keep being requested until a
	 * motion sensor is available.
	 */
	public void initSensors()
	{
		this.startTime = System.currentTimeMillis();
		requestVersion();
		requestSensorUpdate();
		getDatalogSettings().requestState();
		getDatalogSettings().requestPeriod();
		getDatalogSettings().requestFreeMemorySpace();
		getDatalogSettings().requestAllowedState();
		DefaultNotifier.instance().addStatusListener(new StatusAdapter()
		{
			@Override
			public void onModulesUpdate(NodeDevice device)
			{
				if (device != NodeDevice.this)
				{
					return;
				}
				if (device.getMotionSensor() == null)
				{
					NodeDevice.this.requestSensorUpdate();
				}
				else
				{
					DefaultNotifier.instance().removeStatusListener(this);
				}
			}
		});
	}

	public void requestSensorUpdate()
	{
		sendString("$STATALLMODS$");
	}

	public void requestStatus()
	{
		sendString("$STAT$");
	}

	public void requestBatteryLevel()
	{
		sendString("$BATT$");
	}

	public void requestModuleSubtypes()
	{
		sendString("$STATMOD$");
	}

	public void requestModuleVersions()
	{
		sendString("$STATMODVER$");
	}

	public void requestSerial()
	{
		sendString("$SER$");
	}

	public void requestCryptoData()
	{
		short chromaPort = 0;

		if (this.getSensorOnPortA().getModuleType() == ModuleType.CHROMA)
			chromaPort = 1;
		else if (this.getSensorOnPortB().getModuleType() == ModuleType.CHROMA)
			chromaPort = 2;

		sendString("$CRYPTORD," + chromaPort + "$");
	}

	public void writeChromaCryptoBlock(short blocknumber, byte[] data)
	{
		int chromaLocation;

		if (getSensorOnPortA().getModuleType() == ModuleType.CHROMA)
			chromaLocation = 1;
		else if (getSensorOnPortB().getModuleType() == ModuleType.CHROMA)
			chromaLocation = 2;
		else
			chromaLocation = 0;

		writeCryptoBlock(blocknumber, chromaLocation, data);
	}

	/**
	 * Writes a block of crypto memory (16 bytes): the header
	 * $CRYPTOWB,port,block, then the bytes, then $. For advanced users only.
	 * 
	 * @param blockNumber
	 * @param modulePort
	 * @param blockData
	 */
	public void writeCryptoBlock(short blockNumber, int modulePort, byte[] blockData)
	{
		StringBuilder message = new StringBuilder();
		message.append("$CRYPTOWB");
		message.append(",");
		message.append(modulePort);
		message.append(",");
		message.append(blockNumber);
		message.append(",");
		// the block's bytes follow the text header as they are
		byte[] header = message.toString().getBytes();
		ByteBuffer command = ByteBuffer.allocate(header.length + blockData.length + 1).put(header).put(blockData).put((byte) '$');
		this.sendBytes(command.array(), 0, command.capacity());
	}

	/**
	 * Note that this function will always disable all sensors that are
	 * streaming regardless if this node is currently streaming.
	 */
	public void disableAllStreaming()
	{
		if (sensorDevices[0] != null)
			getMotionSensor().stopSensor();

		if (sensorDevices[1] != null && sensorDevices[1] instanceof SensorAttributes.Streamable)
			((SensorAttributes.Streamable) getSensorOnPortA()).stopSensor();

		if (sensorDevices[2] != null && sensorDevices[2] instanceof SensorAttributes.Streamable)
			((SensorAttributes.Streamable) getSensorOnPortB()).stopSensor();
	}

	public MotionSensor getMotionSensor()
	{
		MotionSensor toReturn = (MotionSensor) this.sensorDevices[NodeEnums.ModuleLocation.Motion.ordinal()];

		if (toReturn == null)
			this.requestSensorUpdate();

		return toReturn;
	}

	void setMotionSensor(MotionSensor sensor)
	{
		this.sensorDevices[NodeEnums.ModuleLocation.Motion.ordinal()] = sensor;
	}

	public void requestQuietModeStatus()
	{
		sendString("$QM?$");
	}

	public void requestQuietMode(QuietModeSetting setting)
	{
		StringBuilder commands = new StringBuilder();
		commands.append("$QM,");
		commands.append(setting.toInteger());
		commands.append("$");
		commands.append("$QM?$");
		sendString(commands.toString());
	}

	public void requestLedABlue(short AbluePower, short BbluePower, short AredPower, short BredPower)
	{
		sendString("$SLED," + AbluePower + "," + BbluePower + "," + AredPower + "," + BredPower + ",0,0$");
	}

	public void requestLedsOn(byte ablue, byte bblue, byte ared, byte bred, short timeOn)
	{
		sendString("$SLED," + ablue + "," + bblue + "," + ared + "," + bred + "," + timeOn + ",0$");
	}

	public void ledsPulse(byte ablue, byte bblue, byte ared, byte bred, short timeOn, short frequency)
	{
		sendString("$SLED," + ablue + "," + bblue + "," + ared + "," + bred + "," + timeOn + "," + frequency + "$");
	}

	public void ledsOff()
	{
		sendString("$SLED,0,0,0,0,0,0$");
	}

	public void ledRestoreDefaultBehavior()
	{
		sendString("$CLED$");
	}

	public void renameDevice(String deviceName)
	{
		this.mDeviceName = deviceName;
		sendString("$ATSN," + deviceName + "$");
	}

	public void reboot()
	{
		sendString("$RST$");
	}

	/**
	 * Sets whether or not the node will inherit Android sleep behavior (MCU
	 * goes to sleep along with CPU).
	 * 
	 * @param respectSleep
	 *            Specify whether or not the node should respect device sleep
	 */
	public void requestSleepBehavior(boolean respectSleep)
	{
		sendString("$SLDSB," + (respectSleep ? "0$" : "1$"));
	}

	/**
	 * Convenience method to send a message over a node's communication
	 * controller
	 * 
	 * @param toSend
	 *            A node command
	 * @return true if the command was sent successfully, otherwise false
	 */
	public boolean sendString(String toSend)
	{
		System.out.println("SEND: " + toSend);
		byte[] sendBuffer = toSend.getBytes();
		return this.sendBytes(sendBuffer, 0, sendBuffer.length);
	}

	/**
	 * Disconnect from the node's communication endpoint
	 */
	@Override
	public abstract void disconnect();

	/**
	 * Connect to the node's communication endpoint
	 */
	@Override
	public abstract void connect();

	/**
	 * Send the first "length" bytes of the byte array across the
	 * communications bus
	 * 
	 * @param input
	 *            The bytes to send
	 * @param offset
	 *            at which to start reading from the input array
	 * @param length
	 *            starting at the offset, the number of bytes from the input to
	 *            send
	 * @return true if send success
	 */
	public abstract boolean sendBytes(byte[] input, int offset, int length);

	@Override
	public void processByte(byte dataToProcess)
	{
		this.parseByte(dataToProcess);
	}

	@Override
	public void processBytes(byte[] dataBytes)
	{
		for (byte toParse : dataBytes)
			this.parseByte(toParse);
	}

	@Override
	public boolean equals(Object other)
	{
		boolean toReturn;

		if (other == this)
		{
			toReturn = true;
		}
		else
		{
			if (other instanceof NodeDevice)
			{
				toReturn = ((NodeDevice) other).getAddress().equals(this.getAddress()) && ((NodeDevice) other).getConnectionHandle().equals(this.getConnectionHandle());
			}
			else
			{
				toReturn = false;
			}
		}

		return toReturn;
	}

	@Override
	public int hashCode()
	{
		int toReturn = this.getAddress().hashCode() + 155;
		toReturn *= 5;
		toReturn += this.getConnectionHandle().hashCode();
		return toReturn;
	}

	/**
	 * Discards the packet being parsed. A hard reset also marks this node as
	 * not initialized.
	 * 
	 * @param hardreset
	 */
	public void reset(boolean hardreset)
	{
		if (hardreset)
			this.isInitialized.set(false);
		this.mByteIndex.set(0);
	}

	/**
	 * Parses one received byte. A packet consists of two prefix bytes followed
	 * by a payload whose length depends on the prefix.
	 * 
	 * @param abyte
	 */
	private void parseByte(byte abyte)
	{

		int byteIndex = this.mByteIndex.getAndIncrement();

		// grab the first byte contained in a packet
		if (byteIndex == 0)
		{
			if (PrefixByteCodes.isValidPrefixCode(abyte))
			{
				this.mPrefixBuffer[byteIndex] = abyte;
			}
			else
			{
				Log.w("Node.Android.Framework", "Invalid Prefix (" + abyte + ")");
				this.mByteIndex.decrementAndGet();
			}
		}
		// grab the second byte contained in a packet
		else if (byteIndex == 1)
		{
			this.mPrefixBuffer[byteIndex] = abyte;
		}
		// grab the payload
		else
		{
			// discard packets that do not fit into the payload buffer
			if (byteIndex - PREFIX_SIZE >= this.mPayloadBuffer.length)
			{
				this.reset(false);
				return;
			}

			this.mPayloadBuffer[byteIndex - PREFIX_SIZE] = abyte;
			byteIndex = byteIndex + 1;

			// if this is a high speed accelerometer packet
			if (this.mPrefixBuffer[0] == 21)
			{
				if (this.mPrefixBuffer[1] == 2)
				{
					// the payload will always be 2 bytes long
					if ((byteIndex - PREFIX_SIZE) == 2)
					{
						this.getMotionSensor().processHSAEvent(this.mPayloadBuffer, 0);
						this.reset(false);
					}
				}
				else if (this.mPrefixBuffer[1] == 1)
				{
					if ((byteIndex - PREFIX_SIZE) == 6 && !this.getMotionSensor().isFetchingAccelStreaming())
					{
						int hsaSize = ByteUtilities.byteArrayToIntBE(this.mPayloadBuffer, 0);
						Log.d("Node.Android.Framework", "HSA Length=" + hsaSize);
						// a length of zero ends the transfer
						if (hsaSize == 0)
						{
							this.reset(false);
							this.mPayloadBuffer = new byte[PAYLOAD_SIZE];
							this.getMotionSensor().hsaProgressListener = null;
							this.getMotionSensor().processHSATXComplete();
						}
						else if (hsaSize < 0 || hsaSize > Integer.MAX_VALUE / 6)
						{
							this.reset(false);
						}
						else
						{
							int wave = this.mPayloadBuffer[4];
							int waveCount = this.mPayloadBuffer[5];

							this.getMotionSensor().setHighSpeedAccelerometerCollectionConfig(hsaSize, wave, waveCount);

							// each reading is 6 bytes long
							this.mPayloadBuffer = new byte[hsaSize * 6];
							this.mByteIndex.set(PREFIX_SIZE);
						}

					}
					else if (((byteIndex - PREFIX_SIZE) % 6) == 0 && (byteIndex - PREFIX_SIZE) > 0)
					{

						if (this.getMotionSensor().hsaProgressListener != null)
						{
							final float percentComplete = this.getMotionSensor().waveCount * ((byteIndex - 2F) / this.mPayloadBuffer.length) * 100F;

							DefaultNotifier.instance().getHandler().post(new Runnable()
							{
								@Override
								public void run()
								{
									if (NodeDevice.this.getMotionSensor().hsaProgressListener != null)
									{
										NodeDevice.this.getMotionSensor().hsaProgressListener.onProgressUpdate(NodeDevice.this.getMotionSensor(), percentComplete);

									}
								}
							});
						}

						this.getMotionSensor().processAccelReading(this.mPayloadBuffer, byteIndex - PREFIX_SIZE - 6);

						if ((byteIndex - PREFIX_SIZE) == this.mPayloadBuffer.length)
						{
							this.getMotionSensor().isFetchingAccelStream = false;
							this.reset(false);
						}
					}
				}
			}
			// if this is a motion sensor event (dropped until the motion sensor exists)
			else if (this.mPrefixBuffer[0] == 1)
			{
				if (this.sensorDevices[0] == null || this.sensorDevices[0].processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE))
				{
					this.reset(false);
				}
			}
			// if this is a motion sensor event with an offset prefix
			else if (this.mPrefixBuffer[0] == 2)
			{

				final byte prefix_offset = (byte) ((this.mPrefixBuffer[1] + 1) * 15);
				if (this.sensorDevices[0] == null || this.sensorDevices[0].processData(prefix_offset, this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE))
				{
					this.reset(false);
				}
			}
			// if this is a therma event
			else if (this.mPrefixBuffer[0] == 3)
			{
				if (this.findSensor(ModuleType.THERMA).processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE))
				{
					this.reset(false);
				}
			}
			// if this is a clima event
			else if (this.mPrefixBuffer[0] == 4)
			{
				BaseSensor toDispatch = this.findSensor(ModuleType.CLIMA);
				((SensorAttributes.Loggable) toDispatch).setDatalogDate(dlog_time);
				if (toDispatch.processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE))
				{
					this.reset(false);
					this.dlog_time = null;
				}
			}
			// if this is a io event
			else if (this.mPrefixBuffer[0] == 13)
			{
				if (this.findSensor(ModuleType.IO).processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE))
				{
					this.reset(false);
				}
			}
			// if this is a control packet
			else if (this.mPrefixBuffer[0] == 5)
			{
				switch (this.mPrefixBuffer[1])
				{
					case 5:
						this.reset(false);
						DefaultNotifier.instance().dispatchButtonDidPressed(this, true);
						break;
					case 6:
						this.reset(false);
						DefaultNotifier.instance().dispatchButtonDidPressed(this, false);
						break;
					case 0:
						if (byteIndex == 6)
						{
							this.reset(false);
							this.processStatusBattReading(this.mPayloadBuffer, 0);
						}
						break;
					case 11:
						if (byteIndex == 26)
						{
							this.processStatusAllModulesReading(this.mPayloadBuffer, 0);
							this.reset(false);
						}
						break;
					case 7:
						if (byteIndex == 4)
						{
							this.reset(false);
							this.processStatusModuleReading(this.mPayloadBuffer, 0);
						}
						break;
					case 8:
						if (byteIndex == 4)
						{
							this.reset(false);
							this.processStatusSubModuleReading(this.mPayloadBuffer, 0);
						}
						break;
					case 9:
						if (byteIndex == 9)
						{
							this.reset(false);
							this.processStatusSerialReading(this.mPayloadBuffer, 0);
						}
						break;
					case 10:
						if (byteIndex == 4)
						{
							this.processStatusModuleVersionReading(this.mPayloadBuffer, 0);
							this.reset(false);
						}
						break;
					case 17:
						if (byteIndex == 3)
						{
							this.reset(false);
							this.processStatusQuietMode(this.mPayloadBuffer, 0);
						}
						break;
					case 16:
						if (byteIndex == 20)
						{
							this.reset(false);
							this.processStatusCryptoDataReading(this.mPayloadBuffer, 0);

						}
						break;
					case 18:
						if (byteIndex == 4)
						{
							this.reset(false);
							this.processStatusVersion(this.mPayloadBuffer, 0);
						}
						break;
					case 32:
						if (byteIndex == 6)
						{
							this.processStatusModel(this.mPayloadBuffer, 0);
							this.reset(false);
						}
						break;
					case 20: // motion
						MotionSensor motionSensor = ((MotionSensor) this.sensorDevices[0]);
						if (motionSensor == null)
						{
							System.out.println("MotionSensor is null, requesting Serials to instantiate motion sensor.");
							requestSerial();
						}
						else
						{
							// pass the payload length: byteIndex counts the prefix too, and the KORE configuration is 10 bytes
							if (motionSensor.processData((byte) (this.mPrefixBuffer[0] + this.mPrefixBuffer[1]), this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE))
							{
								this.reset(false);
							}
						}
						break;
					default:
						this.reset(false);
						break;
				}

			}
			// if this is a chroma event
			else if (this.mPrefixBuffer[0] == 6)
			{
				boolean shouldReset = this.findSensor(ModuleType.CHROMA).processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);

				if (shouldReset)
					this.reset(false);
			}
			else if (this.mPrefixBuffer[0] == 7)
			{
				boolean shouldReset = false;

				if (this.mPrefixBuffer[1] == 18)
					shouldReset = this.sensorDevices[1].processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);
				else if (this.mPrefixBuffer[1] == 19)
					shouldReset = this.sensorDevices[2].processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);
				else
					shouldReset = this.findSensor(ModuleType.OXA).processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);

				if (shouldReset)
					this.reset(false);
			}
			// if this is a GPS event
			else if (this.mPrefixBuffer[0] == 10)
			{
				if (this.findSensor(ModuleType.GPS).processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex))
					this.reset(false);
			}
			// if this is a datalog module event
			else if (this.mPrefixBuffer[0] == 32)
			{
				if (this.mPrefixBuffer[1] == -120)
				{
					// the time is 8 bytes, seconds since the epoch
					if (byteIndex == PREFIX_SIZE + 8)
					{
						this.dlog_time = new Date(ByteUtilities.byteArrayToLongLE(this.mPayloadBuffer) * 1000);
						this.reset(false);
					}
				}
				else
				{
					if (this.mDatalogSettings.processData(this, this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE))
						this.reset(false);
				}
			}
			// if this is a thermocouple event
			else if (this.mPrefixBuffer[0] == 9)
			{
				if (this.findSensor(ModuleType.THERMOCOUPLE).processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex - PREFIX_SIZE))
					this.reset(false);
			}
			// if this is a barcode scanner event
			else if (this.mPrefixBuffer[0] == 12 && this.mPrefixBuffer[1] == 12)
			{
				if (this.findSensor(ModuleType.BARCODE).processData(this.mPrefixBuffer[1], this.mPayloadBuffer, 0, byteIndex))
				{
					this.reset(false);
				}
			}
			else
			{
				this.reset(false);
			}

		}

	}

	/**
	 * Handles the module version status packet by notifying listeners and
	 * requesting a module update
	 * 
	 * @param withData
	 * @param offset
	 */
	protected void processStatusModuleVersionReading(byte[] withData, int offset)
	{
		DefaultNotifier.instance().dispatchModuleVersions(this);

		this.requestSensorUpdate();
	}

	/**
	 * Handles the module subtypes status packet by notifying listeners and
	 * requesting a module update
	 * 
	 * @param withData
	 * @param offset
	 */
	protected void processStatusSubModuleReading(byte[] withData, int offset)
	{
		DefaultNotifier.instance().dispatchSubModuleUpdate(this);

		this.requestSensorUpdate();
	}

	public String getFirmwareVersion()
	{
		return this.majorVersion + "." + this.minorVersion;
	}

	/**
	 * Parses the status version packet. 1 byte indicates the major firmware
	 * version and 1 byte indicates the minor firmware version
	 * 
	 * @param withData
	 * @param offset
	 */
	protected void processStatusVersion(byte[] withData, int offset)
	{
		this.majorVersion = withData[offset];
		this.minorVersion = withData[offset + 1];

		DefaultNotifier.instance().dispatchFirmwareVersion(this);
	}

	protected void processStatusAllModulesReading(byte[] withData, int offset)
	{
		this.requestBatteryLevel();

		int aByteIndex = offset;

		String retrievedSerial;

		ModuleType moduleType_A = ModuleType.fromInteger(withData[aByteIndex++]);
		ModuleType moduleType_B = ModuleType.fromInteger(withData[aByteIndex++]);
		ModuleSubType subtype_A = ModuleSubType.fromInteger(moduleType_A, withData[aByteIndex++]);
		ModuleSubType subtype_B = ModuleSubType.fromInteger(moduleType_B, withData[aByteIndex++]);
		byte firmwareA = withData[aByteIndex++];
		byte firmwareB = withData[aByteIndex++];

		retrievedSerial = this.translateSerialFromBytes(withData, aByteIndex);
		aByteIndex += 6;
		processMotionSerial(retrievedSerial);

		String serial_A = this.translateSerialFromBytes(withData, aByteIndex);
		aByteIndex += 6;
		String serial_B = this.translateSerialFromBytes(withData, aByteIndex);

		// chroma modules derive their version from the subtype
		BaseSensor newSensor_A = this.instantiateSensorFromConnectionInfo(moduleType_A, subtype_A, moduleType_A == ModuleType.CHROMA ? ChromaDevice.GetVersionFromSubType(subtype_A) : firmwareA, serial_A, ModuleLocation.PortA);
		if (getSensorOnPortA() == null)
		{
			setSensor(ModuleLocation.PortA, newSensor_A);
			if (newSensor_A.getModuleType() != ModuleType.NONE)
				DefaultNotifier.instance().dispatchSensorConnected(this, newSensor_A);
		}
		// compare with the version the new sensor gets: chroma, luma and oxa sensors do not keep firmwareA
		else if (getSensorOnPortA().isOutdated(moduleType_A, subtype_A, newSensor_A.getVersion(), serial_A))
		{
			if (getSensorOnPortA().getModuleType() != ModuleType.NONE)
				DefaultNotifier.instance().dispatchSensorRemoved(this, getSensorOnPortA());

			setSensor(ModuleLocation.PortA, newSensor_A);
			if (newSensor_A.getModuleType() != ModuleType.NONE)
				DefaultNotifier.instance().dispatchSensorConnected(this, newSensor_A);
		}

		BaseSensor newSensor_B = this.instantiateSensorFromConnectionInfo(moduleType_B, subtype_B, moduleType_B == ModuleType.CHROMA ? ChromaDevice.GetVersionFromSubType(subtype_B) : firmwareB, serial_B, ModuleLocation.PortB);
		if (getSensorOnPortB() == null)
		{
			setSensor(ModuleLocation.PortB, newSensor_B);
			if (newSensor_B.getModuleType() != ModuleType.NONE)
				DefaultNotifier.instance().dispatchSensorConnected(this, newSensor_B);
		}
		else if (getSensorOnPortB().isOutdated(moduleType_B, subtype_B, newSensor_B.getVersion(), serial_B))
		{
			if (getSensorOnPortB().getModuleType() != ModuleType.NONE)
				DefaultNotifier.instance().dispatchSensorRemoved(this, getSensorOnPortB());

			setSensor(ModuleLocation.PortB, newSensor_B);
			if (newSensor_B.getModuleType() != ModuleType.NONE)
				DefaultNotifier.instance().dispatchSensorConnected(this, newSensor_B);
		}

		if (this.isInitialized.get() == false)
		{

			Log.d("Node.Android.Framework", "Determining NODE Status: " + (System.currentTimeMillis() - startTime) + " m ");

			this.isInitialized.set(true);
			this.mConnectionStatus = 2;
			DefaultNotifier.instance().dispatchOnInitCommunicationCompleted(this);

		}

	}

	protected void processStatusModuleReading(final byte[] withData, int offset)
	{
		DefaultNotifier.instance().dispatchModulesUpdate(this);

		this.requestSensorUpdate();
	}

	protected void processStatusQuietMode(final byte[] withData, int offset)
	{
		setQuietMode(NodeEnums.QuietModeSetting.fromInteger(withData[offset]));

		DefaultNotifier.instance().dispatchQuietMode(this);
	}

	protected void processStatusBattReading(final byte[] withData, int offset)
	{
		this.mBatteryLevel.set(ByteUtilities.byteArrayToFloatLE(withData, offset));
		DefaultNotifier.instance().dispatchBatteryUpdate(this);

	}

	private void processMotionSerial(String serialNumber)
	{
		if (this.sensorDevices[0] == null)
		{
			if (this.minorVersion == -1 && this.majorVersion == -1)
			{
				Log.d("Node.Framework", "Unable to SetMotionSensor- Requesting Version and Retrying");
				this.requestVersion();
				this.requestSensorUpdate();
			}
			else
			{
				final float firmware = Float.parseFloat(this.majorVersion + "." + this.minorVersion);
				final MotionSensor motionSensor = new MotionSensor(serialNumber, this.getCommunicationController(), firmware);
				this.setSensor(ModuleLocation.Motion, motionSensor);
				DefaultNotifier.instance().dispatchSensorConnected(this, motionSensor);
			}
		}
	}

	private String translateSerialFromBytes(byte[] serialBuffer, int offset)
	{
		String temp = String.format("%02X", serialBuffer[offset++]);

		String translatedSerial = temp + String.format("%02X", serialBuffer[offset++]);
		translatedSerial = translatedSerial + String.format("%02X", serialBuffer[offset++]);
		translatedSerial = translatedSerial + String.format("%02X", serialBuffer[offset++]);
		translatedSerial = translatedSerial + String.format("%02X", serialBuffer[offset++]);
		translatedSerial = translatedSerial + String.format("%02X", serialBuffer[offset++]);

		return translatedSerial;
	}

	/**
	 * Reads the module location of a serial status packet, notifies listeners
	 * and requests a module update
	 * 
	 * @param withData
	 * @param offset
	 */
	protected void processStatusSerialReading(byte[] withData, int offset)
	{
		int selectedModuleLocation = withData[offset++];

		if (selectedModuleLocation < 0 || selectedModuleLocation >= ModuleLocation.values().length)
		{
			this.requestSensorUpdate();
			return;
		}

		ModuleLocation location = ModuleLocation.values()[selectedModuleLocation];

		DefaultNotifier.instance().dispatchSerial(this, location);

		this.requestSensorUpdate();
	}

	private BaseSensor instantiateSensorFromConnectionInfo(ModuleType moduleType, ModuleSubType moduleSubtype, byte firmware, String serial, ModuleLocation moduleLocation)
	{
		BaseSensor toReturn = null;

		if (OxaSensor.containsOxaSubModule(moduleType, moduleSubtype))
			toReturn = new OxaSensor(this.getCommunicationController(), moduleLocation, moduleSubtype, serial);
		else if (moduleType == ModuleType.THERMA)
			toReturn = new ThermaSensor(this.getCommunicationController(), moduleLocation, serial, moduleSubtype, firmware);
		else if (moduleType == ModuleType.NONE)
			toReturn = new BaseSensor(moduleLocation);
		else if (moduleType == ModuleType.CLIMA)
			toReturn = new ClimaSensor(this.getCommunicationController(), moduleLocation, serial, moduleSubtype, firmware);
		else if (moduleType == ModuleType.LUMA)
			toReturn = new LumaSensor(this.getCommunicationController(), moduleLocation, serial);
		else if (moduleType == ModuleType.CHROMA)
			toReturn = new BaseSensor(moduleLocation, serial, ModuleType.CHROMA, moduleSubtype, firmware);
		else if (moduleType == ModuleType.GPS)
			toReturn = new GPSSensor(this.getCommunicationController(), moduleLocation, serial, firmware);
		else if (moduleType == ModuleType.THERMOCOUPLE)
			toReturn = new ThermocoupleSensor(this.getCommunicationController(), moduleLocation, serial, firmware);
		else if (moduleType == ModuleType.BARCODE)
			toReturn = new BarCodeScanner(this.getCommunicationController(), moduleLocation, serial, firmware);
		else if (moduleType == ModuleType.IO)
			toReturn = new IOSensor(this.getCommunicationController(), moduleLocation, serial, moduleType, moduleSubtype, firmware);

		return toReturn;
	}

	/**
	 * Parses the data received in response to a request to read the crypto data
	 * stored on the device
	 * 
	 * @param withData
	 * @param offset
	 */
	protected void processStatusCryptoDataReading(byte[] withData, int offset)
	{
		int aByteIndex = offset;

		byte block = withData[aByteIndex++]; // 0->15
		byte half = withData[aByteIndex++]; // 0, 1

		if (block < 0 || half < 0 || block > 15 || half > 1)
			return;

		DefaultNotifier.instance().dispatchCryptoDataReceived(this, block, half);

		if (block == 0 && half == 0)
			this.mCryptoData = new byte[CRYPTO_SIZE];

		for (byte i = 0; i < 16; i++)
			this.mCryptoData[block * 32 + half * 16 + i] = withData[i + 2]; // 2 for block + half

		if (block == 15 && half == 1)
		{
			// the calibration is complete: a plain chroma sensor becomes a ChromaDevice
			BaseSensor chroma = this.findSensor(ModuleType.CHROMA);
			if (chroma != null && !(chroma instanceof ChromaDevice))
				this.setSensor(chroma.getConnectedPort(), new ChromaDevice(this.communicationController, chroma, 0, this.getCryptoData()));

			DefaultNotifier.instance().dispatchCryptoDidTransmit(this, this.getCryptoData());
		}
	}

	protected void processStatusModel(byte[] withData, int offset)
	{
		char mainModel = (char) withData[offset++];
		int platformModel = withData[offset++];
		int interfaceModel = withData[offset++];
		int modelindex = withData[offset++];

		StringBuilder modelText = new StringBuilder().append(mainModel).append("K-").append((char) platformModel).append((char) interfaceModel).append((char) modelindex);

		this.mModelName.set(modelText.toString());

		DefaultNotifier.instance().dispatchModelReceived(this);

	}

	/**
	 * Responsible for notifying listeners of node activity in response to
	 * device lifecycle events.
	 */
	public interface ConnectionListener extends EventListener
	{
		/**
		 * Called before any OS-specific connection operation is initiated
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onConnecting(NodeDevice caller);

		/**
		 * Called after the specified device has established a connection to its
		 * external communication source
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onConnected(NodeDevice caller);

		/**
		 * Called after this device has been disconnected from its external
		 * communication source
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onDisconnect(NodeDevice caller);

		/**
		 * Called after the specified device has been discovered
		 * 
		 * @param result
		 *            The node that triggered the event
		 */
		void onNodeDiscovered(NodeDevice result);

		/**
		 * Called when the specified node has failed to initialize
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void nodeDeviceFailedToInit(NodeDevice caller);

		/**
		 * Called when the node device fails to connect
		 * 
		 * @param caller
		 *            The node that triggered the event
		 * @param exception
		 *            an exception describing what happened
		 */
		void onConnectionFailed(NodeDevice caller, Exception exception);

		/**
		 * Called when the node device has shared its attached sensors and is
		 * cleared to commence use
		 * 
		 * @param caller
		 */
		void onCommunicationInitCompleted(NodeDevice caller);
	}

	public interface StatusListener extends EventListener
	{
		/**
		 * Called when the node's battery level has been received
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onBatteryLevelUpdate(NodeDevice caller);

		/**
		 * Called when the node has reported its module status.
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onModulesUpdate(NodeDevice caller);

		/**
		 * Called when the node module has retrieved a serial of a sensor
		 * 
		 * @param caller
		 *            The node that triggered the event
		 * 
		 * @param moduleLocation
		 *            the module for which the serial was retrieved
		 */
		void onSerialsReceived(NodeDevice caller, ModuleLocation moduleLocation);

		/**
		 * Called when the node module has retrieved the module versions
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onModuleVersionsUpdated(NodeDevice caller);

		/**
		 * Called when the node has reported its quiet mode status
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onQuietModeUpdated(NodeDevice caller);

		void onSubModulesUpdate(NodeDevice caller);

		/**
		 * Called when the firmware version of the device has been retrieved
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onFirmwareVersionReceived(NodeDevice caller);

		/**
		 * Called when the model of the device has been retrieved
		 * 
		 * @param caller
		 *            The node that triggered the event
		 */
		void onModelReceived(NodeDevice caller);
	}

	public interface SensorDetector extends EventListener
	{
		/**
		 * Called after a sensor has been plugged into the source node
		 * 
		 * @param caller
		 *            device that detected the sensor
		 * @param pluggedSensor
		 */
		void onSensorConnected(NodeDevice caller, BaseSensor pluggedSensor);

		/**
		 * Called after a sensor has been unplugged from the source node
		 * 
		 * @param caller
		 *            device that detected the sensor
		 * @param unpluggedSensor
		 */
		void onSensorDisconnected(NodeDevice caller, BaseSensor unpluggedSensor);
	}

	public interface ButtonListener extends EventListener
	{
		/**
		 * Called after the user has released the button on the device
		 * 
		 * @param caller
		 *            originator of the event
		 */
		void onReleased(NodeDevice caller);

		/**
		 * Called after the user has pushed the button on the device
		 * 
		 * @param caller
		 *            originator of the event
		 */
		void onPushed(NodeDevice caller);
	}

	public interface CryptoDataListener extends EventListener
	{
		/**
		 * Called when a crypto data block has been received from the node
		 * 
		 * @param block
		 *            the block received
		 * @param half
		 *            the half received - each logical "block" is divided into
		 *            two "halves"
		 */
		void nodeDeviceDidUpdateCryptoData(NodeDevice caller, int block, int half);

		/**
		 * Called when all of the crypto data has been received for the device
		 * 
		 * @param buffer
		 *            the crypto data transmitted by the device
		 */
		void nodeDeviceDidTransmitCryptoData(NodeDevice caller, ByteBuffer buffer);
	}
}
