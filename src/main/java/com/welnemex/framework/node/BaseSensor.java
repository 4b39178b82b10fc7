package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;

import java.util.Objects;

/**
 * A module at a location of a node. Used as is for an empty port or a module
 * whose packets are not decoded.
 */
public class BaseSensor
{
	private final ModuleLocation mPort;
	private final String mSerialNumber;
	private final ModuleType mModuleType;
	private final ModuleSubType mSubtype;
	private byte mVersion;

	/**
	 * An empty location: type NONE, no serial number
	 * 
	 * @param port
	 */
	public BaseSensor(ModuleLocation port)
	{
		this(port, null, ModuleType.NONE, ModuleSubType.NONE);
	}

	/**
	 * A module without a known firmware version (version 0)
	 */
	public BaseSensor(ModuleLocation port, String serialNumber, ModuleType type, ModuleSubType subtype)
	{
		this(port, serialNumber, type, subtype, (byte) 0);
	}

	public BaseSensor(ModuleLocation port, String serialNumber, ModuleType type, ModuleSubType subtype, byte version)
	{
		this.mPort = port;
		this.mSerialNumber = serialNumber;
		this.mModuleType = type;
		this.mSubtype = subtype;
		this.mVersion = version;
	}

	/**
	 * @return the kind of this module
	 */
	public ModuleType getModuleType()
	{
		return this.mModuleType;
	}

	/**
	 * @return the location of this module on the node
	 */
	public ModuleLocation getConnectedPort()
	{
		return this.mPort;
	}

	/**
	 * @return the serial number of this module, null for an empty location
	 */
	public String getSerialNumber()
	{
		return this.mSerialNumber;
	}

	/**
	 * @return the model of this module
	 */
	public ModuleSubType getSubtype()
	{
		return this.mSubtype;
	}

	/**
	 * @return the firmware version of this module
	 */
	public byte getVersion()
	{
		return this.mVersion;
	}

	/**
	 * @param version
	 *            the firmware version of this module
	 */
	public void setVersion(byte version)
	{
		this.mVersion = version;
	}

	/**
	 * @return true when the reported module differs from this one in any of
	 *         type, subtype, firmware version or serial number
	 */
	public boolean isOutdated(ModuleType type, ModuleSubType subtype, byte fw, String serial)
	{
		return type != this.mModuleType || subtype != this.mSubtype || fw != this.mVersion || !Objects.equals(serial, this.mSerialNumber);
	}

	/**
	 * Handles the payload of a packet sent by this module. The base class
	 * decodes nothing and takes the packet as complete.
	 * 
	 * @param cmd
	 *            the second prefix byte of the packet
	 * @param data
	 *            the payload buffer
	 * @param offset
	 *            where the payload starts
	 * @param length
	 *            the number of bytes received so far
	 * @return true when the packet is complete
	 */
	boolean processData(byte cmd, byte[] data, int offset, int length)
	{
		return true;
	}
}
