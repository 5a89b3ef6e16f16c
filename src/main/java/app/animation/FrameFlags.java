/*
 * Holds the per-frame flags of an animation, read as five booleans and one byte; partIndex counts
 * from 1 into the animation's parts, and 0 means the frame has no part.
 */
package app.animation;

import java.io.DataInputStream;

public class FrameFlags
{
	private static final long formatVersion = 1L;

	public boolean hideOverlay;
	public boolean hideBody;
	public byte partIndex;
	public boolean linksPart;
	public boolean hidden;
	public boolean outlined;

	public FrameFlags(DataInputStream dis)
	{
		readFrom(dis);
	}

	/**
	 * A read error is printed, and the fields not yet read keep their defaults.
	 */
	public void readFrom(DataInputStream dis)
	{
		try
		{
			hideOverlay = dis.readBoolean();
			hideBody = dis.readBoolean();
			partIndex = dis.readByte();
			linksPart = dis.readBoolean();
			hidden = dis.readBoolean();
			outlined = dis.readBoolean();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

}
