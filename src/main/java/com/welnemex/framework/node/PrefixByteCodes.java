package com.welnemex.framework.node;

/**
 * The first bytes of the packets a node sends.
 */
public class PrefixByteCodes
{
	/**
	 * @param code
	 *            the first byte of a packet
	 * @return true if packets may start with it: 1 and 2 motion, 3 therma, 4
	 *         clima, 5 control, 6 chroma, 7 oxa, 9 thermocouple, 10 gps, 12
	 *         barcode, 13 io, 21 high speed accelerometer, 32 datalog
	 */
	public static boolean isValidPrefixCode(byte code)
	{
		switch (code)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 12:
			case 13:
			case 21:
			case 32:
				return true;
			default:
				return false;
		}
	}
}
