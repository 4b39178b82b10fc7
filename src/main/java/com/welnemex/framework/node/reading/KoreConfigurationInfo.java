package com.welnemex.framework.node.reading;

/**
 * The configuration of the motion sensor's chips, as reported by the node.
 * In each part the first byte is the one the scales are read from; the other
 * bytes are kept as they come.
 */
public class KoreConfigurationInfo
{
	private final Accelerometer accelerometer;
	private final Gyroscope gyroscope;
	private final Magnetometer magnetometer;

	public KoreConfigurationInfo(Accelerometer accelerometer, Gyroscope gyroscope, Magnetometer magnetometer)
	{
		this.accelerometer = accelerometer;
		this.gyroscope = gyroscope;
		this.magnetometer = magnetometer;
	}

	public Accelerometer getAccelerometer()
	{
		return this.accelerometer;
	}

	public Gyroscope getGyroscope()
	{
		return this.gyroscope;
	}

	public Magnetometer getMagnetometer()
	{
		return this.magnetometer;
	}

	/**
	 * Accelerometer settings: Scale 0 is 2 g, 1 is 4 g, other values 8 g
	 */
	public static class Accelerometer
	{
		public final byte Scale;
		public final byte Rate;
		public final byte Mode;
		public final byte Filter;

		public Accelerometer(byte scale, byte rate, byte mode, byte filter)
		{
			this.Scale = scale;
			this.Rate = rate;
			this.Mode = mode;
			this.Filter = filter;
		}
	}

	/**
	 * Gyroscope settings: Scale 0 is 250, 1 is 500, 2 and 3 are 2000 degrees
	 * per second
	 */
	public static class Gyroscope
	{
		public final byte Scale;
		public final byte Rate;
		public final byte Mode;
		public final byte Filter;

		public Gyroscope(byte scale, byte rate, byte mode, byte filter)
		{
			this.Scale = scale;
			this.Rate = rate;
			this.Mode = mode;
			this.Filter = filter;
		}
	}

	/**
	 * Magnetometer settings: Gain 1 to 7, from the widest range to the
	 * narrowest
	 */
	public static class Magnetometer
	{
		public final byte Gain;
		public final byte Rate;

		public Magnetometer(byte gain, byte rate)
		{
			this.Gain = gain;
			this.Rate = rate;
		}
	}
}
