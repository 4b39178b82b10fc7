package com.welnemex;

/**
 * Decodes numbers from received byte arrays.
 */
public class ByteUtilities
{
	/**
	 * @return the 4 bytes at offset as a little-endian IEEE 754 float
	 */
	public static float byteArrayToFloatLE(byte[] data, int offset)
	{
		return Float.intBitsToFloat(byteArrayToIntLE(data, offset));
	}

	/**
	 * @return the 4 bytes at offset as a big-endian signed int
	 */
	public static int byteArrayToIntBE(byte[] data, int offset)
	{
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}

	/**
	 * @return the 4 bytes at offset as a little-endian signed int
	 */
	public static int byteArrayToIntLE(byte[] data, int offset)
	{
		return (data[offset + 3] & 0xFF) << 24 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF);
	}

	/**
	 * @return the 2 bytes at offset as a big-endian signed 16 bit value
	 */
	public static short byteArrayToShortBE(byte[] data, int offset)
	{
		return (short) ((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
	}

	/**
	 * @return the 2 bytes at offset as a little-endian signed 16 bit value
	 */
	public static short byteArrayToShortLE(byte[] data, int offset)
	{
		return (short) ((data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF));
	}

	/**
	 * @return the 2 bytes at offset as a big-endian unsigned 16 bit value
	 */
	public static char byteArrayToCharBE(byte[] data, int offset)
	{
		return (char) byteArrayToShortBE(data, offset);
	}

	/**
	 * @return the first 8 bytes of data as a little-endian signed long
	 */
	public static long byteArrayToLongLE(byte[] data)
	{
		return (byteArrayToIntLE(data, 4) & 0xFFFFFFFFL) << 32 | (byteArrayToIntLE(data, 0) & 0xFFFFFFFFL);
	}
}
