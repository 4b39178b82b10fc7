package com.welnemex.framework.node.interfaces;

import com.welnemex.framework.node.MotionSensor;

/**
 * Follows the progress of a transfer from a motion sensor.
 */
public interface PercentProgressListener
{
	/**
	 * Called as the transfer progresses
	 * 
	 * @param sensor
	 *            the sensor sending the data
	 * @param percent
	 *            how much of the transfer is done, 0 to 100
	 */
	void onProgressUpdate(MotionSensor sensor, float percent);
}
