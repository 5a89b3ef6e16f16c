/*
 * Keeps byte arrays keyed by numeric id and hands them out through bufferForId, beside a group of
 * static settings and per-instance position and table fields. A caller passes an id, gets back the
 * live array or null, and reads or writes its bytes in place, so changes stay inside this
 * instance. bufferIds is public, so a caller can walk each listed id and fetch its buffer without
 * knowing the switch. No method of this class reads or writes the static, position or table
 * fields; they hold whatever values are assigned to them.
 */
package app.core;

/**
 * Holds one byte buffer per id listed in bufferIds, plus shared game state in the static fields
 * that every instance sees.
 */
public class KeyCodeTable {

	/**
	 * Static, so one value is shared by every instance and by all code in the program; it starts
	 * at 1, and creating a new KeyCodeTable does not reset it.
	 */
	public static int level = 1;
	/**
	 * Static and starts at 0; as an int it wraps to a negative number past 2147483647 rather than
	 * stopping there.
	 */
	public static int score = 0;
	/**
	 * Package-private, so only code in app.core can read or set it; it is the only static boolean
	 * here that starts true.
	 */
	static boolean checkUpgrade = true;
	/**
	 * Public and static, starting false, so any code can change it for the whole program at once.
	 */
	public static boolean playAnimationsOnce = false;
	public static boolean skipTitle = false;
	/**
	 * Package-private like checkUpgrade, so code outside app.core cannot reach it directly; it
	 * starts false.
	 */
	static boolean soundEnabled = false;
	/**
	 * suiteName and vendorName have no initializer, so they stay null until set, and calling a
	 * String method on them first throws NullPointerException.
	 */
	static String suiteName;
	static String vendorName;

	/**
	 * debugMode and cheatMode start false and, being static, keep the last value set for as long
	 * as the class stays loaded.
	 */
	public static boolean debugMode = false;

	public static boolean cheatMode = false;

	/**
	 * From here on the fields belong to each instance and start fresh with every new table, unlike
	 * the statics above.
	 */
	public String mapName = "";
	/**
	 * A byte holds only -128 to 127, so an int must be cast to fit; casting 200 stores -56, and
	 * reading it back needs & 0xFF to get 200 again.
	 */
	public byte facing = 0;
	/**
	 * Starts at 5; an int, unlike the byte coordinates beside it, so it can hold values above 127.
	 */
	public int mapIndex = 5;
	/**
	 * playerX and playerY start at 4 and 5 and are bytes, so 127 plus 1, cast back to byte, wraps
	 * to -128.
	 */
	public byte playerX = 4;
	public byte playerY = 5;

	/**
	 * rank and layer both start at 4 and have the same byte range as the coordinates.
	 */
	public byte rank = 4;
	public byte layer = 4;
	/**
	 * Holds 89 flags at indexes 0 to 88, all false at first; index 89 or above throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean flagTable[] = new boolean[89];
	/**
	 * Zero length, so it is not null, but any index, even 0, throws ArrayIndexOutOfBoundsException
	 * while it stays empty; callers must check its length before reading.
	 */
	public int emptyIndexTable[] = new int[0];
	/**
	 * Eleven ints at indexes 0 to 10, all zero at first.
	 */
	public int slotTable[] = new int[11];

	// ids served by bufferForId, in declaration order of the buffers
	public short bufferIds[] = {5, 39, 40, 41, 42, 43, 6, 21, 23, 7, 8, 9, 10, 11, 13, 14, 260, 261, 15, 16, 19, 17,
			18, 24, 25, 250, 26, 28, 60, 29, 31, 32, 33, 262, 30, 38, 51, 35, 37, 52, 53, 54, 56, 57, 58, 251, 252,
			36, 44, 47, 48, 49, 50, 253, 63, 64, 65, 78, 81, 66, 67, 68, 83, 69, 77, 70, 71, 79, 72, 73, 82, 254, 74,
			75, 76, 127, 84, 255, 85, 86, 87, 106, 111, 124, 132, 88, 89, 90, 138, 91, 136, 92, 93, 94, 95, 96, 100,
			107, 110, 103, 104, 121, 112, 133, 134, 256, 113, 115, 117, 118, 120, 126, 131, 257, 139, 140, 165, 166,
			167, 143, 144, 145, 146, 147, 206, 210, 148, 149, 205, 209, 150, 151, 152, 154, 156, 157, 158, 159, 160,
			163, 161, 168, 169, 170, 172, 162, 164, 258, 173, 174, 175, 176, 177, 178, 192, 203, 215, 179, 193, 194,
			195, 198, 199, 200, 201, 202, 181, 211, 213, 214, 183, 185, 186, 187, 189, 190, 191, 216, 219, 228, 230,
			232, 246, 233, 266, 238, 240, 270, 271};

	/**
	 * The buffers are created with the instance and start at zero. Most hold one byte, and a few
	 * hold 3, 4, 10 or 11. A new buffer needs a matching entry in bufferIds and a case in
	 * bufferForId.
	 */
	byte dataBuffer5[] = new byte[1];
	/**
	 * Each buffer is its own array object, so writing through one that bufferForId returned never
	 * touches another, and the array's length fixes how many bytes that id has.
	 */
	byte dataBuffer39[] = new byte[1];
	byte dataBuffer40[] = new byte[1];
	byte dataBuffer41[] = new byte[1];
	byte dataBuffer42[] = new byte[1];
	byte dataBuffer43[] = new byte[1];
	byte dataBuffer6[] = new byte[1];
	byte dataBuffer21[] = new byte[1];
	byte dataBuffer23[] = new byte[1];
	byte dataBuffer7[] = new byte[1];
	byte dataBuffer8[] = new byte[1];
	byte dataBuffer9[] = new byte[1];
	byte dataBuffer10[] = new byte[1];
	byte dataBuffer11[] = new byte[1];
	byte dataBuffer13[] = new byte[1];
	/**
	 * bufferForId(14) returns this ten-byte array, so valid indexes are 0 to 9 and index 10
	 * throws; the other ten-byte buffers follow the same bound.
	 */
	byte dataBuffer14[] = new byte[10];
	/**
	 * Ids run past 255, up to 271, so they cannot fit in a byte; bufferIds uses short and
	 * bufferForId takes an int for that reason.
	 */
	byte dataBuffer260[] = new byte[1];
	byte dataBuffer261[] = new byte[1];
	byte dataBuffer15[] = new byte[1];
	byte dataBuffer16[] = new byte[1];
	byte dataBuffer19[] = new byte[1];
	byte dataBuffer17[] = new byte[10];
	/**
	 * Three bytes at indexes 0 to 2; a caller that treats it like the one-byte buffers and reads
	 * only index 0 sees just the first of them.
	 */
	byte dataBuffer18[] = new byte[3];
	byte dataBuffer24[] = new byte[1];
	byte dataBuffer25[] = new byte[1];
	byte dataBuffer250[] = new byte[1];
	byte dataBuffer26[] = new byte[1];
	byte dataBuffer28[] = new byte[1];
	byte dataBuffer60[] = new byte[1];
	byte dataBuffer29[] = new byte[10];
	byte dataBuffer31[] = new byte[3];
	byte dataBuffer32[] = new byte[1];
	byte dataBuffer33[] = new byte[1];
	/**
	 * Eleven bytes at indexes 0 to 10, one more than the ten-byte buffers, so a loop with a fixed
	 * bound of 10 would miss the last byte.
	 */
	byte dataBuffer262[] = new byte[11];
	byte dataBuffer30[] = new byte[1];
	byte dataBuffer38[] = new byte[1];
	byte dataBuffer51[] = new byte[1];
	byte dataBuffer35[] = new byte[1];
	byte dataBuffer37[] = new byte[1];
	byte dataBuffer52[] = new byte[1];
	byte dataBuffer53[] = new byte[1];
	byte dataBuffer54[] = new byte[1];
	byte dataBuffer56[] = new byte[1];
	byte dataBuffer57[] = new byte[1];
	byte dataBuffer58[] = new byte[1];
	byte dataBuffer251[] = new byte[1];
	byte dataBuffer252[] = new byte[1];
	byte dataBuffer36[] = new byte[1];
	byte dataBuffer44[] = new byte[1];
	byte dataBuffer47[] = new byte[1];
	byte dataBuffer48[] = new byte[1];
	byte dataBuffer49[] = new byte[1];
	byte dataBuffer50[] = new byte[1];
	byte dataBuffer253[] = new byte[1];
	byte dataBuffer63[] = new byte[1];
	byte dataBuffer64[] = new byte[3];
	byte dataBuffer65[] = new byte[11];
	byte dataBuffer78[] = new byte[10];
	byte dataBuffer81[] = new byte[10];
	byte dataBuffer66[] = new byte[1];
	byte dataBuffer67[] = new byte[1];
	byte dataBuffer68[] = new byte[1];
	byte dataBuffer83[] = new byte[1];
	byte dataBuffer69[] = new byte[1];
	byte dataBuffer77[] = new byte[1];
	byte dataBuffer70[] = new byte[1];
	byte dataBuffer71[] = new byte[1];
	byte dataBuffer79[] = new byte[1];
	byte dataBuffer72[] = new byte[1];
	byte dataBuffer73[] = new byte[1];
	byte dataBuffer82[] = new byte[1];
	byte dataBuffer254[] = new byte[1];
	byte dataBuffer74[] = new byte[1];
	byte dataBuffer75[] = new byte[1];
	byte dataBuffer76[] = new byte[1];
	byte dataBuffer127[] = new byte[1];
	byte dataBuffer84[] = new byte[1];
	byte dataBuffer255[] = new byte[1];
	byte dataBuffer85[] = new byte[1];
	/**
	 * The only four-byte buffer, indexes 0 to 3.
	 */
	byte dataBuffer86[] = new byte[4];
	byte dataBuffer87[] = new byte[10];
	byte dataBuffer106[] = new byte[10];
	byte dataBuffer111[] = new byte[10];
	byte dataBuffer124[] = new byte[10];
	byte dataBuffer132[] = new byte[10];
	byte dataBuffer88[] = new byte[1];
	byte dataBuffer89[] = new byte[1];
	byte dataBuffer90[] = new byte[1];
	byte dataBuffer138[] = new byte[1];
	byte dataBuffer91[] = new byte[1];
	byte dataBuffer136[] = new byte[1];
	byte dataBuffer92[] = new byte[1];
	byte dataBuffer93[] = new byte[1];
	byte dataBuffer94[] = new byte[1];
	byte dataBuffer95[] = new byte[1];
	byte dataBuffer96[] = new byte[1];
	byte dataBuffer100[] = new byte[1];
	byte dataBuffer107[] = new byte[1];
	byte dataBuffer110[] = new byte[1];
	byte dataBuffer103[] = new byte[1];
	byte dataBuffer104[] = new byte[1];
	byte dataBuffer121[] = new byte[1];
	byte dataBuffer112[] = new byte[1];
	byte dataBuffer133[] = new byte[1];
	byte dataBuffer134[] = new byte[1];
	byte dataBuffer256[] = new byte[1];
	byte dataBuffer113[] = new byte[1];
	byte dataBuffer115[] = new byte[1];
	byte dataBuffer117[] = new byte[1];
	byte dataBuffer118[] = new byte[1];
	byte dataBuffer120[] = new byte[1];
	byte dataBuffer126[] = new byte[1];
	byte dataBuffer131[] = new byte[1];
	byte dataBuffer257[] = new byte[1];
	byte dataBuffer139[] = new byte[1];
	byte dataBuffer140[] = new byte[1];
	byte dataBuffer165[] = new byte[1];
	byte dataBuffer166[] = new byte[1];
	byte dataBuffer167[] = new byte[1];
	byte dataBuffer143[] = new byte[1];
	byte dataBuffer144[] = new byte[1];
	byte dataBuffer145[] = new byte[3];
	byte dataBuffer146[] = new byte[10];
	byte dataBuffer147[] = new byte[10];
	byte dataBuffer206[] = new byte[10];
	byte dataBuffer210[] = new byte[10];
	byte dataBuffer148[] = new byte[1];
	byte dataBuffer149[] = new byte[1];
	byte dataBuffer205[] = new byte[1];
	byte dataBuffer209[] = new byte[1];
	byte dataBuffer150[] = new byte[1];
	byte dataBuffer151[] = new byte[1];
	byte dataBuffer152[] = new byte[1];
	byte dataBuffer154[] = new byte[1];
	byte dataBuffer156[] = new byte[1];
	byte dataBuffer157[] = new byte[1];
	byte dataBuffer158[] = new byte[1];
	byte dataBuffer159[] = new byte[1];
	byte dataBuffer160[] = new byte[1];
	byte dataBuffer163[] = new byte[1];
	byte dataBuffer161[] = new byte[1];
	byte dataBuffer168[] = new byte[1];
	byte dataBuffer169[] = new byte[1];
	byte dataBuffer170[] = new byte[1];
	byte dataBuffer172[] = new byte[1];
	byte dataBuffer162[] = new byte[1];
	byte dataBuffer164[] = new byte[1];
	byte dataBuffer258[] = new byte[1];
	byte dataBuffer173[] = new byte[1];
	byte dataBuffer174[] = new byte[1];
	byte dataBuffer175[] = new byte[1];
	byte dataBuffer176[] = new byte[1];
	byte dataBuffer177[] = new byte[3];
	byte dataBuffer178[] = new byte[10];
	byte dataBuffer192[] = new byte[10];
	byte dataBuffer203[] = new byte[10];
	byte dataBuffer215[] = new byte[11];
	byte dataBuffer179[] = new byte[1];
	byte dataBuffer193[] = new byte[1];
	byte dataBuffer194[] = new byte[1];
	byte dataBuffer195[] = new byte[1];
	byte dataBuffer198[] = new byte[1];
	byte dataBuffer199[] = new byte[1];
	byte dataBuffer200[] = new byte[1];
	byte dataBuffer201[] = new byte[1];
	byte dataBuffer202[] = new byte[1];
	byte dataBuffer181[] = new byte[1];
	byte dataBuffer211[] = new byte[1];
	byte dataBuffer213[] = new byte[1];
	byte dataBuffer214[] = new byte[1];
	byte dataBuffer183[] = new byte[1];
	byte dataBuffer185[] = new byte[1];
	byte dataBuffer186[] = new byte[1];
	byte dataBuffer187[] = new byte[1];
	byte dataBuffer189[] = new byte[1];
	byte dataBuffer190[] = new byte[1];
	byte dataBuffer191[] = new byte[1];
	byte dataBuffer216[] = new byte[1];
	byte dataBuffer219[] = new byte[1];
	byte dataBuffer228[] = new byte[1];
	byte dataBuffer230[] = new byte[1];
	byte dataBuffer232[] = new byte[1];
	byte dataBuffer246[] = new byte[1];
	byte dataBuffer233[] = new byte[1];
	byte dataBuffer266[] = new byte[1];
	byte dataBuffer238[] = new byte[1];
	byte dataBuffer240[] = new byte[1];
	byte dataBuffer270[] = new byte[1];
	byte dataBuffer271[] = new byte[1];
	/**
	 * Public and static, so any code can change it for every instance at once; no method of this
	 * class reads it.
	 */
	public static int maxCapacity = 192;

	/**
	 * Returns the stored array itself rather than a copy, so the caller's writes change this
	 * table. Any id not in bufferIds gives null, so callers must check for null before indexing.
	 * The cases are in numeric order while bufferIds is in declaration order, so both must be kept
	 * in step by hand.
	 */
	public byte[] bufferForId(int id) {
		// For example, bufferForId(14) returns the ten-byte dataBuffer14, and bufferForId(12)
		// matches no case and returns null. Two calls with the same id return the same array, so a
		// write made through one result is seen through the other.
		switch (id) {
			// Cases run from 5 to 271 with gaps; 12, 20, 22 and 27, for instance, have no case.
			case 5:
				return dataBuffer5;
			case 6:
				return dataBuffer6;
			case 7:
				return dataBuffer7;
			case 8:
				return dataBuffer8;
			case 9:
				return dataBuffer9;
			case 10:
				return dataBuffer10;
			case 11:
				return dataBuffer11;
			case 13:
				return dataBuffer13;
			case 14:
				return dataBuffer14;
			case 15:
				return dataBuffer15;
			case 16:
				return dataBuffer16;
			case 17:
				return dataBuffer17;
			case 18:
				return dataBuffer18;
			case 19:
				return dataBuffer19;
			case 21:
				return dataBuffer21;
			case 23:
				return dataBuffer23;
			case 24:
				return dataBuffer24;
			case 25:
				return dataBuffer25;
			case 26:
				return dataBuffer26;
			case 28:
				return dataBuffer28;
			case 29:
				return dataBuffer29;
			case 30:
				return dataBuffer30;
			case 31:
				return dataBuffer31;
			case 32:
				return dataBuffer32;
			case 33:
				return dataBuffer33;
			case 35:
				return dataBuffer35;
			case 36:
				return dataBuffer36;
			case 37:
				return dataBuffer37;
			case 38:
				return dataBuffer38;
			case 39:
				return dataBuffer39;
			case 40:
				return dataBuffer40;
			case 41:
				return dataBuffer41;
			case 42:
				return dataBuffer42;
			case 43:
				return dataBuffer43;
			case 44:
				return dataBuffer44;
			case 47:
				return dataBuffer47;
			case 48:
				return dataBuffer48;
			case 49:
				return dataBuffer49;
			case 50:
				return dataBuffer50;
			case 51:
				return dataBuffer51;
			case 52:
				return dataBuffer52;
			case 53:
				return dataBuffer53;
			case 54:
				return dataBuffer54;
			case 56:
				return dataBuffer56;
			case 57:
				return dataBuffer57;
			case 58:
				return dataBuffer58;
			case 60:
				return dataBuffer60;
			case 63:
				return dataBuffer63;
			case 64:
				return dataBuffer64;
			case 65:
				return dataBuffer65;
			case 66:
				return dataBuffer66;
			case 67:
				return dataBuffer67;
			case 68:
				return dataBuffer68;
			case 69:
				return dataBuffer69;
			case 70:
				return dataBuffer70;
			case 71:
				return dataBuffer71;
			case 72:
				return dataBuffer72;
			case 73:
				return dataBuffer73;
			case 74:
				return dataBuffer74;
			case 75:
				return dataBuffer75;
			case 76:
				return dataBuffer76;
			case 77:
				return dataBuffer77;
			case 78:
				return dataBuffer78;
			case 79:
				return dataBuffer79;
			case 81:
				return dataBuffer81;
			case 82:
				return dataBuffer82;
			case 83:
				return dataBuffer83;
			case 84:
				return dataBuffer84;
			case 85:
				return dataBuffer85;
			case 86:
				return dataBuffer86;
			case 87:
				return dataBuffer87;
			case 88:
				return dataBuffer88;
			case 89:
				return dataBuffer89;
			case 90:
				return dataBuffer90;
			case 91:
				return dataBuffer91;
			case 92:
				return dataBuffer92;
			case 93:
				return dataBuffer93;
			case 94:
				return dataBuffer94;
			case 95:
				return dataBuffer95;
			case 96:
				return dataBuffer96;
			case 100:
				return dataBuffer100;
			case 103:
				return dataBuffer103;
			case 104:
				return dataBuffer104;
			case 106:
				return dataBuffer106;
			case 107:
				return dataBuffer107;
			case 110:
				return dataBuffer110;
			case 111:
				return dataBuffer111;
			case 112:
				return dataBuffer112;
			case 113:
				return dataBuffer113;
			case 115:
				return dataBuffer115;
			case 117:
				return dataBuffer117;
			case 118:
				return dataBuffer118;
			case 120:
				return dataBuffer120;
			case 121:
				return dataBuffer121;
			case 124:
				return dataBuffer124;
			case 126:
				return dataBuffer126;
			case 127:
				return dataBuffer127;
			case 131:
				return dataBuffer131;
			case 132:
				return dataBuffer132;
			case 133:
				return dataBuffer133;
			case 134:
				return dataBuffer134;
			case 136:
				return dataBuffer136;
			case 138:
				return dataBuffer138;
			case 139:
				return dataBuffer139;
			case 140:
				return dataBuffer140;
			case 143:
				return dataBuffer143;
			case 144:
				return dataBuffer144;
			case 145:
				return dataBuffer145;
			case 146:
				return dataBuffer146;
			case 147:
				return dataBuffer147;
			case 148:
				return dataBuffer148;
			case 149:
				return dataBuffer149;
			case 150:
				return dataBuffer150;
			case 151:
				return dataBuffer151;
			case 152:
				return dataBuffer152;
			case 154:
				return dataBuffer154;
			case 156:
				return dataBuffer156;
			case 157:
				return dataBuffer157;
			case 158:
				return dataBuffer158;
			case 159:
				return dataBuffer159;
			case 160:
				return dataBuffer160;
			case 161:
				return dataBuffer161;
			case 162:
				return dataBuffer162;
			case 163:
				return dataBuffer163;
			case 164:
				return dataBuffer164;
			case 165:
				return dataBuffer165;
			case 166:
				return dataBuffer166;
			case 167:
				return dataBuffer167;
			case 168:
				return dataBuffer168;
			case 169:
				return dataBuffer169;
			case 170:
				return dataBuffer170;
			case 172:
				return dataBuffer172;
			case 173:
				return dataBuffer173;
			case 174:
				return dataBuffer174;
			case 175:
				return dataBuffer175;
			case 176:
				return dataBuffer176;
			case 177:
				return dataBuffer177;
			case 178:
				return dataBuffer178;
			case 179:
				return dataBuffer179;
			case 181:
				return dataBuffer181;
			case 183:
				return dataBuffer183;
			case 185:
				return dataBuffer185;
			case 186:
				return dataBuffer186;
			case 187:
				return dataBuffer187;
			case 189:
				return dataBuffer189;
			case 190:
				return dataBuffer190;
			case 191:
				return dataBuffer191;
			case 192:
				return dataBuffer192;
			case 193:
				return dataBuffer193;
			case 194:
				return dataBuffer194;
			case 195:
				return dataBuffer195;
			case 198:
				return dataBuffer198;
			case 199:
				return dataBuffer199;
			case 200:
				return dataBuffer200;
			case 201:
				return dataBuffer201;
			case 202:
				return dataBuffer202;
			case 203:
				return dataBuffer203;
			case 205:
				return dataBuffer205;
			case 206:
				return dataBuffer206;
			case 209:
				return dataBuffer209;
			case 210:
				return dataBuffer210;
			case 211:
				return dataBuffer211;
			case 213:
				return dataBuffer213;
			case 214:
				return dataBuffer214;
			case 215:
				return dataBuffer215;
			case 216:
				return dataBuffer216;
			case 219:
				return dataBuffer219;
			case 228:
				return dataBuffer228;
			case 230:
				return dataBuffer230;
			case 232:
				return dataBuffer232;
			case 233:
				return dataBuffer233;
			case 238:
				return dataBuffer238;
			case 240:
				// The this. prefix changes nothing here; it names the same field that the bare
				// names in the other cases would.
				return this.dataBuffer240;
			case 246:
				return dataBuffer246;
			case 250:
				return dataBuffer250;
			case 251:
				return dataBuffer251;
			case 252:
				return dataBuffer252;
			case 253:
				return dataBuffer253;
			case 254:
				return dataBuffer254;
			case 255:
				return dataBuffer255;
			case 256:
				return dataBuffer256;
			case 257:
				return dataBuffer257;
			case 258:
				return dataBuffer258;
			case 260:
				return dataBuffer260;
			case 261:
				return dataBuffer261;
			// This array has eleven bytes, so a caller indexing it must allow indexes up to 10.
			case 262:
				return dataBuffer262;
			case 266:
				return dataBuffer266;
			case 270:
				return dataBuffer270;
			case 271:
				return dataBuffer271;
			// Reached for negative ids, for 0 to 4, for the gaps between cases and for any id
			// above 271.
			default:
				return null;
		}
	}

	/**
	 * Returns null for every id, whatever is passed, so a caller must treat the result as possibly
	 * null.
	 */
	public DataEntry findEntry(int id) {
		return null;
	}

}
