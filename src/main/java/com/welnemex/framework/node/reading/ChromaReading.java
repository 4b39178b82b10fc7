package com.welnemex.framework.node.reading;

import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.util.Matrix;
import com.welnemex.framework.web.chroma.LookupTableItem;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Abstract with a private constructor, so it cannot be instantiated or subclassed from outside; it
 * only groups the nested per-model reading classes and the shared PrintMatrix helper.
 */
abstract class ChromaReading {
	private ChromaReading() {
	}

	/**
	 * Writes one standard-output line per element in the form "name [i][j] value". The inner bound
	 * is m[i].length, so ragged rows are handled; a 3×96 matrix produces 288 lines.
	 */
	private static final void PrintMatrix(String name, double[][] m) {
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m[i].length; j++) {
				System.out.println(name + " [" + i + "][" + j + "] "
						+ m[i][j]);
			}
		}
	}

	/**
	 * Model 21 uses 24 patches for both the non-linear and the linear step, computes D65 first,
	 * applies the batch lookup table to D65 Lab, and derives D50 from the corrected D65 XYZ.
	 */
	public static final class Chroma21Reading extends VTRGBCReading {
		/**
		 * Chroma 21 reading which inherently starts with older chroma reading.
		 * Older Chroma has reference xyz values which are for old light. Newer
		 * chroma has reference values calculated using non-linear fit approach.
		 * 
		 */

		private static final double[][] mb_xyz_matrix_transpose_D50 = new double[][] {
				{ 11.51894282, 10.08020776, 5.089682462 },
				{ 39.17800858, 34.95164406, 19.22835132 },
				{ 16.80443378, 18.35760299, 25.71455509 },
				{ 10.90720554, 13.25097889, 5.292996557 },
				{ 24.19310010, 23.03852718, 33.44348671 },
				{ 30.42312450, 41.78003657, 34.6151516 },
				{ 40.71812502, 31.18203265, 4.994842378 },
				{ 12.32606458, 11.26303272, 29.87982511 },
				{ 29.67187072, 19.37579445, 10.15597368 },
				{ 8.514332615, 6.369015654, 10.77281994 },
				{ 35.36156339, 44.45563913, 8.952278563 },
				{ 48.78505612, 43.57127129, 6.062736731 },
				{ 6.860534965, 5.752016303, 21.38009498 },
				{ 14.98439120, 23.18364776, 7.900405695 },
				{ 21.63152367, 12.56541551, 3.847555730 },
				{ 59.34151594, 59.80668385, 7.195189397 },
				{ 31.07593948, 20.08661574, 23.56484396 },
				{ 13.60876426, 19.30141639, 30.94267261 },
				{ 87.81521398, 91.31354169, 73.97952287 },
				{ 56.56930580, 58.93708333, 48.92754504 },
				{ 34.80768355, 36.32301854, 30.29283658 },
				{ 18.43938034, 19.15409112, 15.91746003 },
				{ 8.466406047, 8.830562171, 7.593425539 },
				{ 2.98973885, 3.105358604, 2.683413995 },
				{ 76.83159563, 78.10983448, 7.688832277 },
				{ 55.28669439, 36.23619274, 5.021565422 },
				{ 53.75794873, 34.42688027, 10.62213306 },
				{ 47.21105409, 28.23449359, 9.082568065 },
				{ 38.58788971, 22.67885889, 16.48930664 },
				{ 43.10896561, 25.49024816, 24.2898359 },
				{ 33.76177463, 21.04618117, 34.09822263 },
				{ 18.79970000, 14.5417, 33.5565 },
				{ 9.909800000, 7.537300000, 29.8374 },
				{ 9.017472949, 7.713993865, 24.29946958 },
				{ 13.96655018, 18.00320937, 41.54258389 },
				{ 14.94570000, 28.1233, 23.7431 },
				{ 10.94888015, 11.17880099, 8.397769188 },
				{ 82.32649181, 89.02292611, 33.99603022 },
				{ 71.30404677, 58.74277344, 42.48090712 },
				{ 68.12323768, 54.82437816, 56.51386112 },
				{ 43.59540000, 36.63200000, 55.3807 },
				{ 42.38460000, 53.21200000, 67.5274 },
				{ 46.78441728, 63.89294542, 53.77883758 },
				{ 31.35331756, 32.16618887, 24.86623641 },
				{ 86.48090772, 90.95132827, 59.22606634 },
				{ 86.87744372, 87.90280435, 68.73352631 },
				{ 86.40782756, 86.36923926, 71.10450118 },
				{ 83.49687869, 84.52951121, 70.67712162 },
				{ 78.88768544, 84.78409476, 71.79896606 },
				{ 80.10410579, 86.67451361, 68.40908135 },
				{ 66.27585598, 68.28748926, 52.23268693 } };

		public Chroma21Reading(final Date timeStamp, int type,
				ColorSense sense, ChromaDevice chroma) {
			super(timeStamp, type, sense, chroma);

			// The table holds 51 rows, but getColorSetSize() returns 24 here, so only the first 24
			// light-adjusted rows (3 columns each) take part in the fit.
			double[][] ref_xyz_chromaLight_T = Matrix.copy(
					updateTriStimulas2ChromaLight(mb_xyz_matrix_transpose_D50),
					getColorSetSize(), 3);

			// The literal 24 matches getColorSetSize(), which sized the reference copy above, so
			// each sense row lines up with a reference row; change both together.
			double[][] sense_value_matrix_transpose = Matrix.toMatrix(
					chroma.getCalibrationList(), 24);

			// Produces one adjusted 3-value row per patch, N×3, in the same layout as its inputs.
			double[][] awbnl_T = nonLinearSenseToXYZ(
					sense_value_matrix_transpose, ref_xyz_chromaLight_T);

			// Transposing turns N×3 rows-per-patch into 3×N columns-per-patch, the layout
			// createSense2XYZMatrix receives everywhere in this file, such as the 3×11 blue
			// matrices built in Chroma10Reading.
			double[][] reference_xyz_matrix = Matrix
					.transpose(ref_xyz_chromaLight_T);

			double[][] awbnl = Matrix.transpose(awbnl_T);

			double[][] nl_sense2xyz = createSense2XYZMatrix(
					reference_xyz_matrix, awbnl);

			// The fitted matrix is 3×3, so applying it to the three sense channels yields one XYZ
			// triple in the device's light.
			final double[] chromaXYZ = sense2ChromaXYZ(sense, nl_sense2xyz);

			// The flag is true on every call in this file whose result is stored in d65XYZ, and
			// false where the result goes to d50XYZ. The xyz2Lab and xyz2sRGB flags follow the
			// same pairing.
			d65XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2],
					true);
			d65LAB = ColorConverter.xyz2Lab(d65XYZ[0], d65XYZ[1], d65XYZ[2],
					true);

			// Batch 0 skips correction. A batch with no list in LUTMap, or an empty list, also
			// leaves d65LAB as computed.
			if (chroma.getBatch() != 0) {
				ArrayList<LookupTableItem> lookupTable = LUTMap.get(chroma
						.getBatch());
				if (lookupTable != null && lookupTable.size() > 0) {
					d65LAB = applyLookupTable(lookupTable, d65LAB);
				}
			}

			// XYZ is rebuilt from the possibly corrected Lab, so the sRGB value and the whole D50
			// branch below reflect the lookup-table correction.
			d65XYZ = ColorConverter.d65lab2xyz(d65LAB);
			d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0], d65XYZ[1], d65XYZ[2],
					true);

			// D50 is derived from the corrected D65 XYZ rather than from chromaXYZ, so both lights
			// carry the same correction.
			d50XYZ = ColorConverter.d65Tod50(d65XYZ[0], d65XYZ[1], d65XYZ[2]);
			d50LAB = ColorConverter.xyz2Lab(d50XYZ[0], d50XYZ[1], d50XYZ[2],
					false);
			d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0], d50XYZ[1], d50XYZ[2],
					false);
		}

		/**
		 * Also the row count passed to Matrix.copy for the reference table in the constructor, so
		 * this decides how many of the 51 reference rows are used.
		 */
		@Override
		protected int getColorSetSize() {
			return 24;
		}

		/**
		 * Model-specific light triple with Y fixed at 1.000, handed to the inherited base-class
		 * code through this override.
		 */
		@Override
		protected double[] getChromaReferenceLight() {
			return new double[] { 1.007, 1.000, 1.075 };
		}

		/**
		 * Equals getColorSetSize() for this model, so the non-linear and linear steps see the same
		 * 24 patches.
		 */
		@Override
		public int getLinearFitScanSize() {
			return 24;
		}

	}

	/**
	 * Model 20 skips the non-linear step and fits one linear sense-to-XYZ matrix on all 96
	 * patches, then follows the same D65-first, lookup-table and D50 sequence as model 21.
	 */
	public static final class Chroma20Reading extends VTRGBCReading {

		/**
		 * Reference XYZ table with 96 rows of X, Y, Z, one per calibration patch, matching
		 * getColorSetSize(). It is package-private, unlike the other models' tables.
		 */
		static final double[][] sg_xyz_transpose_D50 = { 
			{ 13.72463777, 7.354189901, 8.744629501 }, 
			{ 4.524750466, 3.465697123, 6.017573432 }, 
			{ 61.28848814, 64.43163650, 61.13700852 }, 
			{ 8.801531630, 7.045381990, 2.297108294 }, 
			{ 36.74966303, 32.09339641, 16.82387467 }, 
			{ 14.15222713, 15.54365916, 23.72148269 }, 
			{ 7.832627831, 10.18926915,  2.523638501 }, 
			{ 20.90365959, 19.75581520, 30.39369792 }, 
			{ 28.10005913, 39.24726562, 32.61336124 }, 
			{ 68.88017011, 66.34088829, 40.04903261 }, 
			{ 5.943969981, 3.473950963, 1.953707987 }, 
			{ 23.28391585, 12.39683684, 7.448299991 }, 
			{ 35.10855612, 28.96417646, 35.52687995 }, 
			{ 14.59262861, 12.19857651, 26.20546212 }, 
			{ 69.73883989, 65.51808525, 53.85170123 },
			{ 38.89405966, 28.95285644, 2.380746389 }, 
			{  9.53410947,  8.468429068, 27.42100044 }, 
			{ 26.44728641, 16.08055694, 7.094038088 }, 
			{ 5.287440703, 3.327375231, 7.989799421 }, 
			{ 33.07479883, 41.94067689, 6.320677922 }, 
			{ 45.50115177, 40.25391584, 3.403722525 }, 
			{ 65.37607160, 75.74325254, 56.35118802 },
			{ 25.34162970, 12.93159838, 1.511296122 }, 
			{ 4.757200179, 2.934587349, 3.468742757 }, 
			{ 10.78516703, 5.718170442, 16.12238494 }, 
			{ 2.870801889, 2.986562256,  9.810427882 }, 
			{ 55.41809425, 65.75247348, 55.03072179 }, 
			{ 4.105858581, 2.830051161, 17.73923758 }, 
			{ 11.92057277, 20.17100073, 4.9428702 }, 
			{ 18.66369757, 9.028963471, 1.385619848 }, 
			{ 57.19053603, 57.69693281, 4.689041516 }, 
			{ 28.08813498, 16.84173522, 20.66277201 }, 
			{ 10.90210897, 16.62967795,  28.42177781 }, 
			{ 65.02811200, 65.12867714, 59.64000851 },
			{ 37.68537601, 28.49127073, 21.65442117}, 
			{ 21.98573207, 10.98785054, 2.468281857}, 
			{ 14.58050791, 17.90444161, 43.21186908 }, 
			{ 22.94135803, 28.30132955, 44.45085606 }, 
			{ 70.04421146, 66.30155186, 48.54161751 }, 
			{ 87.50733475, 91.26730000, 74.59490460 }, 
			{ 53.79912022, 55.67763810, 46.08830685 }, 
			{ 32.88979945, 34.11026472, 28.34194768 }, 
			{ 17.48945335, 18.17692578, 14.98786826 }, 
			{ 8.310117318, 8.629027198, 7.178927923 }, 
			{ 1.994463511, 2.087520590, 1.837728235 }, 
			{ 56.03473365, 64.10421450, 61.33677660 }, 
			{ 38.90005002, 29.49955225, 16.02514259 }, 
			{ 36.93149050, 20.49291995, 3.549289096 }, 
			{ 20.72977563, 28.82853074, 40.95758797 }, 
			{  1.983210414, 2.974132074, 5.882190188 }, 
			{ 57.68910725, 64.39305853, 32.05387465 }, 
			{  0.710919023, 0.737299602, 0.624322845 }, 
			{  6.266261471, 6.512375518, 5.480970249 }, 
			{ 10.90425485, 11.33556723, 9.464827749 }, 
			{ 27.42713346, 28.42413594, 23.67596320, }, 
			{ 46.88606717, 48.53320611, 40.20317141 }, 
			{ 71.38083830, 74.20652151, 61.72425133 }, 
			{ 40.36497173, 41.83932432, 34.76914848 }, 
			{ 45.51433319, 30.48446450, 1.957264622 }, 
			{ 67.15973376, 58.88801151, 5.306721331 }, 
			{  1.533585269, 2.815665162, 3.101689476 }, 
			{ 26.34988303, 28.88499821, 46.35106749 }, 
			{ 37.86428328, 30.09952494, 9.594387775 }, 
			{ 56.97027983, 50.72149844, 26.39625367 }, 
			{ 35.25758774, 32.31210382, 14.17272881 }, 
			{ 15.88336137, 13.679675640, 4.515899611 }, 
			{ 40.24808729, 37.08399558, 21.02451360 }, 
			{ 18.27689156, 14.21521008, 2.891942936 }, 
			{ 38.38302186, 32.10552086, 13.99255638 }, 
			{ 14.42405497, 14.96775427, 12.27145627 }, 
			{ 39.48602263, 44.28713276, 2.553348933 }, 
			{ 60.61873183, 59.92976803, 3.991472435 }, 
			{ 18.13304052, 28.29018291, 30.73225538 }, 
			{ 10.42197263, 19.10514981, 20.05965367 }, 
			{ 38.20538867, 33.25890429, 17.66856747 }, 
			{ 53.89300763, 44.84543079, 22.09510060 }, 
			{ 36.26667012, 33.25890429, 18.51001141 }, 
			{ 37.05188151, 33.28373981, 18.73689394 }, 
			{ 37.43330585, 33.65775763, 18.07105855 }, 
			{ 10.70888594, 8.961467188, 2.584182069 }, 
			{ 40.49304498, 35.00171436, 14.93440759 }, 
			{  2.958726356, 3.064403202, 2.567763328 }, 
			{ 30.28238497, 30.43763137, 4.806081455 }, 
			{ 36.55411543, 43.24360596, 4.344974205 }, 
			{  3.338366261, 3.356892098, 1.785159931 }, 
			{ 18.93360630, 28.85110889, 14.25849229 }, 
			{  9.755748862, 18.75557013, 10.27271340 }, 
			{  2.328142545, 3.607800298, 2.265731841 }, 
			{ 17.53891302, 28.13443707, 18.99061724 }, 
			{ 21.08886733, 29.00948608, 7.746699670 }, 
			{ 10.66354779, 19.37233077, 3.741117988 }, 
			{ 17.16628402, 29.81007131, 6.630693302 }, 
			{ 33.36342804, 29.78699553, 5.865914996 }, 
			{ 25.72737967, 30.15763960, 5.028171817 }, 
			{ 33.57270405, 43.58465009, 4.885266631 },
			{ 3.854243407, 3.066936464, 0.995118060 } };

		/**
		 * Unlike the other constructors this one is protected, and it goes straight from
		 * calibration values to a linear fit through sense2XYZ.
		 */
		protected Chroma20Reading(Date timeStamp, int type,
				ColorSense colorSense, ChromaDevice chroma) {
			super(timeStamp, type, colorSense, chroma);

			// 96 patch rows, taken from getColorSetSize(), so this row count tracks the table
			// length above.
			final double[][] mbSenseTranspose = Matrix.toMatrix(
					chroma.getCalibrationList(), getColorSetSize());

			// Returns a 3×3 matrix fitted on all 96 reference and sense pairs.
			final double[][] sense2xyz = sense2XYZ(mbSenseTranspose,
					sg_xyz_transpose_D50);

			// Dispatches to this class's override below, a plain matrix-vector product.
			final double[] chromaXYZ = sense2ChromaXYZ(colorSense, sense2xyz);

			d65XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2],
					true);
			d65LAB = ColorConverter.xyz2Lab(d65XYZ[0], d65XYZ[1], d65XYZ[2],
					true);

			// Same batch rule as the other models: batch 0, a null list or an empty list leaves
			// d65LAB unchanged.
			if (chroma.getBatch() != 0) {
				ArrayList<LookupTableItem> lookupTable = LUTMap.get(chroma
						.getBatch());
				if (lookupTable != null && lookupTable.size() > 0) {
					d65LAB = applyLookupTable(lookupTable, d65LAB);
				}
			}

			// Rebuilding XYZ from the corrected Lab makes the sRGB and D50 values below include
			// the lookup-table correction.
			d65XYZ = ColorConverter.d65lab2xyz(d65LAB);
			d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0], d65XYZ[1], d65XYZ[2],
					true);

			d50XYZ = ColorConverter.d65Tod50(d65XYZ[0], d65XYZ[1], d65XYZ[2]);
			d50LAB = ColorConverter.xyz2Lab(d50XYZ[0], d50XYZ[1], d50XYZ[2],
					false);
			d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0], d50XYZ[1], d50XYZ[2],
					false);
		}

		/**
		 * Light triple for this model, with Y fixed at 1.0000.
		 */
		@Override
		protected double[] getChromaReferenceLight() {
			return new double[] { 0.9600, 1.0000, 0.9200 };
		}

		/**
		 * Multiplies the 3×3 fit by the three sense channels from sense.toArray(), giving X, Y, Z
		 * in that order.
		 */
		@Override
		protected double[] sense2ChromaXYZ(final ColorSense sense,
				final double[][] sense2xyz) {
			return Matrix.multiply(sense2xyz, sense.toArray());
		}

		/**
		 * Also the row count passed to Matrix.toMatrix in the constructor, so it must equal the 96
		 * rows of sg_xyz_transpose_D50.
		 */
		@Override
		public int getColorSetSize() {
			return 96;
		}

		@Override
		public int getLinearFitScanSize() {
			return 96;
		}

		/**
		 * Expects both inputs as N×3 rows per patch. It transposes the sense values, converts the
		 * reference to the device's light and transposes that too, so createSense2XYZMatrix
		 * receives two 3×N matrices.
		 */
		public double[][] sense2XYZ(final double[][] mbSenseTranspose,
				final double[][] referenceXYZ) {
			final double[][] mbSense = Matrix.transpose(mbSenseTranspose);

			// Each PrintMatrix call here writes one stdout line per element: 288 lines for a 3×96
			// matrix, and 864 lines across the three calls on every construction.
			PrintMatrix("mbSense", mbSense);

			// The light conversion runs on the N×3 layout, before transposing, as in the other
			// models.
			final double[][] refT = updateTriStimulas2ChromaLight(referenceXYZ);

			PrintMatrix("refT", refT);

			// Now 3×96, patches in columns, matching mbSense.
			final double[][] mb = Matrix.transpose(refT);

			PrintMatrix("mb", mb);

			return createSense2XYZMatrix(mb, mbSense);
		}
	}

	/**
	 * Model 11 runs the non-linear step on all 51 patches, fits the linear matrix on only the
	 * first 24, and works D50-first: the batch lookup table corrects D50 Lab and D65 is derived
	 * from it.
	 */
	public static final class Chroma11Reading extends VTRGBCReading {

		/**
		 * Chroma 11 reading which inherently starts with older chroma reading.
		 * Older Chroma has reference xyz values which are for old light. Newer
		 * chroma has reference values calculated using non-linear fit approach.
		 * 
		 */
		private static final double[][] mb_xyz_matrix_transpose_D50 = new double[][] {
				{ 11.51894282, 10.08020776, 5.089682462 },
				{ 39.17800858, 34.95164406, 19.22835132 },
				{ 16.80443378, 18.35760299, 25.71455509 },
				{ 10.90720554, 13.25097889, 5.292996557 },
				{ 24.19310010, 23.03852718, 33.44348671 },
				{ 30.42312450, 41.78003657, 34.6151516 },
				{ 40.71812502, 31.18203265, 4.994842378 },
				{ 12.32606458, 11.26303272, 29.87982511 },
				{ 29.67187072, 19.37579445, 10.15597368 },
				{ 8.514332615, 6.369015654, 10.77281994 },
				{ 35.36156339, 44.45563913, 8.952278563 },
				{ 48.78505612, 43.57127129, 6.062736731 },
				{ 6.860534965, 5.752016303, 21.38009498 },
				{ 14.98439120, 23.18364776, 7.900405695 },
				{ 21.63152367, 12.56541551, 3.847555730 },
				{ 59.34151594, 59.80668385, 7.195189397 },
				{ 31.07593948, 20.08661574, 23.56484396 },
				{ 13.60876426, 19.30141639, 30.94267261 },
				{ 87.81521398, 91.31354169, 73.97952287 },
				{ 56.56930580, 58.93708333, 48.92754504 },
				{ 34.80768355, 36.32301854, 30.29283658 },
				{ 18.43938034, 19.15409112, 15.91746003 },
				{ 8.466406047, 8.830562171, 7.593425539 },
				{ 2.98973885, 3.105358604, 2.683413995 },
				{ 76.83159563, 78.10983448, 7.688832277 },
				{ 55.28669439, 36.23619274, 5.021565422 },
				{ 53.75794873, 34.42688027, 10.62213306 },
				{ 47.21105409, 28.23449359, 9.082568065 },
				{ 38.58788971, 22.67885889, 16.48930664 },
				{ 43.10896561, 25.49024816, 24.2898359 },
				{ 33.76177463, 21.04618117, 34.09822263 },
				{ 18.79970000, 14.5417, 33.5565 },
				{ 9.909800000, 7.537300000, 29.8374 },
				{ 9.017472949, 7.713993865, 24.29946958 },
				{ 13.96655018, 18.00320937, 41.54258389 },
				{ 14.94570000, 28.1233, 23.7431 },
				{ 10.94888015, 11.17880099, 8.397769188 },
				{ 82.32649181, 89.02292611, 33.99603022 },
				{ 71.30404677, 58.74277344, 42.48090712 },
				{ 68.12323768, 54.82437816, 56.51386112 },
				{ 43.59540000, 36.63200000, 55.3807 },
				{ 42.38460000, 53.21200000, 67.5274 },
				{ 46.78441728, 63.89294542, 53.77883758 },
				{ 31.35331756, 32.16618887, 24.86623641 },
				{ 86.48090772, 90.95132827, 59.22606634 },
				{ 86.87744372, 87.90280435, 68.73352631 },
				{ 86.40782756, 86.36923926, 71.10450118 },
				{ 83.49687869, 84.52951121, 70.67712162 },
				{ 78.88768544, 84.78409476, 71.79896606 },
				{ 80.10410579, 86.67451361, 68.40908135 },
				{ 66.27585598, 68.28748926, 52.23268693 } };

		/**
		 * The reverse of models 21 and 20: the D50 values are computed and corrected first, and
		 * every D65 value comes from the corrected D50 XYZ.
		 */
		public Chroma11Reading(final Date timeStamp, int type,
				ColorSense sense, ChromaDevice chroma) {
			super(timeStamp, type, sense, chroma);

			// No row limit here, so all 51 table rows, matching getColorSetSize(), reach
			// nonLinearSenseToXYZ.
			double[][] ref_xyz_chromaLight_T = updateTriStimulas2ChromaLight(mb_xyz_matrix_transpose_D50);

			double[][] sense_value_matrix_transpose = Matrix.toMatrix(
					chroma.getCalibrationList(), getColorSetSize());

			// Sense and reference both have 51 rows, so every patch takes part in the non-linear
			// step.
			double[][] awbnl_T = nonLinearSenseToXYZ(
					sense_value_matrix_transpose, ref_xyz_chromaLight_T);

			// Only the first getLinearFitScanSize() rows, 24 of 51, feed the linear fit. The
			// column count is taken from the first row, which is 3.
			double[][] reference_xyz_matrix = Matrix.transpose(Matrix.copy(
					ref_xyz_chromaLight_T, getLinearFitScanSize(),
					ref_xyz_chromaLight_T[0].length));

			// Trimmed to the same 24 rows as the reference, so the two 3×24 matrices pair patch
			// for patch.
			double[][] awbnl = Matrix.transpose(Matrix.copy(awbnl_T,
					getLinearFitScanSize(), awbnl_T[0].length));

			double[][] nl_sense2xyz = createSense2XYZMatrix(
					reference_xyz_matrix, awbnl);

			final double[] chromaXYZ = sense2ChromaXYZ(sense, nl_sense2xyz);

			// The flag is false, so this result is the D50 XYZ; the lookup table below then works
			// on D50 Lab.
			d50XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2],
					false);

			d50LAB = ColorConverter.xyz2Lab(d50XYZ[0], d50XYZ[1], d50XYZ[2],
					false);
			// Batch 0, or no list or an empty list for the batch, leaves d50LAB as computed.
			if (chroma.getBatch() != 0) {
				ArrayList<LookupTableItem> lookupTable = LUTMap.get(chroma
						.getBatch());
				if (lookupTable != null && lookupTable.size() > 0) {
					d50LAB = applyLookupTable(lookupTable, d50LAB);
				}
			}
			// XYZ is rebuilt from the corrected Lab, so sRGB and the D65 values below include the
			// correction.
			d50XYZ = ColorConverter.d50lab2xyz(d50LAB[0], d50LAB[1], d50LAB[2]);
			d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0], d50XYZ[1], d50XYZ[2],
					false);

			// D65 comes from the corrected D50 XYZ, not from a second chroma2newLight call.
			d65XYZ = ColorConverter.d50Tod65(d50XYZ[0], d50XYZ[1], d50XYZ[2]);
			d65LAB = ColorConverter.xyz2Lab(d65XYZ[0], d65XYZ[1], d65XYZ[2],
					true);
			d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0], d65XYZ[1], d65XYZ[2],
					true);
		}

		/**
		 * 51 calibration rows are read and paired with the 51-row reference table.
		 */
		@Override
		public int getColorSetSize() {
			return 51;
		}

		/**
		 * Light triple for this model with Y fixed at 1.000000; X and Z differ from the other
		 * models.
		 */
		@Override
		protected double[] getChromaReferenceLight() {
			return new double[] { 0.988754, 1.000000, 0.7768643664821 };
		}

		/**
		 * Fewer than getColorSetSize(): 24 of the 51 non-linear rows go into the linear fit.
		 */
		@Override
		public int getLinearFitScanSize() {
			return 24;
		}
	}

	/**
	 * Model 10 reads its calibration values straight from a byte buffer, builds extra blue and
	 * green sub-fits, and computes D65 and D50 separately from the same XYZ. It applies no batch
	 * lookup table.
	 */
	public static final class Chroma10Reading extends VTRGBCReading {

		/**
		 * 52 reference rows of X, Y, Z, matching getColorSetSize(); row indices are the column
		 * indices used by set_NL_Matrices.
		 */
		private static final double[][] ref_xyz_matrix_chroma10_transpose_D50_T = {
				{ 11.518942832946777, 10.080207824707031, 5.089682579040527 },
				{ 39.178009033203125, 34.95164489746094, 19.228351593017578 },
				{ 16.804433822631836, 18.357603073120117, 25.714555740356445 },
				{ 10.907205581665039, 13.250978469848633, 5.292996406555176 },
				{ 24.193099975585938, 23.03852653503418, 33.443485260009766 },
				{ 30.423124313354492, 41.78003692626953, 34.615150451660156 },
				{ 40.71812438964844, 31.18203353881836, 4.994842529296875 },
				{ 12.326064109802246, 11.263032913208008, 29.879825592041016 },
				{ 29.671871185302734, 19.375795364379883, 10.155973434448242 },
				{ 8.51433277130127, 6.369015693664551, 10.772819519042969 },
				{ 35.36156463623047, 44.45563888549805, 8.952278137207031 },
				{ 48.785057067871094, 43.57126998901367, 6.062736511230469 },
				{ 6.860535144805908, 5.752016067504883, 21.380094528198242 },
				{ 14.984391212463379, 23.18364715576172, 7.9004058837890625 },
				{ 21.63152313232422, 12.565415382385254, 3.847555637359619 },
				{ 59.341514587402344, 59.80668258666992, 7.195189476013184 },
				{ 31.075939178466797, 20.08661651611328, 23.564844131469727 },
				{ 13.6087646484375, 19.301416397094727, 30.942672729492188 },
				{ 87.81521606445312, 91.31354522705078, 73.97952270507812 },
				{ 56.569305419921875, 58.93708419799805, 48.92754364013672 },
				{ 34.807682037353516, 36.32301712036133, 30.292837142944336 },
				{ 18.439380645751953, 19.154090881347656, 15.917460441589355 },
				{ 8.466405868530273, 8.830562591552734, 7.593425750732422 },
				{ 2.989738941192627, 3.105358600616455, 2.6834139823913574 },
				{ 17.97361946105957, 13.838205337524414, 32.398677825927734 },
				{ 9.90981674194336, 7.537273406982422, 29.837430953979492 },
				{ 43.59543228149414, 36.63197326660156, 55.38071823120117 },
				{ 42.38462829589844, 53.21200180053711, 67.52735137939453 },
				{ 53.86464309692383, 56.68128967285156, 68.01396942138672 },
				{ 14.945749282836914, 28.123334884643555, 23.74305534362793 },
				{ 70.45342254638672, 66.00702667236328, 56.36806869506836 },
				{ 57.828094482421875, 67.98710632324219, 57.06615447998047 },
				{ 71.5433120727539, 67.98710632324219, 51.45309066772461 },
				{ 60.0696907043457, 64.06576538085938, 33.0437126159668 },
				{ 45.672393798828125, 36.63197326660156, 12.673158645629883 },
				{ 38.076107025146484, 32.801673889160156, 16.491640090942383 },
				{ 65.89452362060547, 60.298187255859375, 30.778676986694336 },
				{ 58.8986930847168, 48.27810287475586, 25.888078689575195 },
				{ 35.34174728393555, 32.801673889160156, 16.0721378326416 },
				{ 38.172828674316406, 34.047176361083984, 18.572322845458984 },
				{ 19.177833557128906, 16.794456481933594, 6.189418792724609 },
				{ 44.70946502685547, 42.1875, 23.724456787109375 },
				{ 25.374656677246094, 21.046180725097656, 5.890706539154053 },
				{ 16.5606632232666, 14.541711807250977, 6.3734025955200195 },
				{ 41.37778091430664, 34.047176361083984, 16.79993438720703 },
				{ 39.85331726074219, 35.323814392089844, 14.252402305603027 },
				{ 22.659509658813477, 16.019453048706055, 28.07526206970215 },
				{ 45.63603591918945, 24.922672271728516, 38.30978012084961 },
				{ 33.761775970458984, 21.046180725097656, 34.09822082519531 },
				{ 30.651493072509766, 48.27810287475586, 13.690732955932617 },
				{ 59.61971664428711, 70.00639343261719, 7.9243693351745605 },
				{ 16.254369735717773, 30.402538299560547, 18.493471145629883 } };

		/**
		 * 3×3 fit from the 11 blue-tint patches, assigned in set_NL_Matrices and read by
		 * fineTuneMatrixNL.
		 */
		protected double[][] sense2XYZBlueData;

		/**
		 * 3×3 fit from the 5 green-tint patches, assigned in set_NL_Matrices and read by
		 * fineTuneMatrixNL.
		 */
		protected double[][] sense2XYZGreenData;

		/**
		 * set_NL_Matrices must run while the non-linear rows still hold all 52 patches, before
		 * they are trimmed to 24 for the main fit.
		 */
		public Chroma10Reading(Date timeStamp, int type, ColorSense sense,
				ChromaDevice chroma) {
			super(timeStamp, type, sense, chroma);

			// All-zero placeholders until set_NL_Matrices replaces them with fitted matrices.
			sense2XYZBlueData = new double[3][3];
			sense2XYZGreenData = new double[3][3];
			// One row per patch with 3 channels; the 52 rows must equal getColorSetSize(), which
			// bounds the read loop below.
			double[][] sense_value_matrix_transpose = new double[52][3];
			ByteBuffer data = chroma.getCalibrationSet();
			// calibration sense values start at byte offset 36
			((Buffer) data).position(36);
			// Reads 52 × 3 = 156 chars of 2 bytes each, so the buffer needs 312 bytes from offset
			// 36, ending at byte 348. A shorter buffer throws BufferUnderflowException.
			for (int i = 0; i < getColorSetSize(); ++i) {
				for (int j = 0; j < 3; ++j) {
					// getChar reads two bytes in the buffer's byte order as an unsigned value from
					// 0 to 65535, widened to double.
					sense_value_matrix_transpose[i][j] = data.getChar();
				}
			}

			// The full 52-row reference, converted to the device's light, is used both for the
			// tinted sub-fits and, trimmed, for the main fit.
			final double[][] ref_xyz_chromaLight_T = updateTriStimulas2ChromaLight(ref_xyz_matrix_chroma10_transpose_D50_T);

			double[][] awbnl_T = nonLinearSenseToXYZ(
					sense_value_matrix_transpose, ref_xyz_chromaLight_T);

			
			// Must come before the next line: the green set reads patch column 29, which would not
			// exist once awbnl_T is cut to 24 rows.
			set_NL_Matrices(awbnl_T, ref_xyz_chromaLight_T);
			// Keeps the first 24 rows and 3 columns for the main linear fit.
			awbnl_T = Matrix.copy(awbnl_T, getLinearFitScanSize(), 3);
			// Both operands are trimmed to 24 rows and transposed to 3×24, so the fit pairs the
			// first 24 reference and sense patches.
			double[][] sense2xyz = createSense2XYZMatrix(
					Matrix.transpose(Matrix.copy(ref_xyz_chromaLight_T,
							getLinearFitScanSize(), 3)),
					Matrix.transpose(awbnl_T));

			double[] chromaXYZ = sense2ChromaXYZ(sense, sense2xyz);

			// D65 and D50 are each computed directly from the same chromaXYZ with their own flag,
			// instead of deriving one light from the other.
			d65XYZ = chroma2newLight(chromaXYZ[0],
					chromaXYZ[1], chromaXYZ[2], true);
			d65LAB = ColorConverter.xyz2Lab(d65XYZ[0],
					d65XYZ[1], d65XYZ[2], true);
			d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0],
					d65XYZ[1], d65XYZ[2], true);

			// The flag is false, so this is the D50 conversion of the same chromaXYZ.
			d50XYZ = chroma2newLight(chromaXYZ[0],
					chromaXYZ[1], chromaXYZ[2], false);
			d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],
					d50XYZ[1], d50XYZ[2], false);
			d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],
					d50XYZ[1], d50XYZ[2], false);
		}

		// Blends the MacBeth, green and blue sense-to-XYZ matrices depending on the a/b position.
		private double[] fineTuneMatrixNL(double L, double a, double b,
				double sensered, double sensegreen, double senseblue,
				double[][] m_NL_Matrix) {
			// Packs the three channels into a vector for the 3×3 matrix products below.
			double[] senseValues = new double[3];
			senseValues[0] = sensered;
			senseValues[1] = sensegreen;
			senseValues[2] = senseblue;
			double[] rawXYZ = null;
			// Regions are chosen by the Lab a and b inputs. Pure-green, pure-blue or pure-MacBeth
			// regions use one matrix; the bands between them blend two or three results. The blend
			// weights reach 1 at each band edge, so results match the neighbouring pure region.
			if (a <= -20) {
				if (b >= -10) {
					rawXYZ = Matrix.multiply(sense2XYZGreenData, senseValues);
				} else if (b < -10 && b >= -20) {
					double[] blueXYZ = Matrix.multiply(sense2XYZBlueData,
							senseValues);
					double[] greenXYZ = Matrix.multiply(sense2XYZGreenData,
							senseValues);
					rawXYZ = new double[3];
					// At b = -10 the blue weight (-10 - b)/10 is 0, matching the pure-green
					// branch; at b = -20 it is 1, matching pure blue.
					rawXYZ[0] = ((-10 - b) / 10) * blueXYZ[0]
							+ ((20 + b) / 10) * greenXYZ[0];
					rawXYZ[1] = ((-10 - b) / 10) * blueXYZ[1]
							+ ((20 + b) / 10) * greenXYZ[1];
					rawXYZ[2] = ((-10 - b) / 10) * blueXYZ[2]
							+ ((20 + b) / 10) * greenXYZ[2];
				} else if (b < -20) {
					rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
				}
			} else if (a > -20 && a < -10) {
				if (b >= -10) {
					double[] macBethXYZ = Matrix
							.multiply(m_NL_Matrix, senseValues);
					double[] greenXYZ = Matrix.multiply(sense2XYZGreenData,
							senseValues);
					rawXYZ = new double[3];
					// At a = -12 the weights are (-10 + 12)/10 = 0.2 green and (20 - 12)/10 = 0.8
					// MacBeth; the two weights always sum to 1.
					rawXYZ[0] = ((-10 - a) / 10) * greenXYZ[0]
							+ ((20 + a) / 10) * macBethXYZ[0];
					rawXYZ[1] = ((-10 - a) / 10) * greenXYZ[1]
							+ ((20 + a) / 10) * macBethXYZ[1];
					rawXYZ[2] = ((-10 - a) / 10) * greenXYZ[2]
							+ ((20 + a) / 10) * macBethXYZ[2];
				} else if (b < -10 && b > -16) {
					double[] macBethXYZ = Matrix
							.multiply(m_NL_Matrix, senseValues);
					double[] greenXYZ = Matrix.multiply(sense2XYZGreenData,
							senseValues);
					double[] blueXYZ = Matrix.multiply(sense2XYZBlueData,
							senseValues);

					// mbdist is the distance from (-10, -10); gdist and bdist measure how far a
					// and b lie past the green (-20) and blue (-16) edges. A smaller distance
					// gives a larger weight.
					double mbdist = Math.sqrt((-10 - a) * (-10 - a) + (-10 - b)
							* (-10 - b));
					double gdist = (a - (-20));
					double bdist = (b - (-16));
					double totaldist = mbdist + gdist + bdist;
					// The denominator equals 2 × totaldist, so the three weights sum to 1.
					// Example: a = -15, b = -13 gives mbdist ≈ 5.83, gdist 5, bdist 3, totaldist ≈
					// 13.83, and weights ≈ 0.289, 0.319, 0.392.
					double mbweight = ((totaldist - mbdist) / ((totaldist - mbdist)
							+ (totaldist - gdist) + (totaldist - bdist)));
					double gweight = ((totaldist - gdist) / ((totaldist - mbdist)
							+ (totaldist - gdist) + (totaldist - bdist)));

					double bweight = ((totaldist - bdist) / ((totaldist - mbdist)
							+ (totaldist - gdist) + (totaldist - bdist)));

					rawXYZ = new double[3];
					rawXYZ[0] = macBethXYZ[0] * mbweight
							+ greenXYZ[0] * gweight + blueXYZ[0] * bweight;
					rawXYZ[1] = macBethXYZ[1] * mbweight
							+ greenXYZ[1] * gweight + blueXYZ[1] * bweight;
					rawXYZ[2] = macBethXYZ[2] * mbweight
							+ greenXYZ[2] * gweight + blueXYZ[2] * bweight;
				} else if (b <= -16) {
					rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
				}
			} else if (a >= -10 && a < 16) {
				if (b >= -10) {
					rawXYZ = Matrix.multiply(m_NL_Matrix, senseValues);
				} else if (b < -10 && b >= -16) {
					double[] macBethXYZ = Matrix
							.multiply(m_NL_Matrix, senseValues);
					double[] blueXYZ = Matrix.multiply(sense2XYZBlueData,
							senseValues);
					rawXYZ = new double[3];
					// Weights (16 + b)/6 and (-b - 10)/6 sum to 1; b = -13 gives 0.5 each, and b =
					// -16 gives pure blue.
					rawXYZ[0] = macBethXYZ[0] * ((16 + b) / 6) + blueXYZ[0]
							* ((-b - 10) / 6);
					rawXYZ[1] = macBethXYZ[1] * ((16 + b) / 6) + blueXYZ[1]
							* ((-b - 10) / 6);
					rawXYZ[2] = macBethXYZ[2] * ((16 + b) / 6) + blueXYZ[2]
							* ((-b - 10) / 6);
				} else if (b < -16) {
					rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
				}

			} else if (a >= 16) {
				if (b > 0) {
					rawXYZ = Matrix.multiply(m_NL_Matrix, senseValues);
				} else if (a - 6 >= Math.abs(b)) {
					rawXYZ = Matrix.multiply(m_NL_Matrix, senseValues);
				} else if ((a - 6 < Math.abs(b)) && (a > Math.abs(b))) {

					double[] macBethXYZ = Matrix
							.multiply(m_NL_Matrix, senseValues);
					double[] blueXYZ = Matrix.multiply(sense2XYZBlueData,
							senseValues);

					rawXYZ = new double[3];
					// Weights (a - |b|)/6 and (|b| - a + 6)/6 sum to 1. Example: a = 20, b = -17
					// gives 3/6 = 0.5 MacBeth and 3/6 = 0.5 blue.
					rawXYZ[0] = macBethXYZ[0] * ((a - Math.abs(b)) / 6)
							+ blueXYZ[0] * ((Math.abs(b) - (a - 6)) / 6);
					rawXYZ[1] = macBethXYZ[1] * ((a - Math.abs(b)) / 6)
							+ blueXYZ[1] * ((Math.abs(b) - (a - 6)) / 6);
					rawXYZ[2] = macBethXYZ[2] * ((a - Math.abs(b)) / 6)
							+ blueXYZ[2] * ((Math.abs(b) - (a - 6)) / 6);
				} else if (a <= Math.abs(b)) {
					rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
				}
			}
			// Null if no branch matches, such as for a NaN input.
			return rawXYZ;
		}

		/**
		 * Both inputs are N×3 with one row per patch and at least 30 rows, since column index 29
		 * is read below. Only the two tinted fields are assigned.
		 */
		protected void set_NL_Matrices(
				final double[][] awbnl_t,
				final double[][] referenceXYZInChromaLight) {

			// Transposed to 3×N, so each patch is one column and each tinted matrix can copy whole
			// columns.
			final double[][] reference_xyz_matrix = Matrix
					.transpose(referenceXYZInChromaLight);

			// A copy is transposed, so awbnl_t itself is not altered.
			final double[][] sense_value_matrix_transpose = Matrix.copy(awbnl_t);

			final double[][] sense_value_matrix = Matrix
					.transpose(sense_value_matrix_transpose);

			// 11 blue-tint patches, one per column, with X, Y, Z or sense channels in the three
			// rows.
			final double[][] blue_sense_value_matrix = new double[3][11];
			final double[][] blue_ref_matrix = new double[3][11];

			// 5 green-tint patches in the same 3-row, per-column layout.
			final double[][] green_sense_value_matrix = new double[3][5];
			final double[][] green_ref_matrix = new double[3][5];

			final double[][] reference_macbeth = Matrix
					.copy(reference_xyz_matrix);

			double[][] sense_macbeth = Matrix.copy(sense_value_matrix);

			createSense2XYZMatrix(reference_macbeth, sense_macbeth);

			// Blue tint reference

			blue_ref_matrix[0][0] = reference_xyz_matrix[0][2];
			// The blue set copies patch columns 2, 4, 7, 9, 12, 17, 24, 25, 26, 27 and 28,
			// zero-based, from both matrices, keeping reference and sense in the same column
			// order.
			blue_sense_value_matrix[0][0] = sense_value_matrix[0][2];

			blue_ref_matrix[1][0] = reference_xyz_matrix[1][2];
			blue_sense_value_matrix[1][0] = sense_value_matrix[1][2];

			blue_ref_matrix[2][0] = reference_xyz_matrix[2][2];
			blue_sense_value_matrix[2][0] = sense_value_matrix[2][2];

			blue_ref_matrix[0][1] = reference_xyz_matrix[0][4];
			blue_sense_value_matrix[0][1] = sense_value_matrix[0][4];

			blue_ref_matrix[1][1] = reference_xyz_matrix[1][4];
			blue_sense_value_matrix[1][1] = sense_value_matrix[1][4];

			blue_ref_matrix[2][1] = reference_xyz_matrix[2][4];
			blue_sense_value_matrix[2][1] = sense_value_matrix[2][4];

			blue_ref_matrix[0][2] = reference_xyz_matrix[0][7];
			blue_sense_value_matrix[0][2] = sense_value_matrix[0][7];

			blue_ref_matrix[1][2] = reference_xyz_matrix[1][7];
			blue_sense_value_matrix[1][2] = sense_value_matrix[1][7];

			blue_ref_matrix[2][2] = reference_xyz_matrix[2][7];
			blue_sense_value_matrix[2][2] = sense_value_matrix[2][7];

			blue_ref_matrix[0][3] = reference_xyz_matrix[0][9];
			blue_sense_value_matrix[0][3] = sense_value_matrix[0][9];

			blue_ref_matrix[1][3] = reference_xyz_matrix[1][9];
			blue_sense_value_matrix[1][3] = sense_value_matrix[1][9];

			blue_ref_matrix[2][3] = reference_xyz_matrix[2][9];
			blue_sense_value_matrix[2][3] = sense_value_matrix[2][9];

			blue_ref_matrix[0][4] = reference_xyz_matrix[0][12];
			blue_sense_value_matrix[0][4] = sense_value_matrix[0][12];

			blue_ref_matrix[1][4] = reference_xyz_matrix[1][12];
			blue_sense_value_matrix[1][4] = sense_value_matrix[1][12];

			blue_ref_matrix[2][4] = reference_xyz_matrix[2][12];
			blue_sense_value_matrix[2][4] = sense_value_matrix[2][12];

			blue_ref_matrix[0][5] = reference_xyz_matrix[0][17];
			blue_sense_value_matrix[0][5] = sense_value_matrix[0][17];

			blue_ref_matrix[1][5] = reference_xyz_matrix[1][17];
			blue_sense_value_matrix[1][5] = sense_value_matrix[1][17];

			blue_ref_matrix[2][5] = reference_xyz_matrix[2][17];
			blue_sense_value_matrix[2][5] = sense_value_matrix[2][17];

			blue_ref_matrix[0][6] = reference_xyz_matrix[0][24];
			blue_sense_value_matrix[0][6] = sense_value_matrix[0][24];

			blue_ref_matrix[1][6] = reference_xyz_matrix[1][24];
			blue_sense_value_matrix[1][6] = sense_value_matrix[1][24];

			blue_ref_matrix[2][6] = reference_xyz_matrix[2][24];
			blue_sense_value_matrix[2][6] = sense_value_matrix[2][24];

			blue_ref_matrix[0][7] = reference_xyz_matrix[0][25];
			blue_sense_value_matrix[0][7] = sense_value_matrix[0][25];

			blue_ref_matrix[1][7] = reference_xyz_matrix[1][25];
			blue_sense_value_matrix[1][7] = sense_value_matrix[1][25];

			blue_ref_matrix[2][7] = reference_xyz_matrix[2][25];
			blue_sense_value_matrix[2][7] = sense_value_matrix[2][25];

			blue_ref_matrix[0][8] = reference_xyz_matrix[0][26];
			blue_sense_value_matrix[0][8] = sense_value_matrix[0][26];

			blue_ref_matrix[1][8] = reference_xyz_matrix[1][26];
			blue_sense_value_matrix[1][8] = sense_value_matrix[1][26];

			blue_ref_matrix[2][8] = reference_xyz_matrix[2][26];
			blue_sense_value_matrix[2][8] = sense_value_matrix[2][26];

			blue_ref_matrix[0][9] = reference_xyz_matrix[0][27];
			blue_sense_value_matrix[0][9] = sense_value_matrix[0][27];

			blue_ref_matrix[1][9] = reference_xyz_matrix[1][27];
			blue_sense_value_matrix[1][9] = sense_value_matrix[1][27];

			blue_ref_matrix[2][9] = reference_xyz_matrix[2][27];
			blue_sense_value_matrix[2][9] = sense_value_matrix[2][27];

			blue_ref_matrix[0][10] = reference_xyz_matrix[0][28];
			blue_sense_value_matrix[0][10] = sense_value_matrix[0][28];

			blue_ref_matrix[1][10] = reference_xyz_matrix[1][28];
			blue_sense_value_matrix[1][10] = sense_value_matrix[1][28];

			blue_ref_matrix[2][10] = reference_xyz_matrix[2][28];
			blue_sense_value_matrix[2][10] = sense_value_matrix[2][28];

			// Fits a 3×3 matrix from the 11 blue pairs, replacing the zero placeholder set in the
			// constructor.
			sense2XYZBlueData = createSense2XYZMatrix(blue_ref_matrix,
					blue_sense_value_matrix);

			// Green tint reference

			green_ref_matrix[0][0] = reference_xyz_matrix[0][3];
			// The green set copies patch columns 3, 5, 10, 13 and 29, zero-based, in matching
			// order.
			green_sense_value_matrix[0][0] = sense_value_matrix[0][3];

			green_ref_matrix[1][0] = reference_xyz_matrix[1][3];
			green_sense_value_matrix[1][0] = sense_value_matrix[1][3];

			green_ref_matrix[2][0] = reference_xyz_matrix[2][3];
			green_sense_value_matrix[2][0] = sense_value_matrix[2][3];

			green_ref_matrix[0][1] = reference_xyz_matrix[0][5];
			green_sense_value_matrix[0][1] = sense_value_matrix[0][5];

			green_ref_matrix[1][1] = reference_xyz_matrix[1][5];
			green_sense_value_matrix[1][1] = sense_value_matrix[1][5];

			green_ref_matrix[2][1] = reference_xyz_matrix[2][5];
			green_sense_value_matrix[2][1] = sense_value_matrix[2][5];

			green_ref_matrix[0][2] = reference_xyz_matrix[0][10];
			green_sense_value_matrix[0][2] = sense_value_matrix[0][10];

			green_ref_matrix[1][2] = reference_xyz_matrix[1][10];
			green_sense_value_matrix[1][2] = sense_value_matrix[1][10];

			green_ref_matrix[2][2] = reference_xyz_matrix[2][10];
			green_sense_value_matrix[2][2] = sense_value_matrix[2][10];

			green_ref_matrix[0][3] = reference_xyz_matrix[0][13];
			green_sense_value_matrix[0][3] = sense_value_matrix[0][13];

			green_ref_matrix[1][3] = reference_xyz_matrix[1][13];
			green_sense_value_matrix[1][3] = sense_value_matrix[1][13];

			green_ref_matrix[2][3] = reference_xyz_matrix[2][13];
			green_sense_value_matrix[2][3] = sense_value_matrix[2][13];

			green_ref_matrix[0][4] = reference_xyz_matrix[0][29];
			green_sense_value_matrix[0][4] = sense_value_matrix[0][29];

			green_ref_matrix[1][4] = reference_xyz_matrix[1][29];
			green_sense_value_matrix[1][4] = sense_value_matrix[1][29];

			green_ref_matrix[2][4] = reference_xyz_matrix[2][29];
			green_sense_value_matrix[2][4] = sense_value_matrix[2][29];

			// Fits a 3×3 matrix from the 5 green pairs; this replaces the zero placeholder.
			sense2XYZGreenData = createSense2XYZMatrix(green_ref_matrix,
					green_sense_value_matrix);

		}

		/**
		 * Light triple for this model with Y fixed at 1.0.
		 */
		@Override
		protected double[] getChromaReferenceLight() {
			return new double[] { 1.0123352, 1.0, 1.00891578 };
		}

		/**
		 * Bounds the byte-buffer read loop in the constructor and must equal the 52 rows of the
		 * reference table.
		 */
		@Override
		protected int getColorSetSize() {
			return 52;
		}

		/**
		 * The main linear fit uses the first 24 of the 52 patches; the tinted sub-fits use others
		 * up to index 29.
		 */
		@Override
		public int getLinearFitScanSize() {
			return 24;
		}
	}
}
