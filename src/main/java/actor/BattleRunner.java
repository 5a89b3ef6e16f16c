package actor;

import app.animation.Animation;
import app.core.Game;
import app.sprite.AnimSprite;

import current.Effects;
import current.Skill;

import javax.microedition.lcdui.Graphics;

/**
 * A unit's turn and its drawing, where the unit's action fields are visible: a unit acts as its
 * pendingAction says (0 its attack skill on the unit in targetIndex, 1 the skill in skillId on the
 * unit in targetIndex) once, and otherwise uses its attack skill on a random living opponent. In
 * skip mode the skills' animations are not played.
 */
public class BattleRunner {

    public static void act(Actor unit, Game game) {
        boolean party = unit.getSide() == 0;
        Actor[] foes = party ? game.enemies : game.actors;
        Skill skill;
        Actor target;
        if (unit.pendingAction == 0 || unit.pendingAction == 1) {
            skill = new Skill(unit.skillId);
            Actor[] side = foes;
            if (unit.pendingAction == 1 && skill.target != 7) {
                // && binds tighter than ||: the enemies for target 5, or for target 8 when an
                // enemy acts; otherwise the party. Target 7 keeps the opponents.
                side = skill.target == 5 || skill.target == 8 && !party ? game.enemies : game.actors;
            }
            // Only the upper end is clamped. An index past the end picks the last unit.
            target = side[Math.min(unit.targetIndex, side.length - 1)];
            // The order is used up here, before the cost check, so a unit that can't pay still
            // loses it.
            unit.pendingAction = Actor.STATE_EXHAUSTED;
        } else {
            skill = new Skill(unit.stats.getAttackSkill());
            target = randomLiving(foes);
        }
        // The turn is skipped without spending MP when no opponent lives or the unit cannot pay
        // the cost.
        if (target == null || skill.cost > unit.stats.getMp()) {
            return;
        }
        unit.stats.setMp(unit.stats.getMp() - skill.cost);
        if (!game.skipMode) {
            playAnimation(skill.animation, unit, target, game);
        }
        // A negative power is applied as is, which raises HP. Otherwise the damage is at least 1.
        // Power 10, strength 5, constitution 7 gives 10 + 5 - 3 = 12; constitution 40 gives -5,
        // raised to 1.
        int change = skill.power < 0 ? skill.power
                : Math.max(1, skill.power + unit.stats.getStrength() - target.stats.getConstitution() / 2);
        target.stats.setHp(target.stats.getHp() - change);
        if (skill.stateId >= 0) {
            Effects.changeStates(target, null, null, new int[]{skill.stateId}, new byte[]{skill.stateRate});
        }
        target.update();
        // abs shows a heal as a positive number.
        game.dialogText = skill.name + " " + Math.abs(change);
    }

    static Actor randomLiving(Actor[] units) {
        int living = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].getState() != Actor.STATE_DEAD) {
                living++;
            }
        }
        // >>> 1 clears the sign bit, so % never gives a negative pick. With no living unit, pick
        // -1 never matches.
        int pick = living == 0 ? -1 : (GameConfig.random.nextInt() >>> 1) % living;
        for (int i = 0; i < units.length; i++) {
            // pick is counted down only for living units, because && skips the decrement for dead
            // ones.
            if (units[i].getState() != Actor.STATE_DEAD && pick-- == 0) {
                return units[i];
            }
        }
        return null;
    }

    // the skill's animation over the battle: on the target, with the user's sprite following its paths
    static void playAnimation(int id, Actor user, Actor target, Game game) {
        Animation animation = Animation.loadAnimation(id);
        if (animation == null) {
            return;
        }
        AnimSprite targetSprite = target.animation;
        AnimSprite userSprite = user.animation;
        targetSprite.dirty = true;
        targetSprite.locked = true;
        // A self-targeted skill binds one sprite twice, and it is then not bordered.
        userSprite.bordered = userSprite != targetSprite;
        userSprite.parent = userSprite;
        animation.bindSprites(new AnimSprite[]{targetSprite, userSprite});
        animation.durationMillis = animation.computeExtent();
        animation.play(game.canvas, game.graphics, game);
        // These flags hold only while play runs and are cleared after it.
        targetSprite.dirty = targetSprite.locked = userSprite.bordered = false;
    }

    // visible units; a sprite that does not loop holds its last frame
    public static void paint(Actor[] units, Graphics g, long elapsed) {
        for (int i = 0; units != null && i < units.length; i++) {
            AnimSprite sprite = units[i].animation;
            if (units[i].visible && sprite != null && sprite.isVisible()) {
                int total = sprite.getTotalDuration();
                // total must be positive. With total 600 and elapsed 1450, a looping sprite shows
                // 250 and a non-looping one 599.
                long t = sprite.looping ? elapsed % total : Math.min(elapsed, total - 1);
                sprite.setFrameIndex(sprite.findFrameAt(0, t));
                sprite.setOffset(sprite.getLeft(), sprite.getTop());
                sprite.draw(g);
            }
        }
    }

    public static boolean allDead(Actor[] units) {
        // This draws a random number on every call.
        return randomLiving(units) == null;
    }

    public static boolean canAct(Actor unit) {
        return unit.getEnabled() && unit.visible && unit.getState() != Actor.STATE_DEAD;
    }
}
