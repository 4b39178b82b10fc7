package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * A three-axis reading of the motion sensor.
 * 
 * @param <T>
 *            the type of the axis values
 */
public abstract class MotionReading<T>
{
	private final Date timeStamp;
	private final T x;
	private final T y;
	private final T z;
	private final int source;

	/**
	 * @param source
	 *            where the time stamp comes from: 0 arrival time, 1 datalog
	 *            date, 2 stream clock
	 */
	protected MotionReading(Date timeStamp, T x, T y, T z, int source)
	{
		this.timeStamp = timeStamp;
		this.x = x;
		this.y = y;
		this.z = z;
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
	 * @return where the time stamp comes from: 0 arrival time, 1 datalog date,
	 *         2 stream clock
	 */
	public int getSource()
	{
		return this.source;
	}

	public T getX()
	{
		return this.x;
	}

	public T getY()
	{
		return this.y;
	}

	public T getZ()
	{
		return this.z;
	}
}
