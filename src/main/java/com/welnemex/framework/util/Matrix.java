package com.welnemex.framework.util;

import com.welnemex.framework.web.chroma.CalibrationItem;

import java.util.List;

/**
 * Plain double[][] matrix helpers for the chroma calibration fits. Matrices are row-major,
 * m[row][column].
 */
public final class Matrix {
	private Matrix() {
	}

	/**
	 * A deep copy of m.
	 */
	public static double[][] copy(double[][] m) {
		double[][] result = new double[m.length][];
		for (int i = 0; i < m.length; i++) {
			result[i] = m[i].clone();
		}
		return result;
	}

	/**
	 * A copy of the top-left rows x cols block of m.
	 */
	public static double[][] copy(double[][] m, int rows, int cols) {
		double[][] result = new double[rows][cols];
		for (int i = 0; i < rows; i++) {
			System.arraycopy(m[i], 0, result[i], 0, cols);
		}
		return result;
	}

	/**
	 * The first rows items as a rows x 3 matrix of red, green and blue sense values. The list
	 * must hold at least rows items.
	 */
	public static double[][] toMatrix(List<CalibrationItem> items, int rows) {
		double[][] result = new double[rows][];
		for (int i = 0; i < rows; i++) {
			result[i] = items.get(i).toArray();
		}
		return result;
	}

	/**
	 * The transpose of m.
	 */
	public static double[][] transpose(double[][] m) {
		double[][] result = new double[m[0].length][m.length];
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m[0].length; j++) {
				result[j][i] = m[i][j];
			}
		}
		return result;
	}

	/**
	 * The product m v of a matrix and a column vector.
	 */
	public static double[] multiply(double[][] m, double[] v) {
		double[] result = new double[m.length];
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < v.length; j++) {
				result[i] += m[i][j] * v[j];
			}
		}
		return result;
	}

	/**
	 * The product a b of two matrices.
	 */
	public static double[][] multiply(double[][] a, double[][] b) {
		double[][] result = new double[a.length][b[0].length];
		for (int i = 0; i < a.length; i++) {
			for (int k = 0; k < b.length; k++) {
				for (int j = 0; j < b[0].length; j++) {
					result[i][j] += a[i][k] * b[k][j];
				}
			}
		}
		return result;
	}

	/**
	 * The inverse of a square matrix, by Gauss-Jordan elimination with partial pivoting. A
	 * singular matrix gives infinite or NaN entries.
	 */
	public static double[][] inverse(double[][] m) {
		int n = m.length;
		double[][] a = copy(m);
		double[][] inv = new double[n][n];
		for (int i = 0; i < n; i++) {
			inv[i][i] = 1;
		}
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int row = col + 1; row < n; row++) {
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
					pivot = row;
				}
			}
			double[] swap = a[col]; a[col] = a[pivot]; a[pivot] = swap;
			swap = inv[col]; inv[col] = inv[pivot]; inv[pivot] = swap;
			double p = a[col][col];
			for (int j = 0; j < n; j++) {
				a[col][j] /= p;
				inv[col][j] /= p;
			}
			for (int row = 0; row < n; row++) {
				double f = a[row][col];
				if (row != col && f != 0) {
					for (int j = 0; j < n; j++) {
						a[row][j] -= f * a[col][j];
						inv[row][j] -= f * inv[col][j];
					}
				}
			}
		}
		return inv;
	}
}
