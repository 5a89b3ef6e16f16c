/*
 * Loads a move path from /file/spritemove/<id> as a short step count followed by that many steps.
 * findStepIndex maps a time to a step through a cumulative tick table that is built lazily, and
 * drawStep draws a sprite at a base point plus that step's offset.
 */
package app.movement;

import app.sprite.AnimSprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class MovePath
{

	public int moveId;
	public MoveStep steps[];
	/**
	 * Holds the cumulative end tick of each step, so for step ticks 50 and 30 it is [50, 80].
	 */
	public int tickTable[];

	public MovePath(int moveId, DataInputStream input)
	{
		this.moveId = moveId;
		readSteps(input);
	}

	public void readSteps(DataInputStream input)
	{
		try
		{
			steps = new MoveStep[input.readShort()];
			for (int i = 0; i < steps.length; i++)
			{
				steps[i] = new MoveStep(input);
			}

			return;
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

	public MoveStep getStep(int step_index)
	{
		return steps[step_index];
	}

	public int[] buildTickTable()
	{
		int built_table[] = new int[steps.length];
		int last = 0;
		for (int i = 0; i < built_table.length; i++)
		{
			built_table[i] = getStepTicks(i) + last;
			last = built_table[i];
		}

		return built_table;
	}

	public int getStepTicks(int step_index)
	{
		return getStep(step_index).ticks;
	}

	public int totalTicks()
	{
		int total_ticks = 0;
		for (int i = 0; i < steps.length; i++)
		{
			total_ticks += getStepTicks(i);
		}

		return total_ticks;
	}

	public int findStepIndex(int start_tick, long tick)
	{
		// The table is rebuilt when it is missing or its length no longer matches steps.
		if (tickTable == null || tickTable.length != steps.length)
		{
			tickTable = buildTickTable();
		}
		// Needs at least one step. With the table [50, 80] and start 100, tick 120 gives 0, 160
		// gives 1, and any tick before 100 or from 180 on gives -1.
		if (tick >= start_tick && tick < start_tick + tickTable[0])
		{
			return 0;
		}
		for (int i = 1; i < tickTable.length; i++)
		{
			if (tick >= start_tick + tickTable[i - 1] && tick < start_tick + tickTable[i])
			{
				return i;
			}
		}

		return -1;
	}

	public void drawStep(Graphics g, AnimSprite sprite, int step_index, int x, int y)
	{
		// A negative index such as -1 from findStepIndex draws nothing.
		if (step_index < 0)
		{
			return;
		}
		MoveStep ms = getStep(step_index);
		if (sprite != null)
		{
			sprite.setFrameIndex(ms.spriteIndex);
			sprite.setOffset(x + ms.offsetX, y + ms.offsetY);
			sprite.draw(g);
		}
	}

	/**
	 * Returns null, after a console message, when the resource is missing.
	 */
	public static MovePath loadMovePath(int move_id)
	{
		InputStream inputstream;
		DataInputStream datainputstream;
		inputstream = Runtime.getRuntime().getClass().getResourceAsStream((new StringBuffer()).append("/file/spritemove/").append(move_id).toString());
		MovePath move;
		if (inputstream != null)
		{
			datainputstream = new DataInputStream(inputstream);
			move = new MovePath(move_id, datainputstream);
		}
		else
		{
			System.out.println((new StringBuffer()).append("spritemove error ").append(move_id).toString());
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
		return move;
	}
}
