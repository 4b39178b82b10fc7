package com.welnemex.framework.node.reading;

import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.util.Matrix;
import com.welnemex.framework.web.chroma.LookupTableItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A colour reading: a sense measurement converted with a device calibration into XYZ, L*a*b* and
 * sRGB for the D65 and the D50 white. Each model's subclass fits its calibration in its
 * constructor and fills the six values from the helpers here.
 */
public abstract class VTRGBCReading {
	/**
	 * Lookup tables by batch number, filled by putBatch.
	 */
	protected static final Map<Integer, ArrayList<LookupTableItem>> LUTMap = new ConcurrentHashMap<Integer, ArrayList<LookupTableItem>>();

	private final Date timeStamp;
	protected final int type;
	protected final ColorSense sense;
	protected final ChromaDevice chroma;

	protected double[] d65XYZ;
	protected double[] d65LAB;
	protected double[] d65sRGB;
	protected double[] d50XYZ;
	protected double[] d50LAB;
	protected double[] d50sRGB;

	/** Power curve per channel, sense' = gain * sense ^ exponent, set by nonLinearSenseToXYZ. */
	private final double[] curveGain = new double[3];
	private final double[] curveExponent = new double[3];

	protected VTRGBCReading(Date timeStamp, int type, ColorSense sense, ChromaDevice chroma) {
		this.timeStamp = timeStamp;
		this.type = type;
		this.sense = sense;
		this.chroma = chroma;
	}

	/**
	 * Stores the lookup table of a batch, replacing any earlier one; readings of devices in that
	 * batch are corrected with it.
	 */
	public static void putBatch(int batch, ArrayList<LookupTableItem> lookupTable) {
		LUTMap.put(batch, lookupTable);
	}

	/**
	 * Adds to lab the deltas of the lookup table entry whose L, a, b lies nearest to it
	 * (Euclidean distance).
	 */
	protected static double[] applyLookupTable(ArrayList<LookupTableItem> lookupTable, double[] lab) {
		LookupTableItem nearest = null;
		double best = Double.MAX_VALUE;
		for (LookupTableItem item : lookupTable) {
			double dl = lab[0] - item.getL();
			double da = lab[1] - item.getA();
			double db = lab[2] - item.getB();
			double distance = dl * dl + da * da + db * db;
			if (distance < best) {
				best = distance;
				nearest = item;
			}
		}
		return new double[] { lab[0] + nearest.getDeltaL(), lab[1] + nearest.getDeltaA(), lab[2] + nearest.getDeltaB() };
	}

	/**
	 * Each row of a D50 reference table (X, Y, Z per patch) adapted to the chroma reference light.
	 */
	protected double[][] updateTriStimulas2ChromaLight(double[][] referenceD50) {
		double[] light = chromaLightWhite();
		double[][] result = new double[referenceD50.length][];
		for (int i = 0; i < referenceD50.length; i++) {
			result[i] = ColorConverter.adapt(referenceD50[i], ColorConverter.D50_WHITE, light);
		}
		return result;
	}

	/**
	 * x, y, z under the chroma reference light adapted to D65 when d65 is true, else to D50.
	 */
	protected double[] chroma2newLight(double x, double y, double z, boolean d65) {
		return ColorConverter.adapt(new double[] { x, y, z }, chromaLightWhite(),
				d65 ? ColorConverter.D65_WHITE : ColorConverter.D50_WHITE);
	}

	/**
	 * The least-squares 3x3 matrix M with reference ~ M sense, both given as 3 x N (one column per
	 * patch): M = R S' (S S')^-1.
	 */
	protected double[][] createSense2XYZMatrix(double[][] reference, double[][] sense) {
		double[][] senseT = Matrix.transpose(sense);
		return Matrix.multiply(Matrix.multiply(reference, senseT),
				Matrix.inverse(Matrix.multiply(sense, senseT)));
	}

	/**
	 * Fits, per channel, the power curve reference = gain * sense ^ exponent (least squares on the
	 * logarithms; red pairs with X, green with Y, blue with Z) over the N x 3 sense and reference
	 * rows, keeps it for sense2ChromaXYZ and returns the sense rows passed through it. Every value
	 * must be above zero.
	 */
	protected double[][] nonLinearSenseToXYZ(double[][] sense, double[][] reference) {
		int n = sense.length;
		for (int c = 0; c < 3; c++) {
			double sx = 0, sy = 0, sxx = 0, sxy = 0;
			for (int i = 0; i < n; i++) {
				double x = Math.log(sense[i][c]);
				double y = Math.log(reference[i][c]);
				sx += x;
				sy += y;
				sxx += x * x;
				sxy += x * y;
			}
			curveExponent[c] = (n * sxy - sx * sy) / (n * sxx - sx * sx);
			curveGain[c] = Math.exp((sy - curveExponent[c] * sx) / n);
		}
		double[][] result = new double[n][];
		for (int i = 0; i < n; i++) {
			result[i] = applyCurve(sense[i]);
		}
		return result;
	}

	/**
	 * XYZ under the chroma light: the sense values through the fitted power curve, then m.
	 */
	protected double[] sense2ChromaXYZ(ColorSense sense, double[][] m) {
		return Matrix.multiply(m, applyCurve(sense.toArray()));
	}

	private double[] applyCurve(double[] senseValues) {
		double[] result = new double[3];
		for (int c = 0; c < 3; c++) {
			result[c] = curveGain[c] * Math.pow(senseValues[c], curveExponent[c]);
		}
		return result;
	}

	private double[] chromaLightWhite() {
		double[] light = getChromaReferenceLight();
		// The reference light has Y = 1; scaled to the Y = 100 of the white points.
		return new double[] { light[0] * 100, light[1] * 100, light[2] * 100 };
	}

	/**
	 * Number of calibration patches the model's reference table holds.
	 */
	protected abstract int getColorSetSize();

	/**
	 * White point {X, 1, Z} of the light the device measures under.
	 */
	protected abstract double[] getChromaReferenceLight();

	/**
	 * Number of patches that enter the linear sense-to-XYZ fit.
	 */
	public abstract int getLinearFitScanSize();

	/**
	 * When the reading was taken.
	 */
	public Date getTimeStamp() {
		return timeStamp;
	}

	/**
	 * XYZ (0 to 100) under D65.
	 */
	public double[] getD65XYZ() {
		return d65XYZ;
	}

	/**
	 * CIE L*a*b* for the D65 white.
	 */
	public double[] getD65LAB() {
		return d65LAB;
	}

	/**
	 * sRGB (0 to 255) from the D65 XYZ.
	 */
	public double[] getD65sRGB() {
		return d65sRGB;
	}

	/**
	 * XYZ (0 to 100) under D50.
	 */
	public double[] getD50XYZ() {
		return d50XYZ;
	}

	/**
	 * CIE L*a*b* for the D50 white.
	 */
	public double[] getD50LAB() {
		return d50LAB;
	}

	/**
	 * sRGB (0 to 255) from the D50 XYZ, adapted to D65.
	 */
	public double[] getD50sRGB() {
		return d50sRGB;
	}
}
