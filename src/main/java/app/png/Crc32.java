/*
 * Computes the standard CRC-32 bit by bit over a byte range, starting from all ones and inverting
 * the final value.
 */
package app.png;

/**
 * The CRC-32 of PNG chunks (polynomial 0xEDB88320).
 */
public class Crc32
{
	public static int compute(byte data[], int offset, int length)
	{
		int crc = -1;
		for (int i = offset; i < offset + length; i++)
		{
			crc ^= data[i] & 0xff;
			for (int k = 0; k < 8; k++)
			{
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
			}
		}
		return ~crc;
	}
}
