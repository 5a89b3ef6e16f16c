/*
 * Builds one part of an animation from a stream: an int sprite id, where a negative id leaves
 * sprite null, followed by a layer byte that PartPlayer uses to choose its targets.
 */
package app.animation;

import app.sprite.AnimSprite;

import java.io.DataInputStream;
import java.io.IOException;

public class AnimPart
{
	public AnimSprite sprite;
	public byte layer;

	public AnimPart(DataInputStream stream)
	{
		readPart(stream);
	}

	public void readPart(DataInputStream stream)
	{
		try
		{
			int sprite_resource_ID = stream.readInt();
			if (sprite_resource_ID >= 0)
			{
				sprite = AnimSprite.loadSpriteByIdPath(sprite_resource_ID, "/file/newsprite/");
			}
			layer = stream.readByte();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}

}
