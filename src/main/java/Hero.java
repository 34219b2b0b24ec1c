/*
 * Models the player character: its position and bound display unit, a bag of equipment items with
 * three worn slots in front, level and experience, stats derived from base attributes plus
 * worn-item bonuses, a list of tracked objective entries, and the combo attack and visual effect
 * machinery. Changes to worn gear flow through applyEquipBonuses, which clears every bonus field,
 * feeds each worn item's sub-effects through applyEffect and then recomputes the derived maxima.
 * Each call to update heals on a one-second gate and resets the hit combo after three idle
 * seconds, while applyEffects turns flags set by queueEffect into a short queue of effect codes.
 * Much of the state is static and shared by all instances: the item groups table, effect slots and
 * timers, the Unit.pool indexes and the combo counters. bindSprite must run before any position,
 * energy or drawing call, because those calls all write through to the bound unit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * getType returns 0 for this actor kind, and most stat getters here override Actor ones by adding
 * equipment bonuses to base values.
 */
public final class Hero extends Actor {
    public static int sceneState = 1;
    /**
     * Index into Unit.pool of the unit that face() switches the hero onto.
     */
    public static int heroUnitIndex = 0;
    /**
     * Row of dialogs that getDialogSpeaker, getDialogChoice and showDialog read, so it must be set
     * before showDialog is called.
     */
    public static int dialogIndex;
    /**
     * Each row is speaker, text and an optional choice number held as a string; it stays null
     * until initDialogs runs.
     */
    public static String[][] dialogs;
    public static int selectedIndex = -1;
    public static short[][] presets = {{0, -1, 0, 9}};
    /**
     * progressBuffer indexes this by a tracked target id when it posts a gain notice, so it needs
     * an entry for every target whose notify flag is 1.
     */
    public static String[] attrNames = {""};
    /**
     * When true, addExpGain passes 80 percent of each gain to the active pet.
     */
    public static boolean petShareExp = false;
    public static int[] defaultMarks = {-1, -1, -1, -1};
    // true while the hero is in the field, false in the town
    public static boolean inBattle;
    // true while a pet is summoned to fight beside the hero
    public static boolean autoAssist;
    // a dismissed pet's hp by roster slot, -1 or 0 once used
    public static int[] savedPetHp = new int[4];
    // indexes into Unit.templates of the overlays MobAgent.setAnimByMode draws
    public static int hitEffectIndex = 1;
    /**
     * Both fields, like hitEffectIndex above, are read by code outside this class.
     */
    public static int baseEffectIndex = 0;
    public static int altEffectIndex = 2;
    // the boss of the stage, and its minions whose shots can still hit the hero
    public Striker striker;
    /**
     * Minions are added and removed one at a time through addStriker and removeStriker.
     */
    public Vector strikers = new Vector();
    // set when the boss launches minions, so the engine arms their shots
    public boolean needsRefresh;
    /**
     * While set, update restores a share of its max hp each second, and effect 39 can start a
     * regeneration on it.
     */
    public Actor mount;
    /**
     * Per-tick amount and remaining ticks of the mount regeneration started by effect 39;
     * releaseMount zeroes the tick count.
     */
    public int mountRegenAmount;
    public int mountRegenTicks;
    /**
     * The unit drawn for the hero; bindSprite points its agent back at this Hero, and the position
     * setters copy posX and posY into its world coordinates.
     */
    public Unit sprite;
    /**
     * World coordinates of the hero, kept equal to sprite.worldX and sprite.worldY by every setter
     * here.
     */
    public int posX;
    public int posY;
    public MobAgent agent;
    public boolean hidden;
    public boolean pending;
    public static boolean hasWeapon = true;
    public boolean disableInput;
    /**
     * Static, so it affects all heroes: it slows mount regeneration threefold, makes autoHeal show
     * a warning, and is the only case in which effect 31 does anything.
     */
    public static boolean hardMode;
    public boolean isPlayer = false;
    public Unit secondarySprite;
    public boolean ready = false;
    /**
     * Levels gained since the last resetCombo; hasStatusFlag reports whether any are waiting and
     * advanceLevelTrack turns them into points.
     */
    private int levelUps = 0;
    /**
     * Growable list of mob ids; idCap tracks the array length and idCount the entries in use.
     */
    private int[] ids = new int[10];
    private int idCap = 10;
    public int idCount = 0;
    /**
     * Width in milliseconds of the window that isWithinTimeout measures from time.
     */
    private long expiryTime = 10000L;
    /**
     * Start of the timeout window; nothing in this class sets it.
     */
    public long time;
    /**
     * Growable list of mob ids struck, grown five at a time by recordHit.
     */
    private int[] hitIds = new int[5];
    private int hitCap = 5;
    public int hitCount = 0;
    /**
     * Reset to 0 whenever setDirection changes facing.
     */
    public byte frameStep = 0;
    public static int bagSize = 48;
    // the first three slots hold the worn equipment, the bag follows
    public static int maxItems = bagSize + 3;
    /**
     * Indexes 0 to 2 are the worn slots read by getWeapon, and indexes from 3 are the bag, which
     * getEquipSlot addresses from 0.
     */
    public EquipmentItem[] items = new EquipmentItem[maxItems];
    /**
     * The add methods set this to the first free index after compaction, and handleEvent writes
     * the new item there.
     */
    public int itemCount = 0;
    /**
     * Rows parallel EquipmentItem.presetIds; clearPresetByItem zeroes an entry and pickAutoSkill
     * compares row 0 with the weapon's required level.
     */
    public static byte[][] currentGroup;
    public static boolean autoEnabled = true;
    /**
     * Eight groups, each holding a state and a bag slot; state 2 means the group is linked to the
     * item in that bag slot, and clearLink resets a group to 0 and -1.
     */
    public static int[][] groups = new int[8][2];
    public int activeSlot = 0;
    /**
     * Replaced by GameCanvas.skillLevelTable in loadEquipSprites; applyEffects reads index 17 and
     * tickEffects index 24, so that table must be longer than these nine entries.
     */
    public short[] skillLevels = new short[9];
    public SkillTable[] slots = new SkillTable[9];
    /**
     * Time of the last one-second tick in update.
     */
    private long lastTick;
    /**
     * Starting gold; resetToLevelOne restores it to 2000.
     */
    public int gold = 2000;
    /**
     * Cumulative experience, compared against totalExpFor rather than reset each level.
     */
    public int experience;
    public int skillPoints = 1;
    public int attributePoints = 1;
    /**
     * These bonus fields and the four effect levels below are zeroed by clearEquipBonuses and
     * rebuilt by applyEffect.
     */
    public int magicBonus = 0;
    public int goldBonus = 0;
    public int expBonus = 0;
    public boolean noSkillCost = false;
    public int effect105Level = 0;
    public int effect109Level = 0;
    public int effect23Level = 0;
    public int effect112Level = 0;
    /**
     * Percent of max hp under which update uses a healing item on the hero; the companion
     * threshold is derived from it.
     */
    public static int lowHpThreshold = 40;
    /**
     * Flat bonuses that applyEffect adds; the getters further down combine them with the base
     * values.
     */
    public int maxHpBonus;
    public int maxMpBonus;
    public int agilityBonus;
    public int skillHealBonus;
    public int spiritBonus;
    public int strengthBonus;
    public int skillDamageBonus;
    public int critBonus;
    public int dodgeBonus;
    public int defenseBonus;
    public int attackBonus;
    /**
     * Hp healed per second by update and the seconds left, both set by effect 28.
     */
    public int regenAmount;
    public int regenTicks;
    public int baseDefense;
    public int baseAttack;
    /**
     * Each element is an int array of subtype, level and amount, drained into the bag by
     * flushPendingEvents.
     */
    public static Vector pendingItems = new Vector();
    /**
     * Total experience at the start of the current level and of the next, refreshed by
     * recalcExpTable.
     */
    public int expCurrentLevel;
    public int expNextLevel;
    /**
     * Tracked entries, grown five at a time; bufferCount counts the entries in use and
     * completedBuffers lists the ids of finished ones.
     */
    public DataBuffer[] activeBuffers = new DataBuffer[5];
    public short[] completedBuffers = new short[5];
    public int bufferSize = 5;
    public int bufferCount = 0;
    public int completedCapacity = 5;
    public int completedCount = 0;
    /**
     * Entry chosen by updateBuffer or selectBuffer; -1 means none, and useBagItem does nothing
     * then.
     */
    public int bufferIndex = -1;
    /**
     * True after updateBuffer found an existing entry, so that setBufferOrder edits that entry
     * instead of adding buffer.
     */
    public boolean queuedBuffer = false;
    /**
     * Entry being built by addBufferEntry and fillBuffer; setBufferOrder adds it to the list.
     */
    public DataBuffer buffer;
    /**
     * Latest subtitle shown when a caller passes showText.
     */
    public String text;
    /**
     * Indexes into Unit.pool of the template units used for the assist overlay and effects;
     * effectUnitIndex 0 makes spawnEffect and playEffectWith return without doing anything.
     */
    public static int hitUnitIndex;
    public static int skillUnitIndex;
    public static int effectUnitIndex;
    /**
     * The pool range that clearEffectSlots hides; poolCursor is the next unit that playEffectWith
     * tries and is reset to poolStart after each use.
     */
    public static int poolStart;
    public static int poolCursor;
    public static int poolSize;
    /**
     * Row i holds an effect code, equal to i while active and 0 when free, and the pool index of
     * its unit, or -1.
     */
    public static int[][] effectSlots = new int[26][2];
    /**
     * Row i holds the start time and duration in milliseconds of the matching effect slot.
     */
    public static long[][] effectTimers = new long[26][2];
    /**
     * Set by effect 41 and used as the level of the code 26 entry that applyEffects queues.
     */
    public int effect41Value;
    /**
     * applyEffect resets this to 0 on each call and sets it only for codes 26, 27, 28, 39, 40 and
     * 41.
     */
    public int lastEffectCode;
    /**
     * Up to 17 queued entries, each a code and a level, read through getEffectCode and
     * getEffectArg; effectFlags holds the 17 flags set by queueEffect.
     */
    private int[][] effectQueue = new int[17][2];
    private int effectCount = 0;
    private boolean[] effectFlags = new boolean[17];
    /**
     * Cleared by onKeyPressed and restored only by resetAllFlags.
     */
    public boolean canMove = true;
    public boolean canAct = true;
    public boolean canCast = true;
    public boolean canUseItems = true;
    /**
     * Both vectors are created on first use and set to null again by clearEffectsAll.
     */
    public static Vector activeEffects;
    public static Vector effectLinks;
    /**
     * Read by applyEffectStep for type 13: spawnMode 0 places the spawned unit ahead of the hero
     * and spawnDirection is stored in its args.
     */
    public int spawnMode;
    public int spawnDirection;
    /**
     * Scratch pair that getFacingOffset and getHandOffset both return, so a caller must read it
     * before the next call to either.
     */
    private short[] tmpCoord = new short[2];
    /**
     * Overlay unit drawn with the hero; assistMode selects its template and placement.
     */
    public Unit partner;
    private int assistMode;
    /**
     * Hits in the current run, counted by updateTiming and reset by checkTiming after three idle
     * seconds.
     */
    public static int hitCombo = 0;
    public static int comboTimer = 0;
    public static long lastHitTime = 0L;
    /**
     * Set from the worn weapon's tier in applyEquipBonuses; comboTier selects which rows of attack
     * the combo uses.
     */
    public static boolean isHighTier = false;
    public static byte comboTier = 0;
    /**
     * Rows 0 to 3 are the three-step swing for each facing, rows 11 to 14 serve tiers above 7 and
     * rows 15 to 18 tiers above 4 (five steps each), row 4 is read by facing in getFrameIndex and
     * row 8 holds the death animation.
     */
    public static final byte[][] attack = {{2, 3, 5}, {11, 12, 14}, {20, 21, 23}, {29, 30, 32}, {8, 17, 26, 35},
            {38, 38, 38, 38}, {6, 15, 24, 33}, {38, 38, 38, 38}, {36}, {37}, {38}, {47, 3, 4, 5, 6},
            {48, 12, 13, 14, 15}, {49, 21, 22, 23, 24}, {50, 30, 31, 32, 33}, {2, 3, 4, 5, 6}, {11, 12, 13, 14, 15},
            {20, 21, 22, 23, 24}, {29, 30, 31, 32, 33}};
    /**
     * attackFrame indexes the current attack row; attackTimer counts the ticks in tickAttack.
     */
    private int attackFrame = 0;
    private int attackTimer = 0;
    private boolean attacking = false;
    private boolean attackCancelled = false;
    /**
     * Static value set and read through setPendingId and getPendingId.
     */
    private static int pendingId = -1;

    /**
     * Must run before any dialog lookup; rows with a third element hold a choice number as a
     * string, for example "3" for the merchant.
     */
    public static void initDialogs() {
        dialogs = new String[][]{{"昊", "", "0"},
                {"长老", "不知道是不是又要圣战了？部落里要多屯些粮食才好。"},
                {"商人", "需要什么？尽管来看看。", "3"},
                {"百姓", "多运用技能，战斗起来才能轻松许多。"},
                {"猎户", "到处都有怪物出没，现在打猎可比原来困难多了。"},
                {"渔民", "现在怪物到处出没，什么时候是个头啊。"},
                {"首领", "神农为苍生炼制百药之古鼎就是神农鼎啦，但谁又知道神农鼎是用神石打造而成的。哈哈哈。。"},
                {"百姓", "据说那风伯身上有许多宝贝，也不知道是不是真的，要是我能得到一件的话，那下半辈子的生计也许就不愁了。"},
                {"猎户", "一件趁手的武器比什么都重要，尤其对我们这些猎户来说，那可是活命的东西。"},
                {"渔民", "我什么时候才能外出打渔，村外那么多怪物，我可不敢出去。"},
                {"头领", "现在冰天雪地的，天气要是再不暖和起来，难道村子就亡在我这里了吗？"},
                {"百姓", "听说女娲在世间留下了五块神奇的宝石，如果都获得了，不知道会发生什么神奇的事情。"},
                {"猎户", "部落里的人都说有只巨兽就在离这里不远的地方出没。"},
                {"渔民", "武器是能够打造的，要是我的鱼叉能够打造的高级点，那每次出外打渔就不愁打不到鱼了。"},
                {"族长", "谁能打跑那怪物，我就要重赏他。"},
                {"百姓", "旱神女魃其实是跟应龙私奔了，这是我爷爷告诉我的，是我爷爷的爷爷告诉我爷爷的，这可是秘密，你可不要随便告诉别人。"},
                {"猎户", "要是能集齐一套那怪物身上的武器盔甲，山上的那些猛兽也就没什么可怕的了，可惜我打不过它，只怕还会丢了性命。"},
                {"渔民", "据说世间是有神兽存在的，而且攻击力高的可怕，也不知道是不是真的。"},
                {"首领", "打造轩辕剑需要五种神石，不知道哪位勇士能全部凑齐。"},
                {"百姓", "成套的装备穿起来好像很威风的，不知道你有没有成套的装备？要是有的话，那你还真是厉害。"},
                {"猎户", "有些武器是用秘籍打造出来的，我也想要一份秘籍啊，据说你就得到过秘籍，真是羡慕你啊。"},
                {"渔民", "我总有种不好的感觉，好像会发生什么不好的事情。"},
                {"岚", "", "1"}, {"琪", "", "2"}, {"巨龙", ""}, {"风伯", ""},
                {"雨师", ""}, {"蚩尤", ""}, {"奉灵犬", ""}, {"寒冰兽", ""},
                {"弼神狮", ""}, {"烈焰兽", ""},
                {"告示", "即将进行BOSS战，请注意存盘。建议等级：5级。"},
                {"告示", "即将进行BOSS战，请注意存盘。建议等级：12级。推荐武器：光芒之刃。"},
                {"告示", "即将进行BOSS战，请注意存盘。建议等级：18级。"},
                {"告示", "即将进行BOSS战，请注意存盘。建议等级：25级。推荐武器：传说之刃。"},
                {"告示", "即将进行BOSS战，请注意存盘。建议等级：30级。"},
                {"告示", "即将进行BOSS战，请注意存盘。建议等级：40级。推荐武器：混沌之刃。"},
                {"阿甲", "我是策划阿甲，我是个胖子，哈哈！"},
                {"阿乙", "我是策划阿乙。"},
                {"阿丙", "我是美术阿丙。"},
                {"阿丁", "我是美术阿丁。"},
                {"阿戊", "我是程序阿戊。"}, {"黄帝", ""},
                {"炎帝", ""},
                {"战斗管理员", "欢迎来到竞技场，我是这里的战斗管理员，你可以碰触旁边那个写着“挑战”的卷轴，之后可以向其他玩家挑战，胜利会得到双倍挑战费用和丰厚奖品哦。"},
                {"扩展", ""}};
    }

    public static String getDialogSpeaker() {
        // Fails unless initDialogs has run and dialogIndex is in range.
        return dialogs[dialogIndex][0];
    }

    public static int getDialogChoice() {
        // A row without a third element gives -1; for the merchant row "3" parses to 3, and a
        // non-numeric value would throw NumberFormatException.
        return dialogs[dialogIndex].length > 2 && dialogs[dialogIndex][2] != null ? Integer.parseInt(dialogs[dialogIndex][2]) : -1;
    }

    public final void showDialog() {
        // Parks the message line at -101 before the dialog opens.
        GameCanvas.messageY = -101;
        // Rows with only a speaker show nothing and set none of the flags below.
        if (dialogs[dialogIndex].length > 1) {
            String text = dialogs[dialogIndex][1];
            DialogBox.show(getDialogSpeaker(), text, getDialogChoice());
            GameCanvas.cleanupFlag = true;
            GameCanvas.dialogShown = true;
            // Talking to the merchant speaker is recorded for GameCanvas.
            if (getDialogSpeaker().equals("商人")) {
                GameCanvas.merchantTalked = true;
            }
        }
    }

    public static String getQuestCode(int index) {
        // Pads to two digits: index 0 gives "Q01", 8 gives "Q09" and 9 gives "Q10".
        return index < 9 ? "Q0" + (index + 1) : "Q" + (index + 1);
    }

    public static String getEventCode(int index) {
        // Same padding as getQuestCode with an E prefix.
        return index < 9 ? "E0" + (index + 1) : "E" + (index + 1);
    }

    public static int toItemId(int index) {
        // Item ids are offsets from 1000, so index 5 gives 1005.
        return 1000 + index;
    }

    public final Unit getMountSprite() {
        // Null when no mount is set.
        return this.mount != null ? this.mount.getUnit() : null;
    }

    public final int getScreenX() {
        short[] offset = this.getFacingOffset(this.facingDir);
        // Shifts by the second component of the facing offset times 20: facing 0, offset (0, -1),
        // gives posX + 20, and facing 3 gives posX.
        return this.posX - offset[1] * 20;
    }

    public final int getScreenY() {
        short[] offset = this.getFacingOffset(this.facingDir);
        // Shifts by the first component times 10: facing 2, offset (-1, 0), gives posY + 10.
        return this.posY - offset[0] * 10;
    }

    public final Unit getSprite() {
        return this.sprite;
    }

    public final int getType() {
        return 0;
    }

    public final void refillEnergy() {
        // Without a bound unit nothing changes, not even the Actor energy.
        if (this.sprite == null) {
            return;
        }
        // Actor energy and the unit's copy are set together so that they stay equal.
        this.sprite.energy = super.energy = this.maxEnergy;
        GameCanvas.setScrollSpeed(super.energy);
    }

    public final void consumeEnergy(int amount) {
        // Only a cost below the current energy is subtracted: energy 5 and cost 3 leave 2.
        if (amount < super.energy) {
            this.sprite.energy = super.energy -= amount;
            GameCanvas.setScrollSpeed(this.sprite.energy);
            return;
        }
        // A cost equal to or above the energy empties it, here without updating the scroll speed.
        super.energy = 0;
        this.sprite.energy = 0;
    }

    public final void setSpriteEnergy(int value) {
        // Narrows to a byte and changes only the unit's copy, not the Actor energy.
        this.sprite.energy = (byte) value;
    }

    public final void handleEvent(int type, int id) {
        // The new item is placed at items[itemCount], so callers set itemCount to a free index
        // first, as the add methods do.
        EquipmentItem item = EquipmentItem.createItem(type, id);
        short baseValue = EquipmentItem.getBaseValue(type, id);
        // For type 1 items, extraFlags takes the slot category when one exists, otherwise the base
        // value.
        if (type == 1) {
            byte category = EquipmentItem.getSlotCategory(id);
            if (category > -1) {
                item.extraFlags = category;
            } else {
                item.extraFlags = baseValue;
            }
        }
        this.addSlotItem(item);
    }

    private void initSkillBars() {
        // Fills all nine slots from the SkillTable defaults, replacing any earlier skills.
        for (int i = 0; i < 9; i++) {
            SkillTable skill = new SkillTable();
            skill.skillId = SkillTable.defaultIds[i];
            skill.cost = SkillTable.defaultCosts[i];
            skill.cooldown = SkillTable.defaultCooldowns[i];
            this.setSkill(skill, i);
        }
    }

    public final void init(Unit unit) {
        this.bindSprite(unit);
    }

    public Hero() {
    }

    public Hero(Unit unit) {
        // Binds before setting state so that the unit already mirrors the Actor energy.
        this.bindSprite(unit);
        super.state = 0;
    }

    public final void recordActor(MobAgent mobAgent) {
        // No id is recorded while the timeout window is still open.
        if (this.isWithinTimeout(GameCanvas.currentTime)) {
            return;
        }
        // Grows ten entries past the current count once the array is full.
        if (this.idCount >= this.idCap) {
            this.ids = GraphicsUtil.insertInts(this.ids, this.idCount, 10);
            this.idCap = this.idCount + 10;
        }
        this.ids[this.idCount] = mobAgent.mob.id;
        this.idCount++;
    }

    /**
     * Shifts later ids left so the list stays packed; index must be below idCount.
     */
    public final void removeActorId(int index) {
        if (index < this.idCount - 1) {
            this.ids[index] = -1;
            System.arraycopy(this.ids, index + 1, this.ids, index, this.idCount - index - 1);
            this.ids[this.idCount - 1] = -1;
            this.idCount--;
            return;
        }
        this.ids[index] = -1;
        this.idCount--;
    }

    public final void clearEnemyList() {
        // Only the count is reset, so old ids stay in the array but are out of range.
        this.idCount = 0;
    }

    public final int getEnemyId(int index) {
        return this.ids[index];
    }

    public final boolean isWithinTimeout(long now) {
        // Still inside the window at exactly 10000 ms after time, and outside from 10001 ms.
        if (now - this.time > this.expiryTime) {
            return false;
        }
        return true;
    }

    public final void recordHit(MobAgent mobAgent) {
        // Grows five entries past the current count once full; unlike recordActor, no timeout gate
        // applies.
        if (this.hitCount >= this.hitCap) {
            this.hitIds = GraphicsUtil.insertInts(this.hitIds, this.hitCount, 5);
            this.hitCap = this.hitCount + 5;
        }
        this.hitIds[this.hitCount] = mobAgent.mob.id;
        this.hitCount++;
    }

    public final void clearHits() {
        this.hitCount = 0;
    }

    public final int getHitId(int index) {
        return this.hitIds[index];
    }

    public final byte getFacingDirection() {
        // Facing values outside 0 to 3 fall back to the Actor facing.
        switch (this.facingDir) {
            case 0:
            case 1:
            case 2:
            case 3:
                return this.facingDir;
            default:
                return super.facing;
        }
    }

    public final void face(int direction) {
        // Each direction uses the animation at direction times 9 on the hero's pool unit; values
        // outside 0 to 3 are ignored.
        switch (direction) {
            case 0:
                this.setDirection(0);
                this.switchSprite(Unit.pool[heroUnitIndex], 0, true);
                return;
            case 1:
                this.setDirection(1);
                this.switchSprite(Unit.pool[heroUnitIndex], 9, true);
                break;
            case 2:
                this.setDirection(2);
                this.switchSprite(Unit.pool[heroUnitIndex], 18, true);
                return;
            case 3:
                this.setDirection(3);
                this.switchSprite(Unit.pool[heroUnitIndex], 27, true);
                return;
            default:
                break;
        }
    }

    public final void setDirection(int direction) {
        // Keeps facingDir and the Actor facing equal and restarts the frame step.
        this.frameStep = 0;
        this.facingDir = (byte) direction;
        super.facing = this.facingDir;
    }

    public final void bindSprite(Unit unit) {
        // Only energy is copied here; switchSprite copies the position when it swaps units.
        this.sprite = unit;
        this.sprite.agent = this;
        this.sprite.layer = 1;
        this.sprite.energy = super.energy;
    }

    public final void setPosition(int x, int y) {
        // Writes both copies of the position so the bound unit draws at the hero's location.
        this.posX = x;
        this.sprite.worldX = x;
        this.posY = y;
        this.sprite.worldY = y;
    }

    public final Unit getUnit() {
        return this.sprite;
    }

    public final void moveX(int dx) {
        this.posX += dx;
        this.sprite.worldX = this.posX;
    }

    public final void moveY(int dy) {
        this.posY += dy;
        this.sprite.worldY = this.posY;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getHeight() {
        // A fixed height of 37; the half, 18, is the offset used by nudge calls and the mid-body
        // overlay.
        return 37;
    }

    public final int getActionState() {
        return super.facing;
    }

    public final void switchSprite(Unit unit, int animation, boolean loop) {
        // Swapping hides the old unit, shows the new one and moves it to the hero before the
        // animation starts.
        if (this.sprite != unit) {
            this.sprite.removed = true;
            unit.removed = false;
            this.bindSprite(unit);
            this.sprite.worldX = this.posX;
            this.sprite.worldY = this.posY;
        }
        this.sprite.setAnimation(animation, loop);
    }

    public final int getFrameIndex() {
        // attack[4] has four entries, so the facing must be 0 to 3 here.
        return attack[4][this.getFacingDirection()];
    }

    private void addSlotItem(EquipmentItem item) {
        // Overwrites whatever is at itemCount without checking it.
        this.items[this.itemCount] = item;
    }

    public static boolean isItemUsable(EquipmentItem item) {
        return EquipmentItem.isUpgradable(item.subtype);
    }

    public final EquipmentItem getSlot(int index) {
        return this.items[index];
    }

    public final void setSlotSprite(int equipIndex, int slot) {
        // Copies a bag item reference into slot, usually a worn index 0 to 2; the bag still refers
        // to the same item.
        this.items[slot] = this.getEquipSlot(equipIndex);
    }

    public final EquipmentItem getWeapon(int index) {
        return this.items[index];
    }

    public final EquipmentItem getEquipSlot(int index) {
        // Bag index 0 maps to items[3].
        return this.items[3 + index];
    }

    public final void setEquipSlot(EquipmentItem item, int index) {
        this.items[3 + index] = item;
    }

    public final void unequipEquip(int index) {
        // The group link is cleared before the slot is nulled; clearLink reads the item, so the
        // slot must hold one.
        clearLink(this.items[3 + index]);
        this.items[3 + index] = null;
    }

    public final void unequipSlot(int index) {
        clearLink(this.items[index]);
        this.items[index] = null;
    }

    private void swapEquip(int from, int to) {
        // Swaps two bag positions; callers rebuild links afterwards, as moveItem does.
        EquipmentItem item = this.items[3 + to];
        this.items[3 + to] = this.items[3 + from];
        this.items[3 + from] = item;
    }

    public static int getItemWeight(EquipmentItem item) {
        // Integer division: a packedFlags of 12 gives 2.
        return item.packedFlags / 5;
    }

    public static int getAdjustedValue(int type, int id) {
        if (GameCanvas.discountFlag == 1) {
            // When discountFlag is 1, values are cut to 30 percent, with integer division. For
            // example, 25 becomes 7.
            return EquipmentItem.getPackedFlags(type, id) * 30 / 100;
        }
        return EquipmentItem.getPackedFlags(type, id);
    }

    public static int getAdjustedDefense(int id) {
        if (GameCanvas.discountFlag == 1) {
            // Same 30 percent cut as getAdjustedValue, looked up by id only.
            return EquipmentItem.getPackedFlagsById(id) * 30 / 100;
        }
        return EquipmentItem.getPackedFlagsById(id);
    }

    public static int clearPresetByItem(int itemId) {
        // Stops at the first match and returns its index within the group, not the group number.
        for (int group = 0; group < EquipmentItem.presetIds.length; group++) {
            for (int index = 0; index < EquipmentItem.presetIds[group].length; index++) {
                if (itemId == EquipmentItem.presetIds[group][index]) {
                    currentGroup[group][index] = 0;
                    return index;
                }
            }
        }
        return -1;
    }

    public final void resetSlotLinks() {
        // Drops the whole table, then links group 0 to bag slot 0, so that slot must hold an item.
        groups = null;
        groups = new int[8][2];
        groups[0][0] = 2;
        groups[0][1] = 0;
        this.getEquipSlot(0).slotIndex = 0;
    }

    public static void clearLink(EquipmentItem item) {
        // Items with no group, slotIndex -1, leave the table alone.
        if (item.slotIndex != -1) {
            groups[item.slotIndex][0] = 0;
            groups[item.slotIndex][1] = -1;
        }
    }

    public final void clearLinkAt(int group) {
        // Unlinks the item in the group's bag slot but leaves the group's own entry as it was.
        int slot = groups[group][1];
        if (groups[group][0] == 2 && slot > -1) {
            this.getEquipSlot(slot).slotIndex = -1;
        }
    }

    /**
     * The target takes on the source's group only if it has no group of its own. The group then
     * points at the target's bag slot, and the source no longer holds it.
     */
    private static void linkItem(EquipmentItem source, EquipmentItem target, int slot) {
        // Does nothing when the target already belongs to a group, so the source then keeps its
        // own link.
        if (target.slotIndex == -1) {
            target.slotIndex = source.slotIndex;
            source.slotIndex = -1;
            if (target.slotIndex != -1) {
                groups[target.slotIndex][1] = slot;
            }
        }
    }

    private void rebuildLinks() {
        // slot runs three behind itemIndex, so it is the bag index; an item at items[5] with
        // slotIndex 2 sets groups[2] to state 2 and slot 2.
        int itemIndex = 3;
        int slot = 0;
        while (itemIndex < maxItems) {
            if (this.items[itemIndex] != null && this.items[itemIndex].slotIndex != -1) {
                groups[this.items[itemIndex].slotIndex][0] = 2;
                groups[this.items[itemIndex].slotIndex][1] = slot;
            }
            itemIndex++;
            slot++;
        }
    }

    public final void update(long now) {
        // The gate is strictly above 1000 ms, so the healing below runs at most once per elapsed
        // second.
        if (now - this.lastTick > 1000L) {
            if (this.regenTicks > 0) {
                this.regenTicks--;
                // Regeneration heals through a negative damage call and shows a marker at
                // mid-body.
                this.damage(-this.regenAmount);
                this.nudge(-2, -(this.getHeight() >> 1));
            }
            if (this.mount != null) {
                int mountMaxHp = this.mount.getMaxHp();
                int amount;
                // A mount with 600 max hp regains 10 hp per second normally and 3 in hard mode.
                if (hardMode) {
                    amount = mountMaxHp / 180;
                } else {
                    amount = mountMaxHp / 60;
                }
                this.mount.damage(-amount);
            }
            this.lastTick = now;
            // With 1000 max hp, 390 hp gives 39 percent, below the default 40, so a healing item
            // is used.
            if (100 * super.hp / this.getMaxHp() < lowHpThreshold) {
                this.autoHeal(this);
            }
            // The companion in GameCanvas.enemies[1] is healed at a lower threshold, 5/6 of the hero's:
            // 33 percent by default.
            if (!Pet.reviving && GameCanvas.enemies[1] != null && 100 * GameCanvas.enemies[1].hp / GameCanvas.enemies[1].getMaxHp() < lowHpThreshold * 5 / 6) {
                // The companion check is skipped while Pet.reviving is set.
                this.autoHeal(GameCanvas.enemies[1]);
            }
        }
        // Runs on every call, not only on the one-second ticks.
        this.checkTiming(now);
    }

    public final void tickSkills(long now) {
        // Ticks every skill slot and then the shared item cooldowns.
        for (int i = 0; i < 9; i++) {
            this.slots[i].tick(now);
        }
        EquipmentItem.tick(now);
    }

    public final int getSkillPower(int index) {
        // Effect 15 makes every skill free.
        if (this.noSkillCost) {
            return 0;
        }
        return this.slots[index].cost;
    }

    public final int getSkillTime(int index) {
        // Truncates to whole seconds: 2500 ms gives 2.
        return (int) (this.slots[index].cooldown / 1000L);
    }

    public final int getStat(int index) {
        return this.skillLevels[index];
    }

    private void setSkill(SkillTable skill, int index) {
        this.slots[index] = skill;
    }

    private void autoHeal(Actor target) {
        // Tries the subtype 0, level 0 item first and the level 1 item only if none was used; at
        // most one item is consumed.
        boolean used = this.tryUseItem(0, 0, target);
        if (!used) {
            used = this.tryUseItem(0, 1, target);
        }
        // In hard mode a successful use shows a warning and the assist overlay.
        if (used && hardMode) {
            GameCanvas.showWarning("自动补给", 2);
            this.setAssistAnim(0, 13, true);
        }
    }

    private boolean tryUseItem(int subtype, int requiredLevel, Actor target) {
        // Uses the first matching bag item; useItemOn takes the bag index, hence i - 3.
        for (int i = 3; i < maxItems; i++) {
            EquipmentItem item = this.items[i];
            if (item != null && subtype == item.subtype && requiredLevel == item.requiredLevel) {
                return this.useItemOn(i - 3, target);
            }
        }
        return false;
    }

    public final int addExpGain(int amount) {
        // Bonus then multiplier: amount 50, expBonus 20 and multiplier 2 give 50 * 120 / 100 = 60,
        // then 120.
        int gained = amount * (100 + this.expBonus) / 100 * GameCanvas.expMultiplier;
        // At level 99 the hero gains nothing, but the pet may still gain.
        if (super.level < 99) {
            this.experience += Math.abs(gained);
            // Levels crossed by this gain are added to levelUps for advanceLevelTrack.
            this.levelUps += this.checkLevelUp();
        }
        if (petShareExp && Pet.getActivePet() != null && !Pet.reviving && Pet.getActivePet().level < 99) {
            // The pet receives 80 percent of the signed gain, 96 in the example above.
            Pet.getActivePet().addExp(gained * 80 / 100);
        }
        return gained;
    }

    public final void addMpGain(int amount) {
        // Gold gain has the same form as experience gain, but the final multiplier is
        // GameCanvas.goldMultiplier. The absolute value is always added.
        int gained = amount * (100 + this.goldBonus) / 100 * GameCanvas.goldMultiplier;
        // A gain of 30 with goldBonus 10 and multiplier 1 adds 33.
        this.gold += Math.abs(gained);
    }

    public final void spendMp(int amount) {
        // Always subtracts the magnitude, so a negative amount also lowers gold.
        this.gold -= Math.abs(amount);
    }

    public final void flushPendingEvents() {
        // Each entry is added through addItemStackOf; the list is emptied afterwards whether or
        // not each entry fit.
        if (pendingItems.size() > 0) {
            for (int i = 0; i < pendingItems.size(); i++) {
                int[] entry = (int[]) pendingItems.elementAt(i);
                this.addItemStackOf(entry[0], entry[1], entry[2]);
            }
            pendingItems.removeAllElements();
        }
    }

    public final boolean addEquipWithSlots(int subtype, int requiredLevel, int amount, int useCount, int lockedSlot) {
        // countFreeSlots compacts the bag first, so maxItems - freeSlots is the first empty index:
        // with ten bag items that is 51 - 38 = 13.
        int freeSlots = this.countFreeSlots();
        if (freeSlots > 0) {
            this.itemCount = maxItems - freeSlots;
            // Stacking is tried over the bag up to and including the new index; only if it fails
            // is a new item created there.
            if (!this.addItemStack(subtype, requiredLevel, amount, this.itemCount + 1)) {
                this.handleEvent(subtype, requiredLevel);
                this.items[this.itemCount].setAmount(amount);
                // Use count and locked slot are set only when positive.
                if (useCount > 0) {
                    this.items[this.itemCount].setUseCount(useCount);
                }
                if (lockedSlot > 0) {
                    this.items[this.itemCount].setLockedSlot(lockedSlot);
                }
            }
            // Returns true whenever there was room, whether the amount stacked or a new item was
            // made.
            return true;
        }
        return false;
    }

    public final boolean addItemStackOf(int subtype, int requiredLevel, int amount) {
        // Same flow as addEquipWithSlots, without the use count and locked slot.
        int freeSlots = this.countFreeSlots();
        if (freeSlots > 0) {
            this.itemCount = maxItems - freeSlots;
            if (!this.addItemStack(subtype, requiredLevel, amount, this.itemCount + 1)) {
                this.handleEvent(subtype, requiredLevel);
                this.items[this.itemCount].setAmount(amount);
            }
            return true;
        }
        return false;
    }

    public final boolean insertItem(int subtype, int requiredLevel, int amount) {
        // Identical flow to addItemStackOf.
        int freeSlots = this.countFreeSlots();
        if (freeSlots > 0) {
            this.itemCount = maxItems - freeSlots;
            if (!this.addItemStack(subtype, requiredLevel, amount, this.itemCount + 1)) {
                this.handleEvent(subtype, requiredLevel);
                this.items[this.itemCount].setAmount(amount);
            }
            return true;
        }
        return false;
    }

    public final boolean swapWithFree(int index) {
        int freeSlots = this.countFreeSlots();
        if (freeSlots > 0) {
            // Moves items[index] into the first empty slot and leaves that slot's null at index.
            this.itemCount = maxItems - freeSlots;
            EquipmentItem item = this.items[this.itemCount];
            this.items[this.itemCount] = this.items[index];
            this.items[index] = item;
            return true;
        }
        return false;
    }

    private boolean addItemStack(int subtype, int requiredLevel, int amount, int limit) {
        // Only subtype 0 items stack, and every other subtype returns false so that a new item is
        // made.
        if (subtype == 0) {
            for (int i = 3; i < limit; i++) {
                EquipmentItem item;
                // A stack must stay below 100: 95 plus 4 merges, while 95 plus 5 moves on to the
                // next candidate.
                if ((item = this.items[i]) != null && item.subtype == 0 && requiredLevel == item.requiredLevel && item.amount + amount < 100) {
                    item.addAmount(amount);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final int countItem(int subtype, int requiredLevel) {
        int total = 0;
        // Sums amounts over all matching bag stacks; worn slots are not counted.
        for (int i = 3; i < maxItems; i++) {
            EquipmentItem item = this.items[i];
            if (item != null && subtype == item.subtype && requiredLevel == item.requiredLevel) {
                total += item.amount;
            }
        }
        return total;
    }

    public final void consumeItem(int subtype, int requiredLevel, int amount) {
        // Takes from matching stacks in bag order until the amount is met; a shortfall takes
        // whatever exists without reporting it.
        for (int i = 3; i < maxItems; i++) {
            EquipmentItem item = this.items[i];
            if (item != null && subtype == item.subtype && requiredLevel == item.requiredLevel) {
                int used = Math.min(amount, item.amount);
                item.setAmount(item.amount - used);
                // An emptied stack is removed with its group link cleared.
                if (item.amount < 1) {
                    this.unequipSlot(i);
                }
                amount -= used;
                if (amount < 1) {
                    return;
                }
            }
        }
    }

    public static void setLockedSlotOf(int lockedSlot, EquipmentItem item) {
        item.setLockedSlot(lockedSlot);
    }

    // Compacts the bag so that all items sit at the front and returns the number of free slots.
    public final int countFreeSlots() {
        // readIndex and writeIndex both start at bag index 0, items[3].
        int readIndex = 3;
        int writeIndex = 3;
        boolean gapFound = false;
        // The loop runs a fixed maxItems - 3 times, however far the items are moved.
        for (int i = 3; i < maxItems; i++) {
            if (this.items[readIndex] == null) {
                gapFound = true;
            } else {
                // On the first item after a gap the whole tail is shifted down and the freed end
                // nulled: with A at 3, a gap at 4 and B at 5, B moves to 4 and items[50] is
                // cleared.
                if (gapFound) {
                    System.arraycopy(this.items, readIndex, this.items, writeIndex, maxItems - readIndex);
                    int last = maxItems - 1;
                    for (int j = last; j > last - (readIndex - writeIndex); j--) {
                        this.items[j] = null;
                    }
                    // readIndex drops back to writeIndex so that the shifted item is visited, and
                    // counted, on the next pass.
                    readIndex = writeIndex;
                    gapFound = false;
                }
                writeIndex++;
            }
            readIndex++;
        }
        // Items may have moved, so each group is pointed at its item's new bag slot.
        this.rebuildLinks();
        return maxItems - writeIndex;
    }

    public final void moveItem(int from, int to) {
        // Items of the same subtype and level merge; anything else, including an empty target,
        // swaps, and the source must not be empty.
        if (this.getEquipSlot(to) != null && this.getEquipSlot(from).requiredLevel == this.getEquipSlot(to).requiredLevel && this.getEquipSlot(from).subtype == this.getEquipSlot(to).subtype) {
            // Same-kind items that are not subtype 0, or a target already at 99, are left as they
            // are.
            if (this.getEquipSlot(from).subtype == 0 && this.getEquipSlot(to).amount < 99) {
                // Target 90 with source 15: room is 9, the target becomes 99 and 6 stay in the
                // source.
                int room = 99 - this.getEquipSlot(to).amount;
                if (this.getEquipSlot(from).amount <= room) {
                    // The link is handed over before unequipEquip clears the source, because
                    // unequipEquip resets the group entry the source still holds.
                    linkItem(this.getEquipSlot(from), this.getEquipSlot(to), to);
                    // A source that fits completely is merged and its slot emptied.
                    this.getEquipSlot(to).addAmount(this.getEquipSlot(from).amount);
                    this.unequipEquip(from);
                    return;
                }
                this.getEquipSlot(to).addAmount(room);
                this.getEquipSlot(from).setAmount(this.getEquipSlot(from).amount - room);
            }
        } else {
            this.swapEquip(from, to);
            // Swapping moves items between bag slots, so links are rebuilt.
            this.rebuildLinks();
        }
    }

    private void addComboValue(int value) {
        // Effect 9 adds to attackBonus.
        this.attackBonus += value;
    }

    public final int getAttackPower() {
        // Crit above 100 spills into attack: crit 110 adds 10.
        return this.baseAttack + this.attackBonus + (this.getCritRate() > 100 ? this.getCritRate() - 100 : 0);
    }

    public final int getDefensePower() {
        // A quarter of total strength, rounded down: strength 9 adds 2.
        return this.baseDefense + this.getStrengthBonus() / 4 + this.defenseBonus;
    }

    private int getStrengthBonus() {
        return this.baseStrength + this.strengthBonus;
    }

    private int getAgilityBonus() {
        return this.baseAgility + this.agilityBonus;
    }

    private int getSpiritBonus() {
        return this.baseSpirit + this.spiritBonus;
    }

    public final boolean hasStatusFlag() {
        // True while level-ups are waiting for advanceLevelTrack.
        return this.levelUps > 0;
    }

    public final void resetCombo() {
        // Clears the waiting level-ups counted by addExpGain.
        this.levelUps = 0;
    }

    public final void addSpeedWithBonus(int amount) {
        // Adds a quarter first: 40 becomes 50 before the usual bonus and multiplier.
        this.addExpGain(amount * 5 / 4);
    }

    private void recalcExpTable() {
        // Both totals come from the cubic formula in totalExpFor.
        this.expCurrentLevel = this.expForLevel(super.level);
        this.expNextLevel = this.expForLevel(super.level + 1);
    }

    public final int getExpGained() {
        int gained = this.experience - this.expCurrentLevel;
        // Clamped to 0 when experience is below the level's start.
        if (gained < 0) {
            gained = 0;
        }
        return gained;
    }

    public final int getExpToNextLevel() {
        return this.expNextLevel - this.expCurrentLevel;
    }

    private int checkLevelUp() {
        // Already capped, so no levels are gained.
        if (super.level >= 99) {
            return 0;
        }
        int previousLevel = super.level;
        // This can climb several levels in one gain, and it stops at level 99.
        while (super.level < 99 && this.experience >= this.expForLevel(super.level + 1)) {
            // Several levels can be crossed by one gain; the loop stops at 99.
            super.level++;
        }
        if (previousLevel < super.level) {
            // The number of levels crossed, or 0 when none were.
            return super.level - previousLevel;
        }
        return 0;
    }

    public final int expForLevel(int level) {
        // Cumulative experience needed to reach level.
        return totalExpFor(level);
    }

    private static int totalExpFor(int level) {
        // level * (level + 1) * (level + 5) * 5 / 6: level 1 needs 10, level 2 needs 35 and level
        // 3 needs 80; level 99 gives 5148000, well within int.
        return level * (level + 1) * (level + 5) * 5 / 6;
    }

    public final void advanceLevelTrack() {
        // Gives 4 skill points per waiting level and does not reset levelUps; resetCombo does
        // that.
        int gainedLevels = this.levelUps;
        this.skillPoints += gainedLevels * 4;
        int previousLevel = super.level - gainedLevels;
        // The step difference equals the levels gained, so two levels add 8 skill points and 2
        // attribute points.
        int gainedPoints = levelStep(super.level) - levelStep(previousLevel);
        if (gainedPoints > 0) {
            this.attributePoints += gainedPoints;
        }
    }

    private static int levelStep(int level) {
        return level + 1;
    }

    public final void resetToLevelOne() {
        // Experience starts at the level 1 total of 10, so getExpGained reads 0.
        super.level = 1;
        this.gold = 2000;
        this.experience = this.expForLevel(super.level);
        this.recalcExpTable();
        this.skillPoints = 1;
        this.attributePoints = 1;
        this.baseSpirit = 10;
        this.baseStrength = 1;
        this.baseAgility = 5;
        this.baseDefense = 0;
        // Unlike setStats, base defense is reset to 0 here.
        this.baseAttack = 150;
        super.energy = 5;
        this.maxEnergy = 5;
        GameCanvas.setScrollSpeed(super.energy);
    }

    public final void clearTargetMarks() {
        // Resets only the first three target marks.
        for (int i = 0; i < 3; i++) {
            this.targetMarks[i] = -1;
        }
    }

    public final void setStats(int baseSpirit, int baseStrength, int baseAgility) {
        this.baseSpirit = baseSpirit;
        this.baseStrength = baseStrength;
        this.baseAgility = baseAgility;
        // Base defense 2, attack 150 and energy 5 are fixed here whatever attributes are passed.
        this.baseDefense = 2;
        this.baseAttack = 150;
        super.energy = 5;
        this.maxEnergy = 5;
        GameCanvas.setScrollSpeed(super.energy);
        this.recalcExpTable();
    }

    private void recalcMaxHp() {
        // Total spirit times 100 plus 50: spirit 10 gives 1050.
        super.baseMaxHp = this.getSpiritBonus() * 100 + 50;
    }

    public final int getMaxHp() {
        return super.baseMaxHp + this.maxHpBonus;
    }

    private void recalcMaxMp() {
        // Max mp before bonuses is a constant 100.
        this.baseMaxMp = 100;
    }

    public final int getMaxMp() {
        return this.baseMaxMp + this.maxMpBonus;
    }

    private void recalcAttack() {
        // Total agility times 10: agility 5 gives 50.
        this.baseSkillDamage = this.getAgilityBonus() * 10;
    }

    public final int getSkillDamageBonus() {
        return this.baseSkillDamage + this.skillDamageBonus;
    }

    private void recalcDefense() {
        // Base skill heal is a constant 20.
        this.baseSkillHeal = 20;
    }

    public final int getSkillHealBonus() {
        // Strength 1 gives 20 before bonuses, and each further point adds 15.
        return (this.getStrengthBonus() - 1) * 15 + this.baseSkillHeal + this.skillHealBonus;
    }

    public final int getCritRate() {
        // Base crit 80; getAttackPower adds whatever is above 100.
        return 80 + this.critBonus;
    }

    public final int getDodgeRate() {
        // Base dodge 10, raised by effect 11.
        return 10 + this.dodgeBonus;
    }

    private void playItemEffects(int id) {
        // Socket effects of a locked-slot item id run through the same applyEffect codes as
        // sub-items.
        short count = EquipmentItem.getSocketCountById(id);
        for (int i = 0; i < count; i++) {
            this.applyEffect(EquipmentItem.getSocketTypeById(id, i), EquipmentItem.getSocketValueById(id, i));
        }
    }

    public final void applyEquipBonuses() {
        // Every bonus is zeroed first so that equipping again does not stack the old values.
        this.clearEquipBonuses();
        EquipmentItem weapon = this.getWeapon(0);
        if (weapon != null) {
            // Weapon tier sets the combo rows: above 7 uses the long rows, above 4 the mid rows.
            comboTier = (byte) weapon.tier;
            if (comboTier > 7) {
                isHighTier = true;
            } else {
                isHighTier = false;
            }
            GameCanvas.setTrackSet(weapon.extraFlags);
            for (int i = 0; i < weapon.getSubItemCount(); i++) {
                // Each sub-effect gets its listed amount plus a value that EquipmentItem derives
                // from the item's subtype, use count and tier.
                int bonus = EquipmentItem.resolveValue(weapon.getSubItem(i), weapon.subtype, weapon.useCount, weapon.tier);
                this.applyEffect(weapon.getSubItem(i), weapon.getSubItemAmount(i) + bonus);
            }
            if (weapon.lockedSlot > -1) {
                this.playItemEffects(weapon.lockedSlot);
            }
            hasWeapon = true;
        } else {
            hasWeapon = false;
        }
        // Slot 1 and slot 2 below go through the same sub-effect and socket steps as the weapon.
        EquipmentItem armor = this.getWeapon(1);
        if (armor != null) {
            for (int i = 0; i < armor.getSubItemCount(); i++) {
                int bonus = EquipmentItem.resolveValue(armor.getSubItem(i), armor.subtype, armor.useCount, armor.tier);
                this.applyEffect(armor.getSubItem(i), armor.getSubItemAmount(i) + bonus);
            }
            if (armor.lockedSlot > -1) {
                this.playItemEffects(armor.lockedSlot);
            }
        }
        EquipmentItem accessory = this.getWeapon(2);
        if (accessory != null) {
            for (int i = 0; i < accessory.getSubItemCount(); i++) {
                int bonus = EquipmentItem.resolveValue(accessory.getSubItem(i), accessory.subtype, accessory.useCount, accessory.tier);
                this.applyEffect(accessory.getSubItem(i), accessory.getSubItemAmount(i) + bonus);
            }
            if (accessory.lockedSlot > -1) {
                this.playItemEffects(accessory.lockedSlot);
            }
        }
        // Derived maxima are recomputed only after all bonuses are in, because max hp and skill
        // damage depend on the spirit and agility bonuses.
        this.recalcMaxHp();
        this.recalcMaxMp();
        this.recalcAttack();
        this.recalcDefense();
        // Clamps last, so removing gear cannot leave hp or mp above the new maxima.
        this.clampHpMp();
    }

    private void clampHpMp() {
        // Only lowers values; nothing is raised.
        if (super.hp > this.getMaxHp()) {
            super.hp = this.getMaxHp();
        }
        if (this.mp > this.getMaxMp()) {
            this.mp = this.getMaxMp();
        }
    }

    private void clearEquipBonuses() {
        this.maxHpBonus = 0;
        this.maxMpBonus = 0;
        this.agilityBonus = 0;
        this.skillHealBonus = 0;
        this.spiritBonus = 0;
        this.strengthBonus = 0;
        this.skillDamageBonus = 0;
        this.critBonus = 0;
        this.dodgeBonus = 0;
        this.defenseBonus = 0;
        this.attackBonus = 0;
        this.magicBonus = 0;
        this.goldBonus = 0;
        this.expBonus = 0;
        // The Actor's gold yield is also zeroed, since effect 10 rebuilds it.
        super.goldYield = 0;
        this.noSkillCost = false;
        this.effect105Level = 0;
        this.effect109Level = 0;
        this.effect23Level = 0;
        this.effect112Level = 0;
    }

    public final void loadEquipSprites() {
        // Shares the GameCanvas table instead of copying it, so changes to either are seen by
        // both.
        this.skillLevels = GameCanvas.skillLevelTable;
        this.initSkillBars();
    }

    public final boolean useItemOn(int index, Actor target) {
        EquipmentItem item = this.getEquipSlot(index);
        // An empty slot or a zero amount uses nothing and returns false.
        if (item != null && item.amount > 0) {
            for (int i = 0; i < item.getSubItemCount(); i++) {
                // On a team 0 target, the effects apply to this hero rather than to the target.
                if (target.getUnit().team == 0) {
                    // A failed effect aborts before the item is consumed, but earlier sub-effects
                    // have already applied.
                    if (!this.applyEffect(item.getSubItem(i), item.getSubItemAmount(i))) {
                        return false;
                    }
                } else {
                    // Other targets receive only the heal codes: flat 14 and 24, and 26 as a
                    // percent of the hero's max hp.
                    switch (item.getSubItem(i)) {
                        case 14:
                        case 24:
                            target.damage(-item.getSubItemAmount(i));
                            target.nudge(-2, -(target.getHeight() >> 1));
                            break;
                        case 26:
                            this.lastEffectCode = 26;
                            target.damage(-item.getSubItemAmount(i) * this.getMaxHp() / 100);
                            target.nudge(-2, -(target.getHeight() >> 1));
                            break;
                        default:
                            break;
                    }
                }
            }
            // One item is consumed per use, and an emptied stack leaves the bag.
            item.setAmount(item.amount - 1);
            if (item.amount < 1) {
                this.unequipEquip(index);
            }
            return true;
        }
        return false;
    }

    public final void resetStatsForLevel() {
        // Level 5 gives spirit 14, strength 5 and agility 13 before equipment.
        this.baseSpirit = 10 + (super.level - 1);
        this.baseStrength = 1 + (super.level - 1);
        this.baseAgility = 5 + (super.level - 1) * 2;
        // Bonuses are applied before the refill so that hp and mp fill to the new maxima.
        this.applyEquipBonuses();
        this.restoreFull();
        this.recalcExpTable();
    }

    public final void restoreFull() {
        super.hp = this.getMaxHp();
        this.mp = this.getMaxMp();
        // Also clears the GameCanvas hard mode flag, separate from Hero.hardMode.
        GameCanvas.hardMode = false;
    }

    private boolean applyEffect(int code, int value) {
        // Only codes 31 and 40 can return false; unknown codes do nothing and return true.
        boolean result = true;
        this.lastEffectCode = 0;
        switch (code) {
            case 1:
                // Codes 1 to 13 add to bonus fields: 1 skill damage, 2 skill heal, 3 spirit, 4
                // agility, 5 strength, 6 max hp, 7 max mp, 8 defense, 9 attack, 10 gold yield, 11
                // dodge, 12 crit, 13 gold bonus.
                this.addPowerBonus(value);
                break;
            case 2:
                this.addHealBonus(value);
                break;
            case 3:
                this.addSpiritBonus(value);
                break;
            case 4:
                this.addDodge(value);
                break;
            case 5:
                this.addDefenseBonus(value);
                break;
            case 6:
                this.addAttackBonus(value);
                break;
            case 7:
                this.addSpeedBonus(value);
                break;
            case 8:
                this.addShieldBonus(value);
                break;
            case 9:
                this.addComboValue(value);
                break;
            case 10:
                this.addYieldBonus(value);
                break;
            case 11:
                this.addCooldownBonus(value);
                break;
            case 12:
                this.addCritBonus(value);
                break;
            case 13:
                this.addFaithBonus(value);
                break;
            case 14:
            case 24:
                // Flat heal, followed by a marker at mid-body.
                this.damage(-value);
                this.nudge(-2, -(this.getHeight() >> 1));
                break;
            case 15:
                this.noSkillCost = true;
                break;
            case 16:
                this.addSkillRate(value);
                break;
            case 18:
                this.addDamagePercent(value);
                break;
            case 19:
                this.addHealPercent(value);
                break;
            case 20:
                this.effect109Level += value;
                break;
            case 21:
                this.effect105Level += value;
                break;
            case 22:
                this.effect112Level += value;
                break;
            case 23:
                this.effect23Level += value;
                break;
            case 25:
                this.restoreMp(value);
                break;
            case 26:
                this.lastEffectCode = 26;
                // Percent heal: 20 with 1050 max hp heals 210.
                this.damage(-value * this.getMaxHp() / 100);
                this.nudge(-2, -(this.getHeight() >> 1));
                break;
            case 27:
                this.lastEffectCode = 27;
                this.restoreMp(value * this.getMaxMp() / 100);
                break;
            case 28:
                this.lastEffectCode = 28;
                // Regenerates value percent of max hp spread over five seconds.
                this.updateAverageCooldown(5, value);
                break;
            case 30:
                this.addMagicBonus(value);
                break;
            case 31:
                // Outside hard mode this only warns and reports failure, so the item is kept.
                if (hardMode) {
                    GameCanvas.beginTransition(false);
                    GameCanvas.levelStarted = true;
                    GameCanvas.scenarioId = (short) GameCanvas.stageId;
                    GameCanvas.lastStage = -1;
                    GameCanvas.prevStage = -1;
                    GameCanvas.scenarioFlag = -1;
                    // Only stage 13 sets the battle flag.
                    if (GameCanvas.stageId == 13) {
                        GameCanvas.battleFlagSet = true;
                    } else {
                        GameCanvas.battleFlagSet = false;
                    }
                    GameCanvas.autoPlay = false;
                    break;
                }
                GameCanvas.showWarning("提示:无需使用！", 2);
                result = false;
                break;
            case 39:
                this.lastEffectCode = 39;
                // Spreads value percent of the mount's max hp over eight ticks; nothing happens
                // without a mount.
                this.updateAverageSkillCost(8, value);
                break;
            case 40:
                this.lastEffectCode = 40;
                // The result decides whether useItemOn consumes the item.
                result = GameCanvas.mapManager.tryActivate();
                break;
            case 41:
                this.lastEffectCode = 41;
                this.effect41Value = value;
                break;
            default:
                break;
        }
        return result;
    }

    private void addPowerBonus(int value) {
        this.skillDamageBonus += value;
    }

    private void addDamagePercent(int percent) {
        // Compounds on the current total, including earlier percents: a total of 100 with 10
        // percent adds 10.
        this.skillDamageBonus += this.getSkillDamageBonus() * percent / 100;
    }

    private void addHealBonus(int value) {
        this.skillHealBonus += value;
    }

    private void addHealPercent(int percent) {
        // Same compounding as addDamagePercent, on the skill heal total.
        this.skillHealBonus += this.getSkillHealBonus() * percent / 100;
    }

    private void addDodge(int value) {
        this.agilityBonus += value;
    }

    private void addSpiritBonus(int value) {
        this.spiritBonus += value;
    }

    private void addShieldBonus(int value) {
        this.defenseBonus += value;
    }

    private void addCooldownBonus(int value) {
        this.dodgeBonus += value;
    }

    private void addSkillRate(int value) {
        this.expBonus += value;
    }

    private void addMagicBonus(int value) {
        this.magicBonus += value;
    }

    private void addFaithBonus(int value) {
        this.goldBonus += value;
    }

    private void addYieldBonus(int value) {
        super.goldYield += value;
    }

    public final void restoreHp(int amount) {
        // Heals and caps at max hp.
        super.hp += amount;
        int maxHp = this.getMaxHp();
        if (super.hp >= maxHp) {
            super.hp = maxHp;
        }
    }

    // Merges a new regeneration effect into the running one, averaged over the new tick count.
    private void updateAverageCooldown(int ticks, int percent) {
        // With 20 per tick and 3 ticks left, a new 10 percent of 1000 over 5 ticks gives (60 +
        // 100) / 5 = 32 per tick for 5 ticks.
        this.regenAmount = (this.regenAmount * this.regenTicks + percent * this.getMaxHp() / 100) / ticks;
        this.regenTicks = ticks;
    }

    private void updateAverageSkillCost(int ticks, int percent) {
        // Without a mount the call does nothing.
        if (this.mount == null) {
            return;
        }
        this.mountRegenAmount = (this.mountRegenAmount * this.mountRegenTicks + percent * this.mount.getMaxHp() / 100) / ticks;
        this.mountRegenTicks = ticks;
    }

    public final void restoreMp(int amount) {
        // Restores and caps at max mp.
        this.mp += amount;
        int maxMp = this.getMaxMp();
        if (this.mp >= maxMp) {
            this.mp = maxMp;
        }
    }

    private void addDefenseBonus(int value) {
        this.strengthBonus += value;
    }

    private void addAttackBonus(int value) {
        this.maxHpBonus += value;
    }

    private void addSpeedBonus(int value) {
        this.maxMpBonus += value;
    }

    private void addCritBonus(int value) {
        this.critBonus += value;
    }

    public final void addBufferEntry(int id, String title, String subtitle, boolean showText) {
        // Starts a new entry, not yet listed; setBufferOrder adds it, so fillBuffer and the other
        // setters must come in between.
        this.buffer = new DataBuffer();
        this.buffer.visible = true;
        this.buffer.selected = id;
        this.buffer.titleText = title;
        this.buffer.subtitle = subtitle;
        if (showText) {
            this.text = subtitle;
        }
    }

    public final void fillBuffer(int[] targetIds, int[] notifyFlags, int[] requiredCounts, int[] currentCounts) {
        // The arrays are stored by reference and kept parallel; the entry stays hidden until
        // progressBuffer finds every count met.
        this.buffer.visible = false;
        this.buffer.count = targetIds.length;
        this.buffer.xPoints = targetIds;
        this.buffer.yPoints = notifyFlags;
        this.buffer.requiredCounts = requiredCounts;
        this.buffer.currentCounts = currentCounts;
    }

    public final void setBufferPoints(int pointCount) {
        // The point and line counts become the gold and experience that applyReward grants.
        this.buffer.pointCount = pointCount;
    }

    public final void setBufferExp(int lineCount) {
        this.buffer.lineCount = lineCount;
    }

    public final void addBufferEntryPlain(int type, int id, int amount) {
        this.buffer.addEntry(type, id, amount);
    }

    public final void setBufferOrder(int drawOrder) {
        // Commits the new entry, or edits the entry updateBuffer picked and clears that queued
        // state.
        if (!this.queuedBuffer) {
            this.buffer.drawOrder = drawOrder;
            this.addBuffer(this.buffer);
            return;
        }
        this.activeBuffers[this.bufferIndex].drawOrder = drawOrder;
        this.queuedBuffer = false;
    }

    public final void addItemId(int id) {
        this.appendItemId(id);
    }

    public final void useBagItem() {
        // Nothing is selected, so nothing happens.
        if (this.bufferIndex < 0) {
            return;
        }
        // The bag must hold every reward item; otherwise only the full-bag warning is shown and
        // the entry stays.
        if (this.countFreeSlots() >= this.activeBuffers[this.bufferIndex].entryCount) {
            this.applyReward(this.activeBuffers[this.bufferIndex]);
            // The entry's id is recorded as completed before the entry is removed.
            this.appendItemId(this.activeBuffers[this.bufferIndex].selected);
            this.removeBuffer(this.bufferIndex);
            return;
        }
        GameCanvas.showWarning("提示:背包已满！", 1);
    }

    private void applyReward(DataBuffer reward) {
        StringBuffer summary = new StringBuffer();
        // Experience and gold pass through bonuses and multipliers, but the summary lists the raw
        // amounts.
        this.addExpGain(reward.lineCount);
        this.addMpGain(reward.pointCount);
        if (reward.lineCount > 0) {
            summary.append("经验 +");
            summary.append(reward.lineCount);
            summary.append("|");
        }
        if (reward.pointCount > 0) {
            summary.append("金钱 +");
            summary.append(reward.pointCount);
            summary.append("|");
        }
        // Each entry is a type, id and amount added to the bag, and the summary lines are joined
        // with "|".
        for (int i = 0; i < reward.entryCount; i++) {
            this.addItemStackOf(reward.entries[i][0], reward.entries[i][1], reward.entries[i][2]);
            summary.append(EquipmentItem.getName(reward.entries[i][0], reward.entries[i][1]));
            summary.append(" x");
            summary.append(reward.entries[i][2]);
            summary.append("|");
        }
        GameCanvas.postMessage(summary.toString(), 2);
    }

    public final void updateBuffer(int id, String title, String subtitle, boolean showText) {
        for (int i = 0; i < this.bufferCount; i++) {
            // An existing id keeps its old title or subtitle when null is passed, becomes visible
            // and is queued for setBufferOrder.
            if (this.activeBuffers[i].selected == id) {
                if (title != null) {
                    this.activeBuffers[i].titleText = title;
                }
                if (subtitle != null) {
                    this.activeBuffers[i].subtitle = subtitle;
                    if (showText) {
                        this.text = subtitle;
                    }
                }
                this.activeBuffers[i].visible = true;
                this.queuedBuffer = true;
                this.bufferIndex = i;
                return;
            }
        }
        // Unknown ids start a new entry instead.
        this.addBufferEntry(id, title, subtitle, showText);
    }

    public final void setBufferArrays(int id, int[] targetIds, int[] notifyFlags, int[] requiredCounts, int[] currentCounts) {
        for (int i = 0; i < this.bufferCount; i++) {
            // Only existing entries change; the entry is hidden again until its counts are met.
            if (this.activeBuffers[i].selected == id) {
                this.activeBuffers[i].visible = false;
                this.activeBuffers[i].count = targetIds.length;
                this.activeBuffers[i].xPoints = targetIds;
                this.activeBuffers[i].yPoints = notifyFlags;
                this.activeBuffers[i].requiredCounts = requiredCounts;
                this.activeBuffers[i].currentCounts = currentCounts;
                return;
            }
        }
    }

    private void addBuffer(DataBuffer entry) {
        // Grows five entries past the current count once full.
        if (this.bufferCount >= this.bufferSize) {
            DataBuffer[] grown = new DataBuffer[this.bufferCount + 5];
            System.arraycopy(this.activeBuffers, 0, grown, 0, this.bufferCount);
            this.activeBuffers = new DataBuffer[this.bufferCount + 5];
            this.activeBuffers = grown;
            this.bufferSize = this.bufferCount + 5;
        }
        this.activeBuffers[this.bufferCount] = entry;
        this.bufferCount++;
    }

    private void removeBuffer(int index) {
        // Shifts later entries left so that indexes stay packed.
        if (index < this.bufferCount - 1) {
            this.activeBuffers[index] = null;
            System.arraycopy(this.activeBuffers, index + 1, this.activeBuffers, index, this.bufferCount - index - 1);
            this.activeBuffers[this.bufferCount - 1] = null;
            this.bufferCount--;
            return;
        }
        this.activeBuffers[index] = null;
        this.bufferCount--;
    }

    public final int findBufferIndex(int id) {
        for (int i = 0; i < this.bufferCount; i++) {
            if (this.activeBuffers[i].selected == id) {
                return i;
            }
        }
        return -1;
    }

    public final int selectBuffer(int id) {
        // Also makes the entry current for useBagItem.
        for (int i = 0; i < this.bufferCount; i++) {
            if (this.activeBuffers[i].selected == id) {
                this.bufferIndex = i;
                return this.activeBuffers[i].kind;
            }
        }
        return -1;
    }

    public final void setBufferKind(int id, int kind) {
        for (int i = 0; i < this.bufferCount; i++) {
            if (this.activeBuffers[i].selected == id) {
                this.activeBuffers[i].kind = kind;
                return;
            }
        }
    }

    private void appendItemId(int id) {
        // Grows five entries past the count once full; ids are narrowed to short.
        if (this.completedCount >= this.completedCapacity) {
            short[] grown = new short[this.completedCount + 5];
            System.arraycopy(this.completedBuffers, 0, grown, 0, this.completedCount);
            this.completedBuffers = new short[this.completedCount + 5];
            this.completedBuffers = grown;
            this.completedCapacity = this.completedCount + 5;
        }
        this.completedBuffers[this.completedCount] = (short) id;
        this.completedCount++;
    }

    public final int indexOfItemId(int id) {
        for (int i = 0; i < this.completedCount; i++) {
            if (this.completedBuffers[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isBufferComplete(DataBuffer entry) {
        // An entry with no requirements counts as complete.
        if (entry.requiredCounts == null) {
            return true;
        }
        for (int i = 0; i < entry.requiredCounts.length; i++) {
            if (entry.currentCounts[i] < entry.requiredCounts[i]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isBufferReady(int index) {
        DataBuffer entry = this.activeBuffers[index];
        if (entry.requiredCounts == null) {
            return true;
        }
        // Same test as isBufferComplete, by list index.
        for (int i = 0; i < entry.requiredCounts.length; i++) {
            if (entry.currentCounts[i] < entry.requiredCounts[i]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isBufferActive(int index) {
        if (index < 0) {
            return false;
        }
        // Visible means the entry was completed or refreshed by updateBuffer.
        return this.activeBuffers[index].visible;
    }

    // Returns 1 if the count grew, 0 if it was already at the goal, -1 if no entry tracks the target.
    public final int progressBuffer(int targetId, int amount) {
        // Amounts below 1 count as 1.
        if (amount < 1) {
            amount = 1;
        }
        for (int i = 0; i < this.bufferCount; i++) {
            if (this.activeBuffers[i].xPoints != null) {
                DataBuffer entry = this.activeBuffers[i];
                for (int j = 0; j < entry.xPoints.length; j++) {
                    // Only the first entry tracking the target advances.
                    if (entry.xPoints[j] == targetId) {
                        entry.currentCounts[j] += amount;
                        int progressed;
                        // Required 5, current 4, amount 3: the count is clamped to 5 and 0 is
                        // returned, but reaching exactly 5 returns 1.
                        if (entry.currentCounts[j] > entry.requiredCounts[j]) {
                            entry.currentCounts[j] = entry.requiredCounts[j];
                            progressed = 0;
                        } else {
                            progressed = 1;
                        }
                        if (progressed == 1 && entry.yPoints[j] == 1) {
                            GameCanvas.postMessage("获得|" + attrNames[entry.xPoints[j]], 2);
                        }
                        // Completion is checked on every match, even when the count was clamped.
                        if (!entry.visible && isBufferComplete(entry)) {
                            entry.visible = true;
                            GameCanvas.updateTriggers();
                            GameCanvas.postMessage("任务完成", 3);
                        }
                        return progressed;
                    }
                }
            }
        }
        return -1;
    }

    public final void dispose() {
        // Clears entries and drops references along with the shared EquipmentItem tables, so
        // neither this hero nor those tables can be used afterwards.
        for (int i = 0; i < this.activeBuffers.length; i++) {
            if (this.activeBuffers[i] != null) {
                this.activeBuffers[i].clear();
            }
        }
        this.activeBuffers = null;
        this.completedBuffers = null;
        this.buffer = null;
        this.text = null;
        this.sprite = null;
        this.ids = null;
        this.hitIds = null;
        this.agent = null;
        this.secondarySprite = null;
        this.skillLevels = null;
        this.slots = null;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null) {
                this.items[i].clearTransientData();
            }
        }
        this.items = null;
        EquipmentItem.names = null;
        EquipmentItem.baseValues = null;
        EquipmentItem.attributes = null;
        // sprite is already null here, so the refillEnergy at the end of clearEffectsAll returns
        // at once.
        this.clearEffectsAll();
    }

    public final void paint(Graphics graphics, int x, int y) {
        // The offsets are negated twice, so the unit renders at x, y.
        this.drawHero(graphics, -x, -y);
        this.drawAssist(graphics, x, y);
        // An overlay that has become visible is hidden again after this draw.
        if (this.isAssistVisible()) {
            this.clearAssistDraw();
        }
        // The overlay with animation 13 is started again while the timeout window is open.
        if (this.isWithinTimeout(GameCanvas.currentTime)) {
            this.setAssistAnim(0, 13, false);
        }
        // The last combo frame on a kind 9 unit shakes and fades the screen.
        if (this.isLastAttackFrame() && this.sprite.kind == 9) {
            GameCanvas.startShake(3);
            GameCanvas.startFade(5, GameCanvas.fadeTypeDefault);
        }
    }

    /**
     * Draws the hero's unit offset by dx, dy and, while a combo swings, a slash over the reach in
     * front of him: gold for the weapons that shake the screen (sprite kind 9), white for others.
     */
    private void drawHero(Graphics graphics, int dx, int dy) {
        // drawHero receives negated offsets, so this renders at the caller's original x, y.
        this.sprite.render(graphics, -dx, -dy);
        if (this.attacking) {
            short[] offset = this.getFacingOffset(this.facingDir);
            // The slash is centred 20 units ahead of the hero along his facing and 18 units up.
            int x = this.posX + dx + offset[0] * 20;
            int y = this.posY + dy - 18 + offset[1] * 20;
            graphics.setColor(this.sprite.kind == 9 ? 0xFFC000 : 0xFFFFFF);
            // The start angle turns 60 degrees per attack frame: frame 2 starts at 165 and sweeps
            // 120.
            graphics.drawArc(x - 14, y - 14, 28, 28, 45 + this.attackFrame * 60, 120);
        }
    }

    public final void addStriker(Striker minion) {
        // Duplicates are not checked.
        this.strikers.addElement(minion);
    }

    public final void removeStriker(Striker minion) {
        this.strikers.removeElement(minion);
    }

    public final void releaseMount() {
        // Mount regeneration stops together with the mount.
        this.mount = null;
        this.mountRegenTicks = 0;
    }

    public final int getPendingEffectCount() {
        return this.effectCount;
    }

    public final int getEffectCode(int index) {
        // index must be below getPendingEffectCount.
        return this.effectQueue[index][0];
    }

    public final int getEffectArg(int index) {
        return this.effectQueue[index][1];
    }

    public final void resetAllFlags() {
        this.canMove = true;
        this.canAct = true;
        this.canCast = true;
        this.canUseItems = true;
    }

    public final void onKeyPressed(int code) {
        // Code 104 blocks moving and acting, 105 blocks all four actions and 107 only casting;
        // other codes change nothing.
        if (code == 104) {
            this.canMove = false;
            this.canAct = false;
            return;
        }
        if (code == 105) {
            this.canMove = false;
            this.canAct = false;
            this.canCast = false;
            this.canUseItems = false;
            return;
        }
        if (code == 107) {
            this.canCast = false;
        }
    }

    private void tryAddSkillEffect(int code, int level) {
        // Code 25 is queued only when its effect value reaches the random roll.
        if (code == 25) {
            if (SkillTable.getEffectValue(code, level) < GameCanvas.randomRange(0, 100)) {
                return;
            }
        } else if (code == 114) {
            if (100 < GameCanvas.randomRange(0, 100)) {
                return;
            }
        }
        // Entries are written at effectCount; after the seventeenth the count resets, so later
        // entries overwrite from the start.
        this.effectQueue[this.effectCount][0] = code;
        this.effectQueue[this.effectCount][1] = level;
        this.effectCount++;
        if (this.effectCount >= 17) {
            this.resetEffectCount();
        }
    }

    public final void pickAutoSkill() {
        // Roughly half of the calls stop here, by the roll.
        if (GameCanvas.randomRange(10, 100) < 50) {
            return;
        }
        short weaponId;
        // The worn weapon's required level is matched against row 0 of currentGroup, and the first
        // match queues one code; slot 0 must hold a weapon.
        if ((weaponId = this.getWeapon(0).requiredLevel) == currentGroup[0][0]) {
            this.queueEffect(109);
            return;
        }
        if (weaponId == currentGroup[0][1]) {
            this.queueEffect(9);
            return;
        }
        if (weaponId == currentGroup[0][2]) {
            this.queueEffect(107);
            return;
        }
        if (weaponId == currentGroup[0][3]) {
            this.queueEffect(8);
            return;
        }
        if (weaponId == currentGroup[0][4]) {
            this.queueEffect(105);
        }
    }

    public final void pickComboSkill() {
        // The combo step decides which learned skills are queued, judged by their levels in
        // skillLevels 4 to 8.
        if (this.attackFrame == 1) {
            if (this.skillLevels[4] > 0) {
                this.queueEffect(5);
            }
        } else if (this.attackFrame == 2) {
            if (this.skillLevels[5] > 0) {
                this.queueEffect(6);
            }
            if (this.skillLevels[7] > 0) {
                this.queueEffect(8);
            }
        } else if (this.attackFrame == 3) {
            if (this.skillLevels[6] > 0) {
                this.queueEffect(7);
            }
            if (this.skillLevels[8] > 0) {
                this.queueEffect(9);
            }
        }
        if (this.effect109Level > 0) {
            this.queueEffect(109);
        }
        if (this.effect105Level > 0) {
            this.queueEffect(105);
        }
        // Code 106 is queued on every call.
        this.queueEffect(106);
    }

    public final void applyEffects() {
        // The queue is rebuilt from scratch on each call, and the flags stay set until
        // clearActionFlags.
        this.resetEffectCount();
        // Gold yield from gear queues code 110 without any flag.
        if (super.goldYield > 0) {
            this.tryAddSkillEffect(110, 1);
        }
        if (this.effectFlags[4]) {
            this.tryAddSkillEffect(113, 1);
        }
        if (this.effectFlags[5]) {
            this.tryAddSkillEffect(114, 1);
        }
        if (this.effectFlags[6]) {
            this.tryAddSkillEffect(26, this.effect41Value);
        }
        if (this.effectFlags[12]) {
            this.tryAddSkillEffect(106, 1);
        }
        if (this.effectFlags[13]) {
            this.tryAddSkillEffect(105, this.effect105Level);
        }
        if (this.effectFlags[14]) {
            this.tryAddSkillEffect(109, this.effect109Level);
        }
        if (this.effect112Level > 0) {
            this.tryAddSkillEffect(112, this.effect112Level);
        }
        if (this.effectFlags[7]) {
            this.tryAddSkillEffect(5, this.skillLevels[4]);
        }
        if (this.effectFlags[8]) {
            this.tryAddSkillEffect(6, this.skillLevels[5]);
        }
        if (this.effectFlags[9]) {
            this.tryAddSkillEffect(7, this.skillLevels[6]);
        }
        if (this.effectFlags[10]) {
            this.tryAddSkillEffect(17, this.skillLevels[16]);
        }
        if (this.effectFlags[11]) {
            this.tryAddSkillEffect(18, this.skillLevels[17]);
        }
        if (this.effectFlags[0]) {
            this.tryAddSkillEffect(2, this.skillLevels[1]);
        }
        if (this.effectFlags[1]) {
            this.tryAddSkillEffect(1, this.skillLevels[0]);
        }
        if (this.effectFlags[2]) {
            this.tryAddSkillEffect(3, this.skillLevels[2]);
        }
        if (this.effectFlags[15]) {
            this.tryAddSkillEffect(8, this.skillLevels[7]);
        }
        if (this.effectFlags[16]) {
            this.tryAddSkillEffect(9, this.skillLevels[8]);
        }
        // Timed effects may add further entries after the flagged ones.
        this.tickEffects();
    }

    public final void queueEffect(int code) {
        // Maps each known code to its flag; unknown codes are ignored.
        if (code == 2) {
            this.effectFlags[0] = true;
        } else if (code == 1) {
            this.effectFlags[1] = true;
        } else if (code == 3) {
            this.effectFlags[2] = true;
        } else if (code == 113) {
            this.effectFlags[4] = true;
        } else if (code == 114) {
            this.effectFlags[5] = true;
        } else if (code == 26) {
            this.effectFlags[6] = true;
        } else if (code == 5) {
            this.effectFlags[7] = true;
        } else if (code == 6) {
            this.effectFlags[8] = true;
        } else if (code == 7) {
            this.effectFlags[9] = true;
        } else if (code == 17) {
            this.effectFlags[10] = true;
        } else if (code == 18) {
            this.effectFlags[11] = true;
        } else if (code == 106) {
            this.effectFlags[12] = true;
        }
        if (code == 105) {
            this.effectFlags[13] = true;
        }
        if (code == 109) {
            this.effectFlags[14] = true;
        }
        if (code == 8) {
            this.effectFlags[15] = true;
        }
        if (code == 9) {
            this.effectFlags[16] = true;
        }
    }

    public final void clearActionFlags() {
        for (int i = 0; i < this.effectFlags.length; i++) {
            this.effectFlags[i] = false;
        }
    }

    private void resetEffectCount() {
        this.effectCount = 0;
    }

    private void addEffectListener(Unit unit) {
        // Created on first use.
        if (effectLinks == null) {
            effectLinks = new Vector();
        }
        effectLinks.addElement(new EffectLink(unit));
    }

    private static void setEffectTimer(int slot, long duration) {
        // Marks the slot active with its own index as code and stamps the start time; the caller
        // sets the unit index.
        effectSlots[slot][0] = slot;
        effectTimers[slot][0] = GameCanvas.currentTime;
        effectTimers[slot][1] = duration;
    }

    public static void clearEffectTimer(int slot) {
        // A slot with no unit is left alone.
        if (effectSlots[slot][1] < 0) {
            return;
        }
        // Hides the slot's unit and frees the slot.
        Unit.pool[effectSlots[slot][1]].looping = false;
        Unit.pool[effectSlots[slot][1]].timer = -1L;
        Unit.pool[effectSlots[slot][1]].removed = true;
        effectTimers[slot][0] = GameCanvas.currentTime;
        effectTimers[slot][1] = 0L;
        effectSlots[slot][1] = -1;
        effectSlots[slot][0] = 0;
    }

    public static Vector getActiveEffects() {
        // Created on first use, so callers never receive null.
        if (activeEffects == null) {
            activeEffects = new Vector();
        }
        return activeEffects;
    }

    private static void addActiveEffect(Unit unit) {
        if (activeEffects == null) {
            activeEffects = new Vector();
        }
        activeEffects.addElement(unit);
    }

    private static void clearUnitRefs() {
        if (effectLinks == null) {
            return;
        }
        // Releases every link but leaves them in the vector; clearEffectsAll drops the vector
        // afterwards.
        for (int i = 0; i < effectLinks.size(); i++) {
            ((EffectLink) effectLinks.elementAt(i)).release();
        }
    }

    private void clearMountRefs() {
        // Removing from the end keeps the indices still to visit in place.
        for (int i = getActiveEffects().size() - 1; i >= 0; i--) {
            ((Unit) getActiveEffects().elementAt(i)).removed = true;
            // Each unit is hidden as it is removed from the list.
            getActiveEffects().removeElementAt(i);
        }
    }

    public final void spawnEffect(int animation, int distance) {
        // Without an effect template nothing is spawned.
        if (effectUnitIndex == 0) {
            return;
        }
        short[] offset = this.getFacingOffset(super.facing);
        // Placed distance units ahead: facing 3 and distance 30 put it at posX + 30.
        Unit.pool[effectUnitIndex].worldX = this.posX + offset[0] * distance;
        Unit.pool[effectUnitIndex].worldY = this.posY + offset[1] * distance;
        Unit.pool[effectUnitIndex].removed = false;
        Unit.pool[effectUnitIndex].setAnimation(animation, true);
        Unit.pool[effectUnitIndex].ownerState = GameCanvas.currentTime;
        // Timer -2 differs from -1, the value that makes tickEffects release a link.
        Unit.pool[effectUnitIndex].timer = -2L;
        Unit.pool[effectUnitIndex].mode = 0;
        // The unit is tracked both as a link origin and as an active effect.
        this.addEffectListener(Unit.pool[effectUnitIndex]);
        addActiveEffect(Unit.pool[effectUnitIndex]);
    }

    private void tickEffects() {
        // Rows are matched by code, which equals the row index while active.
        for (int i = 0; i < effectSlots.length; i++) {
            int code = effectSlots[i][0];
            switch (code) {
                case 4:
                case 6:
                case 25:
                    // Codes 4, 6 and 25 keep their unit on the hero and queue their skill each
                    // tick, using skill level at code - 1.
                    Unit.pool[effectSlots[i][1]].worldX = this.sprite.worldX;
                    Unit.pool[effectSlots[i][1]].worldY = this.sprite.worldY;
                    this.tryAddSkillEffect(code, this.skillLevels[code - 1]);
                    // The slot frees once elapsed time exceeds its duration.
                    if (effectTimers[i][1] < GameCanvas.currentTime - effectTimers[i][0]) {
                        effectTimers[i][0] = GameCanvas.currentTime;
                        effectTimers[i][1] = 0L;
                        effectSlots[i][1] = -1;
                        effectSlots[i][0] = 0;
                    }
                    break;
                case 13:
                    for (int j = 0; j < effectLinks.size(); j++) {
                        EffectLink link = (EffectLink) effectLinks.elementAt(j);
                        // Origins with timer -1 are released and dropped, and j steps back so that
                        // the next link is not skipped.
                        if (link.origin.timer == -1L) {
                            link.release();
                            effectLinks.removeElementAt(j);
                            j--;
                        } else if (!link.origin.removed && link.origin.visible && link.origin.delayFrames == 0) {
                            link.origin.mode = 0;
                            link.origin.setAnimation(1, true);
                            link.origin.looping = true;
                            if (link.origin.args[2] == 0) {
                                this.playEffectWith(13, link.origin.args[3], false, link);
                            } else {
                                this.playEffectWith(13, getDelayFrames(link.origin.args[3]), false, link);
                            }
                        }
                    }
                    // The slot frees only after all links are gone and its duration has passed.
                    if (effectLinks.size() == 0 && effectTimers[i][1] < GameCanvas.currentTime - effectTimers[i][0]) {
                        effectTimers[i][0] = GameCanvas.currentTime;
                        effectTimers[i][1] = 0L;
                        effectSlots[i][1] = -1;
                        effectSlots[i][0] = 0;
                    }
                    break;
                case 21:
                    if (effectTimers[i][1] < GameCanvas.currentTime - effectTimers[i][0]) {
                        effectTimers[i][0] = GameCanvas.currentTime;
                        effectTimers[i][1] = 0L;
                        effectSlots[i][1] = -1;
                        effectSlots[i][0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void clearEffectsAll() {
        // Every slot is marked free with no unit.
        for (int i = 0; i < effectSlots.length; i++) {
            effectSlots[i][0] = 0;
            effectSlots[i][1] = -1;
        }
        // Links are released before the vectors are dropped so that their units are hidden.
        clearUnitRefs();
        effectLinks = null;
        this.clearMountRefs();
        activeEffects = null;
        this.clearAssistDraw();
        this.clearActionFlags();
        this.resetEffectCount();
        clearEffectSlots();
        // Finishes by dropping the mount and refilling energy.
        this.releaseMount();
        this.refillEnergy();
    }

    public final void stopAllTimers() {
        // Only restores the action flags.
        this.resetAllFlags();
    }

    private static void clearEffectSlots() {
        // Hides every pool unit from poolStart up to poolSize.
        for (int i = poolStart; i < poolSize; i++) {
            Unit unit = Unit.pool[i];
            if (unit != null && !unit.removed) {
                unit.removed = true;
            }
        }
    }

    private static void growUnitArray() {
        // Grows the pool by five once the cursor reaches its last index; spareUnits is replaced
        // with an empty array of the new size.
        if (poolCursor >= poolSize - 1) {
            Unit[] grown = new Unit[poolSize + 5];
            System.arraycopy(Unit.pool, 0, grown, 0, poolSize);
            Unit.pool = new Unit[poolSize + 5];
            Unit.pool = grown;
            Unit.spareUnits = new Unit[poolSize + 5];
            poolSize += 5;
        }
    }

    public final void playEffect(int type, int animation, boolean attached) {
        // No link is passed, so the non-attached path must not reach the follower case of type 13.
        this.playEffectWith(type, animation, attached, null);
    }

    // Attached effects reuse the effect template unit; others take the next free unit of the pool.
    private void playEffectWith(int type, int animation, boolean attached, EffectLink link) {
        // Non-attached effects scan from poolCursor for a hidden unit, growing the pool as needed.
        while (true) {
            if (attached) {
                // Type 10 is placed GameCanvas.effectReach units ahead in mode 3 and tracked as
                // active.
                if (type == 10) {
                    short[] offset = this.getFacingOffset(super.facing);
                    int distance = GameCanvas.effectReach;
                    if (effectUnitIndex == 0) {
                        return;
                    }
                    Unit.pool[effectUnitIndex].worldX = this.posX + offset[0] * distance;
                    Unit.pool[effectUnitIndex].worldY = this.posY + offset[1] * distance;
                    Unit.pool[effectUnitIndex].removed = false;
                    Unit.pool[effectUnitIndex].setAnimation(animation, true);
                    Unit.pool[effectUnitIndex].timer = -2L;
                    Unit.pool[effectUnitIndex].mode = 3;
                    addActiveEffect(Unit.pool[effectUnitIndex]);
                    return;
                }
                // Type 2 starts its timer on slot 3 before the template is shown.
                if (type == 2) {
                    this.applyEffectStep(type, animation, null);
                }
                if (effectUnitIndex == 0) {
                    return;
                }
                Unit.pool[effectUnitIndex].worldX = this.posX;
                Unit.pool[effectUnitIndex].worldY = this.posY;
                Unit.pool[effectUnitIndex].removed = false;
                Unit.pool[effectUnitIndex].setAnimation(animation, true);
                Unit.pool[effectUnitIndex].timer = -2L;
                Unit.pool[effectUnitIndex].mode = 0;
                // Type 27 sits at the hand offset for the current facing, in mode 1.
                if (type == 27) {
                    short[] offset = this.getHandOffset(super.facing);
                    Unit.pool[effectUnitIndex].worldX = this.posX + offset[0];
                    Unit.pool[effectUnitIndex].worldY = this.posY + offset[1];
                    Unit.pool[effectUnitIndex].mode = 1;
                }
                return;
            }
            growUnitArray();
            // Missing units are made as hidden copies of the effect template.
            if (Unit.pool[poolCursor] == null) {
                Unit.pool[poolCursor] = new Unit();
                Unit.pool[poolCursor].copyFrom(Unit.pool[effectUnitIndex]);
                Unit.pool[poolCursor].removed = true;
            }
            if (Unit.pool[poolCursor].removed) {
                // applyEffectStep runs while poolCursor still names the chosen unit, so it can
                // record that index.
                this.applyEffectStep(type, animation, link);
                Unit.pool[poolCursor].removed = false;
                Unit.pool[poolCursor].setAnimation(animation, true);
                // The next search starts again from poolStart.
                poolCursor = poolStart;
                return;
            }
            poolCursor++;
        }
    }

    private void applyEffectStep(int type, int animation, EffectLink link) {
        switch (type) {
            case 2:
                // Lasts 5 seconds plus one per level of stat 1: level 3 gives 8000 ms.
                setEffectTimer(3, (long) ((5 + this.getStat(type - 1)) * 1000));
                return;
            case 3:
                if (animation == 6) {
                    // A new shield replaces the old unit in slot 4, lasts 35 s and sets
                    // shieldValue from the skill level.
                    if (effectSlots[4][1] > 0) {
                        Unit.pool[effectSlots[4][1]].removed = true;
                    }
                    effectSlots[4][1] = poolCursor;
                    Unit.pool[poolCursor].looping = true;
                    Unit.pool[poolCursor].mode = 2;
                    Unit.pool[poolCursor].ownerState = GameCanvas.currentTime;
                    long duration = 35000L;
                    Unit.pool[poolCursor].timer = duration;
                    setEffectTimer(4, duration);
                    this.shieldValue = SkillTable.getEffectValue(type, this.getStat(type - 1));
                    return;
                }
                break;
            case 11:
                if (animation == 7) {
                    // Slot 6 works the same way with mode 0 and no shield value.
                    if (effectSlots[6][1] > 0) {
                        Unit.pool[effectSlots[6][1]].removed = true;
                    }
                    effectSlots[6][1] = poolCursor;
                    Unit.pool[poolCursor].looping = true;
                    Unit.pool[poolCursor].mode = 0;
                    Unit.pool[poolCursor].ownerState = GameCanvas.currentTime;
                    long duration = 35000L;
                    Unit.pool[poolCursor].timer = duration;
                    setEffectTimer(6, duration);
                    return;
                }
                break;
            case 13: {
                // Animation 0 makes a spawner: with spawnMode 0 it sits effectReach ahead, lasts 3
                // s instead of 2 and stores spawnDirection in args[3].
                if (animation == 0) {
                    long duration = 2000L;
                    Unit unit = Unit.pool[poolCursor];
                    unit.mode = 0;
                    unit.looping = false;
                    int distance = GameCanvas.effectReach;
                    if (this.spawnMode == 0) {
                        duration = 3000L;
                        short[] offset = this.getFacingOffset(this.facingDir);
                        int dx = offset[0] * distance;
                        int dy = offset[1] * distance;
                        unit.worldX = this.posX + dx;
                        unit.worldY = this.posY + dy;
                        unit.ownerState = GameCanvas.currentTime;
                        unit.timer = duration;
                        unit.args = new int[4];
                        unit.args[2] = 1;
                        unit.args[3] = this.spawnDirection;
                    }
                    setEffectTimer(13, duration);
                    this.addEffectListener(unit);
                    return;
                }
                // Other animations make a follower attached to link, which must then be non-null,
                // as it is when called from tickEffects.
                Unit unit = Unit.pool[poolCursor];
                if (this.spawnMode == 0) {
                    unit.mode = 0;
                    unit.looping = true;
                    unit.timer = -1L;
                }
                link.attach(unit);
                addActiveEffect(unit);
                return;
            }
            case 25:
                if (animation == 4) {
                    // Slot 25 holds the previous unit, replaced with a new one for 30 s in mode 3.
                    if (effectSlots[25][1] > 0) {
                        Unit.pool[effectSlots[25][1]].removed = true;
                    }
                    effectSlots[25][1] = poolCursor;
                    Unit.pool[poolCursor].looping = true;
                    Unit.pool[poolCursor].mode = 3;
                    Unit.pool[poolCursor].ownerState = GameCanvas.currentTime;
                    long duration = 30000L;
                    Unit.pool[poolCursor].timer = duration;
                    setEffectTimer(25, duration);
                }
                break;
            default:
                break;
        }
    }

    private static int getDelayFrames(int direction) {
        // Direction 2 gives 30 and direction -1 gives 27.
        return 27 + direction + 1;
    }

    private short[] getFacingOffset(int direction) {
        // Unit step for each facing: 0 is (0, -1), 1 is (0, 1), 2 is (-1, 0), 3 is (1, 0), and
        // anything else (0, 0).
        switch (direction) {
            case 0:
                this.tmpCoord[0] = 0;
                this.tmpCoord[1] = -1;
                break;
            case 1:
                this.tmpCoord[0] = 0;
                this.tmpCoord[1] = 1;
                break;
            case 2:
                this.tmpCoord[0] = -1;
                this.tmpCoord[1] = 0;
                break;
            case 3:
                this.tmpCoord[0] = 1;
                this.tmpCoord[1] = 0;
                break;
            default:
                this.tmpCoord[0] = 0;
                this.tmpCoord[1] = 0;
                break;
        }
        return this.tmpCoord;
    }

    private short[] getHandOffset(int direction) {
        // Fixed hand positions per facing; other values leave the previous pair in tmpCoord.
        switch (direction) {
            case 0:
                this.tmpCoord[0] = 5;
                this.tmpCoord[1] = -35;
                break;
            case 1:
                this.tmpCoord[0] = -6;
                this.tmpCoord[1] = -33;
                break;
            case 2:
                this.tmpCoord[0] = -2;
                this.tmpCoord[1] = -39;
                break;
            case 3:
                this.tmpCoord[0] = 2;
                this.tmpCoord[1] = -39;
                break;
            default:
                break;
        }
        return this.tmpCoord;
    }

    public final void playBossCutscene() {
        // Spawns five type 13 units with directions -1 to 3, all placed ahead along the hero's
        // facing; spawnDirection is left at 3.
        this.spawnMode = 0;
        this.spawnDirection = -1;
        this.playEffect(13, 0, false);
        this.spawnDirection = 0;
        this.playEffect(13, 0, false);
        this.spawnDirection = 1;
        this.playEffect(13, 0, false);
        this.spawnDirection = 2;
        this.playEffect(13, 0, false);
        this.spawnDirection = 3;
        this.playEffect(13, 0, false);
    }

    public final void createAssistUnit() {
        // Created once; its sprite comes from the effect template, and it starts hidden.
        if (this.partner == null) {
            this.partner = new Unit();
        }
        if (Unit.pool[effectUnitIndex] != null) {
            this.partner.sprite = Unit.pool[effectUnitIndex].sprite;
        }
        this.partner.removed = true;
    }

    public final void setAssistAnim(int assistMode, int animation, boolean loop) {
        if (this.partner == null) {
            return;
        }
        this.assistMode = assistMode;
        // Mode 1 takes the hit template, 0 the effect template and 2 the skill template; a missing
        // template returns without showing it, and other modes keep the current sprite.
        if (assistMode == 1) {
            if (Unit.pool[hitUnitIndex] == null) {
                return;
            }
            this.partner.sprite = Unit.pool[hitUnitIndex].sprite;
        } else if (assistMode == 0) {
            if (Unit.pool[effectUnitIndex] == null) {
                return;
            }
            this.partner.sprite = Unit.pool[effectUnitIndex].sprite;
        } else if (assistMode == 2) {
            if (Unit.pool[skillUnitIndex] == null) {
                return;
            }
            this.partner.sprite = Unit.pool[skillUnitIndex].sprite;
        }
        this.partner.removed = false;
        this.partner.setAnimation(animation, loop);
    }

    private boolean isAssistVisible() {
        if (this.partner == null) {
            return false;
        }
        return this.partner.visible;
    }

    private boolean drawAssist(Graphics graphics, int x, int y) {
        if (this.partner != null && !this.partner.removed) {
            // Mode 0 draws just below the feet; other modes draw at mid-body, 18 units up.
            if (this.assistMode == 0) {
                this.partner.worldX = this.posX;
                this.partner.worldY = this.posY + 1;
            } else {
                this.partner.worldX = this.posX;
                this.partner.worldY = this.posY - (this.getHeight() >> 1);
            }
            this.partner.render(graphics, x, y);
            // The frame advances after each draw.
            this.partner.advanceAnimFrame();
            return true;
        }
        return false;
    }

    private void clearAssistDraw() {
        if (this.partner != null) {
            this.partner.visible = false;
            this.partner.removed = true;
        }
    }

    public final int getAttackFrame() {
        // Each call while attacking moves one step and wraps to 0 past the last step.
        if (this.attacking) {
            this.attackFrame++;
            if (this.attackFrame > getFrameCount()) {
                this.attackFrame = 0;
            }
        } else {
            this.attackFrame = 0;
        }
        byte frame;
        // Tier 3 facing 2 at step 1 gives attack[2][1], which is 21.
        switch (this.facingDir) {
            case 0:
                if (comboTier > 7) {
                    frame = attack[11][this.attackFrame];
                    break;
                }
                if (comboTier > 4) {
                    frame = attack[15][this.attackFrame];
                    break;
                }
                frame = attack[0][this.attackFrame];
                break;
            case 1:
                if (comboTier > 7) {
                    frame = attack[12][this.attackFrame];
                    break;
                }
                if (comboTier > 4) {
                    frame = attack[16][this.attackFrame];
                    break;
                }
                frame = attack[1][this.attackFrame];
                break;
            case 2:
                if (comboTier > 7) {
                    frame = attack[13][this.attackFrame];
                    break;
                }
                if (comboTier > 4) {
                    frame = attack[17][this.attackFrame];
                    break;
                }
                frame = attack[2][this.attackFrame];
                break;
            case 3:
                if (comboTier > 7) {
                    frame = attack[14][this.attackFrame];
                    break;
                }
                if (comboTier > 4) {
                    frame = attack[18][this.attackFrame];
                    break;
                }
                frame = attack[3][this.attackFrame];
                break;
            default:
                frame = 0;
                break;
        }
        return frame;
    }

    public final boolean isAttackDone() {
        // Done when the last step is reached with attacking cleared, or as soon as startAttack has
        // run.
        if (this.attackFrame == getFrameCount() && !this.attacking || this.attackCancelled) {
            return true;
        }
        return false;
    }

    public final boolean isLastAttackFrame() {
        if (this.attackFrame == getFrameCount()) {
            return true;
        }
        return false;
    }

    public final boolean isStrikeFrame() {
        // Only tiers above 4 can strike; in both of their rows the value 4 sits at step 2.
        if (comboTier > 4 && this.isHitFrame()) {
            return true;
        }
        return false;
    }

    private boolean isHitFrame() {
        if (comboTier > 7) {
            if (attack[11][this.attackFrame] == 4) {
                return true;
            }
            return false;
        }
        if (comboTier > 4) {
            if (attack[15][this.attackFrame] == 4) {
                return true;
            }
            return false;
        }
        if (attack[0][this.attackFrame] == 4) {
            return true;
        }
        return false;
    }

    private static int getFrameCount() {
        // The last step index is 4 for tiers above 4 and 2 otherwise.
        if (comboTier > 7) {
            return attack[11].length - 1;
        }
        if (comboTier > 4) {
            return attack[15].length - 1;
        }
        return attack[0].length - 1;
    }

    public final void startAttack() {
        // Makes isAttackDone report true until beginAttack clears it.
        this.attackCancelled = true;
    }

    public final void stopAttack() {
        this.attacking = false;
        this.attackTimer = 0;
        // Step -1, so the next advance lands on step 0.
        this.attackFrame = -1;
    }

    public final void beginAttack() {
        this.attackTimer = 0;
        this.attacking = true;
        this.attackCancelled = false;
    }

    public final void tickAttack() {
        if (!this.attacking) {
            return;
        }
        this.attackTimer++;
        // Attacking lasts three ticks: the third increment reaches 3 and ends it.
        if (this.attackTimer > 2) {
            this.attackTimer = 0;
            this.attacking = false;
        }
    }

    // Every hit restores a little mp; every tenth hit in a row restores extra.
    public final void updateTiming(boolean strong) {
        // Uses the system clock, while checkTiming compares against the time passed to update.
        lastHitTime = System.currentTimeMillis();
        hitCombo++;
        // The tenth hit restores 10 plus the usual 2, the twentieth 20 plus 2.
        if (hitCombo % 10 == 0) {
            this.restoreMp(hitCombo);
        }
        int amount = 2;
        if (strong) {
            amount = 4;
        }
        this.restoreMp(amount);
    }

    private static void resetTiming(long now) {
        hitCombo = 0;
        lastHitTime = now;
    }

    private void checkTiming(long now) {
        // More than 3000 ms without a hit resets the combo.
        if (now - lastHitTime > 3000L) {
            resetTiming(now);
        }
    }

    public final void showDeathDialog() {
        GameCanvas.showWarning("死亡", 2);
        this.dead = true;
        // Plays the death animation 36 once, without looping.
        this.sprite.setAnimation(attack[8][0], false);
    }

    public static void setPendingId(int id) {
        pendingId = id;
    }

    public static int getPendingId() {
        return pendingId;
    }

    /**
     * Pairs a spawner unit with the follower spawned for it, so that both can be hidden together.
     */
    private static final class EffectLink {
        public Unit origin;
        private Unit follower;

        EffectLink(Unit origin) {
            this.origin = origin;
        }

        public final void attach(Unit follower) {
            // The follower starts at the spawner's position.
            this.follower = follower;
            this.follower.worldX = this.origin.worldX;
            this.follower.worldY = this.origin.worldY;
        }

        public final void release() {
            this.origin.removed = true;
            // Timer -1 marks the spawner released; a follower is hidden too when one is attached.
            this.origin.timer = -1L;
            if (this.follower != null) {
                this.follower.removed = true;
                this.follower.looping = false;
                this.follower.timer = -1L;
            }
        }
    }
}
