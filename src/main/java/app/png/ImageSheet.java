package app.png;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A sprite's image: the record names its palette PNG, the regions that parts cut from it, and the
 * palette colours to swap before it is decoded.
 */
public class ImageSheet
{
	public FrameHeader frames[];
	Image image;

	/**
	 * The record at folder+id holds the PNG name, a short frame count, the frames, and then a byte
	 * count of colour swaps. If reading fails, the partly filled sheet is still returned, with a
	 * null image.
	 */
	public static ImageSheet load(int id, String folder)
	{
		ImageSheet sheet = new ImageSheet();
		try
		{
			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(folder + id));
			PngImage png = new PngImage();
			png.loadResource(dis.readUTF());
			sheet.frames = new FrameHeader[dis.readShort()];
			for (int i = 0; i < sheet.frames.length; i++)
			{
				sheet.frames[i] = new FrameHeader(dis);
			}
			int swaps = dis.readByte();
			for (int i = 0; i < swaps; i++)
			{
				png.replaceColor(dis.readInt(), dis.readInt());
			}
			dis.close();
			sheet.image = png.toImage();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return sheet;
	}

	public Image getImage()
	{
		return image;
	}
}
