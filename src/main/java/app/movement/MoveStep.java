/*
 * Holds one step of a move path, read as four shorts and a boolean.
 */
package app.movement;

import java.io.DataInputStream;
import java.io.IOException;

public class MoveStep
{
	public short spriteIndex;
	public short ticks;
	public boolean mirrored;
	public short offsetX;
	public short offsetY;

	public MoveStep(DataInputStream input)
	{
		readFrom(input);
	}

	/**
	 * Each step takes 9 bytes in the stream: spriteIndex 2, ticks 2, mirrored 1, offsetX 2,
	 * offsetY 2.
	 */
	public void readFrom(DataInputStream input)
	{
		try
		{
			spriteIndex = input.readShort();
			ticks = input.readShort();
			mirrored = input.readBoolean();
			offsetX = input.readShort();
			offsetY = input.readShort();
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}
}
