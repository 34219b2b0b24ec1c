/*
 * Holds one item's per-instance state plus a static item table that loadTable fills once from a
 * binary resource, indexed by category and then subtype. loadTable must run before createItem or
 * any static getter, since those read the arrays it builds. Static getters take either a
 * (category, subtype) pair or a packed id split as id / 1000 and id % 1000. createItem copies one
 * table row into a new instance, and the instance's setters then track amount, use count and slot.
 * A separate static tick timer sets a ready flag once timeoutMs has passed.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class EquipmentItem {

	public short category;
	public short subtype;
	public short tier;
	public short requiredLevel;
	public short amount;
	public short lockedSlot = -1;
	public short useCount;
	public String name;
	public byte upgradeTier;
	public byte equipSlot = -1;
	public String description;
	public short maxLevel;
	public int packedFlags;
	/**
	 * Socket types and values are parallel arrays of equal length, one entry per socket pair in
	 * the table row.
	 */
	private short[] socketTypes;
	private short[] socketValues;
	public int extraFlags;
	// The link group (Hero.groups) the item belongs to, -1 for none.
	public int slotIndex = -1;
	// static members
	public static String[][] names;
	public static String[] flavorTexts = new String[] { "所有物品享受三折价格。", "可以镶嵌到有凹槽的装备上。", "强化装备时所需的材料。" };
	// =============================================
	public static String[][] descriptions;
	/**
	 * Filled from a short in the resource but cast to byte, so stored values wrap outside
	 * -128..127 and come back sign-extended from getBaseValue.
	 */
	public static byte[][] baseValues;
	/**
	 * Row layout per item: [0] category code, [1] buff id or -1, [2] required level, [3] and [4]
	 * the high and low halves of the packed flags, [5] socket pair count, then each pair's type at
	 * 6 + 2i and value at 7 + 2i.
	 */
	public static short[][][] attributes;
	/**
	 * Row layout per item: [0] pair count, then each pair's type at 1 + 2i and value at 2 + 2i.
	 */
	public static short[][][] effects;
	public static final short getBaseValue(int category, int subtype) {
		return baseValues[category][subtype];
	}
	public static final String getDescription(int category, int subtype) {
	    return descriptions[category][subtype];
	}
	private static final short getCategoryCode(int category, int index) {
	    return attributes[category][index][0];
	}
	public static final short getPrice(int category, int subtype) {
		return attributes[category][subtype][2];
	}
	public static final short getPriceById(int id) {
		// Id 4009, for example, reads category 4, subtype 9.
		return attributes[id / 1000][id % 1000][2];
	}
	public static final int getPackedFlags(int category, int subtype) {
		// row[4] is a short, so the low half is masked to keep a value of 0x8000 or more from
		// sign-extending into the high half.
		return attributes[category][subtype][3] << 16 | attributes[category][subtype][4] & 0xFFFF;
	}
	public static final int getPackedFlagsById(int id) {
		return attributes[id / 1000][id % 1000][3] << 16 | attributes[id / 1000][id % 1000][4] & 0xFFFF;
	}
	public static final String getName(int category, int id) {
		return names[category][id];
	}
	public static final String getNameById(int id) {
		return names[id / 1000][id % 1000];
	}
	public static final short getSocketCount(int category, int subtype) {
		return attributes[category][subtype][5];
	}
	public static final short getSocketCountById(int id) {
		return attributes[id / 1000][id % 1000][5];
	}
	public static final short getSocketType(int category, int subtype, int socket) {
		// Pair index 1 reads type from slot 6 + 2 = 8; the matching value is at slot 9.
		return attributes[category][subtype][(6 + (socket << 1))];
	}
	public static final short getSocketTypeById(int id, int socket) {
		return attributes[id / 1000][id % 1000][(6 + (socket << 1))];
	}
	public static final short getSocketValue(int category, int subtype, int socket) {
		return attributes[category][subtype][(6 + ((socket << 1) + 1))];
	}
	public static final int getSocketValueById(int id, int socket) {
		return attributes[id / 1000][id % 1000][(6 + ((socket << 1) + 1))];
	}
	public static final short getEffectCount(int category, int subtype) {
		return effects[category][subtype][0];
	}
	public static final int getEffectType(int category, int subtype, int socket) {
		// Indexing skips the count at slot 0, so pair 0 reads slots 1 and 2.
		return effects[category][subtype][1 + (socket << 1)];
	}
	public static final short getEffectValue(int category, int subtype, int socket) {	
	    return effects[category][subtype][1 + (socket << 1) + 1];
	}

	public static boolean isUpgradable(int category) {
		// True only for categories 1, 2, 3, 5 and 6.
		return category == 1 || category == 6 || category == CATEGORY_AMULET || category == CATEGORY_AMULET2 || category == CATEGORY_AMULET_CASING;
	}
	
	public static boolean isGem(int category) {
		return category == CATEGORY_GEM;
	}
	
	public static boolean isPremiumSlot(int category, int slot) {
		return category == CATEGORY_NAME && slot > 1;
	}
	public static long timeoutMs = 300;
	public static long elapsedMs;
	public static boolean ready = true;
	private static long lastTickTime;
	/**
	 * While ready is true, each call moves the reference time forward, so the countdown runs from
	 * the last tick seen while ready. Once ready is false, it turns true again when more than
	 * timeoutMs (300 by default) has passed since that tick, and elapsedMs keeps the latest gap.
	 */
	public static void tick(long tick) {
	    if (!ready) {
	   	  elapsedMs = (tick - lastTickTime);
	   	  if (elapsedMs > timeoutMs) {
	   			ready = true;
	   	  }
	    } else {
	     lastTickTime = tick;
	    }
	}	
	private void init(int category, int subtype, int tier, int requiredLevel, String name, String description, int packedFlags, short[] socketTypes, short[] socketValues, int maxLevel) {
	    this.category = (short)category;
		this.subtype = (short)subtype;
		this.tier = (short)tier;
		this.requiredLevel = (short)requiredLevel;
		this.name = name;
		this.description = description;
		this.packedFlags = packedFlags;
		this.socketTypes = socketTypes;
		this.socketValues = socketValues;
		this.maxLevel = (short)maxLevel;	
	}
	// =============================================
	// item categories
	public static final int CATEGORY_NAME = 0;
	public static final int CATEGORY_AMULET = 2;
	public static final int CATEGORY_AMULET_CASING = 3;
	public static final int CATEGORY_GEM = 4;
	public static final int CATEGORY_AMULET2 = 5;
	
	/**
	 * Each row pairs a slot number with a value; getSlotCategory searches the first column.
	 */
	public static final byte[][] upgradeTiers = {
		{0, 2},
		{1, 3},
		{2, 5},
		{3, 6},
		{4, 7},
		{5, 4},
		{6, 2},
		{7, 3},
		{8, 4},
		{9, 6},
		{10, 7},
		{11, 5},
		{12, 6},
		{13, 2},
		{14, 3},
		{15, 7},
	};
	
	/**
	 * Linear search: slot 5 returns 4, and a slot not in the table returns -1.
	 */
	public static byte getSlotCategory(int slot) {
		for (int i = 0; i < upgradeTiers.length; i++) {
			if (slot == upgradeTiers[i][0]) {
				return upgradeTiers[i][1];
			}
		}
		return -1;
	}
	
	// =============================================
	// special item ids
	public static short[] specialIds;	
	public static final short[][] presetIds = {
		{
			1002,
			1003,
			1004,
			1005,
			1006
		},
		{}
	};	
	/**
	 * The first row has 14 entries and the second is empty; -1 marks an entry as unset.
	 */
	public static byte[][] lockedSlots = {new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, new byte[0]};

	public static void resetLockedSlots() {
		for (int i = 0; i < lockedSlots.length; i++) {
			for (int j = 0; j < lockedSlots[i].length; j++) {
				lockedSlots[i][j] = -1;
			}
		}
	}
	public static void initSpecialItems() {
		// Twenty ids, with some repeated, decoded the same way as other ids (category id / 1000,
		// subtype id % 1000).
		specialIds = new short[] {
			1002, 
			1003, 
			1004, 
			1005, 
			1006, 
			1007, 
			1008, 
			4009,
			4008, 4008, 4007, 4007, 4005, 4000, 4001, 4003,
			1003,
			1005,
			1006,		
			1008
		};
	}
	
	public static EquipmentItem createItem(int category, int subtype) {
		EquipmentItem item = new EquipmentItem();		
		// Row slot 0 of the attributes table, read through the same row as the getters below.
		final short categoryCode = getCategoryCode(category, subtype);		
		final short requiredLevel = getPrice(category, subtype);
		final short maxLevel = getBaseValue(category, subtype);
		// The socket arrays are sized from row slot 5, so a zero count gives empty arrays and
		// getSubItemCount returns 0.
		final int effectCount = getSocketCount(category, subtype);
		short[] socketTypes = new short[effectCount];
		short[] socketValues = new short[effectCount];
		for (int i = 0; i < effectCount; i++) {
			socketTypes[i] = getSocketType(category, subtype, i);
			socketValues[i] = getSocketValue(category, subtype, i);
		}
		item.init(categoryCode, requiredLevel, category, subtype, getName(category, subtype), getDescription(category, subtype), getPackedFlags(category, subtype), socketTypes, socketValues, maxLevel);		
		// Set from the category and subtype alone, not from any level.
		item.upgradeTier = getTierForLevel(category, subtype);		
		return item;		
	}
	
	public static void loadTable(String tableURL) {
		// Guards against a second load: once names is set, later calls return at once, even if an
		// earlier load stopped on an IOException and left some rows unfilled.
		if (names != null) {
			return;
		}
		names = new String[EquipmentItem.DATA_LENGTH][];
		descriptions = new String[EquipmentItem.DATA_LENGTH][];
		baseValues = new byte[EquipmentItem.DATA_LENGTH][];
		attributes = new short[EquipmentItem.DATA_LENGTH][][];
		effects = new short[EquipmentItem.DATA_LENGTH][][];
		try 
		{
			final DataInputStream reader = new DataInputStream(GameCanvas.openResource(tableURL));
			for (int category = 0; category < EquipmentItem.DATA_LENGTH; category++)
			{
				// Each category starts with a short item count, and its records follow in subtype
				// order.
				final int length = reader.readShort();
				names[category] = new String[length];
				descriptions[category] = new String[length];
				baseValues[category] = new byte[length];
				attributes[category] = new short[length][];
				effects[category] = new short[length][];
				for (int subtype = 0; subtype < length; subtype++)
				{
					names[category][subtype] = reader.readUTF();
					boolean hasDescription = reader.readBoolean();
					if (hasDescription) {
						descriptions[category][subtype] = reader.readUTF();
					}
					short categoryCode = reader.readShort();					
					short requiredLevel = reader.readShort();
					// The base value is read as a short but kept as a byte.
					baseValues[category][subtype] = (byte) reader.readShort();
					int packedFlags = reader.readInt();
					boolean hasBuff = reader.readBoolean();
					// Items without a buff get -1 in attribute slot 1.
					short buffId = -1;
					if (hasBuff) {
						buffId = reader.readShort();
					}
					// The effect pairs come before the attribute pairs in each record, and both
					// counts are single bytes.
					int pairCount = reader.readByte();	    				
					effects[category][subtype] = new short[1 + (pairCount << 1)];
					effects[category][subtype][0] = (short)pairCount;					
					for (int i = 0; i < pairCount; i++) {
						effects[category][subtype][1 + (i << 1)] = reader.readShort();
						effects[category][subtype][1 + (i << 1) + 1] = reader.readShort();
					}					
					pairCount = reader.readByte();
					attributes[category][subtype] = new short[6 + (pairCount << 1)];
					attributes[category][subtype][0] = categoryCode;
					attributes[category][subtype][1] = buffId;
					attributes[category][subtype][2] = requiredLevel;
					// packedFlags is split into a high and a low 16-bit half so it fits the
					// short[] row; getPackedFlags rejoins them as (row[3] << 16 | row[4] & 0xFFFF).
					attributes[category][subtype][3] = (short) ((packedFlags & 0xFFFF0000) >> 16);
					attributes[category][subtype][4] = (short) (packedFlags & 0xFFFF);	
					attributes[category][subtype][5] = (short)pairCount;
					for (int i = 0; i < pairCount; i++) {
						// Attribute pair types are read as single bytes, while their values are
						// full shorts.
						attributes[category][subtype][6 + (i << 1)] = reader.readByte();
						attributes[category][subtype][6 + (i << 1) + 1] = reader.readShort();
					}  		
				}
			}  
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	// ----------------------
	// items DB
	public static short maxLevelCap = 2;
	/**
	 * The rows have different lengths, with the later rows shorter, so any index into a row must
	 * be checked against that row's own length.
	 */
	public static short[][] levelTable = new short[][] {
	       {	0,	1,	4000,	4001,	4002,	4003,	4004,	4005,	4006,	4007,	4008,	2000,	2001,	2002,	3000,	3001,		3002,},
	       {	0,	1,	4000,	4001,	4002,	4003,	4004,	4005,	4006,	4007,	4008,	2001,	2002,	2003,	3001,	3002,		3003,},
	       {	0,	1,	4000,	4001,	4002,	4003,	4004,	4005,	4006,	4007,	4008,	2002,	2003,	2004,	3002,	3003,		3004,},
	       {	0,	1,	4000,	4001,	4002,	4003,	4004,	4005,	4006,	4007,	4008,	2003,	2004,	2005,	3003,	3004,		3005,},
	       {	0,	1,	4000,	4001,	4002,	4003,	4004,	4005,	4006,	4007,	4008,	2004,	2005,	2006,	3004,	3005,		3006,},
	       {	0,	1,	4000,	4001,	4002,	4003,	4004,	4005,	4006,	4007,	4008,	2005,	2006,			3005,	3006,					},
	       {	0,	1,	4000,	4001,	4002,	4003,	4004,	4005,	4006,	4007,	4008,	2006,	3006,							            },
	};
 	
	/**
	 * A name-category item gets 0 only for subtype 2. Gem subtypes 0 to 5 get 1, subtypes 6 and up
	 * get 2, and anything else gets -1.
	 */
	public static byte getTierForLevel(int category, int subtype) {
		if (category == CATEGORY_NAME) {
			return subtype == 2 ? (byte)0 : -1;
		} else if (category == CATEGORY_GEM) {
			return subtype > -1 && subtype < 6 ? (byte)1 : subtype >= 6 ? (byte)2 : -1;
		}
		return -1;
	}
	
	// color code prefix for the given index
	public static String getStatusCode(int status) {
		// Statuses 1 to 10 each have their own prefix, and any other value falls back to the
		// default prefix.
		switch(status) {
			case 1:
				return "`c325de0";
			case 2:
				return "`c1850ad";
			case 3:
				return "`c063172";
			case 4:
				return "`cdf08ff";
			case 5:
				return "`cb200cc";
			case 6:
				return "`c8b009f";
			case 7:
				return "`cea4209";
			case 8:
				return "`ce12f00";
			case 9:
				return "`cc5120e";
			case 10:
				return "`ca6001e";
			default:
				return "`c000000";
		}
	}
	
	public static String getFlavorText(int index) {
		return flavorTexts[index];
	}
	
	public static String[] statusTexts = new String[] { "剧情获得", "剧情获得", "剧情获得", "剧情获得", "剧情获得" };
	// items data length
	public static final int DATA_LENGTH = 5;
	// item data
	public final void setAmount(int x) {
		// The value is narrowed to short, so inputs outside the short range wrap.
		amount = (short)x;
	}
	public final void addAmount(int x) {
		// The compound assignment narrows to short without error, so a total above 32767 wraps
		// negative.
		amount += x;
	}
	public final void setLockedSlot(int x) {
		lockedSlot = (short)x;
	}
	public final void incrementUseCount() {
		useCount++;
	}
	public final void setUseCount(int count) {
		useCount = (short)count;
	}
	public final int getSubItemCount() {
		return socketTypes.length;
	}
	public final int getSubItem(int index) {
		return socketTypes[index];
	}
	public final int getSubItemAmount(int index) {
		return socketValues[index];
	}
	/**
	 * After this call, getSubItemCount, getSubItem and getSubItemAmount throw
	 * NullPointerException, because the socket arrays are null.
	 */
	public final void clearTransientData() {
		description = null;
		socketTypes = null;
		socketValues = null;
		name = null;
		equipSlot = -1;
	}	
	/**
	 * Categories 1 to 5 all go through computeUpgradeValue, and any other category returns
	 * baseIndex unchanged.
	 */
	public static int resolveValue(int category, int subtype, int count, int baseIndex) {
		switch (category) {
			case 1: 
				return computeUpgradeValue(subtype, count, baseIndex);	
			case 2:
			case 3:
			case 4:
			case 5:
				return computeUpgradeValue(subtype, count, baseIndex);
		}
		return baseIndex;
	}
	/**
	 * Level is counted from 0. For subtype 1, level 2 and base 10, the result is (2 + 1) * 5 * 10
	 * = 150. Subtypes 2, 3 and 6 use a factor of 3 instead of 5.
	 */
	private static int computeUpgradeValue(int subtype, int level, int base) {
        if (subtype == 1)
           return (level + 1) * 5 * base;
        else if (subtype == 6 || subtype == 3 || subtype == 2)
            return (level + 1) * 3 * base;
        else if (subtype == 5) {
           // Integer division makes the multiplier rise once every three levels: levels 0 gives 0,
           // levels 1 to 3 give 1, and level 4 gives 2. A base of 10 at level 4 thus gives 20.
           return ((level + 2) / 3) * base;
        }
        // Subtypes not listed above give 0 whatever the level or base.
        return 0;
    }
}
