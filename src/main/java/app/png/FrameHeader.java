/*
 * Reads a frame rectangle as four big-endian shorts, 8 bytes in all: offset x and y, then size x
 * and y.
 */
package app.png;

import java.io.DataInputStream;
import java.io.IOException;

public class FrameHeader
{
	public short offsetX;
	public short offsetY;
	public short sizeX;
	public short sizeY;

	public FrameHeader(DataInputStream dis)
	{
		readFrom(dis);
	}

	public void readFrom(DataInputStream dis)
	{
		try
		{
			offsetX = dis.readShort();
			offsetY = dis.readShort();
			sizeX = dis.readShort();
			sizeY = dis.readShort();
			return;
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

}
