package com.welnemex.framework.node;

import java.util.Date;

/**
 * Capabilities a sensor may have.
 */
public interface SensorAttributes
{
	/**
	 * A sensor that streams readings.
	 */
	interface Streamable
	{
		/**
		 * Starts streaming
		 */
		void startSensor();

		/**
		 * Stops streaming
		 */
		void stopSensor();

		/**
		 * @return true while readings are streamed
		 */
		boolean isStreaming();
	}

	/**
	 * A streaming sensor whose readings can come from the node's datalog.
	 */
	interface Loggable extends Streamable
	{
		/**
		 * @param date
		 *            the datalog date of the next reading, or null
		 */
		void setDatalogDate(Date date);
	}
}
