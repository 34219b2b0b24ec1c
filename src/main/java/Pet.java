/**
 * Keeps a roster of companion pets in static arrays and turns each pet's saved level, variant and
 * rarity into combat stats on a MobAgent. Per-slot saved data sits in petStates (a state code and
 * a level), and the Pet objects sit in pets. Stats come from running applyType on a scratch or
 * live agent and are copied back with storeStats. Experience and bond gains re-run applyType and
 * applySkills on the agent in GameCanvas.enemies[1] and store the result for activeIndex.
 * onSlotAction selects, dismisses and levels slots, and in battle adds or removes the companion
 * actor; getInstance returns one shared instance, while the roster data itself is static.
 */
public final class Pet {
    /**
     * Created when the class loads and returned unchanged by getInstance.
     */
    private static Pet instance = new Pet();
    /**
     * Percentage added on top of baseAttack. Zero leaves it unchanged; 20 turns an attack of 135
     * into 135 * 120 / 100 = 162.
     */
    public static int bonusPercent = 0;
    /**
     * Bound for the slot loops in findFreeSlot, loadPets and onSlotAction. initPetSlots resets it
     * to the array size, and the default of 4 matches the four rows of petStates and spawnTable.
     */
    public static byte petCount = 4;
    /**
     * revive succeeds only while this is true, and clears it when it does; onSlotAction actions 0
     * and 2 also clear it.
     */
    public static boolean reviving = false;
    /**
     * Slot used by getActivePet outside battle, and the slot whose stats addExp and addBondExp
     * store; -1 means none. Stored as a byte, so every assignment casts.
     */
    public static byte activeIndex = -1;
    /**
     * Slot used by getActivePet during battle; -1 means none. addExp also writes the pet's level
     * into this slot's petStates row.
     */
    public static int battleIndex = -1;
    /**
     * Null until initPetSlots, and each entry stays null until createPet fills it.
     */
    public static Pet[] pets;
    /**
     * Four rows of {skill id, value} filled by rollSkills. Rows 0 to 2 are random, and row 3 is
     * always {30, 1}.
     */
    public int[][] skills;
    public int type;
    public int variant;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int exp;
    public int bondExp;
    public int bondLevel;
    public int rarity;
    public static int tick;
    /**
     * Row 0 is the common pool and row 1 the rare pool, which holds a single skill; rollSkills
     * picks an index within the chosen row.
     */
    public static byte[][] skillPools = {{18, 19, 6, 12, 11, 9, 8}, {16}};
    /**
     * One row of {variant, type, rarity} per spawn. initPet, setSlotState and onSlotAction action
     * 3 index it by slot, so slots must stay within 0 to 3. For example, variant 13 maps through
     * typeForVariant to type 14.
     */
    public static byte[][] spawnTable = {{13, 13, 0}, {8, 8, 0}, {9, 9, 0}, {10, 10, 0}};
    /**
     * One row per slot. Column 0 is a state code, where 3 marks the slot chosen to assist and
     * onSlotAction demotes the others to 1. Column 1 is the level that loadPets and onSlotAction
     * pass to initPet; reset restores these defaults.
     */
    public static byte[][] petStates = {{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}};
    public static String[] names = {"\u5949\u7075\u72ac", "\u5bd2\u51b0\u517d", "\u70c8\u7130\u517d", "\u5f11\u795e\u72ee"};
    public static final String[] descriptions = {
            "\u7b80\u4ecb\uff1a\u62e5\u6709\u5fe0\u8bda\u54c1\u8d28\u7684\u795e\u517d\u3002",
            "\u7b80\u4ecb\uff1a\u62e5\u6709\u52c7\u6562\u54c1\u8d28\u7684\u795e\u517d\u3002",
            "\u7b80\u4ecb\uff1a\u62e5\u6709\u667a\u6167\u54c1\u8d28\u7684\u795e\u517d\u3002",
            "\u7b80\u4ecb\uff1a\u62e5\u6709\u6b63\u4e49\u54c1\u8d28\u7684\u795e\u517d\u3002"
    };

    static {
        short[][] table = {{97, 97, 84, 88}, {99, 98, 20, 35}, {98, 97, 86, 94}, {99, 99, 17, 10}};
    }

    public static Pet getInstance() {
        return instance;
    }

    /**
     * Sets up an agent as the active pet: the grade comes from rarity and the type from the mob's
     * model id. The ranges, timeout and dwell set here come before applyType, so a type can
     * override them. setBaseSpeed and finishSetup run last.
     */
    public final void configurePet(MobAgent mobAgent, int level, int rarity) {
        mobAgent.mob.grade = (byte) rarity;
        // The mob's model id is read as a variant. Ids outside 6 to 19 give type 0, which falls
        // through applyType's default branch, so only the defaults below and the level values set
        // at the top of applyType take effect.
        int type = typeForVariant(mobAgent.mob.modelId);
        mobAgent.typeId = type;
        // Types 9, 10, 11 and 16 never reset alert or chase range in applyType, so they keep the
        // 112 set here; most other types overwrite both.
        mobAgent.setAlertRange(112);
        mobAgent.setChaseRange(112);
        mobAgent.setTimeoutSeconds(300);
        mobAgent.setDwell(30);
        mobAgent.retreatRange = 96;
        applyType(mobAgent, level, type);
        mobAgent.setBaseSpeed(5);
        mobAgent.finishSetup();
    }

    /**
     * Fills in the agent's stats and behaviour for one type. Stat lines are skipped while
     * GameCanvas.isStatsLocked() is true for every type except 7, 8, 9, 11, 14 and 15, which
     * always recompute them. Behaviour settings are applied either way.
     */
    public final void applyType(MobAgent mobAgent, int level, int type) {
        // Falls back to 0 when the mob or its params are missing. Only type 5 reads it: a value of
        // 6 gives extraFlag 1013, and anything else gives 1009.
        short param = mobAgent.mob != null && mobAgent.mob.params != null ? mobAgent.mob.params[1] : (short) 0;
        // Reset to base values on every call, because applySkills adds to them; re-applying after
        // a level-up therefore starts from 10 and 150 again instead of stacking old bonuses.
        mobAgent.lifeLevel = 10;
        mobAgent.statusLevel = 150;
        int plevel;
        // Worked case for type 1 at level 5 with bonusPercent 0: plevel 7, hp = 50 + 6 * 100 * 50
        // = 30050, expReward 21, attack 135 * 150 / 100 = 202, defense 90.
        switch (type) {
            case 1:
                // When stats are locked, the agent keeps the level, hp, attack and defense it
                // already had, and only the behaviour lines below run.
                if (!GameCanvas.isStatsLocked()) {
                    mobAgent.level = level;
                    plevel = level + 2;
                    mobAgent.hp = mobAgent.maxHp = 50 + (plevel - 1) * 100 * 50;
                    mobAgent.expReward = plevel * 3;
                    mobAgent.attack = baseAttack(plevel) * 150 / 100;
                    mobAgent.defense = baseDefense(plevel);
                }
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                mobAgent.setAttackId(108);
                mobAgent.setDetectRange(72, 33);
                mobAgent.setBehavior(1);
                mobAgent.setBounds(-22, -49, 22, 3);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(37);
                mobAgent.setDwell(-1);
                return;
            case 2:
                if (!GameCanvas.isStatsLocked()) {
                    // Agent state 4 chooses the larger formula. At level 5 (plevel 7) that is 50 +
                    // 6 * 100 * 90 = 54050 hp and 3 exp per plevel, while any other state gives
                    // 1250 + 6 * 750 = 5750 hp and 2 per plevel.
                    if (mobAgent.state == 4) {
                        mobAgent.level = level;
                        plevel = level + 2;
                        mobAgent.hp = mobAgent.maxHp = 50 + (plevel - 1) * 100 * 90;
                        mobAgent.expReward = plevel * 3;
                        mobAgent.attack = baseAttack(plevel) * 150 / 100;
                        mobAgent.defense = baseDefense(plevel);
                    } else {
                        mobAgent.level = level;
                        plevel = level + 2;
                        mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 250 * 3;
                        mobAgent.expReward = plevel * 2;
                        mobAgent.attack = baseAttack(plevel) * 150 / 100;
                        mobAgent.defense = baseDefense(plevel);
                    }
                }
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 2;
                mobAgent.shiftBits = 0;
                mobAgent.setAttackId(105);
                mobAgent.setDetectRange(70, 64);
                mobAgent.setBehavior(1);
                mobAgent.setBounds(-20, -33, 25, 3);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(128);
                mobAgent.retreatRange = 96;
                return;
            case 3:
                if (!GameCanvas.isStatsLocked()) {
                    if (mobAgent.state == 4) {
                        mobAgent.level = level;
                        plevel = level + 2;
                        mobAgent.hp = mobAgent.maxHp = 50 + (plevel - 1) * 100 * 80;
                        mobAgent.expReward = plevel * 3;
                        mobAgent.attack = baseAttack(plevel) * 150 / 100;
                        mobAgent.defense = baseDefense(plevel);
                    } else {
                        mobAgent.level = level;
                        plevel = level + 2;
                        mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 250 * 3;
                        mobAgent.expReward = plevel * 2;
                        mobAgent.attack = baseAttack(plevel) * 150 / 100;
                        mobAgent.defense = baseDefense(plevel);
                    }
                }
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                mobAgent.setAttackId(104);
                mobAgent.setDetectRange(70, 64);
                mobAgent.setBehavior(1);
                mobAgent.setBounds(-38, -80, 36, 3);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(128);
                mobAgent.retreatRange = 96;
                return;
            // Type 4 stores plevel rather than level in mobAgent.level, so the shown level is two
            // above the pet's own.
            case 4:
                if (!GameCanvas.isStatsLocked()) {
                    mobAgent.level = level;
                    plevel = level + 2;
                    mobAgent.level = plevel;
                    mobAgent.hp = mobAgent.maxHp = 50 + (plevel - 1) * 100 * 80;
                    mobAgent.expReward = plevel * 3;
                    mobAgent.attack = baseAttack(plevel) * 150 / 100;
                    mobAgent.defense = baseDefense(plevel);
                }
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 2;
                mobAgent.shiftBits = 1;
                mobAgent.setAttackId(105);
                mobAgent.setDetectRange(48, 40);
                mobAgent.setBehavior(0);
                mobAgent.setBounds(-36, -82, 30, 9);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(128);
                mobAgent.retreatRange = 96;
                mobAgent.setDwell(100);
                return;
            // Type 5 gets 180% of baseAttack, above the 150% most types use; at plevel 7 that is
            // 135 * 180 / 100 = 243.
            case 5:
                if (!GameCanvas.isStatsLocked()) {
                    mobAgent.level = level;
                    plevel = level + 2;
                    mobAgent.level = plevel;
                    mobAgent.hp = mobAgent.maxHp = 50 + (plevel - 1) * 100 * 90;
                    mobAgent.expReward = plevel * 3;
                    mobAgent.attack = baseAttack(plevel) * 180 / 100;
                    mobAgent.defense = baseDefense(plevel);
                }
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 2;
                mobAgent.shiftBits = 1;
                mobAgent.setAttackId(109);
                mobAgent.setDetectRange(48, 40);
                mobAgent.setBehavior(0);
                mobAgent.setBounds(-13, -70, 13, 6);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(128);
                mobAgent.retreatRange = 96;
                mobAgent.setDwell(100);
                if (param == 6) {
                    mobAgent.extraFlag = 1013;
                } else {
                    mobAgent.extraFlag = 1009;
                }
                return;
            case 6:
                if (!GameCanvas.isStatsLocked()) {
                    mobAgent.level = level;
                    plevel = level + 2;
                    mobAgent.hp = mobAgent.maxHp = 50 + (plevel - 1) * 100 * 95;
                    mobAgent.expReward = plevel * 3;
                    mobAgent.attack = baseAttack(plevel) * 190 / 100;
                    mobAgent.defense = baseDefense(plevel);
                }
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                mobAgent.setDetectRange(72, 33);
                mobAgent.setAttackId(109);
                mobAgent.setBehavior(1);
                mobAgent.setBounds(-22, -49, 22, 3);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(37);
                mobAgent.setDwell(-1);
                return;
            // Type 7 recomputes stats even under a stats lock. At level 5, hp = 1250 + 6 * 250 =
            // 2750.
            case 7:
                mobAgent.level = level;
                plevel = level + 2;
                mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 250;
                mobAgent.expReward = plevel * 2;
                mobAgent.attack = baseAttack(plevel) * 150 / 100;
                mobAgent.defense = baseDefense(plevel);
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                mobAgent.setDetectRange(50, 42);
                mobAgent.setAttackId(106);
                mobAgent.setBehavior(1);
                mobAgent.setBounds(-13, -36, 13, 3);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(128);
                mobAgent.retreatRange = 96;
                return;
            // Type 8 uses level without the +2 offset and keeps 80% of the hp formula: level 5
            // gives (1250 + 4 * 250) * 80 / 100 = 1800. The attack id is set only when the roll is
            // below 50; otherwise the agent keeps its earlier one.
            case 8:
                mobAgent.level = level;
                mobAgent.level = level;
                mobAgent.hp = mobAgent.maxHp = (1250 + (level - 1) * 250) * 80 / 100;
                mobAgent.expReward = level * 2;
                mobAgent.attack = baseAttack(level) * 150 / 100;
                mobAgent.defense = baseDefense(level);
                mobAgent.hitRate = 80;
                mobAgent.aimCount = 0;
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                if (GameCanvas.randomRange(0, 100) < 50) {
                    mobAgent.setAttackId(109);
                }
                mobAgent.setDetectRange(80, 72);
                mobAgent.setAlertRange(96);
                mobAgent.setChaseRange(112);
                mobAgent.setBehavior(0);
                mobAgent.setBounds(-21, -33, 21, 0);
                return;
            // Type 9 ignores the stats lock and gets 140% attack. Level 5 gives plevel 7, hp 1250
            // + 6 * 240 = 2690, and attack 135 * 140 / 100 = 189.
            case 9:
                plevel = level + 2;
                mobAgent.level = plevel;
                mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 240;
                mobAgent.expReward = plevel * 2;
                mobAgent.attack = baseAttack(plevel) * 140 / 100;
                mobAgent.defense = baseDefense(plevel);
                mobAgent.hitRate = 80;
                mobAgent.aimCount = 0;
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                mobAgent.setAttackId(109);
                mobAgent.setDetectRange(80, 72);
                mobAgent.setBehavior(2);
                mobAgent.setBounds(-15, -36, 15, 0);
                return;
            case 10:
                if (!GameCanvas.isStatsLocked()) {
                    plevel = level + 2;
                    mobAgent.level = plevel;
                    mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 240;
                    mobAgent.expReward = plevel * 2;
                    mobAgent.attack = baseAttack(plevel) * 150 / 100;
                    mobAgent.defense = baseDefense(plevel);
                }
                mobAgent.hitRate = 80;
                mobAgent.aimCount = 0;
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                mobAgent.setAttackId(108);
                mobAgent.setDetectRange(50, 42);
                mobAgent.setBehavior(2);
                mobAgent.setBounds(-13, -40, 13, 3);
                return;
            case 11:
                plevel = level + 2;
                mobAgent.level = plevel;
                mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 240;
                mobAgent.expReward = plevel * 2;
                mobAgent.attack = baseAttack(plevel) * 150 / 100;
                mobAgent.defense = baseDefense(plevel);
                mobAgent.hitRate = 80;
                mobAgent.aimCount = 0;
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                mobAgent.setAttackId(104);
                mobAgent.setDetectRange(80, 72);
                mobAgent.setBehavior(2);
                mobAgent.setBounds(-13, -40, 13, 3);
                return;
            // Type 14 sets no expReward, so the agent keeps whatever value it held before.
            case 14:
                mobAgent.level = level;
                plevel = level + 2;
                mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 250 * 3;
                mobAgent.attack = baseAttack(plevel) * 150 / 100;
                mobAgent.defense = baseDefense(plevel);
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 2;
                mobAgent.shiftBits = 0;
                mobAgent.setAttackId(106);
                mobAgent.setDetectRange(35, 35);
                mobAgent.setBehavior(1);
                mobAgent.setBounds(-15, -33, 15, 3);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(128);
                mobAgent.retreatRange = 96;
                return;
            case 15:
                mobAgent.level = level;
                plevel = level + 2;
                mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 250;
                mobAgent.expReward = plevel * 2;
                mobAgent.attack = baseAttack(plevel) * 150 / 100;
                mobAgent.defense = baseDefense(plevel);
                mobAgent.hitRate = 100;
                mobAgent.aimCount = 0;
                mobAgent.setTimeoutSeconds(-1);
                mobAgent.behaviorState = 2;
                mobAgent.shiftBits = 0;
                mobAgent.setAttackId(109);
                mobAgent.setDetectRange(50, 42);
                mobAgent.setBehavior(1);
                mobAgent.setBounds(-14, -53, 14, 3);
                mobAgent.setAlertRange(112);
                mobAgent.setChaseRange(128);
                mobAgent.retreatRange = 96;
                return;
            case 16:
                if (!GameCanvas.isStatsLocked()) {
                    // In state 4, type 16 uses level without the +2 offset and leaves
                    // mobAgent.level untouched; it gets 165% attack. Level 5 gives hp 50 + 4 *
                    // 9000 = 36050.
                    if (mobAgent.state == 4) {
                        mobAgent.hp = mobAgent.maxHp = 50 + (level - 1) * 100 * 90;
                        mobAgent.expReward = level * 3;
                        mobAgent.attack = baseAttack(level) * 165 / 100;
                        mobAgent.defense = baseDefense(level);
                    } else {
                        plevel = level + 2;
                        mobAgent.level = plevel;
                        mobAgent.hp = mobAgent.maxHp = 1250 + (plevel - 1) * 250 * 3;
                        mobAgent.expReward = plevel * 2;
                        mobAgent.attack = baseAttack(plevel) * 150 / 100;
                        mobAgent.defense = baseDefense(plevel);
                    }
                }
                mobAgent.hitRate = 80;
                mobAgent.aimCount = 0;
                mobAgent.behaviorState = 3;
                mobAgent.shiftBits = 1;
                mobAgent.setAttackId(104);
                mobAgent.setBounds(-13, -60, 13, 3);
                mobAgent.setDetectRange(80, 72);
                mobAgent.setBehavior(2);
                return;
            // No variant maps to types 12 or 13, and they, like 0, only receive the lifeLevel and
            // statusLevel resets above.
            default:
                break;
        }
    }

    /**
     * Attack is 15 per level plus 30, scaled by bonusPercent, and integer division drops any
     * fraction. For i = 7 that is 135 with no bonus, or 148 with a bonus of 10 (135 * 110 / 100 =
     * 148.5).
     */
    public static int baseAttack(int i) {
        return ((i * 15) + 30) * (bonusPercent + 100) / 100;
    }

    /**
     * Defense is 15 per level above 1, so level 1 gives 0 and level 7 gives 90.
     */
    private static int baseDefense(int i) {
        return (i - 1) * 15;
    }

    /**
     * Maps model ids 6 to 19 to applyType types; any other id returns 0.
     */
    private static int typeForVariant(int variant) {
        int type = 0;
        switch (variant) {
            case 6:
                type = 1;
                break;
            case 7:
                type = 4;
                break;
            case 8:
                type = 3;
                break;
            case 9:
                type = 16;
                break;
            case 10:
                type = 2;
                break;
            case 11:
                type = 5;
                break;
            case 12:
                type = 6;
                break;
            case 13:
                type = 14;
                break;
            case 14:
                type = 15;
                break;
            case 15:
                type = 10;
                break;
            case 16:
                type = 7;
                break;
            case 17:
                type = 9;
                break;
            case 18:
                type = 8;
                break;
            case 19:
                type = 11;
                break;
        }
        return type;
    }

    /**
     * Returns how many levels the current exp buys beyond the present level, or 0 at 99 and above.
     * Example: at level 5 with 400 exp, the threshold for level 6 is 385 and for level 7 is 560,
     * so the level becomes 6 and 1 is returned.
     */
    private int checkLevelUp() {
        if (this.level >= 99) {
            return 0;
        }
        int i = this.level;
        while (this.exp >= expForLevel(this.level + 1)) {
            this.level++;
        }
        if (i < this.level) {
            return this.level - i;
        }
        return 0;
    }

    private int expForLevel(int i) {
        return expCurve(i);
    }

    // total experience needed to reach the given level
    private static int expCurve(int i) {
        // The whole product is formed before dividing by 6. For i = 6: 6 * 7 * 11 * 5 = 2310, and
        // 2310 / 6 = 385; for i = 5 the result is 250.
        return i * (i + 1) * (i + 5) * 5 / 6;
    }

    /**
     * A slot out of the roster gives null. Pets still null is not handled here.
     */
    public static Pet getPetAt(int slot) {
        if (slot < 0 || slot > pets.length - 1) {
            return null;
        }
        return pets[slot];
    }

    /**
     * Chooses battleIndex during battle and activeIndex otherwise. Returns null when that index is
     * -1, when pets is null, or when the slot is empty; the index is not checked against the
     * array's upper bound.
     */
    public static Pet getActivePet() {
        if (!Hero.inBattle) {
            if (activeIndex > -1) {
                if (pets != null && pets[activeIndex] != null) {
                    return pets[activeIndex];
                }
                return null;
            }
            return null;
        } else if (battleIndex > -1) {
            if (pets != null && pets[battleIndex] != null) {
                return pets[battleIndex];
            }
            return null;
        } else {
            return null;
        }
    }

    public final void addExp(int amount) {
        // Writes this pet's level as it stood before the gain into the battleIndex row of
        // petStates.
        if (battleIndex > -1) {
            petStates[battleIndex][1] = (byte) this.level;
        }
        // Each call gives one bond point whatever the amount, and still does so at level 99,
        // before the level cap returns.
        addBondExp(1);
        if (this.level >= 99) {
            return;
        }
        this.exp += amount;
        // Stats are rebuilt only when a level was gained, a slot is active and a companion sits in
        // enemies[1]. The order matters: applyType resets the base values, applySkills scales
        // them, and storeStats copies the result into the activeIndex slot.
        if (checkLevelUp() > 0 && activeIndex > -1 && GameCanvas.enemies[1] != null) {
            MobAgent mobAgent = (MobAgent) GameCanvas.enemies[1];
            mobAgent.setAnimByMode(0, 12, true);
            GameCanvas.showInfoMessage("\u795e\u517d\u5347\u7ea7");
            int type = typeForVariant(this.variant);
            applyType(mobAgent, this.level, type);
            applySkills(mobAgent);
            storeStats(mobAgent, activeIndex);
        }
    }

    /**
     * Bond gain stops at bond level 7. A bond level-up rebuilds the companion's stats in the same
     * order addExp uses, but shows no message.
     */
    private void addBondExp(int i) {
        if (this.bondLevel >= 7) {
            return;
        }
        this.bondExp += i;
        if (checkBondLevelUp() > 0 && activeIndex > -1 && GameCanvas.enemies[1] != null) {
            MobAgent mobAgent = (MobAgent) GameCanvas.enemies[1];
            mobAgent.setAnimByMode(0, 12, true);
            int type = typeForVariant(this.variant);
            applyType(mobAgent, this.level, type);
            applySkills(mobAgent);
            storeStats(mobAgent, activeIndex);
        }
    }

    /**
     * Raises bondLevel while bondExp covers the next threshold, and returns how many bond levels
     * were gained, possibly several in one call; returns 0 at bond level 7.
     */
    private int checkBondLevelUp() {
        if (this.bondLevel >= 7) {
            return 0;
        }
        int previousLevel = this.bondLevel;
        while (this.bondExp >= bondExpForLevel(this.bondLevel + 1)) {
            this.bondLevel++;
        }
        if (previousLevel < this.bondLevel) {
            return this.bondLevel - previousLevel;
        }
        return 0;
    }

    private static int bondExpForLevel(int level) {
        // Bond experience needed to reach the level: 10 times (DialogBox.pow(2, level) - 1).
        return 10 * (DialogBox.pow(2, level) - 1);
    }

    /**
     * Returns the live row, not a copy; valid indices are 0 to 3.
     */
    private int[] getSkill(int i) {
        return this.skills[i];
    }

    /**
     * Replaces all four skill rows. A skill's value grows with its row: skill 6 in row 2 gets (2 +
     * 1) * 15 = 45, while skills 13 and 16 get fixed values of 5 and 20.
     */
    private void rollSkills() {
        this.skills = new int[4][2];
        this.skills[3][0] = 30;
        this.skills[3][1] = 1;
        for (int i = 0; i < 3; i++) {
            int pool;
            // rolls above 95 draw from the rare pool
            if (GameCanvas.randomRange(0, 100) > 95) {
                pool = 1;
            } else {
                pool = 0;
            }
            // The index ranges from 0 to the chosen row's length - 1, so the rare pool, with one
            // entry, always yields skill 16.
            int pick = GameCanvas.randomRange(0, skillPools[pool].length - 1);
            byte skill = skillPools[pool][pick];
            this.skills[i][0] = skill;
            switch (skill) {
                case 6:
                    this.skills[i][1] = (i + 1) * 15;
                    break;
                case 8:
                    this.skills[i][1] = (i + 1) * 5;
                    break;
                case 9:
                    this.skills[i][1] = (i + 1) * 30;
                    break;
                case 11:
                    this.skills[i][1] = (i + 1) * 5;
                    break;
                case 12:
                    this.skills[i][1] = (i + 1) * 10;
                    break;
                case 13:
                    this.skills[i][1] = 5;
                    break;
                case 16:
                    this.skills[i][1] = 20;
                    break;
                case 18:
                    this.skills[i][1] = (i + 1) * 10;
                    break;
                case 19:
                    this.skills[i][1] = (i + 1) * 10;
                    break;
            }
        }
    }

    /**
     * The number of applied rows comes from the bond level, and Java's integer division truncates
     * toward zero. Bond 0 and 1 give -1, so nothing is applied; bond 2 to 4 give 0, applying row
     * 0; bond 5 and 6 give 1; bond 7 gives 2, applying rows 0 to 2. Row 3 is never reached.
     */
    private void applySkills(MobAgent mobAgent) {
        int last = (this.bondLevel - 3) / 2;
        if (last < 0) {
            return;
        }
        for (int i = 0; i <= last; i++) {
            int[] skill = getSkill(i);
            applySkill(mobAgent, skill[0], skill[1]);
        }
    }

    /**
     * Skills 6, 18 and 19 scale maxHp, attack and defense by a percentage, and the rest add flat
     * amounts. For example, attack 202 with skill 18 at value 20 becomes 202 * 120 / 100 = 242.
     * Scaling maxHp leaves hp unchanged, and ids with no case, such as 16 and 30, do nothing.
     */
    private static void applySkill(MobAgent mobAgent, int skill, int value) {
        switch (skill) {
            case 6:
                mobAgent.maxHp = mobAgent.maxHp * (100 + value) / 100;
                return;
            case 8:
                mobAgent.lifeLevel += value;
                return;
            case 9:
                mobAgent.statusLevel += value;
                return;
            case 11:
                mobAgent.aimCount += value;
                return;
            case 12:
                mobAgent.hitRate += value;
                break;
            case 18:
                mobAgent.attack = mobAgent.attack * (100 + value) / 100;
                return;
            case 19:
                mobAgent.defense = mobAgent.defense * (100 + value) / 100;
                return;
            default:
                break;
        }
    }

    /**
     * Replaces the whole array, so every existing Pet is dropped and each slot is null until
     * createPet runs.
     */
    public static void initPetSlots(int count) {
        pets = new Pet[count];
        petCount = (byte) count;
    }

    /**
     * Creates a fresh Pet in the first empty slot and returns its index, or returns -1 when all
     * petCount slots are full.
     */
    public final int allocateSlot() {
        return findFreeSlot();
    }

    private static void createPet(int slot) {
        pets[slot] = new Pet();
    }

    private int findFreeSlot() {
        for (int i = 0; i < petCount; i++) {
            if (pets[i] == null) {
                createPet(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns auto-assist on and builds the slot from spawn row spawn of spawnTable.
     */
    public final void initPet(int slot, int level, int spawn) {
        Hero.autoAssist = true;
        buildPet(slot, level, spawnTable[spawn][0], spawnTable[spawn][1], spawnTable[spawn][2]);
    }

    private void buildPet(int slot, int level, int variant, int type, int rarity) {
        MobAgent mobAgent = new MobAgent(null);
        applyType(mobAgent, level, typeForVariant(variant));
        pets[slot].level = level;
        pets[slot].exp = expForLevel(level);
        pets[slot].type = type;
        pets[slot].variant = variant;
        pets[slot].rarity = rarity;
        pets[slot].rollSkills();
        storeStats(mobAgent, slot);
    }

    /**
     * Copies only hp, maxHp, attack and defense; level, exp and skills are left as they are.
     */
    private static void storeStats(MobAgent mobAgent, int slot) {
        pets[slot].hp = mobAgent.hp;
        pets[slot].maxHp = mobAgent.maxHp;
        pets[slot].attack = mobAgent.attack;
        pets[slot].defense = mobAgent.defense;
    }

    /**
     * activeIndex changes before the empty-slot check, so it points at slot i even when the method
     * returns early. The pet's image is loaded before it is assigned to the companion's sprite.
     */
    private void selectPet(int i) {
        activeIndex = (byte) i;
        if (pets[i] == null) {
            return;
        }
        Painter.loadImages(new int[]{pets[i].type});
        if (GameCanvas.enemies[1] == null) {
            return;
        }
        GameCanvas.enemies[1].getUnit().sprite = Painter.images[pets[i].type];
        GameCanvas.enemies[1].getUnit().modelId = (short) pets[i].variant;
        GameCanvas.enemies[1].getUnit().setAnimation(5, true);
        loadActivePet((MobAgent) GameCanvas.enemies[1]);
    }

    /**
     * Grows GameCanvas.actors by one and appends a new companion agent, configures it from the
     * active pet, and sets its faction, owner and flags. It then registers the mob and makes it
     * both enemies[1] and the player's mount. The refresh, reorder and short-list clear run last,
     * once the actor is fully set up.
     */
    private void spawnPetActor() {
        MobAgent[] mobAgentArr = new MobAgent[(GameCanvas.actors.length + 1)];
        System.arraycopy(GameCanvas.actors, 0, mobAgentArr, 0, GameCanvas.actors.length);
        GameCanvas.actors = new MobAgent[mobAgentArr.length];
        System.arraycopy(mobAgentArr, 0, GameCanvas.actors, 0, mobAgentArr.length);
        Unit unit = new Unit();
        GameCanvas.actors[GameCanvas.actors.length - 1] = new MobAgent(unit);
        loadActivePet(GameCanvas.actors[GameCanvas.actors.length - 1]);
        GameCanvas.actors[GameCanvas.actors.length - 1].companion = true;
        GameCanvas.actors[GameCanvas.actors.length - 1].applyBoundsToMob();
        ((Actor) GameCanvas.actors[GameCanvas.actors.length - 1]).phase = 0;
        GameCanvas.actors[GameCanvas.actors.length - 1].faction = 2;
        GameCanvas.actors[GameCanvas.actors.length - 1].owner = GameCanvas.player;
        GameCanvas.actors[GameCanvas.actors.length - 1].mob.layer = 0;
        GameCanvas.actors[GameCanvas.actors.length - 1].inactive = false;
        GameCanvas.actors[GameCanvas.actors.length - 1].mob.actorIndex = (short) (GameCanvas.actors.length - 1);
        GameCanvas.actors[GameCanvas.actors.length - 1].mob.active = true;
        GameCanvas.actors[GameCanvas.actors.length - 1].mob.friendly = true;
        GameCanvas.actors[GameCanvas.actors.length - 1].mob.refCount = (short) (GameCanvas.actors[GameCanvas.actors.length - 1].mob.refCount + 1);
        Unit.units[Unit.unitCount - 1] = GameCanvas.actors[GameCanvas.actors.length - 1].mob;
        GameCanvas.actors[GameCanvas.actors.length - 1].mob.register();
        GameCanvas.enemies[1] = GameCanvas.actors[GameCanvas.actors.length - 1];
        GameCanvas.enemies[1].getUnit().dormant = false;
        GameCanvas.enemies[1].inactive = false;
        GameCanvas.player.mount = GameCanvas.actors[GameCanvas.actors.length - 1];
        Unit.refreshAll();
        GameCanvas.updateActorOrder();
        GameCanvas.clearShortList();
    }

    /**
     * Three outcomes: no active pet gives a message and false; a pending revive clears the flag,
     * wakes the companion in battle and returns true; otherwise a message is shown and false
     * returned.
     */
    public final boolean revive() {
        if (getActivePet() == null) {
            GameCanvas.showInfoMessage("\u63d0\u793a\uff1a\u76ee\u524d\u6ca1\u6709\u795e\u517d");
            return false;
        } else if (reviving) {
            reviving = false;
            // Outside battle only the flag and the message change. In battle the companion is
            // woken, paused, homed to enemies[0]'s position, reset there, and given effect 17.
            if (Hero.inBattle) {
                GameCanvas.enemies[1].getUnit().dormant = false;
                GameCanvas.enemies[1].inactive = false;
                ((MobAgent) GameCanvas.enemies[1]).paused = true;
                ((MobAgent) GameCanvas.enemies[1]).setHomePosition(GameCanvas.enemies[0].getX(), GameCanvas.enemies[0].getY());
                ((MobAgent) GameCanvas.enemies[1]).resetToHome();
                GameCanvas.enemies[1].attachEffect(GameCanvas.enemies[1].getUnit(), 17, true);
            }
            GameCanvas.showInfoMessage("\u6210\u529f\u590d\u6d3b");
            return true;
        } else {
            GameCanvas.showInfoMessage("\u63d0\u793a\uff1a\u795e\u517d\u6ca1\u6709\u6b7b\u4ea1");
            return false;
        }
    }

    /**
     * Frees the image for the slot's pet type; callers pass the previously pending id as the slot.
     */
    private static void releasePet(int slot) {
        Painter.releaseImage(pets[slot].type);
    }

    /**
     * Does nothing without an active pet. After configurePet, it overrides delay, timeout and
     * dwell with -1 and shiftBits with 0, so values applyType set (type 4's dwell of 100, for
     * example) do not survive.
     */
    public final void loadActivePet(MobAgent mobAgent) {
        if (getActivePet() == null) {
            return;
        }
        configurePet(mobAgent, getActivePet().level, getActivePet().rarity);
        mobAgent.setHomePosition(GameCanvas.enemies[0].getX(), GameCanvas.enemies[0].getY());
        mobAgent.setTargetX(mobAgent.mob.spawnX);
        mobAgent.setDelay(-1);
        mobAgent.setTimeoutSeconds(-1);
        mobAgent.setDwell(-1);
        mobAgent.shiftBits = 0;
    }

    /**
     * Rebuilds every slot from the levels saved in petStates. Because initPetSlots has just
     * emptied the array, allocateSlot returns 0, 1, 2 and so on in order, so slot i is built from
     * spawn row i.
     */
    public final void loadPets() {
        activeIndex = (byte) Hero.getPendingId();
        initPetSlots(petCount);
        for (int i = 0; i < petCount; i++) {
            int allocateSlot = allocateSlot();
            if (allocateSlot > -1) {
                initPet(allocateSlot, petStates[i][1], i);
            }
        }
        if (Hero.getPendingId() == -1) {
            Hero.autoAssist = false;
        } else {
            Hero.autoAssist = true;
        }
    }

    /**
     * Follows the same wake, pause and home sequence as revive, but passes false instead of true
     * when attaching effect 17.
     */
    private void activateLoadedPet() {
        selectPet(Hero.getPendingId());
        Hero.autoAssist = true;
        GameCanvas.enemies[1].getUnit().dormant = false;
        GameCanvas.enemies[1].inactive = false;
        ((MobAgent) GameCanvas.enemies[1]).paused = true;
        ((MobAgent) GameCanvas.enemies[1]).setHomePosition(GameCanvas.enemies[0].getX(), GameCanvas.enemies[0].getY());
        ((MobAgent) GameCanvas.enemies[1]).resetToHome();
        GameCanvas.enemies[1].attachEffect(GameCanvas.enemies[1].getUnit(), 17, false);
    }

    /**
     * Clears the selection, the mount and the assist flag, and restores the default petStates. The
     * pets array and its Pet objects are left in place.
     */
    public static void reset() {
        Hero.autoAssist = false;
        GameCanvas.player.mount = null;
        Hero.setPendingId(-1);
        ForgeScreen.inDeityDetail = false;
        activeIndex = (byte) -1;
        battleIndex = (byte) -1;
        petStates = new byte[][]{{0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}, {0, 1, 0, 0}};
    }

    /**
     * Action 0 selects a slot, 1 dismisses it, 2 marks it state 1, and 3 raises its level. The
     * pending id is captured first so the previous pet's image can be released after it changes.
     */
    public final void onSlotAction(int action, int slot) {
        byte id = (byte) Hero.getPendingId();
        int i;
        switch (action) {
            case 0:
                if (!Hero.inBattle) {
                    battleIndex = slot;
                    activeIndex = (byte) slot;
                    Hero.setPendingId(slot);
                    Hero.autoAssist = true;
                    reviving = false;
                    // Demotes any slot already in state 3, so only the selected slot holds that
                    // state.
                    for (i = 0; i < petCount; i++) {
                        if (petStates[i][0] == (byte) 3) {
                            petStates[i][0] = (byte) 1;
                        }
                    }
                    petStates[slot][0] = (byte) 3;
                } else {
                    GameCanvas.animator.reset();
                    battleIndex = slot;
                    for (i = 0; i < petCount; i++) {
                        if (petStates[i][0] == (byte) 3) {
                            petStates[i][0] = (byte) 1;
                        }
                    }
                    petStates[slot][0] = (byte) 3;
                    Hero.autoAssist = true;
                    reviving = false;
                    // The old pet's image is released only when no unit with that id remains; a GC
                    // request and a 100 ms sleep follow.
                    if (id > -1 && !GameCanvas.hasUnitWithId(id)) {
                        releasePet(id);
                        System.gc();
                        GameCanvas.sleepMillis(100);
                    }
                    Hero.setPendingId(slot);
                    activeIndex = (byte) Hero.getPendingId();
                    // A companion actor is created only when no pet was pending before. Otherwise
                    // the existing enemies[1] is reskinned and reconfigured through
                    // activateLoadedPet.
                    if (id == -1) {
                        createPet(slot);
                        initPet(slot, petStates[slot][1], slot);
                        spawnPetActor();
                    }
                    activateLoadedPet();
                }
                // A saved hp above 0 is restored once and then set to -1, so it is not applied
                // again. It goes to the mount when there is one, and otherwise to the Pet object.
                if (Hero.savedPetHp[Hero.getPendingId()] > 0) {
                    Pet petAt = getPetAt(battleIndex);
                    if (GameCanvas.player.mount != null) {
                        GameCanvas.player.mount.hp = Hero.savedPetHp[Hero.getPendingId()];
                        System.out.println("load pet's hp in battle: " + GameCanvas.player.mount.hp);
                    } else if (petAt != null) {
                        petAt.hp = Hero.savedPetHp[Hero.getPendingId()];
                        System.out.println("load pet's hp in city: " + petAt.hp);
                    }
                    Hero.savedPetHp[Hero.getPendingId()] = -1;
                }
                break;
            case 1:
                // Hp is saved before the pending id is cleared, because the saved value is indexed
                // by that id.
                Pet petAt2 = getPetAt(battleIndex);
                if (GameCanvas.player.mount != null) {
                    Hero.savedPetHp[Hero.getPendingId()] = GameCanvas.player.mount.hp;
                    System.out.println("save pet's hp in battle: " + GameCanvas.player.mount.hp);
                } else if (petAt2 != null) {
                    Hero.savedPetHp[Hero.getPendingId()] = petAt2.hp;
                    System.out.println("save pet's hp in city: " + petAt2.hp);
                }
                if (!Hero.inBattle) {
                    Hero.setPendingId(-1);
                    activeIndex = (byte) Hero.getPendingId();
                    battleIndex = -1;
                    petStates[slot][0] = (byte) 1;
                    break;
                }
                // In battle with nothing pending, the method returns before reaching the
                // reconfigure step at its end.
                if (Hero.getPendingId() < 0) {
                    return;
                }
                GameCanvas.animator.reset();
                Hero.setPendingId(-1);
                activeIndex = (byte) Hero.getPendingId();
                battleIndex = -1;
                if (id > -1 && !GameCanvas.hasUnitWithId(id)) {
                    releasePet(id);
                    System.gc();
                    GameCanvas.sleepMillis(100);
                }
                // Removes the last entry of actors, which is where spawnPetActor appends the
                // companion.
                if (GameCanvas.actors.length > 0) {
                    MobAgent[] mobAgentArr = new MobAgent[(GameCanvas.actors.length - 1)];
                    System.arraycopy(GameCanvas.actors, 0, mobAgentArr, 0, GameCanvas.actors.length - 1);
                    GameCanvas.actors = new MobAgent[(GameCanvas.actors.length - 1)];
                    System.arraycopy(mobAgentArr, 0, GameCanvas.actors, 0, mobAgentArr.length);
                }
                petStates[slot][0] = (byte) 1;
                Hero.autoAssist = false;
                GameCanvas.player.mount = null;
                // The companion stays in enemies[1], but becomes dormant, inactive and unpaused.
                if (GameCanvas.enemies[1] != null && Hero.inBattle) {
                    GameCanvas.enemies[1].getUnit().dormant = true;
                    GameCanvas.enemies[1].inactive = true;
                    ((MobAgent) GameCanvas.enemies[1]).paused = false;
                }
                break;
            case 2:
                petStates[slot][0] = (byte) 1;
                reviving = false;
                break;
            case 3:
                // A level of 99 returns. After the increment the slot is rebuilt at the new
                // level and its stored level updated, which also re-rolls its skills.
                if (getPetAt(slot).level >= 99) {
                    return;
                }
                getPetAt(slot).level++;
                buildPet(slot, getPetAt(slot).level, spawnTable[slot][0], spawnTable[slot][1], spawnTable[slot][2]);
                petStates[slot][1] = (byte) getPetAt(slot).level;
                break;
            default:
                break;
        }
        // After actions other than 0, in battle with assist on and the slot in state 3, the
        // companion is reconfigured from the active pet. This path calls configurePet without
        // applySkills or loadActivePet.
        if (action != 0 && Hero.inBattle && Hero.autoAssist && petStates[slot][0] == (byte) 3 && GameCanvas.enemies[1] != null) {
            configurePet((MobAgent) GameCanvas.enemies[1], getActivePet().level, getActivePet().rarity);
        }
    }

    /**
     * A level above -1 saves it and rebuilds the slot, which re-rolls its skills; passing -1
     * changes only the state code. pets[slot] must already exist, because buildPet writes into it.
     */
    public final void setSlotState(int slot, int state, int level) {
        if (level > -1) {
            petStates[slot][1] = (byte) level;
            buildPet(slot, level, spawnTable[slot][0], spawnTable[slot][1], spawnTable[slot][2]);
        }
        petStates[slot][0] = (byte) state;
    }
}
