package com.welnemex.framework.node.reading;

import com.welnemex.framework.util.Matrix;

/**
 * CIE colour conversions on the 0 to 100 XYZ scale of the reference tables (white Y = 100).
 */
public final class ColorConverter {
	/** D65 white point, 2 degree observer. */
	static final double[] D65_WHITE = { 95.047, 100.0, 108.883 };
	/** D50 white point, 2 degree observer. */
	static final double[] D50_WHITE = { 96.422, 100.0, 82.521 };

	private static final double EPSILON = 216.0 / 24389.0;
	private static final double KAPPA = 24389.0 / 27.0;

	private static final double[][] BRADFORD = {
			{ 0.8951, 0.2664, -0.1614 },
			{ -0.7502, 1.7135, 0.0367 },
			{ 0.0389, -0.0685, 1.0296 } };

	private static final double[][] XYZ_TO_LINEAR_SRGB = {
			{ 3.2404542, -1.5371385, -0.4985314 },
			{ -0.9692660, 1.8760108, 0.0415560 },
			{ 0.0556434, -0.2040259, 1.0572252 } };

	private ColorConverter() {
	}

	/**
	 * CIE L*a*b* of x, y, z relative to the D65 white when d65 is true, else the D50 white.
	 */
	public static double[] xyz2Lab(double x, double y, double z, boolean d65) {
		double[] white = d65 ? D65_WHITE : D50_WHITE;
		double fx = labF(x / white[0]);
		double fy = labF(y / white[1]);
		double fz = labF(z / white[2]);
		return new double[] { 116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz) };
	}

	/**
	 * XYZ of a D65 L*a*b* triple {L, a, b}.
	 */
	public static double[] d65lab2xyz(double[] lab) {
		return lab2xyz(lab[0], lab[1], lab[2], D65_WHITE);
	}

	/**
	 * XYZ of a D50 L*a*b* triple.
	 */
	public static double[] d50lab2xyz(double l, double a, double b) {
		return lab2xyz(l, a, b, D50_WHITE);
	}

	/**
	 * sRGB of x, y, z, each channel on a 0 to 255 scale and not clipped, so colours outside the
	 * gamut fall below 0 or above 255. D50 input (d65 false) is first adapted to D65.
	 */
	public static double[] xyz2sRGB(double x, double y, double z, boolean d65) {
		double[] xyz = d65 ? new double[] { x, y, z } : d50Tod65(x, y, z);
		double[] rgb = Matrix.multiply(XYZ_TO_LINEAR_SRGB, new double[] { xyz[0] / 100, xyz[1] / 100, xyz[2] / 100 });
		for (int i = 0; i < 3; i++) {
			rgb[i] = 255 * (rgb[i] <= 0.0031308 ? 12.92 * rgb[i] : 1.055 * Math.pow(rgb[i], 1 / 2.4) - 0.055);
		}
		return rgb;
	}

	/**
	 * D65 XYZ adapted to D50 (Bradford).
	 */
	public static double[] d65Tod50(double x, double y, double z) {
		return adapt(new double[] { x, y, z }, D65_WHITE, D50_WHITE);
	}

	/**
	 * D50 XYZ adapted to D65 (Bradford).
	 */
	public static double[] d50Tod65(double x, double y, double z) {
		return adapt(new double[] { x, y, z }, D50_WHITE, D65_WHITE);
	}

	/**
	 * Bradford adaptation of xyz from the light with white point from to the light with white
	 * point to. Only the ratios of the whites matter, so both must have the same Y.
	 */
	static double[] adapt(double[] xyz, double[] from, double[] to) {
		double[] coneFrom = Matrix.multiply(BRADFORD, from);
		double[] coneTo = Matrix.multiply(BRADFORD, to);
		double[] cone = Matrix.multiply(BRADFORD, xyz);
		for (int i = 0; i < 3; i++) {
			cone[i] *= coneTo[i] / coneFrom[i];
		}
		return Matrix.multiply(Matrix.inverse(BRADFORD), cone);
	}

	private static double labF(double t) {
		return t > EPSILON ? Math.cbrt(t) : (KAPPA * t + 16) / 116;
	}

	private static double[] lab2xyz(double l, double a, double b, double[] white) {
		double fy = (l + 16) / 116;
		double fx = fy + a / 500;
		double fz = fy - b / 200;
		double xr = fx * fx * fx > EPSILON ? fx * fx * fx : (116 * fx - 16) / KAPPA;
		double yr = l > KAPPA * EPSILON ? fy * fy * fy : l / KAPPA;
		double zr = fz * fz * fz > EPSILON ? fz * fz * fz : (116 * fz - 16) / KAPPA;
		return new double[] { xr * white[0], yr * white[1], zr * white[2] };
	}
}
