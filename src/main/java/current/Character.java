/*
 * Holds one combatant's stats, which the constructor fills once from a binary record and which
 * then change only through the getters and setters. Party and enemy records share their first and
 * last fields but differ in the middle. The party layout is id, name, maxHp, maxMp, level, exp,
 * strength, constitution, agility, wisdom, luck, dexterity, idle, weak, dead, attackSkill, male.
 * The enemy layout is id, name, maxHp, maxMp, the same four stats, exp, gp, idle, attackSkill. HP
 * and MP start full, and the names list starts with the record's name.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One party member or enemy: its stats, the five equipment slots and its name tags.
 */
public class Character {
    public int id;
    public int idleAnimation;
    /**
     * Only party records set the weak and dead animations, so for an enemy both stay 0.
     */
    public int weakAnimation;
    public int deadAnimation;
    String name;
    /**
     * Starts as an empty string and changes only through setText.
     */
    String text = "";
    private int hp;
    private int maxHp;
    private int mp;
    private int maxMp;
    private int starPoints;
    private int level;
    /**
     * For an enemy this is read from the record as its gold reward. A party record does not read
     * it, so it starts at 0.
     */
    private int gp;
    /**
     * Holds a party member's current experience, or an enemy's experience reward.
     */
    private int exp;
    /**
     * This and the next two counters are not read from the record and start at 0.
     */
    private int gpAcquired;
    private int battlesWon;
    private int battlesLost;
    private int strength;
    /**
     * Beauty, charisma, mating, magic, purity, star points and magicOrNot are not in either record
     * layout, so they start at 0.
     */
    private int beauty;
    private int charisma;
    private int wisdom;
    private int agility;
    private int constitution;
    private int mating;
    private int magic;
    private int purity;
    private int luck;
    private int dexterity;
    private int magicOrNot;
    private int attackSkill;
    private boolean male;
    /**
     * Five equipment slots of item ids, where 0 means the slot is empty, as hasItemIn treats it.
     */
    private int[] items = new int[5];
    private Vector names = new Vector();

    /**
     * Reads a /data/party record, or with enemy set a /data/enemies record, whose experience and
     * gold are the reward for beating it.
     */
    public Character(DataInputStream in, boolean enemy) throws IOException {
        id = in.readInt();
        name = in.readUTF();
        maxHp = in.readInt();
        maxMp = in.readInt();
        // In a party record, level and experience come directly after the MP maximum.
        if (!enemy) {
            level = in.readInt();
            exp = in.readInt();
        }
        strength = in.readInt();
        constitution = in.readInt();
        agility = in.readInt();
        wisdom = in.readInt();
        // After the four shared stats, an enemy record holds its rewards and a single animation,
        // and a party record holds luck, dexterity and three animations.
        if (enemy) {
            exp = in.readInt();
            gp = in.readInt();
            idleAnimation = in.readInt();
        } else {
            luck = in.readInt();
            dexterity = in.readInt();
            idleAnimation = in.readInt();
            weakAnimation = in.readInt();
            deadAnimation = in.readInt();
        }
        attackSkill = in.readInt();
        // For an enemy the && stops before readBoolean, so no gender byte is consumed and male
        // stays false.
        male = !enemy && in.readBoolean();
        // Both current values start at their maxima read above.
        hp = maxHp;
        mp = maxMp;
        names.addElement(name);
    }

    public String getName() {
        return name;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The side argument is ignored, and the result is the stored maximum.
     */
    public int computeMaxHp(int side) {
        return maxHp;
    }

    public int computeMaxMp() {
        return maxMp;
    }

    /**
     * slot must be 0 to 4, or the array read throws.
     */
    public boolean hasItemIn(int slot) {
        return items[slot] != 0;
    }

    public int getAttackSkill() { return attackSkill; }
    public int getHp() { return hp; }
    public void setHp(int value) { hp = value; }
    public int getMaxHp() { return maxHp; }
    public void setMaxHp(int value) { maxHp = value; }
    public int getMp() { return mp; }
    public void setMp(int value) { mp = value; }
    public int getMaxMp() { return maxMp; }
    public void setMaxMp(int value) { maxMp = value; }
    public int getStarPoints() { return starPoints; }
    public void setStarPoints(int value) { starPoints = value; }
    public int getLevel() { return level; }
    public void setLevel(int value) { level = value; }
    public int getGp() { return gp; }
    public void setGp(int value) { gp = value; }
    public int getExp() { return exp; }
    public void setExp(int value) { exp = value; }
    public int getGpAcquired() { return gpAcquired; }
    public void setGpAcquired(int value) { gpAcquired = value; }
    public int getBattlesWon() { return battlesWon; }
    public void setBattlesWon(int value) { battlesWon = value; }
    public int getBattlesLost() { return battlesLost; }
    public void setBattlesLost(int value) { battlesLost = value; }
    public int getStrength() { return strength; }
    public void setStrength(int value) { strength = value; }
    public int getBeauty() { return beauty; }
    public void setBeauty(int value) { beauty = value; }
    public int getCharisma() { return charisma; }
    public void setCharisma(int value) { charisma = value; }
    public int getWisdom() { return wisdom; }
    public void setWisdom(int value) { wisdom = value; }
    public int getAgility() { return agility; }
    public void setAgility(int value) { agility = value; }
    public int getConstitution() { return constitution; }
    public void setConstitution(int value) { constitution = value; }
    public int getMating() { return mating; }
    public void setMating(int value) { mating = value; }
    public int getMagic() { return magic; }
    public void setMagic(int value) { magic = value; }
    public int getPurity() { return purity; }
    public void setPurity(int value) { purity = value; }
    public int getLuck() { return luck; }
    public void setLuck(int value) { luck = value; }
    public int getDexterity() { return dexterity; }
    public void setDexterity(int value) { dexterity = value; }
    public int getMagicOrNot() { return magicOrNot; }
    public boolean isMale() { return male; }
    public void setMale(boolean value) { male = value; }
    /**
     * Returns the array itself, so a caller's changes affect this character's slots.
     */
    public int[] getItems() { return items; }
    public void setItem(int slot, int item) { items[slot] = item; }
    public Vector getNames() { return names; }
    /**
     * Replacing the Vector drops the list that began with the record's name.
     */
    public void setNames(Vector value) { names = value; }
}
