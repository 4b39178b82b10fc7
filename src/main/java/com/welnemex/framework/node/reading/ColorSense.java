package com.welnemex.framework.node.reading;

import com.welnemex.framework.node.ChromaDevice;

import java.util.Date;

/**
 * One raw colour measurement: the clear channel and the red, green and blue sense values.
 */
public class ColorSense {
	private final int clear;
	private final double red;
	private final double green;
	private final double blue;
	private final String description;

	/**
	 * A measurement with its clear, red, green and blue values and a description of how it was
	 * taken.
	 */
	public ColorSense(int clear, double red, double green, double blue, String description) {
		this.clear = clear;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.description = description;
	}

	/**
	 * The sense values in calibration column order: red, green, blue.
	 */
	public double[] toArray() {
		return new double[] { red, green, blue };
	}

	/**
	 * Converts this measurement with the calibration of chroma, through the reading class of its
	 * model: 1.0 Chroma10Reading, 1.1 to 1.3 Chroma11Reading, 2.0 Chroma20Reading, 2.1
	 * Chroma21Reading. The time stamp is now and the type is 0 (time of arrival).
	 */
	public VTRGBCReading toRGBC(ChromaDevice chroma) {
		float model = chroma.getModel();
		Date now = new Date();
		if (model == 2.1f) {
			return new ChromaReading.Chroma21Reading(now, 0, this, chroma);
		} else if (model == 2.0f) {
			return new ChromaReading.Chroma20Reading(now, 0, this, chroma);
		} else if (model >= 1.1f) {
			return new ChromaReading.Chroma11Reading(now, 0, this, chroma);
		}
		return new ChromaReading.Chroma10Reading(now, 0, this, chroma);
	}
}
