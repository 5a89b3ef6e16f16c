/*
 * Saves and restores the party and the global game state in MIDP record stores: the main store
 * (storeName), a backup (upgradeStoreName) and an init copy (initStoreName). In every store,
 * records 1 to 6 hold one party slot each and record 7 holds the global counter, switches and
 * variables. The main store also holds battle data, flags, a packed slot table, per-id buffers and
 * a completion flag. The backup and init stores instead put a boolean flag at record 8. saveGame
 * writes characters, globals, the key-code records and then the flag, and isSaveValid rereads the
 * slots and compares them with the live party. ensureSaves and hasAllSaves judge each store mostly
 * by its record count, and a progress bar on the shared canvas can accompany the longer writes.
 */
package app.core;

import current.Character;
import current.GameState;
import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Persists the party and the global game state in three record stores:
 * the main save, an init copy and an upgrade backup.
 */
public class SaveManager {
    /**
     * Fixed record ids in the main store, following the six slot records 1 to 6; the item records
     * continue upward from RECORD_ITEMS.
     */
    public static final int RECORD_HEADER   = 7;
    public static final int RECORD_SETTINGS  = 8;
    public static final int RECORD_FLAGS     = 9;
    public static final int RECORD_TILES    = 10;
    public static final int RECORD_ITEMS   = 11;

    /**
     * Set for each slot while writeCharacters runs and written as that slot record's leading
     * boolean; true means a character follows.
     */
    private boolean hasData = false;
    /**
     * Passed to openNamedStore, which returns null for names longer than 32 characters.
     */
    public String initStoreName = "initrms";
    public String storeName = "myRPG";
    public String upgradeStoreName = "uprms";
    /**
     * Canvas, graphics and bar images are used only when a method's graphical argument is true.
     */
    GameCanvas canvas;
    Graphics graphics;
    Image barImage;
    Image okBarImage;
    /**
     * Top-left corner of the centred save bar; progress segments are drawn relative to it.
     */
    int barX; int barY;
    Sprite barSprite;
    /**
     * Leaves canvas, graphics and the bar images unset, so callers that use this constructor
     * should pass graphical as false.
     */
    SaveManager(){

    }
    /**
     * Keeps the drawing targets and loads the bar images at once, so drawing code can rely on them
     * afterwards.
     */
    SaveManager(GameCanvas canvas, Graphics graphics){
        this.graphics = graphics;
        this.canvas = canvas;
        initBars();

    }

    /**
     * Loads the plain and success bar images plus a three-frame sprite strip, then centres the bar
     * on the title screen's size.
     */
    void initBars(){
        try {
            barImage = javax.microedition.lcdui.Image.createImage("/images/system/info_savebar.png");
            okBarImage = javax.microedition.lcdui.Image.createImage("/images/system/info_savebar_ok.png");
            Image barImg = Image.createImage("/images/system/info_bar_orange.png");
            // The strip is cut into three equal frames; drawProgressBar uses frame 0 for the left
            // end, 1 for the middle and 2 for the right end.
            barSprite = new Sprite(barImg,barImg.getWidth()/3,barImg.getHeight());

        } catch (java.io.IOException ioe) {
        }
        // For example, a 240 by 320 screen and a 200 by 40 bar image give barX 20 and barY 140.
        this.barX =    (TitleScreen.screenWidth  - barImage.getWidth()) / 2;
        this.barY =    (TitleScreen.screenHeight - barImage.getHeight()) / 2;
    }



    /**
     * Creates any missing store in a fixed order: the backup first, then the main save, then the
     * init copy. The order matters because the init copy is built by copying records 1 to 7 out of
     * the backup store. Each check passes false, so only record counts are compared, not flag
     * values. Returns hasAllSaves after the repairs.
     */
    boolean ensureSaves(KeyCodeTable keyCodes, byte[] battleData){
        if(! isBackupComplete(false)){
            backupSave(true, false);
        }

        if(! isMainComplete(false)){
            saveGame(keyCodes, battleData, true, false);
        }

        if(! isInitComplete(false)){
            // openUpgradeStore only opens an existing store, so this relies on the backup step
            // above having created it.
            RecordStore oldStore= openUpgradeStore();
            migrateStore(oldStore, true);

        }

        if(hasAllSaves()) {
            return true;
        } else {return false;}
    }

    /**
     * Writes the main save in ascending record order: slots 1 to 6, globals at 7, the key-code
     * records from 8, and last the completion flag. Because writeRecord appends whenever an id
     * exceeds the record count, this order keeps each record on its intended id. Writing the flag
     * last means isMainComplete's count test can only pass once everything before it has been
     * added.
     */
    void saveGame(KeyCodeTable keyCodes, byte[] battleData, boolean isComplete, boolean graphical){
        try {
            writeCharacters(storeName);
            writeGlobals(storeName);
            // Writes records 8 onward: battleData at RECORD_SETTINGS, flags at RECORD_FLAGS, the
            // packed slot table at RECORD_TILES, then one record per non-null id buffer
            // starting at RECORD_ITEMS.
            writeRecords(keyCodes,battleData, graphical);
            RecordStore store = openNamedStore(storeName, false);
            // The flag sits one past the key-code area; for example, a maxCapacity of 100 puts it
            // at record 108.
            writeFlag(store, RECORD_HEADER + KeyCodeTable.maxCapacity + 1 ,isComplete);
            closeStore(store);
        } catch (Exception e){
            // Failures are only printed, so the graphical check below still runs and decides
            // whether the success bar appears.
            e.printStackTrace();

        }
        // After a graphical save, the success bar is shown only when the stored slots match the
        // live party, and the method then waits for a key.
        if(graphical) {
            if(isSaveValid()) {
                graphics.drawImage(okBarImage, barX, barY, 0);
                canvas.flushGraphics();
                TitleScreen.waitForKey(this.canvas,0);
            }
        }
    }

    /**
     * Rereads slot records 1 to 6 from the main store and, for each slot marked as present, looks
     * the character up in the party by the stored id. It then compares every field in the order
     * writeCharacters wrote it. Any mismatch or exception returns false, and the finally block
     * closes the store on every path, including early returns. Because writeCharacters clamps
     * negative values to 0, a live mp of -3 is stored as 0 and makes this check fail.
     */
    boolean isSaveValid(){
        RecordStore store = null;
        DataInputStream dis = null;
        ByteArrayInputStream bis =null;
        store = openStore();

        try{
            // Slot records start at 1 because RMS record ids start at 1.
            for (int i = 1; i < 7 ; i++) {
                byte[] data = store.getRecord(i);
                bis = new ByteArrayInputStream(data);
                dis = new DataInputStream(bis);

                if(dis.readBoolean()) {
                    int id  = dis.readInt();
                    Character temp = null;
                    temp = RPGMIDlet.instance.party.findCharacter(0,id);

                    int maxhp = dis.readInt();
                    if (temp.getMaxHp() != maxhp ) return false;
                    int mp =  dis.readInt();
                    if (temp.getMp() != mp ) return false;
                    int starpoints =  dis.readInt();
                    if (temp.getStarPoints() != starpoints ) return false;
                    int level =  dis.readInt();
                    if (temp.getLevel() != level ) return false;
                    int gp =  dis.readInt();
                    if (temp.getGp() != gp ) return false;
                    int exp =  dis.readInt();
                    if (temp.getExp() != exp ) return false;
                    int gpAcq =  dis.readInt();
                    if (temp.getGpAcquired() != gpAcq ) return false;
                    int battlesWon =  dis.readInt();
                    if (temp.getBattlesWon() != battlesWon ) return false;
                    int battlesLost =  dis.readInt();
                    if (temp.getBattlesLost() != battlesLost ) return false;

                    int str = dis.readInt();
                    if (temp.getStrength() != str ) return false;
                    int beauty =  dis.readInt();
                    if (temp.getBeauty() != beauty ) return false;
                    int cha =  dis.readInt();
                    if (temp.getCharisma() != cha ) return false;
                    int wisdom =  dis.readInt();
                    if (temp.getWisdom() != wisdom ) return false;
                    int agi =  dis.readInt();
                    if (temp.getAgility() != agi ) return false;
                    int cons =  dis.readInt();
                    if (temp.getConstitution() != cons ) return false;
                    int mating =  dis.readInt();
                    if (temp.getMating() != mating ) return false;

                    int magic =  dis.readInt();
                    if (temp.getMagic() != magic ) return false;
                    int purity =  dis.readInt();
                    if (temp.getPurity() != purity ) return false;
                    int luck =  dis.readInt();
                    if (temp.getLuck() != luck ) return false;

                    int magicOrNot =  dis.readInt();
                    if (temp.getMagicOrNot() != magicOrNot ) return false;
                    int ismale =  dis.readInt();
                    // Sex is stored as the int 1 for male and 0 otherwise.
                    if(temp.isMale()){
                        if(ismale != 1) return false;
                    } else {if(ismale!=0) return false;}

                    // The stored count is 5 (see writeCharacters), so only the first five item
                    // entries are compared.
                    int bufferSize =  dis.readInt();
                    int[] items = temp.getItems();
                    for (int j = 0 ; j < bufferSize; j++ ) {
                        if (items[j] != dis.readInt()) return false;
                    }
                    // Names are compared by position, so the same names in a different order fail
                    // the check.
                    int nameLength =  dis.readInt();
                    Vector names = temp.getNames();
                    for (int j = 0 ; j < nameLength; j++ ) {
                        if(!((String)names.elementAt(j)).equals(dis.readUTF())) return false;
                    }
                }

                dis.close();
                bis.close();
            }
            return true;
        } catch (Exception e) {
            // Closes the streams left open by the failing slot; the store itself is closed in
            // finally.
            try {
                if(dis!=null) dis.close();
                if(bis!=null) bis.close();
            } catch (java.io.IOException ioe) {

            }
            return false;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Writes one record per party slot 1 to 6 into the named store, opening and closing the store
     * for each slot. Slot i takes party member i-1, or an empty marker if the party is shorter. A
     * filled record holds a true boolean and 21 ints from id to magicOrNot, each clamped to at
     * least 0. It then holds the sex as 1 or 0, the item count 5 followed by five items, and the
     * name count followed by the names in UTF.
     */
    void writeCharacters(String usedStoreName){
        Vector cs = RPGMIDlet.instance.party.members;
        int id  =0;

        int maxhp =0; int mp =0; int starpoints =0; int level =0; int gp =0; int exp =0;
        int gpAcq = 0; int battlesWon = 0; int battlesLost =0; int str =0; int beauty =0;
        int cha = 0; int wisdom =0; int agi =0; int cons =0; int mating =0; int magic =0;
        // Only the first five item entries are ever saved, whatever length getItems returns.
        int purity =0; int luck =0; int magicOrNot =0; int ismale = 0; int[] items; int bufferSize = 5;
        int nameLength = 0;
        Character temp;
        try {
            for(int i = 1 ; i < 7 ; i++) {
                RecordStore store = null;
                store = openNamedStore(usedStoreName,false);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bout);
                // With four members, for example, records 5 and 6 receive only a single false
                // boolean.
                if(i -1 < cs.size()) {
                    temp = (Character)cs.elementAt( i - 1 );
                } else {
                    temp = null;
                }

                if(temp != null){
                    hasData = true;
                    id  = temp.id;
                    // Negative values are saved as 0 here and for every stat below; readGame
                    // restores the 0, not the original value.
                    if(id < 0) id = 0;

                    maxhp = temp.getMaxHp();
                    if(maxhp < 0) maxhp = 0;
                    mp = temp.getMp();
                    if(mp < 0) mp = 0;
                    starpoints = temp.getStarPoints();
                    if(starpoints < 0) starpoints = 0;

                    level = temp.getLevel();
                    if(level < 0) level = 0;
                    gp = temp.getGp();
                    if(gp < 0) gp = 0;
                    exp = temp.getExp();
                    if(exp < 0) exp = 0;

                    gpAcq =  temp.getGpAcquired();
                    if(gpAcq < 0) gpAcq = 0;
                    battlesWon = temp.getBattlesWon();
                    if(battlesWon < 0) battlesWon = 0;
                    battlesLost = temp.getBattlesLost();
                    if(battlesLost < 0) battlesLost = 0;
                    str = temp.getStrength();
                    if(str < 0) str = 0;
                    beauty = temp.getBeauty();
                    if(beauty < 0) beauty = 0;

                    cha = temp.getCharisma();
                    if(cha < 0) cha = 0;

                    wisdom = temp.getWisdom();
                    if(wisdom < 0) wisdom = 0;
                    agi = temp.getAgility();
                    if(agi < 0) agi = 0;
                    cons = temp.getConstitution();
                    if(cons < 0) cons = 0;

                    mating =  temp.getMating();
                    if(mating < 0) mating = 0;
                    magic =    temp.getMagic();
                    if(magic < 0) magic = 0;
                    purity =    temp.getPurity();
                    if(purity < 0) purity = 0;

                    luck =    temp.getLuck();
                    if(luck < 0) luck = 0;
                    magicOrNot =    temp.getMagicOrNot();
                    if(magicOrNot < 0) magicOrNot = 0;



                    dos.writeBoolean(hasData);

                    dos.writeInt(id);
                    dos.writeInt(maxhp);
                    dos.writeInt(mp);

                    dos.writeInt(starpoints);
                    dos.writeInt(level);
                    dos.writeInt(gp);

                    dos.writeInt(exp);
                    dos.writeInt(gpAcq);
                    dos.writeInt(battlesWon);

                    dos.writeInt(battlesLost);
                    dos.writeInt(str);
                    dos.writeInt(beauty);

                    dos.writeInt(cha);
                    dos.writeInt(wisdom);
                    dos.writeInt(agi);
                    dos.writeInt(cons);

                    dos.writeInt(mating);
                    dos.writeInt(magic);
                    dos.writeInt(purity);
                    dos.writeInt(luck);
                    dos.writeInt(magicOrNot);
                    // Sex is encoded as an int, not a boolean, and readGame treats any value other
                    // than 1 as female.
                    if(temp.isMale()){
                        dos.writeInt(1);} else {dos.writeInt(0);
                    }

                    dos.writeInt(bufferSize);
                    items = temp.getItems();
                    for (int j = 0 ; j < bufferSize; j++ ) {
                        dos.writeInt(items[j]);
                    }

                    nameLength = temp.getNames().size();
                    dos.writeInt(nameLength);
                    for (int j = 0 ; j < nameLength; j++ ) {
                        dos.writeUTF((String)temp.getNames().elementAt(j));
                    }

                    dos.flush();

                }

                else  {hasData = false;
                    dos.writeBoolean(hasData);
                    dos.flush();


                }
                // On a fresh store, writing slots 1 to 6 in order makes each append land on the
                // record id matching its slot.
                writeRecord(store, bout.toByteArray(), i);
                dos.close();
                bout.close();
                closeStore(store);
                // The store and streams are released before the next slot, keeping only one slot's
                // buffer in memory at a time.
                System.gc();
            }
        } catch (Exception e) {e.printStackTrace(); }

    }

    /**
     * Stores a single-byte boolean record at pos; readFlag reads it back as the record's first
     * byte.
     */
    void writeFlag(RecordStore store, int pos, boolean value) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bout);
        try {
            dos.writeBoolean(value);
            writeRecord(store, bout.toByteArray(), pos);
            dos.close();
            bout.close();
        } catch (java.io.IOException ioe) {}
    }

    /**
     * Writes record 7: the global counter clamped to at least 0, then the switch count followed by
     * two ints per switch, then the variable count followed by two ints per variable. Only the
     * first two entries of each stored int array are saved. Any exception leaves record 7
     * unwritten, but the store is still closed.
     */
    void writeGlobals(String usedStoreName){
        RecordStore store = null;
        store = openNamedStore(usedStoreName,false);
        int length = 0; int counter =0;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bout);

            counter = RPGMIDlet.instance.state.getCounter();
            if(counter < 0) counter = 0;
            dos.writeInt(counter);

            length = RPGMIDlet.instance.state.switches.size();
            dos.writeInt(length);
            int[] temp;
            for(int i = 0 ; i < length ; i++) {
                temp = (int[])RPGMIDlet.instance.state.switches.elementAt(i);
                dos.writeInt(temp[0]);
                dos.writeInt(temp[1]);
            }

            length = RPGMIDlet.instance.state.variables.size();
            dos.writeInt(length);

            for(int i = 0 ; i <length ; i++) {
                temp = (int[])RPGMIDlet.instance.state.variables.elementAt(i);
                dos.writeInt(temp[0]);
                dos.writeInt(temp[1]);
            }
            writeRecord(store, bout.toByteArray(), RECORD_HEADER);
            temp = null;
            dos.close();
            bout.close();
        } catch (Exception e) {
        }
        closeStore(store);
    }

    /**
     * Applies a store's slot and global records to the live game. Slot i overwrites party member
     * i-1 in place and never creates members, and the fields are read in the exact order
     * writeCharacters wrote them. Each slot gets a fresh names Vector, switches and variables are
     * replaced wholesale, and party.refresh runs after all slots are applied. An exception stops
     * loading where it happens, leaving the fields applied before it in place.
     */
    void readGame(RecordStore store){

        GameState gs = RPGMIDlet.instance.state;
        try {

            int id = 0;
            // The party cache is emptied before any member is changed.
            RPGMIDlet.instance.party.cache.removeAllElements();

            for (int i = 1; i < 7 ; i++) {
                byte[] data = store.getRecord(i);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                Character temp = null;
                if(i -1 < RPGMIDlet.instance.party.members.size()) {
                    temp = (Character)RPGMIDlet.instance.party.members.elementAt( i - 1 );
                }
                Vector names = new Vector();
                if(dis.readBoolean()) {
                    temp.id = dis.readInt();

                    temp.setMaxHp(dis.readInt());
                    temp.setMp(dis.readInt());
                    temp.setStarPoints(dis.readInt());
                    temp.setLevel(dis.readInt());
                    temp.setGp(dis.readInt());
                    temp.setExp(dis.readInt());

                    temp.setGpAcquired(dis.readInt());
                    temp.setBattlesWon(dis.readInt());
                    temp.setBattlesLost(dis.readInt());
                    temp.setStrength(dis.readInt());

                    temp.setBeauty(dis.readInt());

                    temp.setCharisma(dis.readInt());
                    temp.setWisdom(dis.readInt());
                    temp.setAgility(dis.readInt());
                    temp.setConstitution(dis.readInt());
                    temp.setMating(dis.readInt());
                    temp.setMagic(dis.readInt());
                    temp.setPurity(dis.readInt());
                    temp.setLuck(dis.readInt());
                    // The stored magicOrNot value is read only to keep the stream position aligned
                    // with the fields that follow.
                    dis.readInt();

                    int isMale = dis.readInt();
                    if(isMale == 1) {
                        temp.setMale(true);
                    } else {
                        temp.setMale(false);
                    }
                    // Items are written back by index using the stored count, which is 5 for
                    // records made by writeCharacters.
                    int length = dis.readInt();
                    for(int j = 0 ; j < length ; j++) {
                        temp.setItem(j,dis.readInt());
                    }
                    length = dis.readInt();
                    for(int j = 0 ; j < length ; j++) {
                        names.addElement(dis.readUTF());
                    }
                    temp.setNames(names);
                }

                names = null;
                dis.close();
                bis.close();

            }

            // Refreshes the party after all six slots are loaded and before the globals are read
            // from record 7.
            RPGMIDlet.instance.party.refresh();
            byte[] data = store.getRecord(RECORD_HEADER);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            gs.setCounter(dis.readInt());

            Vector sw = new Vector();
            int length = dis.readInt();
            for ( int i = 0 ; i < length ; i++ ) {
                sw.addElement(new int[]{dis.readInt(), dis.readInt()});
            }
            gs.switches = sw;

            sw = new Vector();
            length = dis.readInt();
            for ( int i = 0 ; i < length; i++ ) {
                sw.addElement(new int[]{dis.readInt(), dis.readInt()});
            }
            gs.variables = sw;

            sw= null;
            dis.close();
            bis.close();

            closeStore(store);
        } catch (Exception e) {
        }
    }


    /**
     * Writes the main store's key-code records in ascending order: battle data at 8, flags at 9
     * and the packed slot table at 10, then the id buffers through writeItems. The progress bar
     * spans 100 pixel steps. With maxCapacity 50, the first three steps draw 2, 4 and 6 pixels,
     * and writeItems continues from 8. The store is closed before writeItems because that method
     * opens and cycles its own handle.
     */
    void writeRecords(KeyCodeTable keyCodes, byte[] battleData, boolean graphical){
        RecordStore store = null;
        store = openNamedStore(storeName,false);
        if(graphical) {
            graphics.drawImage(barImage, barX, barY, 0);
            canvas.flushGraphics();
        }

        try {if (store != null) {
            if(graphical) {    drawProgressBar(100/KeyCodeTable.maxCapacity, barX, barY);}
            writeRecord(store, battleData, RECORD_SETTINGS);
            writeVisibility(RECORD_FLAGS, store,canvas,graphics,keyCodes,graphical);
            writeHeights(RECORD_TILES, store,canvas,graphics,keyCodes,graphical);
            closeStore(store);
            store = null;
            System.gc();
            writeItems(RECORD_ITEMS, canvas,graphics,keyCodes,graphical);
        }
            // Pauses for half a second after the writes, whether or not anything was drawn.
            Thread.sleep(500);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Builds the backup store. It creates the store, writes slots 1 to 6 and globals at 7, then
     * writes isMigrating as the flag at record 8. needsUpgrade and isBackupComplete(true) read
     * that flag negated. The result is false on every path, so callers can't use it to tell
     * success from failure.
     */
    boolean backupSave(boolean isMigrating, boolean graphical){
        RecordStore newStore = null;
        newStore = openNamedStore(upgradeStoreName,true);
        if(graphical) {    graphics.drawImage(barImage, barX, barY, 0);
            canvas.flushGraphics();
        }

        try { if (newStore != null) {
            closeStore(newStore);
            writeCharacters(upgradeStoreName);
            if(graphical) {    System.out.println("33");
                drawProgressBar(70, barX, barY);}

            writeGlobals(upgradeStoreName);

            if(graphical) {
                drawProgressBar(100, barX, barY);}
            newStore = openNamedStore(upgradeStoreName,false);
            // Record 8 is the first free id after the seven records above, so this append lands on
            // RECORD_SETTINGS.
            writeFlag(newStore,RECORD_SETTINGS,isMigrating);
            closeStore(newStore);
        }
        } catch (Exception e){

        }
        return false;    }

    /**
     * Updates record 9 of the main store in place, changing only the indices listed in
     * emptyIndexTable. Each listed index gets the inverted flagTable value, the same encoding
     * writeVisibility uses. For example, emptyIndexTable {3, 7} with flagTable[3] true sets
     * flags[3] to 0 and leaves other bytes as stored. If the record can't be read, the method
     * closes the store and returns without writing.
     */
    void saveFlags(KeyCodeTable keyCodes){
        RecordStore store = openStore();
        byte[] flags = null;
        try {
            flags = store.getRecord(RECORD_FLAGS);
        } catch (Exception e) {
            closeStore(store);
            return;
        }
        for(int i = 0; i < keyCodes.flagTable.length  ; i++)
        {for( int j = 0;  j < keyCodes.emptyIndexTable.length ; j++)
        {

            if( i == keyCodes .emptyIndexTable[j] )
            {
                if(keyCodes.flagTable[i])
                    flags[i]=0;
                else
                    flags[i]=1;

            }
        }
        }
        writeRecord(store,flags, RECORD_FLAGS);
        closeStore(store);
    }

    /**
     * Stores one byte per flag with the value inverted: true is saved as 0 and false as 1.
     */
    void writeVisibility(int recordId, RecordStore store, GameCanvas canvas,Graphics graphics,KeyCodeTable keyCodes,boolean graphical){

        byte[] flags = new byte[keyCodes.flagTable.length];
        if(graphical) { drawProgressBar(200/KeyCodeTable.maxCapacity, barX, barY);            }

        for(int i = 0; i < keyCodes.flagTable.length  ; i++)  {
            if(keyCodes.flagTable[i]) {
                flags[i] = 0;
            }else {
                flags[i]=1;
            }
        }
        writeRecord(store,flags,recordId);
    }

    /**
     * Packs each slotTable int into four bytes, most significant first; for example, 258 becomes
     * 0, 0, 1, 2.
     */
    void writeHeights(int recordId, RecordStore store, GameCanvas canvas,Graphics graphics,KeyCodeTable keyCodes,boolean graphical){

        byte[] heights = new byte[keyCodes.slotTable.length * 4];

        if(graphical) {
            drawProgressBar(300/KeyCodeTable.maxCapacity, barX, barY);           }

        for(int i = 0; i < keyCodes.slotTable.length  ; i++) {
            heights[0  + 4 * i] = (byte) (0xff & ( keyCodes.slotTable[i] >> 24));
            heights[1+ 4 * i] = (byte) (0xff & ( keyCodes.slotTable[i] >> 16));
            heights[2+ 4 * i] = (byte) (0xff & ( keyCodes.slotTable[i] >> 8));
            heights[3+ 4 * i] = (byte) (0xff & ( keyCodes.slotTable[i] >> 0));
        }
        writeRecord(store,heights,recordId);
    }
    /**
     * Writes the non-null buffer of each id to consecutive records
     * starting at recordId, reopening the store every ten ids.
     *
     * @param recordId
     * @param canvas
     * @param graphics
     * @param keyCodes
     * @param graphical
     */
    void writeItems(int recordId, GameCanvas canvas,Graphics graphics,KeyCodeTable keyCodes,boolean graphical){

        // Counts null buffers so that non-null ones take consecutive record ids; if id 1 of three
        // is null, ids 0 and 2 go to records 11 and 12.
        int nullcount = 0;
        RecordStore store = openNamedStore(storeName,false);

        for(int i = 0; i < keyCodes.bufferIds.length; i++){
            // Reopens the store every ten ids, starting at i = 0, which closes and reopens the
            // handle opened just above.
            if(i % 10 == 0 )
            {
                closeStore(store);
                store = null;
                System.gc();
                store = openNamedStore(storeName,false);
            }

            byte[] item = keyCodes.bufferForId(keyCodes.bufferIds[i]);
            if(graphical) {
                // Continues the bar from step 4 and caps it at 100; with maxCapacity 50, i = 10
                // draws 100 * 14 / 50 = 28 pixels.
                drawProgressBar(100 * Math.min(4+i,KeyCodeTable.maxCapacity) / KeyCodeTable.maxCapacity, barX, barY);
            }

            if(item != null){
                writeRecord(store, item, recordId+ i - nullcount);
            } else {nullcount++; }
        }
        closeStore(store);
        store = null;
        System.gc();
    }

    /**
     * Copies records 1 to 7 of oldStore into the init store, then writes isComplete as the flag at
     * record 8. All seven records are buffered in memory and oldStore is closed before the target
     * is opened. It returns true after closing the new store. On an RMS exception it closes
     * oldStore and returns false.
     */
    boolean migrateStore(RecordStore oldStore, boolean isComplete) {
        Vector tempRecords = new Vector();

        try{
            for(int i = 1; i <= RECORD_HEADER; i ++) {
                tempRecords.addElement(oldStore.getRecord(i));
            }
            oldStore .closeRecordStore();
            RecordStore newStore = openNamedStore(initStoreName,false);
            for(int i = 1; i <= RECORD_HEADER; i ++) {
                writeRecord(newStore, (byte[])tempRecords.elementAt(i -1), i);

            }
            writeFlag(newStore,RECORD_SETTINGS,isComplete);
            newStore.closeRecordStore();
            return true;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
        } catch (javax.microedition.rms.RecordStoreException re) {
        }
        closeStore(oldStore);
        return false;
    }

    /**
     * Replaces the specified record (or creates it if the record
     * doesn't yet exist).
     */
    void writeRecord(RecordStore store, byte[] myRecord, int recordId) {
        // An id above the record count is appended, taking the next id RMS assigns rather than
        // recordId itself. Callers therefore write ids in rising order with no gaps to keep the
        // layout aligned. Write errors are printed and leave the record as it was.
        try {
            if(recordId > store.getNumRecords()) {
                store.addRecord(myRecord, 0, myRecord.length);
            } else {
                store.setRecord(recordId, myRecord, 0, myRecord.length);
            }

        } catch (Exception e) {                e.printStackTrace();            }
    }

    /**
     * Opens the init store only if it already exists, never creating it; returns null if it is
     * missing or can't be opened. openStore and openUpgradeStore below follow the same rule for
     * their stores.
     */
    RecordStore openInitStore() {
        RecordStore store = null;
        try {
            if(storeExists(initStoreName)) {
                store = RecordStore.openRecordStore(initStoreName, false);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        return store;
    }

    RecordStore openStore() {
        RecordStore store = null;
        try {
            if(storeExists(storeName)) {
                store = RecordStore.openRecordStore(storeName, false);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        return store;
    }
    RecordStore openUpgradeStore() {
        RecordStore store = null;
        try {
            if(storeExists(upgradeStoreName)) {
                store = RecordStore.openRecordStore(upgradeStoreName, false);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        return store;
    }

    /**
     * Uses the three-argument open to reach the upgrade store owned by the vendor and suite named
     * in KeyCodeTable; returns null if that store is not found or can't be opened.
     */
    RecordStore createUpgradeStore() {
        RecordStore store = null;
        try {
            store = RecordStore
                    .openRecordStore(upgradeStoreName,
                    KeyCodeTable.vendorName, KeyCodeTable.suiteName);

        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        return store;
    }

    /**
     * Draws the bar as progress one-pixel steps starting 7 pixels right of and 15 below (x, y),
     * using frame 0 first, frame 2 last and frame 1 in between. Each call redraws from the left
     * over what is already there. A progress of 1 draws only frame 0, and 0 only flushes the
     * screen.
     */
    void drawProgressBar ( int progress, int x, int y) {
        for(int i = 0; i < progress; i ++) {
            if(i == 0) {
                barSprite.setFrame(0);
            } else if ( i == progress -1){barSprite.setFrame(2);} else {
                barSprite.setFrame(1);
            }
            barSprite.setPosition(x + 7 + i , y + 15);
            barSprite.paint(graphics);
        }
        canvas.flushGraphics();
    }

    /**
     * Opens the record store with the given name, creating it if needed.
     * Names longer than 32 characters give null.
     *
     * @param recordStoreName
     * @param model
     * @return
     */
    RecordStore openNamedStore(String recordStoreName, boolean model){

        RecordStore store = null;
        // The length check happens before any RMS call, so an overlong name returns null without
        // touching storage.
        if(recordStoreName.length() > 32){ return null; }

        try {
            // Creates the store if absent, with AUTHMODE_ANY and writable false, so other suites
            // may read it but not write it; on an RMS exception the result is null.
            store = RecordStore.openRecordStore(recordStoreName, true, RecordStore.AUTHMODE_ANY, false);

        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException       e) {
            e .printStackTrace();
        }
        return store;
    }

    /**
     * RMS keeps a store open until closeRecordStore has run as often as openRecordStore, so each
     * open here is paired with one call to this method. Null and close errors are ignored.
     */
    public void closeStore(RecordStore store) {

        if(store != null) {
            try {
                store.closeRecordStore();

            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException     e) {
            }
        }
    }

    /**
     * Searches this suite's store names by exact match; listRecordStores returns null when the
     * suite has no stores.
     */
    boolean storeExists(String name) {

        String[] recordStores = RecordStore.listRecordStores();
        if(recordStores != null) {

            for(int i = 0; i < recordStores.length; i++) {
                if( recordStores[i].equals(name))
                {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the upgrade store opens, has at least 8 records, and its flag at
     * record 8 is false; any failure returns false.
     */
    boolean needsUpgrade() {
        boolean needsUpgrades = false;
        RecordStore store = createUpgradeStore();
        if(store != null) {
            try {
                if(store.getNumRecords() >= RECORD_SETTINGS) {
                    needsUpgrades = !readFlag(store, RECORD_SETTINGS);
                }

            } catch (Exception e) {
            }
            closeStore(store);
        }
        return needsUpgrades;

    }

    /**
     * With including false, the init copy counts as complete once it has 8 records. With including
     * true, the flag at record 8 must also be false. A missing store gives false.
     */
    boolean isInitComplete(boolean including){
        RecordStore store = openInitStore();
        boolean isComplete = false;
        if(store != null) {
            try {
                if(store.getNumRecords() >= RECORD_SETTINGS) {
                    if(including){

                        isComplete = !readFlag(store, RECORD_SETTINGS);
                    }else { isComplete = true;}
                }
            } catch (javax.microedition.rms.RecordStoreNotOpenException en) {

            }

            closeStore(store);
        }
        return isComplete;
    }

    /**
     * Requires every record up to the completion flag; for example, maxCapacity 100 needs 108
     * records. With including true, that flag must also read false.
     */
    boolean isMainComplete(boolean including){
        RecordStore store = openStore();
        boolean isComplete = false;
        if(store != null) {
            try {
                if(store.getNumRecords() >= RECORD_HEADER + KeyCodeTable.maxCapacity + 1 ) {
                    if(including){

                        isComplete = !readFlag(store, RECORD_HEADER + KeyCodeTable.maxCapacity + 1);
                    }else { isComplete = true;}
                }
            } catch (javax.microedition.rms.RecordStoreNotOpenException en) {

            }

            closeStore(store);
        }
        return isComplete;
    }

    /**
     * Same test as isInitComplete, applied to the backup store; any exception leaves the result
     * false.
     */
    boolean isBackupComplete(boolean including){
        RecordStore store = openUpgradeStore();
        boolean isComplete = false;
        if(store != null) {
            try {
                if(store.getNumRecords() >= RECORD_SETTINGS) {
                    if(including){
                        isComplete = !readFlag(store, RECORD_SETTINGS);
                    }else { isComplete = true;}
                }
            } catch (Exception e) {
            }
            closeStore(store);

        }
        return isComplete;
    }
    /**
     * Reads the first byte of the record as a boolean. A missing or empty record, a closed store
     * or any read error yields false, so callers can't tell false apart from absent.
     */
    boolean readFlag(RecordStore store, int recordId) {

        boolean flag = false;

        try {
            byte[] data = store.getRecord(recordId);

            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            flag = dis.readBoolean();

        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e) {
        } catch (javax.microedition.rms.RecordStoreException e) {
        } catch (java.io.IOException e2) {
        }

        return flag;
    }

    /**
     * Checks the three stores in the order ensureSaves creates them, using record counts only and
     * ignoring their flag values.
     */
    boolean hasAllSaves(){

        if(!isBackupComplete(false)){

            return  false;
        }
        if(!isMainComplete(false)){

            return  false;
        }
        if(!isInitComplete(false)){

            return  false;
        }
        return true;
    }
}
