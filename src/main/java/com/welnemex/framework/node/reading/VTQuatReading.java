package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * An orientation as a quaternion: Q0 is the scalar part, Q1 to Q3 the x, y
 * and z parts.
 */
public class VTQuatReading
{
	private final Date timeStamp;
	private final float x;
	private final float y;
	private final float z;
	private final float s;
	private final int source;

	/**
	 * @param s
	 *            the scalar part
	 * @param source
	 *            where the time stamp comes from: 0 arrival time, 1 datalog
	 *            date, 2 stream clock
	 */
	public VTQuatReading(Date timeStamp, float x, float y, float z, float s, int source)
	{
		this.timeStamp = timeStamp;
		this.x = x;
		this.y = y;
		this.z = z;
		this.s = s;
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

	/**
	 * @return the scalar part
	 */
	public float getQ0()
	{
		return this.s;
	}

	/**
	 * @return the x part
	 */
	public float getQ1()
	{
		return this.x;
	}

	/**
	 * @return the y part
	 */
	public float getQ2()
	{
		return this.y;
	}

	/**
	 * @return the z part
	 */
	public float getQ3()
	{
		return this.z;
	}

	/**
	 * @return the same orientation as yaw (about z), pitch (about y) and roll
	 *         (about x) in degrees, applied in that order, with the same time
	 *         stamp and source
	 */
	public VTYPRReading convertToYPR()
	{
		double yaw = Math.atan2(2 * (s * z + x * y), 1 - 2 * (y * y + z * z));
		// clamped so rounding at +-90 degrees pitch does not give NaN
		double pitch = Math.asin(Math.max(-1, Math.min(1, 2 * (s * y - z * x))));
		double roll = Math.atan2(2 * (s * x + y * z), 1 - 2 * (x * x + y * y));
		return new VTYPRReading(this.timeStamp, (float) Math.toDegrees(yaw), (float) Math.toDegrees(pitch), (float) Math.toDegrees(roll), this.source);
	}
}
