package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * A single value read from a sensor.
 * 
 * @param <T>
 *            the type of the value
 */
public class SensorReading<T>
{
	private final T value;
	private final Date timeStamp;
	private final int source;

	/**
	 * @param source
	 *            where the time stamp comes from: 0 arrival time, 1 datalog
	 *            date, 2 stream clock
	 */
	public SensorReading(T value, Date timeStamp, int source)
	{
		this.value = value;
		this.timeStamp = timeStamp;
		this.source = source;
	}

	public T getValue()
	{
		return this.value;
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
}
