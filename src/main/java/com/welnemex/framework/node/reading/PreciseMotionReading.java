package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * A motion reading in double precision.
 */
public class PreciseMotionReading extends MotionReading<Double>
{
	/**
	 * @param source
	 *            where the time stamp comes from: 0 arrival time, 1 datalog
	 *            date, 2 stream clock
	 */
	public PreciseMotionReading(Date timeStamp, double x, double y, double z, int source)
	{
		super(timeStamp, x, y, z, source);
	}
}
