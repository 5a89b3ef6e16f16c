package engine;

import current.Character;
import current.RPGMIDlet;

/**
 * Uses an item of the item table on a character: it restores HP and MP up to their maximums.
 */
public class ItemRegistry {

    public static void apply(int itemId, Character character) {
        // An id missing from the item table changes nothing.
        int[] item = (int[]) RPGMIDlet.instance.itemTable.items.get(new Integer(itemId));
        if (item == null) {
            return;
        }
        // Each sum is capped at the character's maximum, so a Potion never overfills.
        character.setHp(Math.min(character.getHp() + item[0], character.computeMaxHp(0)));
        character.setMp(Math.min(character.getMp() + item[1], character.computeMaxMp()));
    }
}
