/*
 * Carries out single battle-field steps on the shared Game.instance: changing HP, MP, states and
 * stats, swapping sprites and actors, playing music, showing text and running short animations.
 * The caller sets the package fields first (targetId, selectedIndex, amount, positive, all, mode
 * and the rest), and each method then reads them. Actors are matched by stats.id, while enemies
 * are picked by their array index selectedIndex. The animation methods block the calling thread:
 * each frame they wait while the canvas is paused, repaint the background, units and effects,
 * flush the canvas and sleep. executeAction can also drive the battle loop itself by moving a unit
 * into the current turn slot until its action ends.
 */
package actor;

import app.core.Game;
import app.core.OptionsMenu;
import app.core.SoundManager;
import app.core.TitleScreen;

import current.Character;
import current.Effects;
import current.RPGMIDlet;
import current.Skill;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A single action that can be performed on the battle field.
 * Each BattleAction represents one step — move a sprite, show text,
 * deal damage, play a sound, etc.
 */
public class BattleAction {

	/**
	 * Set by executeAction to the acting unit's index in its side's array. In scope 0 it is left
	 * at actorCount when no actor's id matches.
	 */
	public int resultIndex;
	public boolean done = false;

	//---- Animation fields (used by playSpriteAnimation) ----

	/** Name of the animation sprite sheet image */
	public String animationName;
	/** Frame sequence for the animation */
	public int[] frameSequence;
	/** Total number of frames */
	public int frameCount;
	/** Width of each frame cell */
	public int cellWidth;
	/** Height of each frame cell */
	public int cellHeight;
	/** Milliseconds per frame */
	public long frameDelay = 33L;
	/** X position to display animation */
	public int originX = 0;
	/** Y position to display animation */
	public int originY = GameConfig.defaultY;
	/** Whether to show one extra frame and redraw the scene after the last one */
	public boolean loop = false;

	//---- Action type constants ----
	static final int ACTION_NONE        = 0;
	/**
	 * These values go into actionType, which executeAction copies into the unit's pendingAction.
	 * Its switch only picks targets for 0 (the stats' attack skill) and for 1 (this value, skill
	 * kindId). Any other value changes only pendingAction.
	 */
	static final int ACTION_WAIT        = 1;
	static final int ACTION_ATTACK      = 2;
	static final int ACTION_SKILL        = 3;
	static final int ACTION_ITEM        = 4;
	static final int ACTION_GUARD       = 5;
	static final int ACTION_FLEE        = 6;
	static final int ACTION_TALK        = 7;
	static final int ACTION_CAST        = 8;
	static final int ACTION_SHOW        = 9;
	static final int ACTION_HIDE        = 10;
	static final int ACTION_FADE        = 11;
	static final int ACTION_SHAKE       = 12;
	static final int ACTION_MOVE        = 13;
	static final int ACTION_SCALE       = 14;
	static final int ACTION_ROTATE      = 15;
	static final int ACTION_SOUND       = 16;
	static final int ACTION_FLASH       = 17;
	static final int ACTION_PAUSE       = 18;
	static final int ACTION_RESUME      = 19;
	static final int ACTION_SPEAK       = 20;
	static final int ACTION_INPUT       = 21;
	static final int ACTION_BACKGROUND  = 22;
	static final int ACTION_END         = 23;
	static final int ACTION_RESET       = 24;

	/**
	 * When true, executeAction runs the action at once through the battle loop and then undoes its
	 * changes. When false, it only leaves the unit's fields set for a later turn.
	 */
	public boolean swap;

	/** Which scope this action applies to: 0 = actor, 1 = enemy */
	public int scope;
	/**
	 * Target index for executeAction. A value of -1 asks for a random index in most cases.
	 */
	public int fixedIndex;
	/**
	 * Skill id used when actionType is 1.
	 */
	public int kindId;
	public byte actionType;

	/**
	 * The constructor takes Game.instance once, so every later method works on the game that
	 * existed when this action was built.
	 */
	public BattleAction(int slotIndex) {
	    this.slotIndex = slotIndex;
	    game = Game.instance;
	}

	public static void markDirty() {
		Game.instance.dirty = true;
	}

	/**
	 * Indices at or above enemyCount are ignored. This method clears the visible flag and hides
	 * the animation sprite directly, while showEnemy goes through setEnabled(true).
	 */
	public static void hideEnemy(int index) {
		if (index < Game.instance.enemyCount) {
			Game.instance.enemies[index].visible = false;
			Game.instance.enemies[index].animation.setVisible(false);
		}
	}

	public static void showEnemy(int index) {
		if (index < Game.instance.enemyCount) {
			Game.instance.enemies[index].setEnabled(true);
		}
	}

	/**
	 * Both actor helpers check the index against actorCount and switch the unit through
	 * setEnabled.
	 */
	public static void showActor(int index) {
		if (index < Game.instance.actorCount) {
			Game.instance.actors[index].setEnabled(true);
		}
	}

	public static void hideActor(int index) {
		if (index < Game.instance.actorCount) {
			Game.instance.actors[index].setEnabled(false);
		}
	}

	/**
	 * Change the HP of all actors, or a specific actor by id.
	 */
	public void changeActorHp() {
	    // The sign comes from positive, so amount 20 with positive false gives -20. Every actor
	    // whose stats.id equals targetId is changed, not only the first one. The battle is then
	    // repainted and flushed so the new values show at once.
	    int delta = positive ? amount : -1 * amount;
	    Actor[] actors = game.actors;
	    if (all) {
	        for (int i = 0; i < actors.length; i++) {
	            applyHpChange(actors[i], delta);
	            actors[i].update();
	        }
	    } else {
	        for (int i = 0; i < actors.length; i++) {
	            if (actors[i].stats.id == targetId) {
	                applyHpChange(actors[i], delta);
	                actors[i].update();
	            }
	        }
	    }
	    game.paintBattle();
	    game.canvas.flushGraphics();
	}

	/**
	 * A unit already at 0 HP is skipped, so this method never revives anyone. For example, HP 30
	 * with delta -50 gives -20. That becomes 1 when clampToMin is false, and stays -20 when it is
	 * true.
	 */
	private void applyHpChange(Actor actor, int delta) {
	    int newValue = actor.stats.getHp() + delta;
	    if (actor.stats.getHp() == 0) {
	        return;
	    }
	    // Never kill below 1 HP unless explicitly allowed
	    actor.stats.setHp(newValue > 0 ? newValue : (clampToMin ? newValue : 1));
	    actor.update();
	}

	/**
	 * Change the HP of all enemies, or a specific enemy by index.
	 */
	public void changeEnemyHp() {
	    // Enemies are chosen by array index, not by id. Unlike changeActorHp, nothing is repainted
	    // here, so the new values show on the next paint.
	    int delta = positive ? amount : -1 * amount;
	    Actor[] sprites = game.enemies;
	    if (all) {
	        for (int i = 0; i < sprites.length; i++) {
	            applyHpChange(sprites[i], delta);
	        }
	    } else {
	        for (int i = 0; i < sprites.length; i++) {
	            // The whole array is scanned for the one matching index. A selectedIndex outside
	            // the array changes nothing.
	            if (i == selectedIndex) {
	                applyHpChange(sprites[i], delta);
	            }
	        }
	    }
	}

	/**
	 * Change the MP of all actors, or a specific actor by id.
	 */
	public void changeActorMp() {
	    int delta = positive ? amount : -1 * amount;
	    Actor[] actors = game.actors;
	    if (all) {
	        for (int i = 0; i < actors.length; i++) {
	            applyMpChange(actors[i], delta);
	        }
	    } else {
	        for (int i = 0; i < actors.length; i++) {
	            if (actors[i].stats.id == targetId) {
	                applyMpChange(actors[i], delta);
	            }
	        }
	    }
	    game.paintBattle();
	    game.canvas.flushGraphics();
	}

	/**
	 * Unlike applyHpChange, this skips no unit and applies no floor of 1. The raw sum is stored
	 * first and clampValues runs afterwards.
	 */
	private void applyMpChange(Actor actor, int delta) {
	    int newMp = actor.stats.getMp() + delta;
	    actor.stats.setMp(newMp);
	    actor.clampValues();
	}

	/**
	 * Change the MP of all enemies, or a specific enemy.
	 */
	public void changeEnemyMp() {
	    // Uses the same index selection as changeEnemyHp and does no repaint.
	    int delta = positive ? amount : -1 * amount;
	    Actor[] sprites = game.enemies;
	    if (all) {
	        for (int i = 0; i < sprites.length; i++) {
	            applyMpChange(sprites[i], delta);
	        }
	    } else {
	        for (int i = 0; i < sprites.length; i++) {
	            if (i == selectedIndex) {
	                applyMpChange(sprites[i], delta);
	            }
	        }
	    }
	}

	/**
	 * Add or remove a state on all actors, or a specific actor by id.
	 */
	public void changeActorStates() {
	    // ownId is the state id. When positive is true it goes in the third argument and the first
	    // is null; otherwise it is the other way round. Each array is paired with a one-element
	    // byte array holding 100.
	    Actor[] actors = game.actors;
	    if (all) {
	        for (int i = 0; i < actors.length; i++) {
	            Effects.changeStates(actors[i],
	                !positive ? new int[]{ ownId } : null, new byte[]{ 100 },
	                positive  ? new int[]{ ownId } : null, new byte[]{ 100 });
	        }
	    } else {
	        for (int i = 0; i < actors.length; i++) {
	            if (actors[i].stats.id == targetId) {
	                Effects.changeStates(actors[i],
	                    !positive ? new int[]{ ownId } : null, new byte[]{ 100 },
	                    positive  ? new int[]{ ownId } : null, new byte[]{ 100 });
	            }
	        }
	    }
	}

	/**
	 * Add or remove a state on all enemies, or a specific enemy.
	 */
	public void changeEnemyStates() {
	    // Same argument layout as changeActorStates, with the enemy chosen by selectedIndex.
	    Actor[] sprites = game.enemies;
	    if (all) {
	        for (int i = 0; i < sprites.length; i++) {
	            Effects.changeStates(sprites[i],
	                !positive ? new int[]{ ownId } : null, new byte[]{ 100 },
	                positive  ? new int[]{ ownId } : null, new byte[]{ 100 });
	        }
	    } else {
	        for (int i = 0; i < sprites.length; i++) {
	            if (i == selectedIndex) {
	                Effects.changeStates(sprites[i],
	                    !positive ? new int[]{ ownId } : null, new byte[]{ 100 },
	                    positive  ? new int[]{ ownId } : null, new byte[]{ 100 });
	            }
	        }
	    }
	}

	/**
	 * Reset all actors: clear items, restore HP and MP.
	 */
	public void resetActors() {
	    // Each chosen actor loses every element of its items vector and gets HP and MP set to its
	    // computed maxima before update().
	    Actor[] actors = game.actors;
	    if (all) {
	        for (int i = 0; i < actors.length; i++) {
	            actors[i].getItems().removeAllElements();
	            actors[i].stats.setHp(actors[i].computeMaxHp());
	            actors[i].stats.setMp(actors[i].computeMaxMp());
	            actors[i].update();
	        }
	    } else {
	        for (int i = 0; i < actors.length; i++) {
	            if (actors[i].stats.id == targetId) {
	                actors[i].getItems().removeAllElements();
	                actors[i].stats.setHp(actors[i].computeMaxHp());
	                actors[i].stats.setMp(actors[i].computeMaxMp());
	                actors[i].update();
	            }
	        }
	    }
	}

	/**
	 * Reset all enemies: clear items, restore HP and MP.
	 */
	public void resetEnemies() {
	    // Besides clearing items and refilling HP and MP, this makes each enemy's animation
	    // visible again, so a hidden enemy reappears.
	    Actor[] sprites = game.enemies;
	    if (all) {
	        for (int i = 0; i < sprites.length; i++) {
	            sprites[i].getItems().removeAllElements();
	            sprites[i].stats.setHp(sprites[i].computeMaxHp());
	            sprites[i].stats.setMp(sprites[i].computeMaxMp());
	            sprites[i].animation.setVisible(true);
	            sprites[i].update();
	        }
	    } else {
	        for (int i = 0; i < sprites.length; i++) {
	            if (i == selectedIndex) {
	                sprites[i].getItems().removeAllElements();
	                sprites[i].stats.setHp(sprites[i].computeMaxHp());
	                sprites[i].stats.setMp(sprites[i].computeMaxMp());
	                sprites[i].animation.setVisible(true);
	                sprites[i].update();
	            }
	        }
	    }
	}

	/**
	 * Works on the party members held by RPGMIDlet, not on the battle actors. Only the first
	 * member with a matching id is refilled, with 0 passed to computeMaxHp.
	 */
	public static void restoreActor(int id) {
	    Vector characters = RPGMIDlet.instance.party.members;
	    for (int i = 0; i < characters.size(); i++) {
	        Character character = (Character) characters.elementAt(i);
	        if (character.id == id) {
	            character.setHp(character.computeMaxHp(0));
	            character.setMp(character.computeMaxMp());
	            return;
	        }
	    }
	}

	/**
	 * Update the tag (status tag) of an actor.
	 */
	public void updateTag() {
	    // With positive set, tag is appended only if no equal string is already present, so the
	    // list keeps no duplicates. Otherwise the first equal entry is removed and any later
	    // copies stay.
	    Vector tags = null;
	    Character character =
	        RPGMIDlet.instance.party.findCharacter(0, targetId);
	    if (character == null) {
	        return;
	    }
	    tags = character.getNames();
	    if (positive) {
	        for (int i = 0; i < tags.size(); i++) {
	            if (((String) tags.elementAt(i)).equals(tag)) {
	                return;
	            }
	        }
	        character.getNames().addElement(tag);
	    } else {
	        for (int i = 0; i < tags.size(); i++) {
	            if (((String) tags.elementAt(i)).equals(tag)) {
	                tags.removeElementAt(i);
	                return;
	            }
	        }
	    }
	}

	/**
	 * Runs ten frames 100 ms apart. Frames 1 to 5 lower the tint's alpha by 50 each, frame 5 swaps
	 * in the stats for spriteId, and frames 6 to 10 raise the alpha again. Starting from alpha
	 * 255, frames 1 to 5 give 205, 155, 105, 55 and 5, and frames 6 to 10 give 55 up to 255. The
	 * whole run takes about a second.
	 */
	public void playTransformAnimation() {
	    boolean stop = false;
	    int frame = 0;
	    int alpha = 0xFF000000;
	    game.enemies[selectedIndex].animation.setUseBuffer(true);
	    while (!stop) {
	        RPGMIDlet.instance.canvas.waitWhilePaused();
	        redrawScene();
	        game.canvas.flushGraphics();
	        frame++;
	        if (frame <= 5) {
	            // The top byte of the current tint is shifted down, changed by 50 and shifted
	            // back, then ORed with 0x00FFFFFF. The colour part therefore stays white and only
	            // the alpha changes.
	            alpha = (((game.enemies[selectedIndex].animation.tint >>> 24) - 50) << 24)
	                    | 0x00FFFFFF;
	            game.enemies[selectedIndex].animation.setTint(alpha);
	        } else {
	            alpha = (((game.enemies[selectedIndex].animation.tint >>> 24) + 50) << 24)
	                    | 0x00FFFFFF;
	            game.enemies[selectedIndex].animation.setTint(alpha);
	        }
	        // The value from getY plus the old height is kept fixed across the swap, so
	        // the new sprite shares the old sprite's bottom edge. For example, 100 + 48 = 148;
	        // with a new sprite 64 tall the new value is 84.
	        if (frame == 5) {
	            int y = game.enemies[selectedIndex].getY()
	                    + game.enemies[selectedIndex].animation.getHeight();
	            // The unit keeps its slot and position, but its stats are rebuilt from spriteId
	            // through Game.createEnemyStats.
	            game.enemies[selectedIndex].stats =
	                Game.createEnemyStats(
	                spriteId, game.enemies[selectedIndex]);
	            // The old sprite and standFrames are cleared before update() runs on the new stats.
	            game.enemies[selectedIndex].animation = null;
	            game.enemies[selectedIndex].standFrames = null;
	            game.enemies[selectedIndex].update();
	            int x = game.enemies[selectedIndex].getX();
	            // update() has run on the new stats by this point, so the height read here is the
	            // new sprite's height.
	            y -= game.enemies[selectedIndex].animation.getHeight();
	            game.enemies[selectedIndex].setY(y);
	            game.enemies[selectedIndex].animation.setPosition(x, y);
	            // The new sprite does not have the buffered tint mode, so buffering and the
	            // frame-5 alpha are applied again to keep the fade continuous.
	            game.enemies[selectedIndex].animation.setUseBuffer(true);
	            game.enemies[selectedIndex].animation.setTint(alpha);
	        } else if (frame == 10) {
	            // On the last frame, buffering is turned off and the tint is set back to 0xFFFFFF
	            // before the final redraw.
	            game.enemies[selectedIndex].animation.setUseBuffer(false);
	            game.enemies[selectedIndex].animation.setTint(0xFFFFFF);
	            redrawScene();
	            stop = true;
	        }
	        try {
	            Thread.sleep(100L);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }
	}

	/**
	 * Acts only on a valid index whose sprite is currently hidden. It refills HP to the maximum,
	 * shows the sprite, then reveals it from the top in strips two pixels taller each step. With h
	 * = 48, half is 24 and the flushed heights run 0, 2 and on up to 46.
	 */
	public void reviveEnemy() {
	    Graphics g = game.graphics;
	    if (selectedIndex >= game.enemyCount
	            || game.enemies[selectedIndex].animation.isVisible()) {
	        return;
	    }
	    game.enemies[selectedIndex].stats.setHp(
	        game.
	        enemies[selectedIndex].stats.getMaxHp());
	    game.enemies[selectedIndex].update();
	    game.enemies[selectedIndex].animation.setVisible(true);
	    int w = game.enemies[selectedIndex].animation.getWidth();
	    int h = game.enemies[selectedIndex].animation.getHeight();
	    int sx = game.enemies[selectedIndex].animation.getLeft();
	    int sy = game.enemies[selectedIndex].animation.getTop();
	    int half = h / 2;
	    // The whole buffer is flushed once before the strip-by-strip reveal begins.
	    game.canvas.flushGraphics();
	    for (int i = 0; i < half; i++) {
	        long startTime = System.currentTimeMillis();
	        game.enemies[selectedIndex].animation.draw(g);
	        game.canvas.flushGraphics(sx, sy,
	                w, i * 2);
	        long endTime = System.currentTimeMillis();
	        try {
	            // Each step sleeps at least 33 ms. When drawing took longer, it sleeps that
	            // elapsed time again, so 50 ms of work gives a 50 ms sleep.
	            Thread.sleep(endTime - startTime > 33L ? endTime
	                    - startTime : 33L);
	        } catch (InterruptedException e) {
	            System.err.println("anime sperit err!!");
	            e.printStackTrace();
	        }
	    }
	}

	/**
	 * Request the game to redraw the battle field.
	 */
	public void requestRedraw() {
	    // The flag is set before refresh() so the refresh treats this as a requested redraw.
	    game.redrawRequested = true;
	    game.refresh();
	}

	/**
	 * Play a MIDI background music file.
	 * Supports stopping current BGM and optional fade in/out.
	 */
	public void playMusic() {
	    // When sound is off, nothing happens and the current music keeps whatever state it has.
	    // Otherwise a started player is optionally faded out, then stopped and closed. The method
	    // returns there if muted; if not, it loads soundFile as looping MIDI and fades it in or
	    // sets the volume directly.
	    if (!OptionsMenu.soundOn) {
	        return;
	    }
	    int targetVolume = OptionsMenu.getVolume();
	    VolumeControl vc = null;
	    if (SoundManager.musicPlayer.getState() == Player.STARTED) {
	        if (fadeOut) {
	            vc = (VolumeControl) SoundManager.musicPlayer
	                    .getControl("VolumeControl");
	            int vol = OptionsMenu.getVolume();
	            int count = 0;
	            // Fade-out uses at most 10 steps of -10 with 300 ms between them, so at most about
	            // 3 s. The level is read back after each set, so the next step starts from the
	            // level the device actually uses.
	            while (count < 10 && vol > 0) {
	                vol -= 10;
	                vc.setLevel(vol);
	                vol = vc.getLevel();
	                count++;
	                try {
	                    Thread.sleep(300L);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        try {
	            SoundManager.musicPlayer.stop();
	            SoundManager.musicPlayer.close();
	        } catch (MediaException e) {
	            e.printStackTrace();
	        }
	    }
	    if (muted) {
	        return;
	    }
	    try {
	        // The path is absolute, so the file is looked up from the resource root under /sound/.
	        InputStream sound = Runtime.getRuntime().getClass()
	                .getResourceAsStream("/sound/" + soundFile);
	        SoundManager.musicPlayer = Manager.createPlayer(sound,
	                "audio/midi");
	        SoundManager.musicPlayer.prefetch();
	        // A loop count of -1 repeats the music until it is stopped. The volume is set to 0
	        // before start() so the fade-in begins from silence.
	        SoundManager.musicPlayer.setLoopCount(-1);
	        vc = (VolumeControl) SoundManager.musicPlayer
	                .getControl("VolumeControl");
	        vc.setLevel(0);
	        SoundManager.musicPlayer.start();
	    } catch (Exception e) {
	        System.err.println("load music No." + soundFile + "fail");
	        e.printStackTrace();
	    }
	    if (fadeIn) {
	        int vol = 0;
	        int count = 0;
	        // The volume rises by 10 per 300 ms step, for at most 10 steps. With target 55 the
	        // levels run 10, 20, 30, 40, 50 and 60, stopping once the read-back level reaches the
	        // target.
	        while (count < 10 && vol < targetVolume) {
	            vol += 10;
	            vc.setLevel(vol);
	            vol = vc.getLevel();
	            count++;
	            try {
	                Thread.sleep(300L);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }
	    } else {
	        vc.setLevel(targetVolume);
	    }
	}

	/**
	 * Replace the background layer image.
	 */
	public void replaceLayerImage() {
	    // The old layer's position is saved first so the replacement sprite appears at the same
	    // place. The image is loaded with a frame size of 0 by 0, then redrawn and flushed.
	    int currentX = game.background.getX();
	    int currentY = game.background.getY();
	    game.background = null;
	    game.background = Game.loadSprite(
	        game.background, "", imagePath, 0, 0);
	    game.background.setPosition(currentX, currentY);
	    redrawScene();
	    game.canvas.flushGraphics();
	}

	/**
	 * Modify an actor's permanent stat (max HP, attack, defense, etc.).
	 */
	public void applyStatToActor() {
	    // Only the first party member with a matching id is changed. mode picks the stat: 0 to 1
	    // clamp to [1, MAX_STAT], 2 to 7 clamp to [1, MAX_BYTE], and any other mode changes
	    // nothing. For example, strength 250 plus 10 becomes 255, and strength 250 minus 300
	    // becomes 1.
	    Character character = null;
	    Vector characters = RPGMIDlet.instance.party.members;
	    for (int i = 0; i < characters.size(); i++) {
	        Character candidate = (Character) characters.elementAt(i);
	        if (candidate.id == targetId) {
	            character = candidate;
	            break;
	        }
	    }
	    if (character == null) {
	        return;
	    }
	    int delta = positive ? amount : -1 * amount;
	    switch (mode) {
	        case 0:
	            character.setMaxHp(
	                    Math.min(Math.max(delta + character.getMaxHp(), 1),
	                    MAX_STAT));
	            break;
	        case 1:
	            delta += character.getMaxMp();
	            character.setMaxMp(Math.min(Math.max(delta, 1),
	                    MAX_STAT));
	            break;
	        case 2:
	            delta += character.getStrength();
	            character.setStrength(Math.min(Math.max(delta, 1),
	                    MAX_BYTE));
	            break;
	        case 3:
	            delta += character.getConstitution();
	            character.setConstitution(Math.min(Math.max(delta, 1),
	                    MAX_BYTE));
	            break;
	        case 4:
	            delta += character.getAgility();
	            character.setAgility(Math.min(Math.max(delta, 1),
	                    MAX_BYTE));
	            break;
	        case 5:
	            character.setWisdom(
	                    Math.min(Math.max(delta + character.getWisdom(), 1),
	                    MAX_BYTE));
	            break;
	        case 6:
	            character.setLuck(Math.min(Math.max(delta + character.getLuck(), 1),
	                    MAX_BYTE));
	            break;
	        case 7:
	            character.setDexterity(Math.min(Math.max(delta + character.getDexterity(), 1),
	                    MAX_BYTE));
	            break;
	        default:
	            break;
	    }
	}

	/**
	 * Replace a specific item slot of the actor with a new item.
	 */
	public void useItem() {
	    // The actor is matched by stats.id across battle actors, and the last match wins. If the
	    // slot holds a nonzero item, that item goes back to game.inventory with count STEP before
	    // the slot is overwritten with value. A value of 0 leaves the slot empty, and slot must
	    // lie inside the array from getItems.
	    Character character = null;
	    Actor[] actors = game.actors;
	    for (int i = 0; i < actors.length; i++) {
	        if (actors[i].stats.id == targetId) {
	            character = actors[i].stats;
	        }
	    }
	    if (character == null) {
	        return;
	    }
	    int[] items = character.getItems();
	    if (items[slot] != 0) {
	        game.inventory.add(items[slot],
	                STEP);
	    }
	    character.setItem(slot, value);
	}

	/**
	 * Display word-wrapped text in a dialogue box over the battle scene.
	 */
	public void showText() {
	    // Splits text into chunks of dialogColumns - 2 characters and shows each chunk as one
	    // page. The chunk count is the length divided by the chunk size, rounded up, with a
	    // minimum of 1. For example, 25 characters at 10 per line give chunks 0-10, 10-20 and
	    // 20-25. Empty text gives one empty page.
	    int charsPerLine = game.dialogColumns - 2;
	    int lineCount = text.length() / charsPerLine;
	    if (text.length() % charsPerLine != 0 || lineCount == 0) {
	        lineCount++;
	    }
	    Vector lines = new Vector();
	    for (int i = 0; i < lineCount; i++) {
	        int lineStart = i * charsPerLine;
	        if (i == lineCount - 1) {
	            lines.addElement(text.substring(lineStart,
	                    text.length()));
	        } else {
	            lines.addElement(text.substring(lineStart,
	                    lineStart + charsPerLine));
	        }
	    }
	    showTextPages(lines);
	}

	/**
	 * Render multi-page dialogue text until the player presses OK/Cancel.
	 */
	private void showTextPages(Vector lines) {
	    // Loops at about 33 ms per frame, repainting the scene, the dialog box, the current page
	    // and a wait icon. If the icon fails to load, the error is printed and waitIcon stays
	    // null.
	    boolean pageComplete = false;
	    int pageIndex = 0;
	    int textX = GameConfig.layout[4];
	    int textY = GameConfig.layout[5];
	    int arrowX = GameConfig.layout[6];
	    int arrowY = GameConfig.layout[7];
	    int blinkCounter = 0;
	    Image waitIcon = null;
	    try {
	        waitIcon = Image.createImage("/images/system/speak_wait.png");
	    } catch (Exception e) {
	        System.err.println("err!!");
	        e.printStackTrace();
	    }
	    long lastKeyTime = System.currentTimeMillis();
	    while (!pageComplete) {
	        RPGMIDlet.instance.canvas.waitWhilePaused();
	        game.paintBackground(game.graphics);
	        game.paintUnits();
	        game.paintEffects();
	        game.paintDialog(game.graphics, game.dialogBox);
	        game.graphics.setColor(0xFFFFFF);
	        game.dialogText = (String) lines.elementAt(pageIndex);
	        game.graphics.drawString(game.dialogText, textX,
	                textY, Graphics.TOP | Graphics.LEFT);
	        game.graphics.drawImage(waitIcon, arrowX, arrowY,
	                Graphics.TOP | Graphics.HCENTER);
	        game.canvas.flushGraphics();
	        // Fire or the left soft key advances the page. Presses within 500 ms of the last
	        // accepted one are ignored, so one held key does not skip several pages.
	        if (game.canvas.getKeyStates() == GameCanvas.FIRE_PRESSED
	                || game.canvas.getKeyStates() == TitleScreen.KEY_LEFT_SOFT) {
	            // Both key tests use ==, so a press counts only when no other key bit is set at
	            // the same moment.
	            long currentTime = System.currentTimeMillis();
	            if (currentTime - lastKeyTime > 500L) {
	                pageIndex++;
	                // Once pageIndex reaches the page count, the loop ends and the page drawn in
	                // this frame is the last one shown.
	                if (pageIndex == lines.size()) {
	                    pageComplete = true;
	                }
	                lastKeyTime = currentTime;
	            }
	        }
	        // The arrow sits 2 pixels lower while the counter is 11 to 20, and goes back up when
	        // the counter resets at 21. This gives a bob of about 0.7 s at 33 ms per frame.
	        blinkCounter++;
	        if (blinkCounter > 10) {
	            arrowY = GameConfig.layout[7] + 2;
	        }
	        if (blinkCounter > 20) {
	            blinkCounter = 0;
	            arrowY = GameConfig.layout[7];
	        }
	        try {
	            Thread.sleep(33L);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }
	}

	/**
	 * Play an animation sprite sheet on the battle field.
	 * The whole scene is redrawn every frame.
	 */
	public void playSpriteAnimation() {
	    // Loads the sheet with cells of cellWidth by cellHeight. frameSequence is optional;
	    // without it, the sprite's default frame order is used.
	    Sprite anime =
	        Game.loadSprite(
	        null, "", animationName, cellWidth, cellHeight);
	    if (frameSequence != null) {
	        anime.setFrameSequence(frameSequence);
	    }
	    anime.setPosition(originX, originY);
	    boolean stop = false;
	    Graphics g = game.graphics;
	    int current = 0;
	    // With loop set, current starts one lower so one extra frame is shown, and the scene is
	    // then redrawn without the animation.
	    if (loop) {
	        current--;
	    }
	    redrawScene();
	    while (!stop) {
	        RPGMIDlet.instance.canvas.waitWhilePaused();
	        redrawScene();
	        anime.paint(g);
	        current++;
	        anime.nextFrame();
	        // The stop test comes after paint and nextFrame, so exactly frameCount frames are
	        // drawn, one more with loop. A frameCount below 1 (below 0 with loop) is never
	        // equalled by current, which counts up.
	        if (current == frameCount) {
	            if (loop) {
	                redrawScene();
	            }
	            stop = true;
	        }
	        game.canvas.flushGraphics();
	        try {
	            Thread.sleep(frameDelay);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }
	}

	/**
	 * Moves the background sideways by shakeDistance, one direction per step, filling its old area
	 * black first so exposed edges show black. With shakeCount 5, the offsets run +5, -5, +5, -5,
	 * +5. On the last step the layer is put back at its saved position, so an odd count does not
	 * leave it shifted.
	 */
	public void shakeLayer() {
	    int current = 0;
	    boolean stop = false;
	    int layerX = game.background.getX();
	    int layerY = game.background.getY();
	    int layerW = game.background.getWidth();
	    int layerH = game.background.getHeight();
	    while (!stop) {
	        RPGMIDlet.instance.canvas.waitWhilePaused();
	        game.graphics.setColor(0);
	        game.graphics.fillRect(layerX, layerY, layerW, layerH);
	        shakeStep(current);
	        current++;
	        if (current == shakeCount) {
	            game.background.setPosition(layerX, layerY);
	            stop = true;
	        }
	        redrawScene();
	        game.paintHud();
	        game.canvas.flushGraphics();
	        try {
	            Thread.sleep(shakeDelay);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }
	}

	/**
	 * Even phases move right and odd phases move left, so each pair of steps cancels out.
	 */
	private void shakeStep(int phase) {
	    if (phase % 2 == 0) {
	        game.background.move(shakeDistance, 0);
	    } else {
	        game.background.move(-shakeDistance, 0);
	    }
	}

	/**
	 * Replace an actor in the party with a different character.
	 */
	public void replaceActor() {
	    // Only the first actor whose id matches is replaced. Both stats and animation are cleared
	    // before update() runs on the replacement from the party, as in playTransformAnimation.
	    int index = 0;
	    boolean found = false;
	    for (int i = 0; i < game.actors.length; i++) {
	        if (game.actors[i].stats.id == targetId) {
	            index = i;
	            found = true;
	            break;
	        }
	    }
	    if (!found) {
	        return;
	    }
	    // The actor slot keeps its index but takes the replacement's stats. pendingAction is
	    // set to 5 before update().
	    game.actors[index].stats = null;
	    game.actors[index].animation = null;
	    game.actors[index].stats = RPGMIDlet.instance.party.findCharacter(0, replacementId);
	    game.actors[index].pendingAction = Actor.STATE_EXHAUSTED;
	    game.actors[index].update();
	}

	/**
	 * Make an actor or enemy perform a battle action against a chosen
	 * or random target, optionally running it at once.
	 */
	public void executeAction() {
	    Actor unit = null;
	    // In scope 0 the actor is found by stats.id, and the last match wins. If there is no
	    // match, resultIndex stays at actorCount and no actor acts.
	    if (scope == 0) {
	        resultIndex = game.actorCount;
	        for (int i = 0; i < game.actorCount; i++) {
	            if (game.actors[i].stats.id == targetId) {
	                resultIndex = i;
	            }
	        }
	        if (resultIndex < game.actorCount) {
	            unit = game.actors[resultIndex];
	        }
	    } else if (scope == 1) {
	        resultIndex = selectedIndex;
	        if (resultIndex < game.enemyCount) {
	            unit = game.enemies[resultIndex];
	        }
	    }
	    if (unit == null) {
	        return;
	    }
	    // The unit's previous action, skill and target are saved here. They are put back only on
	    // the swapped path, after the action has run.
	    byte tmpAction = unit.pendingAction;
	    int tmpSkillId = unit.skillId;
	    int tmpTargetIndex = unit.targetIndex;
	    unit.pendingAction = actionType;
	    switch (actionType) {
	        case ACTION_NONE:
	            unit.skillId = unit.stats.getAttackSkill();
	            if (scope == 0) {
	                if (fixedIndex == -1) {
	                    // The unsigned shift gives a value from 0 to 65535, and the remainder then
	                    // picks an index. For example, nextInt() = -1 gives 65535, and 65535 % 3 =
	                    // 0. In scope 0 the random target is an enemy; in scope 1 it is an actor.
	                    unit.targetIndex = (GameConfig.random.nextInt() >>> 16)
	                            % game.enemyCount;
	                } else {
	                    unit.targetIndex = fixedIndex;
	                }
	            } else if (scope == 1) {
	                if (fixedIndex == -1) {
	                    unit.targetIndex = (GameConfig.random.nextInt() >>> 16)
	                            % game.actorCount;
	                } else {
	                    unit.targetIndex = fixedIndex;
	                }
	            }
	            break;
	        case 1:
	            unit.skillId = kindId;
	            // The skill's target value decides the index. 1 and 3 pick a random actor, 5 picks
	            // a random enemy, 8 uses the unit's own index resultIndex, and 7 and any other
	            // value take fixedIndex even when it is -1.
	            Skill skill = new Skill(kindId);
	            if (skill.target == 1
	                || skill.target == 3) {
	                if (fixedIndex == -1) {
	                    unit.targetIndex = (GameConfig.random.nextInt() >>> 16)
	                            % game.actorCount;
	                } else {
	                    unit.targetIndex = fixedIndex;
	                }
	            } else if (skill.target == 7) {
	                unit.targetIndex = fixedIndex;
	            } else if (skill.target == 5) {
	                if (fixedIndex == -1) {
	                    unit.targetIndex = (GameConfig.random.nextInt() >>> 16)
	                            % game.enemyCount;
	                } else {
	                    unit.targetIndex = fixedIndex;
	                }
	            } else if (skill.target == 8) {
	                unit.targetIndex = resultIndex;
	            } else {
	                unit.targetIndex = fixedIndex;
	            }
	            break;
	        default:
	            break;
	    }
	    if (swap) {
	        int[][] turnOrder = Game.instance.turnOrder;
	        int turnIndex = Game.instance.turnIndex;
	        int targetIdx = 0;
	        boolean swapped = false;
	        // The subject's entry is found by the pair (getSide(), resultIndex) and swapped
	        // into turnIndex, so it acts next. If no entry matches, nothing is run and the changed
	        // fields stay as set.
	        for (int i = 0; i < turnOrder.length; i++) {
	            if (turnOrder[i][0] == unit.getSide()
	                    && turnOrder[i][1] == resultIndex) {
	                targetIdx = i;
	                int[] tmp = turnOrder[targetIdx];
	                turnOrder[targetIdx] = turnOrder[turnIndex];
	                turnOrder[turnIndex] = tmp;
	                swapped = true;
	                break;
	            }
	        }
	        if (swapped) {
	            // Setting actionState to 0 starts the unit's action. The loop updates and paints
	            // every 33 ms until actionState reaches 3 or battleState becomes 3 or 4.
	            game.actionState = 0;
	            boolean exit = false;
	            while (!exit) {
	                RPGMIDlet.instance.canvas.waitWhilePaused();
	                game.updateBattle();
	                game.paintBattle();
	                game.canvas.flushGraphics();
	                if (game.actionState == 3) {
	                    game.actionState = 4;
	                    exit = true;
	                }
	                if (game.battleState == 3 || game.battleState == 4) {
	                    exit = true;
	                }
	                try {
	                    Thread.sleep(33L);
	                } catch (InterruptedException e) {
	                    System.err.println("direct run err!");
	                    e.printStackTrace();
	                }
	            }
	            // actionState ends at 4 on either exit path. The swap is then reversed and the
	            // unit's saved fields are restored, so the regular turn order goes on unchanged.
	            game.actionState = 4;
	            int[] saved = turnOrder[turnIndex];
	            turnOrder[turnIndex] = turnOrder[targetIdx];
	            turnOrder[targetIdx] = saved;
	            unit.pendingAction = tmpAction;
	            unit.skillId = tmpSkillId;
	            unit.targetIndex = tmpTargetIndex;
	        }
	        return;
	    }
	}

	/**
	 * Apply a stat modification to the currently selected enemy.
	 */
	public void applyStatToCurrent() {
	    // Works on the enemy at selectedIndex. Max HP clamps to [1, 99999], max MP, exp and star
	    // points to [1, 9999], and modes 2 to 7 to [1, MAX_BYTE]. Every result is floored at 1,
	    // exp included.
	    Character character =
	            game.enemies[selectedIndex].stats;
	    if (character == null) {
	        return;
	    }
	    int delta = positive ? amount : -1 * amount;
	    switch (mode) {
	        case 0:
	            character.setMaxHp(
	                    Math.min(Math.max(delta + character.getMaxHp(), 1),
	                    99999));
	            break;
	        case 1:
	            delta += character.getMaxMp();
	            character.setMaxMp(Math.min(Math.max(delta, 1),
	                    9999));
	            break;
	        case 2:
	            delta += character.getStrength();
	            character.setStrength(Math.min(Math.max(delta, 1),
	                    MAX_BYTE));
	            break;
	        case 3:
	            delta += character.getConstitution();
	            character.setConstitution(Math.min(Math.max(delta, 1),
	                    MAX_BYTE));
	            break;
	        case 4:
	            delta += character.getAgility();
	            character.setAgility(Math.min(Math.max(delta, 1),
	                    MAX_BYTE));
	            break;
	        case 5:
	            character.setWisdom(
	                    Math.min(Math.max(delta + character.getWisdom(), 1),
	                    MAX_BYTE));
	            break;
	        case 6:
	            character.setLuck(Math.min(Math.max(delta + character.getLuck(), 1),
	                    MAX_BYTE));
	            break;
	        case 7:
	            character.setDexterity(Math.min(Math.max(delta + character.getDexterity(), 1),
	                    MAX_BYTE));
	            break;
	        case 8:
	            character.setExp(Math.min(Math.max(delta + character.getExp(), 1),
	                    9999));
	            break;
	        case 9:
	            character.setStarPoints(Math.min(Math.max(delta + character.getStarPoints(), 1),
	                    9999));
	            break;
	        default:
	            break;
	    }
	}

	/**
	 * Enable skip mode.
	 */
	public void enableSkipMode() {
	    game.skipMode = true;
	}

	/**
	 * Disable skip mode.
	 */
	public void disableSkipMode() {
	    game.skipMode = false;
	}

	/**
	 * Paints background, units and effects in that order without flushing; callers flush when the
	 * frame is ready.
	 */
	private void redrawScene() {
	    game.paintBackground(game.graphics);
	    game.paintUnits();
	    game.paintEffects();
	}

	public void setPaused(boolean paused) {
	    this.paused = paused;
	}

	public boolean isPaused() {
	    return paused;
	}

	public long durationMs = 1200L;
	/**
	 * By default a shake is 5 steps of 5 pixels, 33 ms apart, about 165 ms in all.
	 */
	public int shakeDistance = 5;
	public long shakeDelay = 33L;
	public int shakeCount = 5;
	public int lastValue;
	/**
	 * Selects the stat changed by applyStatToActor and applyStatToCurrent.
	 */
	byte mode = 0;
	public int value;
	/**
	 * useItem writes value into this index of the actor's item array.
	 */
	public int slot;

	public static final byte TARGET_SELF  = 0;
	public static final byte TARGET_ALLY  = 1;
	public static final byte TARGET_ENEMY = 2;
	public static final byte TARGET_PARTY = 3;
	public static final byte TARGET_FIRST = 4;
	public static final byte TARGET_LAST  = 5;
	public static final byte TARGET_RANDOM = 6;
	public static final byte TARGET_GROUP  = 7;
	public static final byte TARGET_ALL    = 8;
	public static final byte TARGET_COUNT  = 9;

	/**
	 * MAX_STAT caps an actor's max HP and max MP in applyStatToActor, and MAX_BYTE caps the other
	 * stats.
	 */
	public static final int MAX_STAT  = 9999;
	public static final int MAX_DAMAGE  = 9999;
	public static final int MAX_BYTE  = 255;
	/**
	 * Count of an item returned to the inventory when useItem overwrites its slot.
	 */
	public static final int STEP  = 1;

	public static final byte KIND_NONE   = 0;
	public static final byte KIND_ATTACK = 1;
	public static final byte KIND_HEAL   = 2;
	public static final byte KIND_BUFF   = 3;
	public static final byte KIND_DEBUFF = 4;
	public static final byte KIND_SUMMON = 5;

	int slotIndex;
	Game game;
	/**
	 * When true, applyHpChange lets HP fall to zero or below; when false, a lethal change leaves
	 * the unit at 1 HP.
	 */
	boolean clampToMin = false; 

	/**
	 * State id added or removed by the state-change methods.
	 */
	int ownId;

	/**
	 * Matched against stats.id for battle actors, and against the party character id in
	 * restoreActor, updateTag, applyStatToActor and executeAction.
	 */
	int targetId;
	int amount = 0;
	/**
	 * The defaults make an action apply to a whole side with a positive change unless the caller
	 * sets otherwise.
	 */
	boolean all = true;
	boolean positive = true;

	/**
	 * Enemy array index used by the enemy methods and by executeAction in scope 1.
	 */
	int selectedIndex;
	int replacementId;

	String imagePath;

	String soundFile;
	/**
	 * muted makes playMusic stop the current music without starting new music. fadeOut and fadeIn
	 * choose gradual volume changes over direct ones.
	 */
	boolean muted;
	boolean fadeOut;
	boolean fadeIn;

	/**
	 * Passed to Game.createEnemyStats when playTransformAnimation swaps the enemy.
	 */
	int spriteId;

	String tag;

	int repeatCount;
	/**
	 * Text split into pages by showText; it must not be null.
	 */
	String text;

	/**
	 * Starts as true and is read only through isPaused.
	 */
	private boolean paused = true;

	boolean enabled = true;

}
