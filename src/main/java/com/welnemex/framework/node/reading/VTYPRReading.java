package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * An orientation as yaw, pitch and roll in degrees.
 */
public class VTYPRReading
{
	private final Date timeStamp;
	private final float yaw;
	private final float pitch;
	private final float roll;
	private final int source;

	/**
	 * @param source
	 *            where the time stamp comes from: 0 arrival time, 1 datalog
	 *            date, 2 stream clock
	 */
	public VTYPRReading(Date timeStamp, float yaw, float pitch, float roll, int source)
	{
		this.timeStamp = timeStamp;
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;
		this.source = source;
	}

	/**
	 * @return when the reading was taken
	 */
	public Date getTimeStamp()
	{
		return this.timeStamp;
	}

	/**
	 * @return where the time stamp comes from
	 */
	public int getSource()
	{
		return this.source;
	}

	public float getYaw()
	{
		return this.yaw;
	}

	public float getPitch()
	{
		return this.pitch;
	}

	public float getRoll()
	{
		return this.roll;
	}
}
