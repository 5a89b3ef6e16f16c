/*
 * Plays a scripted animation read from a binary resource: a main sprite whose frames set the
 * timeline, three part slots with their own sprites, and move paths that redraw target sprites at
 * stepped offsets. bindSprites turns the per-frame flags into PartPlayer and PathPlayer objects,
 * each with a start time in milliseconds computed by sumSpan. drawFrame then draws everything for
 * the current elapsedMillis, and play repeats drawFrame until durationMillis is reached. The
 * players and drawFrame share elapsedMillis, the shake effect queue and backgroundColor. The
 * constructor runs readFrom, and bindSprites must follow before any parts or paths are drawn.
 */
package app.animation;

import app.movement.MovePath;
import app.movement.MoveStep;
import app.sprite.AnimSprite;
import app.sprite.Frame;
import app.sprite.ShakeEffect;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class Animation
{
	/**
	 * Plays one AnimPart on a clock that starts startOffset ms into the animation; isDone treats a
	 * frame index of -1 from findFrameAt as finished.
	 */
	class PartPlayer
	{

		AnimPart part;
		AnimSprite targets[];
		int startOffset;
		int lastFrame;

		public void draw(Graphics g)
		{
			if (isDone())
			{
				return;
			}
			int frameIndex = part.sprite.findFrameAt(startOffset, elapsedMillis);
			for (int i = 0; i < targets.length; i++)
			{
				// Centres the part sprite on the target's point: a target at (100, 80) with a
				// 40x20 sprite draws at (80, 70).
				int x = targets[i].x - part.sprite.width / 2;
				int y = targets[i].y - part.sprite.height / 2;
				if (!targets[i].locked)
				{
					continue;
				}
				// One part sprite serves every target, so its frame and offset are set again
				// before each draw.
				part.sprite.setFrameIndex(frameIndex);
				part.sprite.setOffset(x, y);
				part.sprite.draw(g);
			}

			Frame frame = part.sprite.frames[frameIndex];
			if (frame.shakeMode > 0)
			{
				// One effect is queued on every draw while the frame has a shake mode, not once per
				// frame.
				shakeEffects.addElement(new ShakeEffect(frame.shakeMode));
			}
			if (frameIndex != lastFrame)
			{
				applyBackgroundColor(frame);
			}
		}

		public boolean isDone()
		{
			return part.sprite.findFrameAt(startOffset, elapsedMillis) == -1;
		}

		public PartPlayer(int startTime, AnimPart part, AnimSprite sprites[])
		{

			lastFrame = -1;
			startOffset = startTime;
			this.part = part;
			// Layer 0 draws on the animation's sprites array as it is at construction; any other
			// layer uses the array passed in.
			if (part.layer == 0)
			{
				targets = Animation.this.sprites;
			}
			else
			{
				targets = sprites;
			}
		}
	}

	/**
	 * Moves one target sprite along a MovePath that starts startOffset ms into the animation; the
	 * step found for elapsedMillis picks the frame and the offset from the sprite's left and top.
	 */
	public class PathPlayer
	{

		MovePath path;
		AnimSprite sprite;
		int startOffset;

		public void draw(Graphics g)
		{
			if (isDone())
			{
				return;
			}
			// The base position is read again on every draw and the step offset is added to it in
			// drawStep.
			int x = sprite.getLeft();
			int y = sprite.getTop();
			int stepIndex = path.findStepIndex(startOffset, elapsedMillis);
			MoveStep step = path.getStep(stepIndex);
			path.drawStep(g, sprite, stepIndex, x, y);
			// step.spriteIndex is used as a frame index into the moved sprite, the same index
			// drawStep selects.
			Frame frame = sprite.frames[step.spriteIndex];
			if (frame.shakeMode > 0)
			{
				shakeEffects.addElement(new ShakeEffect(frame.shakeMode));
			}
		}

		public boolean isDone()
		{
			return path.findStepIndex(startOffset, elapsedMillis) == -1;
		}

		public PathPlayer(int startTime, MovePath path, AnimSprite moveSprite)
		{

			startOffset = startTime;
			this.path = path;
			sprite = moveSprite;
			// The sprite is marked tinted when the player is built, which is at bind time, not
			// when its path starts.
			moveSprite.tinted = true;
		}
	}

	public byte type;
	String name;
	public AnimSprite mainSprite;
	public AnimSprite sprites[];
	public AnimPart parts[];
	public FrameFlags frames[];
	public boolean looping;
	/**
	 * Playback clock in ms shared by every player; play advances it and sets it back to 0 when it
	 * finishes.
	 */
	public long elapsedMillis;
	public int durationMillis;
	/**
	 * Holds the same values, in the same order, that applyBackgroundColor assigns for colour
	 * indices 1 to 6.
	 */
	public static int COLORS[] = {
		0, 0xffffff, 0xff0000, 255, 65280, 0xffff00
	};
	/**
	 * -1 means the overlay draws the background and foreground; any other value is a solid fill.
	 */
	public int backgroundColor;
	Vector moves;
	Vector partPlayers;
	Vector pathPlayers;
	/**
	 * Subtracted from the next time step in play, then cleared.
	 */
	long skippedMillis;
	Vector shakeEffects;
	public int lastFrame;

	public Animation(DataInputStream input)
	{
		elapsedMillis = 0L;
		backgroundColor = -1;
		moves = new Vector();
		partPlayers = new Vector();
		pathPlayers = new Vector();
		skippedMillis = 0L;
		shakeEffects = new Vector();
		lastFrame = -1;
		// sprites holds only the main sprite until bindSprites replaces it; readFrom must run
		// first because it loads mainSprite.
		readFrom(input);
		sprites = (new AnimSprite[]
										{
											mainSprite
										});
	}

	/**
	 * Stream layout: type byte, name flag plus an optional UTF name, main sprite id int, three
	 * part records, a short frame count with one FrameFlags each, then the looping flag.
	 */
	public void readFrom(DataInputStream input)
	{
		try
		{
			type = input.readByte();
			boolean has_name = input.readBoolean();
			if (has_name)
			{
				name = input.readUTF();
			}
			int main_sprite_resource_ID = input.readInt();
			mainSprite = AnimSprite.loadSpriteByIdPath(main_sprite_resource_ID, "/file/newsprite/");
			// Exactly three part records are always read, whatever partIndex values the frames
			// use.
			parts = new AnimPart[3];
			for (int i = 0; i < parts.length; i++)
			{
				parts[i] = new AnimPart(input);
			}

			frames = new FrameFlags[input.readShort()];
			for (int i = 0; i < frames.length; i++)
			{
				frames[i] = new FrameFlags(input);
			}

			looping = input.readBoolean();
		}
		catch (Exception exception)
		{
			// A read failure is only printed: fields read before it keep their values and the rest
			// stay at their defaults, so frames can be null.
			exception.printStackTrace();
		}
	}

	/**
	 * For each frame i, a partIndex of 1 to 3 starts parts[partIndex - 1] at the time main frame i
	 * begins, and each move id found on a part frame or on main frame i adds one PathPlayer per
	 * bordered target, moving that target's parent. Players are appended, so repeated calls add to
	 * the earlier ones. mainSprite needs at least frames.length frames.
	 */
	public void bindSprites(AnimSprite animsprites[])
	{
		sprites = animsprites;
		for (int i = 0; i < frames.length; i++)
		{
			FrameFlags frame = frames[i];
			Frame main_frame = mainSprite.frames[i];
			if (frame.partIndex > 0)
			{
				AnimPart part = parts[frame.partIndex - 1];
				partPlayers.addElement(new PartPlayer(sumSpan(0, i, mainSprite), part, animsprites));
				AnimSprite part_sprite = part.sprite;
				for (int j = 0; j < part_sprite.frames.length; j++)
				{
					Frame part_frame = part_sprite.frames[j];
					if (part_frame.moveId > 0)
					{
						MovePath move = getMove(part_frame.moveId);
						if (move != null)
						{
							for (int k = 0; k < animsprites.length; k++)
							{
								if (animsprites[k].bordered)
								{
									// The path starts at the part's start plus getDurationRange(0,
									// j): for example, a part starting at 600 with 150 returned
									// starts its path at 750.
									pathPlayers.addElement(new PathPlayer(sumSpan(0, i, mainSprite) + part_sprite.getDurationRange(0, j), move, animsprites[k].parent));
								}
							}

						}
					}
				}

			}
			if (main_frame.moveId > 0)
			{
				MovePath move = getMove(main_frame.moveId);
				if (move != null)
				{
					for (int k = 0; k < animsprites.length; k++)
					{
						if (animsprites[k].bordered)
						{
							pathPlayers.addElement(new PathPlayer(sumSpan(0, i, mainSprite), move, animsprites[k].parent));
						}
					}

				}
			}
		}

	}

	/**
	 * Moves are cached in moves by id, so several frames that use one id share a single MovePath
	 * and its tick table.
	 */
	public MovePath getMove(int move_id)
	{
		for (int i = 0; i < moves.size(); i++)
		{
			MovePath move = (MovePath) moves.elementAt(i);
			if (move.moveId == move_id)
			{
				return move;
			}
		}

		MovePath new_move = MovePath.loadMovePath(move_id);
		if (new_move != null)
		{
			moves.addElement(new_move);
			return new_move;
		}
		else
		{
			// A failed load is not cached, so each later lookup of that id tries the resource
			// again.
			return null;
		}
	}

	/**
	 * Sums the main-frame durations for indices left to right - 1, adding a linked part's total
	 * duration before each frame that links one; with durations 100 and 200 and frame 0 linking a
	 * 300 ms part, sumSpan(0, 1) is 400 and sumSpan(0, 2) is 600.
	 */
	public int sumSpan(int left, int right, AnimSprite mainSprite)
	{
		int span = 0;
		for (int i = left; i < right; i++)
		{
			FrameFlags frame = frames[i];
			if (frame.linksPart)
			{
				AnimPart part = parts[frame.partIndex - 1];
				if (part != null)
				{
					span += part.sprite.getTotalDuration();
				}
			}
			span += mainSprite.getDuration(i);
		}

		return span;
	}

	/**
	 * Returns the cumulative end time of each main frame, linked parts included; with the same
	 * example the result is [400, 600].
	 */
	public int[] computeOffsets(AnimSprite mainSprite)
	{
		int span[] = new int[mainSprite.frames.length];
		int last = 0;
		for (int i = 0; i < span.length; i++)
		{
			FrameFlags frame = frames[i];
			if (frame.linksPart)
			{
				AnimPart part = parts[frame.partIndex - 1];
				if (part != null)
				{
					last += part.sprite.getTotalDuration();
				}
			}
			span[i] = mainSprite.getDuration(i) + last;
			last = span[i];
		}

		return span;
	}

	/**
	 * Returns the latest end time among the main sprite's own total duration, every part (start
	 * plus total duration) and every path (start plus totalTicks).
	 */
	public int computeExtent()
	{
		int max = mainSprite.getTotalDuration();
		// The loop order does not change the maximum; getMove calls here load and cache moves as a
		// side effect.
		for (int i = frames.length - 1; i >= 0; i--)
		{
			FrameFlags frame = frames[i];
			if (frame.partIndex > 0 && frame.partIndex <= parts.length)
			{
				AnimSprite part_sprite = parts[frame.partIndex - 1].sprite;
				if (part_sprite.getTotalDuration() + sumSpan(0, i, mainSprite) > max)
				{
					max = part_sprite.getTotalDuration() + sumSpan(0, i, mainSprite);
				}
				for (int j = 0; j < part_sprite.frames.length; j++)
				{
					Frame part_frame = part_sprite.frames[j];
					if (part_frame.moveId > 0)
					{
						MovePath move = getMove(part_frame.moveId);
						if (move != null)
						{
							if (sumSpan(0, i, mainSprite) + part_sprite.getDurationRange(0, j) + move.totalTicks() > max)
							{
								max = sumSpan(0, i, mainSprite) + part_sprite.getDurationRange(0, j) + move.totalTicks();
							}
						}
					}
				}

			}
			Frame main_frame = mainSprite.frames[i];
			if (main_frame.moveId > 0)
			{
				MovePath move = getMove(main_frame.moveId);
				if (move != null && sumSpan(0, i, mainSprite) + move.totalTicks() > max)
				{
					max = sumSpan(0, i, mainSprite) + move.totalTicks();
				}
			}
		}

		return max;
	}

	/**
	 * Blocks until elapsedMillis reaches durationMillis; the do-while draws at least one frame
	 * even when the duration is 0.
	 */
	public void play(GameCanvas canvas, Graphics g, Overlay overlay)
	{
		do
		{
			// The pause wait comes before start_time is taken, so time spent paused is not added
			// to the clock.
			RPGMIDlet.instance.canvas.waitWhilePaused();
			long start_time = System.currentTimeMillis();
			drawFrame(g, overlay);
			canvas.flushGraphics();
			long end_time = System.currentTimeMillis();
			// The clock advances by the cost of drawing and flushing, less skippedMillis: a 30 ms
			// frame with 10 ms skipped adds 20.
			elapsedMillis += end_time - start_time - skippedMillis;
			skippedMillis = 0L;
		}
		while (elapsedMillis < durationMillis);
		// The clock is reset so the next play starts from the beginning, and the translation goes
		// back to the origin.
		elapsedMillis = 0L;		
		g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
	}

	public void drawFrame(Graphics g, Overlay overlay)
	{
		int frameIndex = mainSprite.findFrameAt(0, elapsedMillis);
		if (frameIndex == -1)
		{
			// Past the end of the main sprite, the last frame is held.
			frameIndex = mainSprite.frames.length - 1;
		}
		FrameFlags frame = frames[frameIndex];

		int preTranslateX = g.getTranslateX();
		int preTranslateY = g.getTranslateY();

		// The clip is cleared at the untranslated origin, then the previous translation is
		// restored for the drawing that follows.
		g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.translate(preTranslateX, preTranslateY);

		if (backgroundColor == -1)
		{
			if (overlay != null)
			{
				overlay.drawBackground(g);
			}
		}
		else
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
		// Queued shake effects are applied before any sprite is drawn this frame.
		AnimSprite.updateEffects(g, shakeEffects);
		if (sprites != null)
		{
			int i = 0;
			while (i < sprites.length)
			{
				int x = sprites[i].getLeft();
				int y = sprites[i].getTop();
				// A dirty sprite is replaced on screen by the main sprite's current frame at its
				// position.
				if (sprites[i].dirty)
				{
					if (!frame.hideOverlay)
					{
						mainSprite.setFrameIndex(frameIndex);
						mainSprite.setOffset(x, y);
						mainSprite.draw(g);
					}
				}
				else if (sprites[i].bordered)
				{
					if (!frame.hideBody)
					{
						// A bordered sprite shows its own loop only once every path is done; until
						// then all path players draw, once for each bordered sprite.
						if (allPathsDone())
						{
							// The modulo loops the sprite's own animation and needs a nonzero
							// total duration.
							sprites[i].setFrameIndex(sprites[i].findFrameAt(0, elapsedMillis % sprites[i].getTotalDuration()));
							sprites[i].setOffset(x, y);
							sprites[i].draw(g);
						}
						else
						{
							for (int j = 0; j < pathPlayers.size(); j++)
							{
								((PathPlayer) pathPlayers.elementAt(j)).draw(g);
							}

						}
					}
				}
				else if (sprites[i].visible)
				{
					sprites[i].setFrameIndex(sprites[i].findFrameAt(0, elapsedMillis % sprites[i].getTotalDuration()));
					sprites[i].setOffset(x, y);
					sprites[i].draw(g);
				}
				i++;
			}
		}
		// Part players draw after the sprites, so they appear on top.
		for (int i = 0; i < partPlayers.size(); i++)
		{
			((PartPlayer) partPlayers.elementAt(i)).draw(g);
		}

		// The overlay foreground is drawn only when no solid background colour is set.
		if (backgroundColor == -1 && overlay != null)
		{
			overlay.drawForeground(g);
		}
		lastFrame = frameIndex;
	}

	/**
	 * Returns true when there are no path players.
	 */
	public boolean allPathsDone()
	{
		boolean done = true;
		for (int i = 0; i < pathPlayers.size(); i++)
		{
			if (!((PathPlayer) pathPlayers.elementAt(i)).isDone())
			{
				done = false;
			}
		}

		return done;
	}

	/**
	 * Colour indices 1 to 6 pick COLORS[index - 1], an index above 6 leaves the current colour,
	 * and 0 or less goes back to -1, the overlay background.
	 */
	public void applyBackgroundColor(Frame frame)
	{
		if (frame.colorIndex > 0)
		{
			switch (frame.colorIndex)
			{
			case 1:
				backgroundColor = 0;
				return;

			case 2:
				backgroundColor = 0xffffff;
				return;

			case 3:
				backgroundColor = 0xff0000;
				return;

			case 4:
				backgroundColor = 255;
				return;

			case 5:
				backgroundColor = 65280;
				return;

			case 6:
				backgroundColor = 0xffff00;
				return;

			default:
				return;
			}
		}
		else
		{
			backgroundColor = -1;
			return;
		}
	}

	/**
	 * Reads /file/animation/<id> and returns null, after a console message, if the resource is
	 * missing; an error on close is printed and the animation is still returned.
	 */
	public static Animation loadAnimation(int animation_id)
	{
		InputStream inputstream;
		DataInputStream datainputstream;
		inputstream = Runtime.getRuntime().getClass().getResourceAsStream((new StringBuffer()).append("/file/animation/").append(animation_id).toString());
		Animation animation;
		if (inputstream != null)
		{
			datainputstream = new DataInputStream(inputstream);
			animation = new Animation(datainputstream);
		}
		else
		{
			System.out.println((new StringBuffer()).append("animation error ").append(animation_id).toString());
			return null;
		}
		try
		{
			datainputstream.close();
			inputstream = null;
			datainputstream = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return animation;
	}

	/**
	 * Loads from the same folder as the main and part sprites; the result is neither cached nor
	 * stored.
	 */
	public AnimSprite loadSprite(int sprite_index)
	{
		return AnimSprite.loadSpriteByIdPath(sprite_index, "/file/newsprite/");
	}

}
