/*
 * Edits the palette of a PNG held as raw bytes, then turns it into an Image. setData, loadResource
 * or patchResource must run first; parseChunks locates the palette chunk, and each "pixel" index
 * addresses one 3-byte RGB entry in it. toImage must come last, since it rewrites that chunk's CRC
 * and releases the bytes.
 */
package app.png;

import current.RPGMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngImage
{

	private byte data[];
	/**
	 * Offset of the first palette byte, the chunk start plus 8.
	 */
	private int dataOffset;
	/**
	 * Offset of the palette chunk's CRC, just past its data.
	 */
	private int pixelDataEnd;
	/**
	 * Number of palette entries, the data length divided by 3: 48 bytes give 16 entries.
	 */
	private int pixelCount;
	public static byte IEND_CHUNK[] = {
		0, 0, 0, 0, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82
	};

	public PngImage()
	{
	}

	public void setData(byte data[])
	{
		this.data = data;
		parseChunks();
	}

	public void loadResource(String file_path)
	{
		InputStream inputstream;
		inputstream = Runtime.getRuntime().getClass().getResourceAsStream(file_path);
		if (inputstream == null)
		{
			System.out.println((new StringBuffer()).append(file_path).append("no find").toString());
			return;
		}
		ByteArrayOutputStream bytearrayoutputstream;
		bytearrayoutputstream = new ByteArrayOutputStream();
		try
		{
			int k;
			// The stream is read one byte at a time, with a pause check between bytes, so loading
			// blocks while the game is paused.
			for (k = 0; (k = inputstream.read()) != -1; bytearrayoutputstream.write(k))
			{
				RPGMIDlet.instance.canvas.waitWhilePaused();
			}

			// A missing resource returns early and leaves any earlier data untouched.
			setData(bytearrayoutputstream.toByteArray());
			bytearrayoutputstream.close();
			return;
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		finally
		{
			try
			{
				inputstream.close();
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
	}

	public void patchResource(String file_path, int data_index, byte new_data[])
	{
		InputStream inputstream;
		inputstream = Runtime.getRuntime().getClass().getResourceAsStream(file_path);
		if (inputstream == null)
		{
			System.out.println((new StringBuffer()).append(file_path).append("no find").toString());
			return;
		}
		ByteArrayOutputStream bytearrayoutputstream;
		bytearrayoutputstream = new ByteArrayOutputStream();
		try
		{
			int k;
			for (k = 0; (k = inputstream.read()) != -1; bytearrayoutputstream.write(k))
			{
				RPGMIDlet.instance.canvas.waitWhilePaused();
			}

			k = 0;
			byte file_data[] = bytearrayoutputstream.toByteArray();
			// new_data overwrites the file bytes from data_index on before the chunks are parsed;
			// an index past the end throws, since only IOException is caught.
			for (; k < new_data.length; k++)
			{
				file_data[data_index + k] = new_data[k];
			}

			setData(file_data);
			bytearrayoutputstream.close();
			return;
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		finally
		{
			try
			{
				inputstream.close();
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
	}

	public void writePixels(int source[])
	{
		int index;
		if (source == null)
		{
			throw new NullPointerException();
		}
		// The array must hold exactly one int per palette entry; the top byte of each int is
		// ignored.
		if (source.length != pixelCount)
		{
			throw new IllegalArgumentException();
		}
		index = 0;
		for (int offset = dataOffset; index < source.length;)
		{
			data[offset] = (byte) (source[index] >> 16 & 0xff);
			data[offset + 1] = (byte) (source[index] >> 8 & 0xff);
			data[offset + 2] = (byte) (source[index] & 0xff);
			index++;
			offset += 3;
		}

	}

	public int getPixelCount()
	{
		return pixelCount;
	}

	/**
	 * Writes at an absolute position; toImage recomputes the CRC only for the palette chunk.
	 */
	public void writeBytes(int position, byte source[])
	{
		for (int i = 0; i < source.length; i++)
		{
			data[position + i] = source[i];
		}

	}

	public void setPixel(int index, int color)
	{
		if (index < 0 || index >= pixelCount)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			// Entry 2 starts at dataOffset + 6.
			int offset = dataOffset + index * 3;
			data[offset] = (byte) (color >> 16 & 0xff);
			data[offset + 1] = (byte) (color >> 8 & 0xff);
			data[offset + 2] = (byte) (color & 0xff);
			return;
		}
	}

	public void replaceColor(int old_argb, int new_argb)
	{
		byte old_r = (byte) (old_argb >> 16 & 0xff);
		byte old_g = (byte) (old_argb >> 8 & 0xff);

		byte old_b = (byte) (old_argb & 0xff);
		int offset = dataOffset;
		// Only the first matching entry is changed, because of the break, and alpha is ignored on
		// both sides.
		for (int i = 0; i < pixelCount; i++)
		{
			if (old_r == data[offset] && old_g == data[offset + 1] && old_b == data[offset + 2])
			{
				data[offset] = (byte) (new_argb >> 16 & 0xff);
				data[offset + 1] = (byte) (new_argb >> 8 & 0xff);
				data[offset + 2] = (byte) (new_argb & 0xff);
				break;
			}
			offset += 3;
		}

	}

	public int getPixel(int index)
	{
		if (index < 0 || index >= pixelCount)
		{
			throw new IllegalArgumentException();
		}
		else
		{
			int offset = dataOffset + index * 3;
			// The result has 0 in its top byte.
			return (data[offset] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | data[offset + 2] & 0xff;
		}
	}

	public Image toImage()
	{
		writeChunkCrc();
		Image result = Image.createImage(data, 0, data.length);
		// The bytes are released afterwards, so any later edit or toImage fails.
		data = null;
		return result;
	}

	// Skips chunks after the PNG signature until the PLTE chunk is found
	private void parseChunks()
	{
		int chunk_offset;
		int data_len;
		chunk_offset = 8;
		int len = 0;
		// The data must contain a palette chunk; each chunk spans 4 length bytes, 4 type bytes,
		// its data and 4 CRC bytes, hence the step of 8 + len + 4.
		while (data[chunk_offset + 4] != 0x50 || data[chunk_offset + 5] != 0x4c || data[chunk_offset + 6] != 0x54 || data[chunk_offset + 7] != 0x45)
		{
			len = readBigEndianInt(chunk_offset);
			chunk_offset += 8 + len + 4;
			RPGMIDlet.instance.canvas.waitWhilePaused();
		}

		data_len = readBigEndianInt(chunk_offset);
		pixelCount = data_len / 3;
		dataOffset = chunk_offset + 8;
		pixelDataEnd = (chunk_offset + 8) + data_len;
	}

	private int readBigEndianInt(int offset)
	{
		// Bytes 00 00 00 30 give 48.
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	// Recomputes the CRC over the palette chunk type and data
	private void writeChunkCrc()
	{
		int crc = Crc32.compute(data, dataOffset - 4, pixelCount * 3 + 4);
		// The CRC is stored big-endian right after the palette data.
		data[pixelDataEnd] = (byte) (crc >> 24 & 0xff);
		data[pixelDataEnd + 1] = (byte) (crc >> 16 & 0xff);
		data[pixelDataEnd + 2] = (byte) (crc >> 8 & 0xff);
		data[pixelDataEnd + 3] = (byte) (crc & 0xff);
	}
}
