package com.welnemex.framework.android.database;

/**
 * One stored device: its row id and serial number.
 */
public class DeviceEntity {
	private final long mId;
	private final String mSerial;

	/**
	 * @param id     row id in the devices table
	 * @param serial serial number of the device
	 */
	public DeviceEntity( long id, String serial )
	{
		mId = id;
		mSerial = serial;
	}

	/**
	 * @return the row id in the devices table
	 */
	public long getId( )
	{
		return mId;
	}

	/**
	 * @return the serial number of the device
	 */
	public String getSerial( )
	{
		return mSerial;
	}
}
