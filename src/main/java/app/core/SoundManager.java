/*
 * Loads one map from the shared game data stream and also serves as the static audio player for
 * background music and sound effects. The constructor reads the stream in a fixed order: header,
 * animation tables, size, triggers and music name; then loadImages reads the tile grids and
 * readScript reads the remaining event opcodes, after which the stream is closed. paint2 draws
 * each frame by advancing tile animations, sorting actors by y and drawing the three tiled layers,
 * each followed by its own actor list. The static audio methods share musicPlayer, sfxPlayer and
 * currentMusic, so a sound effect pauses the music and then resumes it through playMusic.
 * loadScript parses the same opcode format into a standalone executor for a numbered common event
 * file.
 */
package app.core;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	/**
	 * Cell size in pixels for all three tiled layers; pixelWidth and pixelHeight are derived from
	 * it, so 20 columns give 480 pixels.
	 */
	public static final int TILE_W = 24, TILE_H = 24;
	public int columns;
	public int rows;
	public int pixelWidth;
	public int pixelHeight;
	public String name;
	public String[] imageNames;
	public Vector blocks = new Vector();
	/**
	 * One byte per map cell, indexed [row][column], read from the stream right after the animation
	 * setup in loadImages.
	 */
	public byte[][] groundTiles;
	/**
	 * Allocated in loadImages with the same [row][column] shape as groundTiles; every cell starts
	 * at zero.
	 */
	public byte[][] occupied;
	public short[][] objectIds;
	public short[][] eventIds;
	public short[][] flagTiles;
	/**
	 * Each entry has seven bytes, but only the first five come from the stream; the counter and
	 * frame slots start at zero.
	 */
	public byte[][] backAnims;
	public byte[][] midAnims;
	public byte[][] frontAnims;
	public Vector backSprites = new Vector();
	public Vector midSprites = new Vector();
	public Vector frontSprites = new Vector();
	/**
	 * Parallel arrays of equal length, filled only when the stream's trigger count is positive, so
	 * they stay null for a map without triggers.
	 */
	int[] triggerIds;
	int[] triggerX;
	int[] triggerY;
	int spawnX;
	int spawnY;
	/**
	 * Shared by every map instance, so the music keeps playing across map loads until fadeMusic
	 * closes it and sets it to null.
	 */
	public static Player musicPlayer;
	static long startTime;
	static Player sfxPlayer;
	static final int LAYER_COUNT = 3;
	static final int ANIM_FIELDS = 5;
	int param;
	/**
	 * Name of the music that playSound restarts after an effect; fadeMusic empties it so that an
	 * effect after a fade does not bring the music back.
	 */
	static String currentMusic = "";
	String bgmFile;
	int mapIndex;
	byte mode;
	byte[] extraData;
	TiledLayer backLayer;
	TiledLayer midLayer;
	TiledLayer frontLayer;
	Image backImage;
	Image midImage;
	Image frontImage;
	Vector pending = new Vector();
	byte[] bufferA = new byte[0];
	byte[] bufferB = new byte[0];
	public static String soundBase;
	public static String soundFile;
	public static int loopCount;
	EventPage currentBlock;
	CommandExecutor currentBranch;
	BaseWidget currentCommand;
	BaseWidget nextCommand;
	Vector scriptList;
	/**
	 * Ten numbered slots per kind; the parser creates a list in a slot, appends commands to it,
	 * and passes it to a conditional, menu or choice command by slot id. An id outside 0..9
	 * throws, which ends the parse.
	 */
	Vector[] listsA = new Vector[10];
	Vector[] listsB = new Vector[10];
	Vector[] listsC = new Vector[10];
	Vector[] listsD = new Vector[10];
	Vector[] listsE = new Vector[10];
	Vector[] listsF = new Vector[10];
	Vector textList = null;
	Command rootCommand;
	/**
	 * Opcodes 100 to 123 drive the parse state; the command codes 2, 3, 9, 11, 19, 37, 47 and 48
	 * share the same byte space and are matched as literal cases in readScript and loadScript.
	 */
	public static final byte OP_BLOCK_START = 100; // 0x64
	public static final byte OP_BLOCK_ADD = 101; // 0x65
	public static final byte OP_BRANCH_START = 102; // 0x66
	public static final byte OP_LIST_START = 103; // 0x67
	public static final byte OP_BRANCH_ADD = 104; // 0x68
	public static final byte OP_CMD_TYPE = 105; // 0x69
	public static final byte OP_CMD_ADD = 106; // 0x6a
	public static final byte OP_SCRIPT_ADD = 107; // 0x6b
	public static final byte OP_TEXT_START = 108; // 0x6c
	public static final byte OP_NEW_LIST_110 = 110; // 0x6e
	public static final byte OP_NEW_LIST_111 = 111; // 0x6f
	public static final byte OP_NEW_LIST_112 = 112; // 0x70
	public static final byte OP_NEW_LIST_113 = 113; // 0x71
	public static final byte OP_NEW_LIST_114 = 114; // 0x72
	public static final byte OP_NEW_LIST_115 = 115; // 0x73
	public static final byte OP_ADD_LIST_116 = 116; // 0x74
	public static final byte OP_ADD_LIST_117 = 117; // 0x75
	public static final byte OP_ADD_LIST_118 = 118; // 0x76
	public static final byte OP_ADD_LIST_119 = 119; // 0x77
	public static final byte OP_ADD_LIST_120 = 120; // 0x78
	public static final byte OP_ADD_LIST_121 = 121; // 0x79
	public static final byte OP_TEXT_ADD = 122; // 0x7a
	public static final byte OP_TEXT_ADD_CHAR = 123; // 0x7b

	/**
	 * Reads fields in the exact order the data file stores them; any exception here is printed and
	 * construction continues, so later reads start from wherever the stream stopped.
	 */
	public SoundManager(int mapIndex) {
		DataInputStream stream = Game.instance.stream;
		try {
			this.mapIndex = mapIndex;
			name = stream.readUTF();
			imageNames = new String[stream.readInt()];
			for (int i = 0; i < imageNames.length; i++) {
				imageNames[i] = stream.readUTF();
			}
			// Each table count is a signed byte, so a table holds at most 127 entries; only five
			// bytes per entry are read.
			backAnims = new byte[stream.readByte()][7];
			for (int i = 0; i < backAnims.length; i++) {
				for (int j = 0; j < ANIM_FIELDS; j++) {
					backAnims[i][j] = stream.readByte();
				}
			}
			midAnims = new byte[stream.readByte()][7];
			for (int i = 0; i < midAnims.length; i++) {
				for (int j = 0; j < ANIM_FIELDS; j++) {
					midAnims[i][j] = stream.readByte();
				}
			}
			frontAnims = new byte[stream.readByte()][7];
			for (int i = 0; i < frontAnims.length; i++) {
				for (int j = 0; j < ANIM_FIELDS; j++) {
					frontAnims[i][j] = stream.readByte();
				}
			}
			mode = stream.readByte();
			columns = stream.readInt();
			rows = stream.readInt();
			param = stream.readInt();
			// The spawn coordinates follow the trigger list only when at least one trigger exists,
			// so a zero count skips both and leaves spawnX and spawnY at 0.
			int triggerCount = stream.readInt();
			if (triggerCount > 0) {
				triggerIds = new int[triggerCount];
				triggerX = new int[triggerCount];
				triggerY = new int[triggerCount];
				for (int i = 0; i < triggerCount; i++) {
					triggerIds[i] = stream.readInt();
					triggerX[i] = stream.readInt();
					triggerY[i] = stream.readInt();
				}
				spawnX = stream.readInt();
				spawnY = stream.readInt();
			}
			bgmFile = stream.readUTF();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// loadImages and readScript must run in this order, because the tile grids precede the
		// script opcodes in the stream.
		loadImages(stream);
		readScript(stream);
		try {
			stream.close();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		}
	}

	public void playBgm() {
		// A loop count of -1 tells the player to repeat the track indefinitely.
		playMusic("/sound/", bgmFile, -1);
	}

	/**
	 * Records the request in the static fields first. When a player already exists it is only
	 * restarted, which resumes the track it holds, and the file argument is not loaded. An empty
	 * name with no player does nothing.
	 */
	public static void playMusic(String folder, String file, int loops) {
		soundBase = folder;
		soundFile = file;
		loopCount = loops;
		if (musicPlayer == null) {
			if (!file.equals("")) {
				String mime = null;
				// The extension is the text after the first dot; "mid" maps to MIDI and "wav" to
				// WAV, and any other extension leaves mime as null for the platform to work out.
				String ext = file.substring(file.indexOf(".") + 1, file
						.length());
				if (ext.toLowerCase().equals("mid")) {
					mime = "audio/midi";
				} else if (ext.toLowerCase().equals("wav")) {
					mime = "audio/x-wav";
				} else if (ext.toLowerCase().equals("")) {
					mime = "audio/mpeg";
				}
				// Recorded even when sound is off, so playSound can still pass this name back to
				// playMusic later.
				currentMusic = file;
				try {
					if (OptionsMenu.soundOn) {
						musicPlayer = Manager.createPlayer(Runtime.getRuntime()
								.getClass().getResourceAsStream(
										new StringBuffer().append(folder)
												.append(file).toString()),
								mime);
						// setLoopCount must come before start, because the player rejects a loop
						// change once it has started; the volume is applied only after start.
						musicPlayer.realize();
						musicPlayer.setLoopCount(loops);
						musicPlayer.prefetch();
						musicPlayer.start();
						((VolumeControl) ((Controllable) musicPlayer)
								.getControl("VolumeControl")).setLevel(OptionsMenu.getVolume());
					}
				} catch (IOException ex) {
					System.out.println("");
				} catch (MediaException ex) {
					System.out.println("");
				} catch (Exception ex) {
					System.out.println("");
				}
			}
		} else {
			try {
				if (OptionsMenu.soundOn) {
					// start on a stopped player continues from the position where stopMusic
					// stopped it.
					musicPlayer.start();
				}
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only stops the player and keeps it, so the next playMusic call resumes the same track
	 * instead of reloading it.
	 */
	public static void stopMusic() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Lowers the volume in equal steps one second apart, then stops, closes and clears the player,
	 * so the next playMusic loads a new file. For example, level 90 with 4 steps gives a step of
	 * 22 and levels 68, 46, 24 and 2 before the stop.
	 */
	public static void fadeMusic(boolean fade, int steps) {
		// Cleared first so that a later playSound resumes nothing after the fade.
		currentMusic = "";
		if (musicPlayer != null) {
			try {
				if (fade) {
					VolumeControl control = (VolumeControl) ((Controllable) musicPlayer)
							.getControl("VolumeControl");
					int level = control.getLevel();
					int step = level / steps;
					for (int stepIndex = 0; stepIndex < steps; stepIndex++) {
						level -= step;
						control.setLevel(level);
						try {
							Thread.sleep(1000L);
						} catch (Exception ex) {
						}
					}
				}
				musicPlayer.stop();
				musicPlayer.close();
			} catch (MediaException ex1) {
				ex1.printStackTrace();
			}
			musicPlayer = null;
		}
	}

	/**
	 * Pauses the music, replaces any running effect, plays this file from /sound/, and calls
	 * playMusic with currentMusic at the end; the call returns only after the effect has been
	 * stopped.
	 */
	public static void playSound(String file, int loops) {
		stopMusic();
		stopSound();
		if (!file.equals("")) {
			System.out.println(new StringBuffer().append("").append(file)
					.toString());
			String mime = null;
			// Unlike playMusic, only "mid" and "wav" are mapped; any other extension leaves mime
			// null.
			String ext = file.substring(file.indexOf(".") + 1, file.length());
			if (ext.toLowerCase().equals("mid")) {
				mime = "audio/midi";
			} else if (ext.toLowerCase().equals("wav")) {
				mime = "audio/x-wav";
			}
			try {
				if (OptionsMenu.soundOn) {
					sfxPlayer = Manager.createPlayer(Runtime.getRuntime()
							.getClass().getResourceAsStream(
									new StringBuffer().append("/sound/")
											.append(file).toString()), mime);
					sfxPlayer.realize();
					sfxPlayer.setLoopCount(loops);
					sfxPlayer.prefetch();
					sfxPlayer.start();
					((VolumeControl) ((Controllable) sfxPlayer)
							.getControl("VolumeControl")).setLevel(OptionsMenu.getVolume());
					// The effect is stopped as soon as TitleScreen.sleep returns, so its audible
					// length is bounded by that call regardless of the clip's length.
					TitleScreen.sleep(3000);
					stopSound();
				}
			} catch (IOException ex) {
				System.out.println("");
			} catch (MediaException ex) {
				System.out.println("");
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("");
			}
		}
		// resume the background music after the effect
		playMusic("/sound/", currentMusic, -1);
	}

	/**
	 * Closing releases the player's resources, and clearing the field lets the next playSound
	 * create a new player.
	 */
	public static void stopSound() {
		if (sfxPlayer != null) {
			try {
				sfxPlayer.stop();
				sfxPlayer.close();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
			sfxPlayer = null;
		}
	}

	// per entry: [0..3] frame tiles, [4] delay, [5] tick counter, [6] current frame
	public void updateAnimations() {
		// Called once per paint. With a delay of 2, the counter goes 0, 1, 2, and at 2 it resets
		// and shows the next frame, so the frame changes every third call.
		for (int i = 0; i < backAnims.length; i++) {
			if (backAnims[i][ANIM_FIELDS] >= backAnims[i][ANIM_FIELDS-1]) {
				backAnims[i][ANIM_FIELDS] = 0;
				// Entry i owns animated tile -(i+1), matching the order in which loadImages
				// created the animated tiles; the frame slot picks one of the four frame tiles.
				backLayer.setAnimatedTile(-(i + 1), backAnims[i][backAnims[i][(ANIM_FIELDS+1)]]);
				backAnims[i][(ANIM_FIELDS+1)]++;
				// The frame index wraps after 3, so only frame slots 0 to 3 are ever shown.
				if (backAnims[i][(ANIM_FIELDS+1)] > 3) {
					backAnims[i][(ANIM_FIELDS+1)] = 0;
				}
			} else {
				backAnims[i][ANIM_FIELDS]++;
			}
		}
		for (int i = 0; i < midAnims.length; i++) {
			if (midAnims[i][ANIM_FIELDS] >= midAnims[i][ANIM_FIELDS-1]) {
				midAnims[i][ANIM_FIELDS] = 0;
				midLayer.setAnimatedTile(-(i + 1), midAnims[i][midAnims[i][(ANIM_FIELDS+1)]]);
				midAnims[i][(ANIM_FIELDS+1)]++;
				if (midAnims[i][(ANIM_FIELDS+1)] > 3) {
					midAnims[i][(ANIM_FIELDS+1)] = 0;
				}
			} else {
				midAnims[i][ANIM_FIELDS]++;
			}
		}
		for (int i = 0; i < frontAnims.length; i++) {
			if (frontAnims[i][ANIM_FIELDS] >= frontAnims[i][ANIM_FIELDS-1]) {
				frontAnims[i][ANIM_FIELDS] = 0;
				frontLayer.setAnimatedTile(-(i + 1), frontAnims[i][frontAnims[i][(ANIM_FIELDS+1)]]);
				frontAnims[i][(ANIM_FIELDS+1)]++;
				if (frontAnims[i][(ANIM_FIELDS+1)] > 3) {
					frontAnims[i][(ANIM_FIELDS+1)] = 0;
				}
			} else {
				frontAnims[i][ANIM_FIELDS]++;
			}
		}
	}

	/**
	 * Needs at least three image names, one each for the back, mid and front layers. The order of
	 * reads after the layers are built matches the file: the ground grid, then the back, mid and
	 * front cell grids.
	 */
	public void loadImages(DataInputStream stream) {
		try {
			backImage = Game.instance.loadImage(new StringBuffer().append(
					"/images/").append(imageNames[0]).toString());
			midImage = Game.instance.loadImage(new StringBuffer().append(
					"/images/").append(imageNames[1]).toString());
			frontImage = Game.instance.loadImage(new StringBuffer().append(
					"/images/").append(imageNames[2]).toString());
			backLayer = new TiledLayer(columns, rows, backImage, TILE_W,
					TILE_H);
			midLayer = new TiledLayer(columns, rows, midImage, TILE_W,
					TILE_H);
			frontLayer = new TiledLayer(columns, rows, frontImage, TILE_W,
					TILE_H);
			pixelWidth = columns * TILE_W;
			pixelHeight = rows * TILE_H;
			occupied = new byte[rows][columns];
			groundTiles = new byte[rows][columns];
			// Each animated tile starts on its entry's first frame tile, and the layer numbers
			// them -1, -2 and so on in creation order.
			for (int i = 0; i < backAnims.length; i++) {
				backLayer.createAnimatedTile(backAnims[i][0]);
			}
			for (int i = 0; i < midAnims.length; i++) {
				midLayer.createAnimatedTile(midAnims[i][0]);
			}
			for (int i = 0; i < frontAnims.length; i++) {
				frontLayer.createAnimatedTile(frontAnims[i][0]);
			}
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					groundTiles[i][j] = stream.readByte();
				}
			}
			readLayer(columns, rows, stream, backLayer);
			readLayer(columns, rows, stream, midLayer);
			readLayer(columns, rows, stream, frontLayer);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("");
		}
	}

	/**
	 * Reads width times height shorts in row-major order into the layer; negative values refer to
	 * animated tiles. A read error stops the fill silently and leaves the remaining cells at their
	 * initial empty value.
	 */
	public void readLayer(int width, int height, DataInputStream stream,
			TiledLayer layer) {
		try {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					layer.setCell(x, y, stream.readShort());
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Each call advances animations by one tick and re-sorts the actors, then draws back, mid and
	 * front, each layer followed by its actors, so front actors cover everything.
	 */
	public void paint2(Graphics graphics, int clipX, int clipY, int offsetX,
			int offsetY) {
		updateAnimations();
		sortSprites(backSprites);
		sortSprites(midSprites);
		sortSprites(frontSprites);
		((Layer) backLayer).setPosition(offsetX, offsetY);
		backLayer.paint(graphics);
		for (int i = 0; i < backSprites.size(); i++) {
			Actor actor = (Actor) backSprites.elementAt(i);
			// Actors keep map coordinates; they are shifted by the offset only while painting and
			// then restored. For example, an actor at 48,72 with offset -24,0 is drawn at 24,72
			// and then put back at 48,72.
			int actorX = ((Layer) actor).getX();
			int actorY = ((Layer) actor).getY();
			((Layer) actor).setPosition(offsetX + actorX, offsetY + actorY);
			((Sprite) actor).paint(graphics);
			((Layer) actor).setPosition(actorX, actorY);
		}
		((Layer) midLayer).setPosition(offsetX, offsetY);
		midLayer.paint(graphics);
		for (int i = 0; i < midSprites.size(); i++) {
			Actor actor = (Actor) midSprites.elementAt(i);
			int actorX = ((Layer) actor).getX();
			int actorY = ((Layer) actor).getY();
			((Layer) actor).setPosition(offsetX + actorX, offsetY + actorY);
			((Sprite) actor).paint(graphics);
			((Layer) actor).setPosition(actorX, actorY);
		}
		((Layer) frontLayer).setPosition(offsetX, offsetY);
		frontLayer.paint(graphics);
		for (int i = 0; i < frontSprites.size(); i++) {
			Actor actor = (Actor) frontSprites.elementAt(i);
			int actorX = ((Layer) actor).getX();
			int actorY = ((Layer) actor).getY();
			((Layer) actor).setPosition(offsetX + actorX, offsetY + actorY);
			((Sprite) actor).paint(graphics);
			((Layer) actor).setPosition(actorX, actorY);
		}
	}

	/**
	 * Types 1, 2 and 3 choose the back, mid or front list; an actor of any other type is not added
	 * to any list, so paint2 does not draw it.
	 */
	void addSprite(Actor actor) {
		switch (actor.type) {
		case 1:
			backSprites.addElement(actor);
			break;
		case 2:
			midSprites.addElement(actor);
			break;
		case 3:
			frontSprites.addElement(actor);
			break;
		default:
		}
	}

	// bubble sort by y so lower sprites are drawn on top
	void sortSprites(Vector sprites) {
		// Sorts in place by ascending getY and stops after the first pass with no swap. For
		// example, ys 50,20,30 become 20,30,50 in one pass, and the second pass finds no swap and
		// ends the sort.
		int swapped = 1;
		for (int pass = 0; pass < sprites.size() - 1 && swapped != 0; pass++) {
			swapped = 0;
			for (int index = 0; index < sprites.size() - pass - 1; index++) {
				Layer current = (Actor) sprites.elementAt(index);
				Layer next = (Actor) sprites.elementAt(index + 1);
				// The strict comparison keeps actors with equal y in their current order, so their
				// drawing order does not flicker between frames.
				if (next.getY() < current.getY()) {
					sprites.setElementAt(current, index + 1);
					sprites.setElementAt(next, index);
					swapped = 1;
				}
			}
		}
	}

	// reads the opcode stream that builds the map's event pages and commands
	public void readScript(DataInputStream stream) {
		// Works as a state machine over currentBlock, currentBranch, currentCommand, scriptList
		// and textList. A command opcode only builds currentCommand; a later 106 appends it to the
		// current branch, or 116 to 121 append it to a numbered list. Opcodes not listed are
		// skipped without reading any operand.
		try {
			while (stream.available() > 0) {
				// Checked before each opcode so a pause in the canvas also halts loading.
				RPGMIDlet.instance.canvas.waitWhilePaused();
				byte op = stream.readByte();
				switch (op) {
				case OP_BLOCK_START:
					currentBlock = new EventPage(this);
					break;
				case OP_BLOCK_ADD:
					blocks.addElement(currentBlock);
					break;
				case OP_BRANCH_START:
					// Sub-code 1 attaches the current scriptList to the branch and 0 attaches
					// none; any other value leaves currentBranch unchanged.
					switch (stream.readByte()) {
					default:
						break;

					case 1:
						currentBranch = new CommandExecutor(currentBlock, scriptList);
						break;

					case 0:
						currentBranch = new CommandExecutor(currentBlock, null);
						break;
					}
					break;

				case OP_LIST_START:
					scriptList = new Vector();
					break;
				case OP_BRANCH_ADD:
					// Requires a prior 100 and 102; otherwise currentBlock or currentBranch is
					// null and the resulting exception ends the whole parse.
					currentBlock.branches.addElement(currentBranch);
					break;
				case OP_CMD_TYPE:
					byte cmdType = stream.readByte();
					switch (cmdType) {
					case 0:
						currentCommand = new MoveCommand(stream);
						break;
					case 1:
						currentCommand = new TextBox(stream);
						break;
					case 13:
						currentCommand = new EffectCommand(stream);
						break;
					default:
						currentCommand = new GenericCommand(stream, cmdType);
					}
					break;
				case OP_CMD_ADD:
					currentBranch.commands.addElement(currentCommand);
					break;
				case OP_SCRIPT_ADD:
					scriptList.addElement(new Command(stream));
					break;
				case OP_TEXT_START:
					textList = new Vector();
					break;
				// Opcodes 110 to 115 create an empty list in slot n of the D, E, F, A, B and C
				// arrays; 116 to 121 append currentCommand to the same slots in the same order.
				case OP_NEW_LIST_110:
					listsD[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_111:
					listsE[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_112:
					listsF[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_113:
					listsA[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_114:
					listsB[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_115:
					listsC[stream.readInt()] = new Vector();
					break;
				case OP_ADD_LIST_116:
					listsD[stream.readInt()].addElement(currentCommand);
					break;
				case OP_ADD_LIST_117:
					listsE[stream.readInt()].addElement(currentCommand);
					break;
				case OP_ADD_LIST_118:
					listsF[stream.readInt()].addElement(currentCommand);
					break;
				case OP_ADD_LIST_119:
					listsA[stream.readInt()].addElement(currentCommand);
					break;
				case OP_ADD_LIST_120:
					listsB[stream.readInt()].addElement(currentCommand);
					break;
				case OP_ADD_LIST_121:
					listsC[stream.readInt()].addElement(currentCommand);
					break;
				case OP_TEXT_ADD:
					textList.addElement(RPGMIDlet.instance.database.getText(stream
							.readInt()));
					break;
				case OP_TEXT_ADD_CHAR:
					textList.addElement(RPGMIDlet.instance.database
							.getCharacter(stream.readInt()));
					break;
				// Binds the script list built by the latest 103 and 107 opcodes.
				case 9:
					currentCommand = new CommandRunner(scriptList, stream);
					break;
				case 37:
					// The list id selects the two lists, A and B, that were filled earlier.
					// Condition types 0 to 4 read two ints, 5 and 7 read one int, and 6 reads two
					// strings; an unknown type reads nothing and keeps the previous
					// currentCommand.
					int listId = stream.readInt();
					byte conditionType = stream.readByte();
					switch (conditionType) {
					case (0):
						int recordKey = stream.readInt();
						int valueAbove = stream.readInt();
						currentCommand = new ConditionalCommand(listsA[listId],
								listsB[listId], recordKey, valueAbove, conditionType);
						break;
					case (1):
						int flagMemberId = stream.readInt();
						int flagSlot = stream.readInt();
						currentCommand = new ConditionalCommand(listsA[listId],
								listsB[listId], flagMemberId, flagSlot, conditionType);
						break;
					case (2):
						int levelMemberId = stream.readInt();
						int levelAbove = stream.readInt();
						currentCommand = new ConditionalCommand(listsA[listId],
								listsB[listId], levelMemberId, levelAbove, conditionType);
						break;
					case (3):
						int statMemberId = stream.readInt();
						int statAbove = stream.readInt();
						currentCommand = new ConditionalCommand(listsA[listId],
								listsB[listId], statMemberId, statAbove,
								conditionType);
						break;
					case (4):
						int expMemberId = stream.readInt();
						int expAbove = stream.readInt();
						currentCommand = new ConditionalCommand(listsA[listId],
								listsB[listId], expMemberId, expAbove, conditionType);
						break;
					case (5):
						int goldAmount = stream.readInt();
						currentCommand = new ConditionalCommand(listsA[listId],
								listsB[listId], goldAmount, conditionType);
						break;
					case (6):
						String varName = stream.readUTF();
						String expectedValue = stream.readUTF();
						currentCommand = new ConditionalCommand(listsA[listId],
								listsB[listId], varName, expectedValue,
								conditionType);
						break;
					case (7):
						int switchIndex = stream.readInt();
						currentCommand = new ConditionalCommand(listsA[listId],
								listsB[listId], switchIndex, conditionType);
						break;
					}
					// Clearing the slots lets a later conditional reuse the same id; the lists
					// themselves stay referenced by the command.
					listsA[listId] = null;
					listsB[listId] = null;
					break;
				case 19:
					// The menu type doubles as the slot id for lists D, E and F; exactly three
					// option strings, each with a flag, follow it.
					int menuType = stream.readInt();
					int alignment = stream.readInt();
					String[] options = new String[3];
					int[] rowFlags = new int[3];
					for (int i = 0; i < 3; i++) {
						options[i] = stream.readUTF();
						rowFlags[i] = stream.readInt();
					}
					int firstStringIndex = stream.readInt();
					int cancelIndex = stream.readInt();
					currentCommand = new MenuPanel(alignment, listsD[menuType], listsE[menuType],
							listsF[menuType], options, rowFlags, firstStringIndex, cancelIndex);
					listsD[menuType] = null;
					listsE[menuType] = null;
					listsF[menuType] = null;
					break;
				case 2:
					int prompt = stream.readInt();
					// When the flag is false, only the prompt is read and the choice is built with
					// no lists; when it is true, three more flags choose which of slots A, B and C
					// to pass.
					if (stream.readBoolean()) {
						Vector listA = null;
						Vector listB = null;
						Vector listC = null;
						int choiceListId = stream.readInt();
						if (stream.readBoolean()) {
							listA = listsA[choiceListId];
						}
						if (stream.readBoolean()) {
							listB = listsB[choiceListId];
						}
						if (stream.readBoolean()) {
							listC = listsC[choiceListId];
						}
						currentCommand = new ChoiceCommand(new int[] { prompt },
								listA, listB, listC);
						// Only slots A and B are cleared here; slot C keeps its list.
						listsA[choiceListId] = null;
						listsB[choiceListId] = null;
						break;
					}
					currentCommand = new ChoiceCommand(new int[] { prompt }, null, null, null);
					break;
				case 11:
					int countA = stream.readInt();
					int countB = stream.readInt();
					currentCommand = new TextValueUpdater(countA, countB);
					break;
				case 47:
					int index = stream.readInt();
					int target = stream.readInt();
					currentCommand = new ItemRefresher(index, target);
					break;
				case 48:
					currentCommand = new CallCommand(stream);
					break;
				case 3:
					String title = stream.readUTF();
					String subtitle = stream.readUTF();
					String message = stream.readUTF();
					String hint = stream.readUTF();
					String caption = stream.readUTF();
					String footer = stream.readUTF();
					int width = stream.readInt();
					int height = stream.readInt();
					// Uses the textList gathered by 108 and 122/123 since the last text start, so
					// those opcodes must come before this one.
					currentCommand = new BattleReset(textList, title, subtitle, message, hint,
							caption, footer, width, height);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// loads a common event script from /text/ce<n>
	public static CommandExecutor loadScript(int scriptNum) {
		// All parse state is local, so loading a common event leaves the current map's fields
		// untouched. Script number 5, for example, reads the resource /text/ce5.
		BaseWidget cmd = null;
		Vector scriptList = null;
		Vector[] listsA = new Vector[10];
		Vector[] listsB = new Vector[10];
		Vector[] listsC = new Vector[10];
		Vector[] listsD = new Vector[10];
		Vector[] listsE = new Vector[10];
		Vector[] listsF = new Vector[10];
		Vector textList = null;
		// getResourceAsStream returns null for a missing file, which makes the first read below
		// throw, and then the method returns null.
		DataInputStream stream = (new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/text/ce").append(scriptNum).toString())));
		try {
			// A header of one byte and one short precedes the opcodes. There are no blocks or
			// branches here, so 106 appends commands straight to this executor.
			CommandExecutor executor = new CommandExecutor(stream.readByte(), stream.readShort());
			while (stream.available() > 0) {
				RPGMIDlet.instance.canvas.waitWhilePaused();
				byte op = stream.readByte();
				switch (op) {
				case OP_LIST_START:
					scriptList = new Vector();
					break;
				case OP_CMD_TYPE:
					byte cmdType = stream.readByte();
					switch (cmdType) {
					case 0:
						cmd = new MoveCommand(stream);
						break;
					case 1:
						cmd = new TextBox(stream);
						break;
					case 13:
						cmd = new EffectCommand(stream);
						break;
					default:
						cmd = new GenericCommand(stream, cmdType);
						break;
					}
					break;
				case OP_CMD_ADD:
					executor.commands.addElement(cmd);
					break;
				case OP_SCRIPT_ADD:
					scriptList.addElement(new Command(stream));
					break;
				case OP_TEXT_START:
					textList = new Vector();
					break;
				case OP_NEW_LIST_110:
					listsD[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_111:
					listsE[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_112:
					listsF[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_113:
					listsA[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_114:
					listsB[stream.readInt()] = new Vector();
					break;
				case OP_NEW_LIST_115:
					listsC[stream.readInt()] = new Vector();
					break;
				case OP_ADD_LIST_116:
					listsD[stream.readInt()].addElement(cmd);
					break;
				case OP_ADD_LIST_117:
					listsE[stream.readInt()].addElement(cmd);
					break;
				case OP_ADD_LIST_118:
					listsF[stream.readInt()].addElement(cmd);
					break;
				case OP_ADD_LIST_119:
					listsA[stream.readInt()].addElement(cmd);
					break;
				case OP_ADD_LIST_120:
					listsB[stream.readInt()].addElement(cmd);
					break;
				case OP_ADD_LIST_121:
					listsC[stream.readInt()].addElement(cmd);
					break;
				case OP_TEXT_ADD:
					textList.addElement(RPGMIDlet.instance.database
							.getText(stream.readInt()));
					break;
				case OP_TEXT_ADD_CHAR:
					textList.addElement(RPGMIDlet.instance.database
							.getCharacter(stream.readInt()));
					break;
				case 9:
					cmd = new CommandRunner(scriptList, stream);
					break;
				case 37:
					int listId = stream.readInt();
					byte conditionType = stream.readByte();
					switch (conditionType) {
					case (0):
						int recordKey = stream.readInt();
						int valueAbove = stream.readInt();
						cmd = new ConditionalCommand(listsA[listId], listsB[listId],
								recordKey, valueAbove, conditionType);
						break;
					case (1):
						int flagMemberId = stream.readInt();
						int flagSlot = stream.readInt();
						cmd = new ConditionalCommand(listsA[listId], listsB[listId],
								flagMemberId, flagSlot, conditionType);
						break;
					case (2):
						int levelMemberId = stream.readInt();
						int levelAbove = stream.readInt();
						cmd = new ConditionalCommand(listsA[listId], listsB[listId],
								levelMemberId, levelAbove, conditionType);
						break;
					case (3):
						int statMemberId = stream.readInt();
						int statAbove = stream.readInt();
						cmd = new ConditionalCommand(listsA[listId], listsB[listId],
								statMemberId, statAbove, conditionType);
						break;
					case (4):
						int expMemberId = stream.readInt();
						int expAbove = stream.readInt();
						cmd = new ConditionalCommand(listsA[listId], listsB[listId],
								expMemberId, expAbove, conditionType);
						break;
					case (5):
						int goldAmount = stream.readInt();
						cmd = new ConditionalCommand(listsA[listId], listsB[listId],
								goldAmount, conditionType);
						break;
					case (6):
						String varName = stream.readUTF();
						String expectedValue = stream.readUTF();
						cmd = new ConditionalCommand(listsA[listId], listsB[listId],
								varName, expectedValue, conditionType);
						break;
					case (7):
						int switchIndex = stream.readInt();
						cmd = new ConditionalCommand(listsA[listId], listsB[listId],
								switchIndex, conditionType);
						break;
					}
					break;
				case 19:
					int menuType = stream.readInt();
					int alignment = stream.readInt();
					String[] options = new String[3];
					int[] rowFlags = new int[3];
					for (int i = 0; i < 3; i++) {
						options[i] = stream.readUTF();
						rowFlags[i] = stream.readInt();
					}
					int firstStringIndex = stream.readInt();
					int cancelIndex = stream.readInt();
					// Unlike readScript, slots D, E and F are not cleared after building the menu,
					// so a later menu with the same type reuses these lists unless 110 to 112
					// recreate them.
					cmd = new MenuPanel(alignment, listsD[menuType], listsE[menuType], listsF[menuType],
							options, rowFlags, firstStringIndex, cancelIndex);
					break;
				case 2:
					int prompt = stream.readInt();
					if (stream.readBoolean()) {
						Vector listA = null;
						Vector listB = null;
						Vector listC = null;
						int choiceListId = stream.readInt();
						if (stream.readBoolean()) {
							listA = listsA[choiceListId];
						}
						if (stream.readBoolean()) {
							listB = listsB[choiceListId];
						}
						if (stream.readBoolean()) {
							listC = listsC[choiceListId];
						}
						cmd = new ChoiceCommand(new int[] { prompt }, listA, listB, listC);
						break;
					}
					cmd = new ChoiceCommand(new int[] { prompt }, null, null, null);
					break;
				case 11:
					int countA = stream.readInt();
					int countB = stream.readInt();
					cmd = new TextValueUpdater(countA, countB);
					break;
				case 47:
					int index = stream.readInt();
					int target = stream.readInt();
					cmd = new ItemRefresher(index, target);
					break;
				case 48:
					cmd = new CallCommand(stream);
					break;
				case 3:
					String title = stream.readUTF();
					String subtitle = stream.readUTF();
					String message = stream.readUTF();
					String hint = stream.readUTF();
					String caption = stream.readUTF();
					String footer = stream.readUTF();
					int width = stream.readInt();
					int height = stream.readInt();
					cmd = new BattleReset(textList, title, subtitle, message, hint,
							caption, footer, width, height);
					break;
				}
			}
			// Returned only after the stream has been read to the end; any exception returns null
			// instead, and the stream is closed in every case.
			return executor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
	}
}
