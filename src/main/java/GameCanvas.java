import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game: its state, the town and the field, the tick that runs the hero and every actor, and
 * the drawing of the map, the units and the status panel. The MIDlet makes one; GameScreen ticks
 * it, paints it and hands it the keys.
 */
public final class GameCanvas {
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;
	// The status panel's top; the map is seen above it.
	private static final int PANEL_Y = 268;
	private static final int MESSAGE_Y = 4;
	private static final int FADE_TICKS = 8;
	// The height of a unit's foot box, the part that collides.
	private static final int FOOT = 8;

	private static final int TOWN = 0;
	private static final int FIELD = 1;
	// Per stage: map width and height, the hero's entry point, the exit's x, y, w, h, the ground
	// colour and the stage id the units carry (7 has the boss's preset positions).
	private static final int[][] STAGES = {
		{480, 400, 60, 220, 464, 170, 16, 80, 0x6A8A4A, 0},
		{400, 720, 200, 670, 150, 704, 100, 16, 0x5A6A3A, 7}};
	// Per stage, the obstacles: x, y, w, h.
	private static final int[][][] OBSTACLES = {
		{{110, 40, 90, 56}, {290, 40, 100, 56}, {110, 300, 90, 60}, {300, 300, 90, 60}, {214, 190, 24, 24}},
		{{0, 330, 160, 16}, {240, 330, 160, 16}, {40, 440, 56, 40}, {290, 480, 56, 48}, {170, 560, 48, 40}}};
	// Town folk: x, y, their line in Hero.dialogs. The last gives the quest.
	private static final int[][] NPCS = {{150, 140, 1}, {340, 140, 2}, {250, 262, 45}, {90, 250, 14}};
	// Field monsters: x, y, unit type (17 to 19 shoot), stats (Pet.applyType case), level.
	private static final int[][] MONSTERS = {
		{100, 410, 1, 8, 1}, {300, 420, 1, 8, 1}, {220, 480, 1, 8, 1}, {120, 620, 2, 7, 1},
		{60, 540, 17, 9, 1}, {340, 600, 18, 11, 1}, {260, 640, 19, 10, 1}};
	/**
	 * The boss's x, y, its stats case for Pet.applyType and its level. The minions start on the
	 * same spot.
	 */
	private static final int[] BOSS = {205, 155, 7, 4};
	private static final int MINIONS = 5;
	// Patrol rows for Mob.behaviorTable: direction, distance, next row.
	private static final short[][] PATROL = {{3, 24, 1, 0, 16, 1}, {2, 24, 0, 1, 16, 0}};
	/**
	 * QUEST_TARGET is matched against the typeId that kill passes to progressBuffer, so it names
	 * stats case 8 of MONSTERS, not a unit type. QUEST_LINE is the giver's dialog line.
	 */
	private static final int QUEST_ID = 1;
	private static final int QUEST_TARGET = 8;
	private static final int QUEST_COUNT = 3;
	private static final int QUEST_LINE = 14;

	public static Hero player;
	/**
	 * Monsters pick their targets from this: slot 0 is the hero and slot 1 the pet's, emptied by
	 * every loadStage.
	 */
	public static Actor[] enemies = new Actor[2];
	public static MobAgent[] actors = new MobAgent[0];
	public static ParticleEmitter animator;
	public static Unit uiUnit;
	public static GameCanvas mapManager;
	public static long currentTime;
	public static int state;
	public static byte difficulty = 3;
	// The world waits: a dialog is open or the hero has died.
	public static boolean worldPaused;
	public static int fadeTypeDefault = 0xFFFFFF;
	public static int discountFlag;
	public static int goldMultiplier = 1;
	public static int expMultiplier = 2;
	// How far ahead of the hero his effects land.
	public static int effectReach = 24;
	// The stage id the hero is on.
	public static int stageId;
	// Where the message lines are drawn; showDialog hides them while it is open.
	public static int messageY = MESSAGE_Y;
	// The hero's skill levels by skill code less one; his effects read codes up to 25.
	public static short[] skillLevelTable = {1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static boolean hardMode;
	public static boolean levelStarted;
	public static short scenarioId;
	public static int scenarioFlag;
	public static int lastStage;
	public static int prevStage;
	public static boolean battleFlagSet;
	public static boolean autoPlay;
	public static boolean dialogShown;
	public static boolean merchantTalked;
	public static boolean cleanupFlag;

	private static GameCanvas instance;
	private static final Random random = new Random();
	/**
	 * monsters() builds this once, so anything that changes actors or a team must call
	 * clearShortList.
	 */
	private static Actor[] shortList;
	/**
	 * Steps per tick the hero walks, set by setScrollSpeed; at 0 he turns but never moves.
	 */
	private static int heroSpeed;

	private int stage;
	private int mapW;
	private int mapH;
	private int camX;
	private int camY;
	/**
	 * Counts down from 2 * FADE_TICKS; the stage is swapped at FADE_TICKS, when the screen is
	 * fully dark.
	 */
	private int transition;
	private int nextStage;
	private int heldDir = -1;
	private boolean walking;
	private boolean attackRunning;
	private int shake;
	private int fadeTicks;
	private int fadeColor;

	private static final String[] messages = new String[4];
	private static final int[] messageColors = new int[4];
	private static final int[] messageTicks = new int[4];
	private static String warning;
	private static int warningTicks;
	private static final String[] popTexts = new String[12];
	private static final int[][] pops = new int[12][4];

	public GameCanvas() {
		instance = this;
		mapManager = this;
		Painter.sheets[0] = new Painter(0, 22, 40, 0x3060E0, 4, 2);
		Painter.sheets[1] = new Painter(1, 24, 24, 0xF0E040, 4, 2);
		Painter.sheets[2] = new Painter(2, 8, 10, 0x8A5A2A, 6, 2);
		Painter.sheets[3] = new Painter(3, 22, 38, 0x30A050, 4, 4);
		Painter.sheets[11] = new Painter(11, 10, 10, 0xFF8020, 4, 2);
		Painter.sheets[21] = new Painter(21, 16, 16, 0xC0C0C0, 4, 2);
		Painter.images[20] = new Painter(20, 40, 56, 0x9030B0, 6, 2);
		Painter.images[21] = new Painter(21, 14, 14, 0xFF3030, 4, 2);
		uiUnit = newUnit(Painter.sheets[2]);
		Unit.templates = new Unit[] {newUnit(Painter.sheets[1]), newUnit(Painter.sheets[1]), newUnit(Painter.sheets[1])};
		Unit.pool = new Unit[8];
		Unit.spareUnits = new Unit[8];
		Unit.pool[Hero.heroUnitIndex] = newUnit(Painter.sheets[0]);
		Unit.pool[Hero.heroUnitIndex].boundLeft = -10;
		Unit.pool[Hero.heroUnitIndex].boundRight = 10;
		Unit.pool[Hero.heroUnitIndex].team = 0;
		Hero.effectUnitIndex = 1;
		Hero.hitUnitIndex = 2;
		Hero.skillUnitIndex = 3;
		// Slots 1 to 3 are effect templates, marked removed so tick and paint skip them.
		// spawnEffect searches from poolStart 4, so they are never handed out.
		for (int i = 1; i < 4; i++) {
			Unit.pool[i] = newUnit(Painter.sheets[1]);
			Unit.pool[i].looping = false;
			Unit.pool[i].timer = -2L;
			Unit.pool[i].removed = true;
		}
		Hero.poolStart = Hero.poolCursor = 4;
		Hero.poolSize = Unit.pool.length;
		animator = new ParticleEmitter();
		animator.template.sprite = Painter.sheets[11];
		animator.reset();
		RingBuffer.init();

		EquipmentItem.loadTable("/items.dat");
		Hero.initDialogs();
		// The weapons whose auto skills pickAutoSkill rolls, by index in their category.
		Hero.currentGroup = new byte[EquipmentItem.presetIds.length][];
		for (int g = 0; g < Hero.currentGroup.length; g++) {
			Hero.currentGroup[g] = new byte[EquipmentItem.presetIds[g].length];
			for (int i = 0; i < Hero.currentGroup[g].length; i++) {
				// Only the last three digits survive, so 1012 gives 12; as a byte, values above
				// 127 wrap negative.
				Hero.currentGroup[g][i] = (byte) (EquipmentItem.presetIds[g][i] % 1000);
			}
		}
		Hero.petShareExp = true;
		player = new Hero(Unit.pool[Hero.heroUnitIndex]);
		enemies[0] = player;
		player.resetToLevelOne();
		player.loadEquipSprites();
		// The starting kit: a weapon, armour and an accessory worn in slots 0 to 2, then the bag.
		int[][] gear = {{1, 2}, {2, 0}, {3, 0}};
		for (int i = 0; i < gear.length; i++) {
			player.itemCount = i;
			player.handleEvent(gear[i][0], gear[i][1]);
		}
		player.addItemStackOf(0, 0, 5);
		player.addItemStackOf(0, 1, 2);
		player.addItemStackOf(0, 2, 3);
		player.addItemStackOf(0, 3, 1);
		player.addItemStackOf(0, 4, 1);
		player.applyEquipBonuses();
		player.restoreFull();
		player.createAssistUnit();
		Pet.getInstance().loadPets();
		loadStage(TOWN);
	}

	private static Unit newUnit(Painter sheet) {
		Unit u = new Unit();
		u.sprite = sheet;
		u.anchorX = sheet.width >> 1;
		u.anchorY = sheet.height;
		u.setAnimation(0, true);
		return u;
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	public static InputStream openResource(String url) throws IOException {
		InputStream in = GameCanvas.class.getResourceAsStream(url);
		if (in == null) {
			throw new IOException("no resource " + url);
		}
		return in;
	}

	// ---------------------------------------------------------------- stages

	/**
	 * Clears the map and builds a stage: the hero at its entry, then the town's folk, or the
	 * field's boss minions, boss and monsters in that order, and the pet if one is summoned.
	 */
	private void loadStage(int s) {
		int[] d = STAGES[s];
		prevStage = stage;
		stage = s;
		mapW = d[0];
		mapH = d[1];
		stageId = d[9];
		Hero.inBattle = s == FIELD;
		Hero.hardMode = Hero.inBattle;
		state = Hero.inBattle ? 4 : 3;
		animator.reset();
		RingBuffer.init();
		enemies[1] = null;
		player.mount = null;
		player.striker = null;
		player.strikers.removeAllElements();
		player.setPosition(d[2], d[3]);
		player.face(s == FIELD ? 0 : 3);
		// Effects left from the last stage go, while the templates below poolStart stay.
		for (int i = Hero.poolStart; i < Unit.pool.length; i++) {
			if (Unit.pool[i] != null) {
				Unit.pool[i].removed = true;
			}
		}
		// In the field, 5 minions, the boss and 7 monsters make 13 actors and 15 units: 0 the
		// hero, 1 to 5 the minions, 6 the boss, 7 to 13 the monsters and 14 the pet. The town's 4
		// folk take 6 units.
		int count = s == FIELD ? MINIONS + 1 + MONSTERS.length : NPCS.length;
		Unit.units = new Unit[count + 2];
		Unit.unitCount = count + 2;
		Unit.units[0] = player.getUnit();
		actors = new MobAgent[s == FIELD ? count : 0];
		if (s == TOWN) {
			for (int i = 0; i < NPCS.length; i++) {
				Unit u = placeUnit(i + 1, Painter.sheets[3], NPCS[i][0], NPCS[i][1]);
				u.dialog = NPCS[i][2];
				u.boundLeft = -10;
				u.boundRight = 10;
			}
		} else {
			int[] types = new int[MONSTERS.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = MONSTERS[i][2];
			}
			Painter.loadImages(types);
			Unit bossUnit = placeUnit(MINIONS + 1, Painter.images[20], BOSS[0], BOSS[1]);
			bossUnit.type = 20;
			bossUnit.stage = bossUnit.layoutId = d[9];
			bossUnit.spriteSet = Painter.sheets[11];
			bossUnit.path = new int[] {0, 1};
			Striker boss = new Striker(bossUnit, 20);
			// The minion slots are shared by every Striker, so the last fight's are cleared first.
			boss.reset();
			setUp(boss, BOSS[2], BOSS[3], BOSS[0], BOSS[1]);
			for (int i = 0; i < MINIONS; i++) {
				// Every minion starts parked on the boss's spot; parked units are not drawn, not
				// collided with and cannot touch the hero.
				Unit u = placeUnit(i + 1, Painter.images[21], BOSS[0], BOSS[1]);
				u.type = 21;
				u.typeCode = i;
				u.parked = true;
				actors[i] = new Striker(u, 21);
				actors[i].team = 1;
			}
			actors[MINIONS] = boss;
			for (int i = 0; i < MONSTERS.length; i++) {
				int[] m = MONSTERS[i];
				Unit u = placeUnit(MINIONS + 2 + i, Painter.images[m[2]], m[0], m[1]);
				u.type = m[2];
				MobAgent a = new MobAgent(u);
				a.aiMode = (byte) (i % 2 == 0 ? 2 : 1);
				a.behaviorTable = PATROL;
				setUp(a, m[3], m[4], m[0], m[1]);
				actors[MINIONS + 1 + i] = a;
			}
			// actorIndex must equal the slot in actors; removeActor renumbers after a removal.
			for (int i = 0; i < actors.length; i++) {
				actors[i].mob.actorIndex = (short) i;
			}
		}
		// The last slot is the pet's; spawning a pet writes its unit there.
		Unit.units[Unit.unitCount - 1] = new Unit();
		Unit.units[Unit.unitCount - 1].dormant = true;
		clearShortList();
		int pet = Hero.getPendingId();
		// In town a pending pet stays pending; in the field its id is cleared before it is
		// summoned.
		if (Hero.inBattle && pet > -1) {
			Hero.setPendingId(-1);
			Pet.getInstance().onSlotAction(0, pet);
		}
		// This runs after the folk are placed, since it marks their units.
		updateTriggers();
		Unit.refreshAll();
		updateCamera();
	}

	private static Unit placeUnit(int index, Painter sheet, int x, int y) {
		Unit u = newUnit(sheet);
		u.worldX = x;
		u.worldY = y;
		u.register();
		Unit.units[index] = u;
		return u;
	}

	/**
	 * Gives a field monster its type's figures (Pet.applyType) at a level, its ranges and its home.
	 */
	private static void setUp(MobAgent a, int type, int level, int x, int y) {
		a.team = 1;
		a.setAlertRange(96);
		a.setChaseRange(200);
		a.attackRange = 48;
		Pet.getInstance().applyType(a, level, type);
		a.typeId = type;
		a.setBaseSpeed(2);
		a.setPosition(x, y);
		a.finishSetup();
	}

	public static void beginTransition(boolean toField) {
		instance.nextStage = toField ? FIELD : TOWN;
		instance.transition = 2 * FADE_TICKS;
	}

	/**
	 * Item effect 40: from the town it takes the hero to the field; anywhere else it is refused.
	 */
	public boolean tryActivate() {
		// It is refused in the field and while a fade already runs, so a second press cannot
		// restart it.
		if (stage == FIELD || transition > 0) {
			showWarning("提示:无需使用！", 2);
			return false;
		}
		beginTransition(true);
		return true;
	}

	/**
	 * Marks the quest giver while the quest can be taken or its reward claimed.
	 */
	public static void updateTriggers() {
		int index = player.findBufferIndex(QUEST_ID);
		// The quest is open while its item is not held and it is either untaken or ready to claim.
		boolean open = player.indexOfItemId(QUEST_ID) < 0 && (index < 0 || player.isBufferReady(index));
		for (int i = 0; i < Unit.unitCount; i++) {
			if (Unit.units[i] != null && Unit.units[i].dialog == QUEST_LINE) {
				Unit.units[i].kind = open ? 1 : 0;
			}
		}
	}

	// ---------------------------------------------------------------- keys

	public synchronized void keyPressed(int key, int action) {
		// While a dialog is open it takes every key; closing it brings the message lines back.
		if (DialogBox.open) {
			DialogBox.keyPressed(action);
			if (!DialogBox.open) {
				messageY = MESSAGE_Y;
			}
			return;
		}
		if (transition > 0 || player.dead) {
			return;
		}
		int dir = directionKey(key, action);
		// Direction keys only record the held direction; tickHero does the walking.
		if (dir >= 0) {
			heldDir = dir;
			return;
		}
		if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
			if (!player.canAct) {
				return;
			}
			if (!Hero.inBattle && talk()) {
				return;
			}
			// A press during a swing is dropped, not queued.
			if (!attackRunning) {
				player.clearHits();
				player.stopAttack();
				player.beginAttack();
				attackRunning = true;
			}
		} else if (key == Canvas.KEY_NUM1) {
			castSkill(0);
		} else if (key == Canvas.KEY_NUM3) {
			// Effect 14 is tried first, then 26.
			if (!useItemWith(14) && !useItemWith(26)) {
				showWarning("提示:没有药品！", 1);
			}
		} else if (key == Canvas.KEY_NUM7) {
			if (Hero.getPendingId() < 0) {
				Pet.getInstance().onSlotAction(0, 0);
				showInfoMessage("神兽出战");
			} else {
				Pet.getInstance().onSlotAction(1, Hero.getPendingId());
				showInfoMessage("神兽休息");
			}
			clearShortList();
		} else if (key == Canvas.KEY_NUM9) {
			if (Pet.getInstance().revive() && Hero.inBattle) {
				enemies[1].dead = false;
				enemies[1].hp = enemies[1].getMaxHp();
			}
		} else if (key == Canvas.KEY_STAR) {
			useItemWith(31);
		} else if (key == Canvas.KEY_POUND) {
			useItemWith(40);
		}
	}

	public synchronized void keyReleased(int key, int action) {
		// Only releasing the held key stops the walk, so letting go of an older key after pressing
		// a new one keeps him going.
		if (directionKey(key, action) == heldDir) {
			heldDir = -1;
		}
	}

	private static int directionKey(int key, int action) {
		if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
			return 0;
		}
		if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
			return 1;
		}
		if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
			return 2;
		}
		if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
			return 3;
		}
		return -1;
	}

	/**
	 * Talks to the townsperson the hero faces; the quest giver first gives or rewards the quest.
	 */
	private boolean talk() {
		Unit npc = unitAhead(24);
		if (npc == null || npc.dialog < 0) {
			return false;
		}
		Hero.dialogIndex = npc.dialog;
		if (npc.dialog == QUEST_LINE && player.indexOfItemId(QUEST_ID) < 0) {
			// The first talk hands out the quest, three kills of typeId 8 for 60 experience and
			// 500 points. Later talks claim it once it is ready.
			if (player.findBufferIndex(QUEST_ID) < 0) {
				player.updateBuffer(QUEST_ID, "清剿野狼", "击败野外的野狼", true);
				player.fillBuffer(new int[] {QUEST_TARGET}, new int[] {0}, new int[] {QUEST_COUNT}, new int[] {0});
				player.setBufferExp(60);
				player.setBufferPoints(500);
				player.addBufferEntryPlain(0, 0, 2);
				player.setBufferOrder(0);
				postMessage("接受任务|清剿野狼", 1);
			} else {
				player.selectBuffer(QUEST_ID);
				if (player.isBufferReady(player.bufferIndex)) {
					player.useBagItem();
					applyLevelUps();
				}
			}
			updateTriggers();
		}
		player.showDialog();
		return true;
	}

	private Unit unitAhead(int reach) {
		// The first unit, in Unit.units order, lying within reach of the point reach ahead on both
		// axes is taken. The search starts at 1 to skip the hero.
		int fx = player.getX() + stepX(player.facingDir) * reach;
		int fy = player.getY() + stepY(player.facingDir) * reach;
		for (int i = 1; i < Unit.unitCount; i++) {
			Unit u = Unit.units[i];
			if (u != null && !u.removed && !u.dormant && Math.abs(u.worldX - fx) < reach && Math.abs(u.worldY - fy) < reach) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Casts a skill bar's skill: refused while it cools down or the mp is short, else the mp is
	 * paid and the skill's effect plays (3 the shield, animation 6; 11 the aura, animation 7).
	 */
	private void castSkill(int slot) {
		SkillTable skill = player.slots[slot];
		if (!player.canCast) {
			return;
		}
		if (skill.remaining > 0) {
			showWarning("技能冷却中", 1);
			return;
		}
		int cost = player.getSkillPower(slot);
		if (player.mp < cost) {
			showWarning("法力不足", 1);
			return;
		}
		player.mp -= cost;
		skill.lastCast = currentTime;
		skill.remaining = skill.cooldown;
		player.playEffect(skill.skillId, skill.skillId == 11 ? 7 : 6, false);
	}

	/**
	 * Uses the first bag item whose first effect is the code, on the hero.
	 */
	private boolean useItemWith(int code) {
		if (!player.canUseItems) {
			return false;
		}
		// Only the first matching item is tried; if its use fails, no other is.
		for (int i = 0; i < Hero.bagSize; i++) {
			EquipmentItem item = player.getEquipSlot(i);
			if (item != null && item.getSubItemCount() > 0 && item.getSubItem(0) == code) {
				boolean used = player.useItemOn(i, player);
				player.countFreeSlots();
				return used;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- tick

	public synchronized void tick() {
		worldPaused = DialogBox.open || player.dead;
		tickMessages();
		if (transition > 0) {
			// With FADE_TICKS 8 the fade runs 16 ticks and the stage loads on the 8th; nothing
			// else moves meanwhile.
			if (--transition == FADE_TICKS) {
				loadStage(nextStage);
			}
			return;
		}
		// An open dialog freezes the world, though messages still time out above.
		if (DialogBox.open) {
			return;
		}
		tickHero();
		for (int i = 0; i < actors.length; i++) {
			tickAgent(actors[i]);
		}
		tickMinionShots();
		for (int i = 0; i < Unit.unitCount; i++) {
			if (Unit.units[i] != null) {
				Unit.units[i].advanceAnimFrame();
			}
		}
		tickEffects();
		animator.update();
		RingBuffer.updateAll();
		tickShots();
		Unit.refreshAll();
		updateCamera();
		if (shake > 0) {
			shake--;
		}
		if (fadeTicks > 0) {
			fadeTicks--;
		}
	}

	private void tickHero() {
		Hero h = player;
		if (h.dead) {
			return;
		}
		h.update(currentTime);
		h.tickSkills(currentTime);
		if (h.statusUntil != 0 && currentTime > h.statusUntil) {
			h.resetAllFlags();
			h.statusUntil = 0;
		}
		// While a swing runs the hero cannot walk; he turns back to his facing when it ends.
		if (attackRunning) {
			h.getUnit().setAnimation(h.getAttackFrame(), true);
			h.tickAttack();
			if (h.isStrikeFrame() || h.isLastAttackFrame()) {
				heroStrike();
			}
			if (h.isAttackDone()) {
				attackRunning = false;
				h.stopAttack();
				h.face(h.facingDir);
			}
			return;
		}
		if (heldDir < 0 || !h.canMove) {
			walking = false;
			return;
		}
		if (!walking || h.facingDir != heldDir) {
			h.face(heldDir);
			walking = true;
		}
		// The mask drops the direction bits and leaves the steps.
		int step = probeMove(h.getUnit(), heldDir, heroSpeed) & 4095;
		h.moveX(stepX(heldDir) * step);
		h.moveY(stepY(heldDir) * step);
		int[] d = STAGES[stage];
		if (h.getX() >= d[4] && h.getX() < d[4] + d[6] && h.getY() >= d[5] && h.getY() < d[5] + d[7]) {
			// The held key is dropped so the hero does not walk on into the next stage.
			heldDir = -1;
			beginTransition(stage == TOWN);
		}
	}

	/**
	 * The hero's blow lands on every monster in reach in front of him: it may miss (the hit rate is
	 * the crit figure), one in ten is strong and doubles; the combo's queued skill effects add
	 * damage (skill codes) or inflict their status (codes 26 and from 100).
	 */
	private void heroStrike() {
		Hero h = player;
		int fx = h.getX() + stepX(h.facingDir) * 24;
		int fy = h.getY() + stepY(h.facingDir) * 24;
		for (int i = 0; i < actors.length; i++) {
			MobAgent a = actors[i];
			// The blow reaches 28 on each axis around a point 24 ahead. Minions (type 21),
			// teammates and inactive monsters are never struck.
			if (a.team == h.team || a.dead || a.inactive || a.mob.type == 21 || Math.abs(a.getX() - fx) > 28 || Math.abs(a.getY() - fy) > 28) {
				continue;
			}
			// The crit figure is the hit chance: at 80 the rolls 80 to 99 miss, one blow in five.
			if (randomRange(0, 99) >= h.getCritRate()) {
				popText("MISS", a.getX(), a.getY() - a.getHeight(), 0xC0C0C0);
				continue;
			}
			boolean strong = randomRange(0, 9) == 0;
			int damage = hitDamage(h.getAttackPower(), a) * (strong ? 2 : 1);
			h.recordHit(a);
			h.updateTiming(strong);
			h.pickComboSkill();
			h.pickAutoSkill();
			h.applyEffects();
			int status = 0;
			for (int k = 0; k < h.getPendingEffectCount(); k++) {
				int code = h.getEffectCode(k);
				// When several status effects queue, the last one wins; the others only add
				// damage.
				if (code == 26 || code >= 100) {
					status = code;
				} else {
					damage += SkillTable.getEffectValue(code, h.getEffectArg(k));
				}
			}
			h.clearActionFlags();
			a.setAnimByMode(1, 0, true);
			spark(a.getX(), a.getY() - (a.getHeight() >> 1));
			hurt(a, damage, status);
		}
	}

	/**
	 * A blow's damage against a target's defence (the hero's counts his gear), give or take a tenth.
	 */
	private static int hitDamage(int attack, Actor target) {
		int defense = target == player ? player.getDefensePower() : target.defense;
		int base = Math.max(1, attack - defense / 2);
		// Never below 1: attack 20 against defence 10 gives base 15 and a result of 14 to 16.
		// Below a base of 10 there is no spread.
		return base + randomRange(-base / 10, base / 10);
	}

	/**
	 * One actor's tick: a dead one blinks out; a hit lands when its attack animation ends; a boss
	 * or minion runs its own state machine; any other thinks once its pause is over.
	 */
	private void tickAgent(MobAgent a) {
		if (a.dead) {
			a.updateFlicker();
			return;
		}
		if (a.inactive || a.mob.dormant) {
			return;
		}
		if (a.statusUntil != 0 && currentTime > a.statusUntil) {
			a.resetFlags();
			a.statusUntil = 0;
		}
		if (a.animTemplate != null && !a.hideAnim) {
			a.advanceAnimFrame();
			if (a.animDone) {
				a.markAnimHidden();
			}
		}
		// An attack (tryActionAgainst leaves the agent not idle) lands when its animation ends.
		if (!a.idle && !a.mob.actionFinished) {
			a.lastAction = 1;
		} else if (a.lastAction == 1 && a.mob.actionFinished) {
			a.lastAction = 0;
			if (a.mob.type < 17 || a.mob.type > 19) {
				strike(a, a.linked);
			}
		}
		if (a instanceof Striker) {
			// The boss waits, state machine and all, until the hero first comes near.
			if (a == player.striker && !((Striker) a).ready) {
				((Striker) a).ready = approxMagnitude(a.getX() - player.getX(), a.getY() - player.getY()) < 200;
				if (!((Striker) a).ready) {
					return;
				}
			}
			a.onUpdate();
			return;
		}
		// A pet thinks only while Hero.autoAssist is on.
		if (!a.thinking || (a.team == 0 && !Hero.autoAssist)) {
			return;
		}
		if (a.pauseTicks > 0) {
			a.tickPause();
			return;
		}
		Actor[] targets = a.team == 0 ? monsters() : enemies;
		if (a.pickTarget(this, targets, 1, false)) {
			a.engaged = true;
			a.updateTarget(this, a.linked, false);
		} else if (a.team == 0) {
			// A pet's home is its owner: it chases no farther from him than its chase range.
			a.aimX = (short) player.getX();
			a.aimY = (short) player.getY();
			int dx = player.getX() - a.getX();
			int dy = player.getY() - a.getY();
			// A pet farther than three times its retreat range jumps to the hero. Beyond 40 it
			// walks back, and within 40 it is left where it is.
			if (approxMagnitude(dx, dy) > a.retreatRange * 3) {
				a.setPosition(player.getX(), player.getY());
			} else if (approxMagnitude(dx, dy) > 40) {
				a.dispatchAction(this, a.pickAxis(true, Math.abs(dx), Math.abs(dy)), dx, dy);
			}
		} else {
			a.engaged = false;
			a.updateBehavior(this);
		}
		a.restoreBehavior();
		a.tryDeathFlee();
	}

	private static Actor[] monsters() {
		if (shortList == null) {
			// They are counted first so the array holds exactly the monsters. Minions are left
			// out, so pets and shots never aim at them.
			int n = 0;
			for (int i = 0; i < actors.length; i++) {
				if (actors[i].team == 1 && actors[i].mob.type != 21) {
					n++;
				}
			}
			shortList = new Actor[n];
			for (int i = 0, k = 0; i < actors.length; i++) {
				if (actors[i].team == 1 && actors[i].mob.type != 21) {
					shortList[k++] = actors[i];
				}
			}
		}
		return shortList;
	}

	/**
	 * A melee blow from attacker to its target, when still in reach: the hero may dodge, the
	 * attacker may miss by its hit rate.
	 */
	private void strike(MobAgent attacker, Actor target) {
		// Beyond 96 the blow is lost without a word, as is one at a teammate or a dead target.
		if (target == null || target.dead || target.team == attacker.team || approxMagnitude(target.getX() - attacker.getX(), target.getY() - attacker.getY()) > 96) {
			return;
		}
		// Hit rate 90 against a dodge of 15 hits on rolls below 75, three blows in four. A dodge
		// at or above the hit rate always evades.
		if (randomRange(0, 99) >= attacker.hitRate - (target == player ? player.getDodgeRate() : 0)) {
			popText("闪避", target.getX(), target.getY() - target.getHeight(), 0xC0C0C0);
			return;
		}
		hurt(target, hitDamage(attacker.attack, target), attacker.attackId);
	}

	/**
	 * Damage, and one time in four the status code it carries, for a second and not renewed while
	 * one holds; at 0 hp the hero dies, the pet falls and a monster is killed.
	 */
	private void hurt(Actor target, int damage, int status) {
		target.damage(damage);
		target.nudge(0, -target.getHeight());
		// A status lands one time in four, and only while none holds, so a held status is neither
		// renewed nor replaced until its second runs out.
		if (status != 0 && target.statusUntil == 0 && randomRange(0, 3) == 0) {
			if (target == player) {
				player.onKeyPressed(status);
			} else {
				((MobAgent) target).applyStatus(status);
			}
			target.statusUntil = currentTime + 1000;
		}
		// Death is handled once, only at 0 hp and only while the target is not yet dead.
		if (target.hp > 0 || target.dead) {
			return;
		}
		if (target == player) {
			attackRunning = false;
			player.showDeathDialog();
		} else if (target.team == 0) {
			// A fallen pet is dead and dormant, so it is neither drawn nor collided with until key
			// 9 revives it.
			Pet.reviving = true;
			target.dead = true;
			target.inactive = true;
			target.getUnit().dormant = true;
			showInfoMessage("神兽倒下了|按9复活");
		} else {
			kill((MobAgent) target);
		}
	}

	/**
	 * A monster at 0 hp: it blinks out, the hero gets its experience and gold and maybe its drop,
	 * levels up, and the quest counts it. When the boss falls its minions are parked.
	 */
	private void kill(MobAgent a) {
		a.dead = true;
		a.onDeath();
		a.mob.fading = true;
		a.flickerBudget = 3;
		a.blinkPeriod = 6;
		a.lastFlickerTime = currentTime;
		// The blink uses the mob's current animation and frame, so the body fades in the pose it
		// died in.
		a.animTemplate = a.mob;
		a.animSheet = a.mob.sprite;
		a.animId = (short) a.mob.animation;
		a.animOffsetX = 0;
		a.animOffsetY = 0;
		a.frameIdx = (short) a.mob.frame;
		a.hideAnim = false;
		player.addExpGain(a.expReward);
		// A level 3 monster with a goldYield of 5 gives 35.
		player.addMpGain(a.level * 10 + a.goldYield);
		applyLevelUps();
		// Two kills in five queue one item (0, 0, 1).
		if (randomRange(0, 99) < 40) {
			Hero.pendingItems.addElement(new int[] {0, 0, 1});
		}
		if (Hero.pendingItems.size() > 0) {
			// A full bag only warns; the pending items are still flushed.
			if (player.countFreeSlots() == 0) {
				showWarning("提示:背包已满！", 1);
			}
			player.flushPendingEvents();
		}
		player.progressBuffer(a.typeId, 1);
		// Only the current boss is disposed and clears player.striker, which also ends its wake-up
		// check.
		if (a == player.striker) {
			a.onDispose();
			player.striker = null;
			showWarning("击败了首领", 3);
		}
		clearShortList();
	}

	/**
	 * Applies the levels the hero's experience has raised: the points they give, the stats of the
	 * new level with hp and mp full, the message and a spark.
	 */
	private static void applyLevelUps() {
		if (player.hasStatusFlag()) {
			player.advanceLevelTrack();
			player.resetCombo();
			player.resetStatsForLevel();
			showWarning("升级！", 2);
			spark(player.getX(), player.getY() - 20);
		}
	}

	/**
	 * The boss's minions hurt the hero on touch, once for each launch (needsRefresh arms them).
	 */
	private void tickMinionShots() {
		if (player.needsRefresh) {
			player.needsRefresh = false;
			for (int i = 0; i < player.strikers.size(); i++) {
				Striker s = (Striker) player.strikers.elementAt(i);
				// Each launch arms only the minions then in flight; parked ones stay unarmed.
				s.pendingHit = !s.mob.parked;
			}
		}
		for (int i = 0; i < player.strikers.size() && !player.dead; i++) {
			Striker s = (Striker) player.strikers.elementAt(i);
			// A touch is within 14 on both axes of the minion's spot. The flag drops on the hit,
			// so one launch hurts once.
			if (s.pendingHit && !s.mob.parked && Math.abs(s.mob.spotX - player.getX()) < 14 && Math.abs(s.mob.spotY - player.getY()) < 14) {
				s.pendingHit = false;
				hurt(player, hitDamage(s.attack, player), s.attackId);
			}
		}
	}

	/**
	 * A shot from the animator hurts the first opponent of its shooter it reaches: a flying shot is
	 * spent, one that stands where it struck plays out its pass.
	 */
	private void tickShots() {
		for (int i = 0; i < animator.particles.size(); i++) {
			Particle p = (Particle) animator.particles.elementAt(i);
			// Shots whose parent is gone, such as spent standing shots, or whose life is over hurt
			// no one.
			if (!(p.parent instanceof MobAgent) || p.getLife() <= 0) {
				continue;
			}
			MobAgent source = (MobAgent) p.parent;
			Actor[] targets = source.team == 1 ? enemies : monsters();
			for (int k = 0; k < targets.length; k++) {
				Actor t = targets[k];
				// The hit box reaches 12 to either side of the target and runs from the top of its
				// height to 6 below its feet.
				if (t != null && !t.dead && !t.inactive && Math.abs(p.getX() - t.getX()) < 12 && p.getY() > t.getY() - t.getHeight() && p.getY() < t.getY() + 6) {
					// A standing shot loses its parent and plays on without hurting again, while a
					// flying one dies. Each shot hurts one target.
					if (p.getSpeedX() == 0 && p.getSpeedY() == 0) {
						p.parent = null;
					} else {
						p.clearLife();
					}
					hurt(t, hitDamage(source.attack, t), source.attackId);
					break;
				}
			}
		}
	}

	/**
	 * Effects in the unit pool play out: a following one moves with its actor (the hero when none),
	 * a timed one goes when its time is up, a one-pass one (timer -2) when its animation ends.
	 */
	private void tickEffects() {
		for (int i = 1; i < Unit.pool.length; i++) {
			Unit u = Unit.pool[i];
			if (u == null || u.removed) {
				continue;
			}
			u.advanceAnimFrame();
			if (u.mode == 2) {
				Actor followed = u.agent != null ? u.agent : player;
				u.worldX = followed.getX();
				u.worldY = followed.getY();
			}
			// Timer -1 goes at once and -2 when a non-looping animation finishes; a positive timer
			// goes that many ms after ownerState.
			if (u.timer == -1L || (u.timer == -2L && u.finished && !u.looping) || (u.timer > 0 && currentTime - u.ownerState > u.timer)) {
				u.removed = true;
			}
		}
	}

	public static void spawnEffect(int x, int y, int animation, Actor follow) {
		int i = Hero.poolStart;
		while (i < Unit.pool.length && Unit.pool[i] != null && !Unit.pool[i].removed) {
			i++;
		}
		// When full, the pool grows by four and Hero.poolSize follows.
		if (i == Unit.pool.length) {
			Unit[] grown = new Unit[i + 4];
			System.arraycopy(Unit.pool, 0, grown, 0, i);
			Unit.pool = grown;
			Hero.poolSize = grown.length;
		}
		if (Unit.pool[i] == null) {
			Unit.pool[i] = new Unit();
		}
		Unit u = Unit.pool[i];
		// Each effect starts as a copy of the template at effectUnitIndex.
		u.copyFrom(Unit.pool[Hero.effectUnitIndex]);
		u.worldX = x;
		u.worldY = y;
		u.looping = false;
		u.timer = -2L;
		u.mode = follow != null ? 2 : 0;
		u.agent = follow;
		u.removed = false;
		u.setAnimation(animation, true);
	}

	private static void spark(int x, int y) {
		Emitter e = new Emitter();
		e.template.sprite = Painter.sheets[1];
		e.reset();
		e.template.setPosition(x, y);
		e.template.setLimits(0, 8);
		e.start();
		e.spawnParticle();
		RingBuffer.add(e);
	}

	private void updateCamera() {
		// The camera is held inside the map: in the 480-wide town it stays at 0 until the hero
		// passes x 120, and stops at 240. A map smaller than the view pins it at 0.
		camX = Math.max(0, Math.min(mapW - WIDTH, player.getX() - WIDTH / 2));
		// The view above the panel is 268 high.
		camY = Math.max(0, Math.min(mapH - PANEL_Y, player.getY() - PANEL_Y / 2));
	}

	// ---------------------------------------------------------------- rules

	public static int randomRange(int low, int high) {
		if (high <= low) {
			return low;
		}
		// Both ends are included, so (0, 9) gives ten values. Clearing the sign bit keeps the
		// remainder non-negative, and a high not above low gives low.
		return low + (random.nextInt() & 0x7FFFFFFF) % (high - low + 1);
	}

	/**
	 * A rough length: the longer side plus three eighths of the shorter, never shorter than either.
	 */
	public static int approxMagnitude(int dx, int dy) {
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		// dx 30, dy 16 gives 30 + (48 >> 3) = 36, against a true 34.
		return Math.max(dx, dy) + (Math.min(dx, dy) * 3 >> 3);
	}

	/**
	 * The angle in degrees, 0 to 359, of a screen delta; y grows down the screen, so a delta up is
	 * 90, as Particle's velocities read it.
	 */
	public static int angleOfDelta(int dx, int dy) {
		int a = GraphicsUtil.inverseSine(approxMagnitude(dx, dy), dy);
		if (dx >= 0) {
			return dy <= 0 ? a : 360 - a;
		}
		return dy <= 0 ? 180 - a : 180 + a;
	}

	public static int angleBetween(Unit from, Unit to) {
		return angleOfDelta(to.worldX - from.worldX, to.worldY - from.worldY);
	}

	/**
	 * The direction (0 up, 1 down, 2 left, 3 right) of the longer axis of a delta, -1 for none.
	 */
	public static int directionOf(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return -1;
		}
		// Ties go vertical: (5, -5) is 0, up.
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx > 0 ? 3 : 2;
		}
		return dy > 0 ? 1 : 0;
	}

	/**
	 * How far the unit can go, up to speed, in a direction: the result is the direction in bits
	 * 12 and up and the steps in the low 12 bits. It stops at the map's edges, obstacles and other
	 * units; a unit it already overlaps does not hold it.
	 */
	public int probeMove(Unit u, int dir, int speed) {
		int sx = stepX(dir);
		int sy = stepY(dir);
		int step = 0;
		// The probe moves one pixel at a time; dir 3 with 2 free steps gives 3 << 12 | 2 = 12290.
		// A blocked first step gives 0 steps with the direction kept.
		while (step < speed && isFree(u, u.worldX + sx * (step + 1), u.worldY + sy * (step + 1))) {
			step++;
		}
		return dir << 12 | step;
	}

	private boolean isFree(Unit u, int x, int y) {
		int left = x + u.boundLeft;
		int right = x + u.boundRight;
		// The foot box spans x + boundLeft to x + boundRight and y - FOOT to y + boundBottom.
		if (left < 0 || y - FOOT < 0 || right > mapW || y + u.boundBottom > mapH) {
			return false;
		}
		int[][] obstacles = OBSTACLES[stage];
		for (int i = 0; i < obstacles.length; i++) {
			int[] o = obstacles[i];
			if (left < o[0] + o[2] && right > o[0] && y - FOOT < o[1] + o[3] && y + u.boundBottom > o[1]) {
				return false;
			}
		}
		for (int i = 0; i < Unit.unitCount; i++) {
			Unit o = Unit.units[i];
			// Parked, friendly and dormant units, every type-21 unit and those of dead agents
			// never block.
			if (o == null || o == u || o.removed || o.dormant || o.parked || o.friendly || o.type == 21 || (o.controller != null && o.controller.dead)) {
				continue;
			}
			// A unit already overlapped is ignored, so two units stuck together can part.
			if (overlaps(u, x, y, o) && !overlaps(u, u.worldX, u.worldY, o)) {
				return false;
			}
		}
		return true;
	}

	private static boolean overlaps(Unit u, int x, int y, Unit o) {
		return x + u.boundLeft < o.worldX + o.boundRight && x + u.boundRight > o.worldX + o.boundLeft && y - FOOT < o.worldY + o.boundBottom && y + u.boundBottom > o.worldY - FOOT;
	}

	/**
	 * Moves an agent by a probeMove result, held again to what the map allows there.
	 */
	public static void applyDirection(MobAgent agent, int move) {
		int dir = move >> 12;
		// The move is probed again because the map may have changed since it was chosen.
		int step = instance.probeMove(agent.mob, dir, move & 4095) & 4095;
		agent.moveX(stepX(dir) * step);
		agent.moveY(stepY(dir) * step);
	}

	// One step of a direction (0 up, 1 down, 2 left, 3 right) along x, and along y.
	private static int stepX(int dir) {
		return dir == 2 ? -1 : dir == 3 ? 1 : 0;
	}

	private static int stepY(int dir) {
		return dir == 0 ? -1 : dir == 1 ? 1 : 0;
	}

	/**
	 * While the world waits, figures are not recomputed.
	 */
	public static boolean isStatsLocked() {
		return worldPaused;
	}

	public static boolean hasUnitWithId(int id) {
		for (int i = 0; i < Unit.unitCount; i++) {
			if (Unit.units[i] != null && !Unit.units[i].removed && Unit.units[i].id == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts the map's units into draw order in Unit.spareUnits: by layer, then from the top of the
	 * map down. Unit.units keeps its order, the pet's slot last.
	 */
	public static void updateActorOrder() {
		// The order array only grows, and entries past unitCount are left over.
		if (Unit.spareUnits == null || Unit.spareUnits.length < Unit.unitCount) {
			Unit.spareUnits = new Unit[Unit.unitCount];
		}
		Unit[] order = Unit.spareUnits;
		System.arraycopy(Unit.units, 0, order, 0, Unit.unitCount);
		// Insertion sort is stable, so units on the same layer and row keep their Unit.units
		// order.
		for (int i = 1; i < Unit.unitCount; i++) {
			Unit u = order[i];
			int j = i - 1;
			while (j >= 0 && drawsAfter(order[j], u)) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = u;
		}
	}

	private static boolean drawsAfter(Unit a, Unit b) {
		if (a == null || b == null) {
			// Null entries sink behind every unit.
			return a == null && b != null;
		}
		return a.layer != b.layer ? a.layer > b.layer : a.worldY > b.worldY;
	}

	public static void clearShortList() {
		shortList = null;
	}

	public static void removeActor(int id) {
		for (int i = 0; i < actors.length; i++) {
			// An id not among the actors changes nothing; a removed actor's unit stays in
			// Unit.units, marked removed.
			if (actors[i].mob.id == id) {
				actors[i].mob.removed = true;
				MobAgent[] rest = new MobAgent[actors.length - 1];
				System.arraycopy(actors, 0, rest, 0, i);
				System.arraycopy(actors, i + 1, rest, i, rest.length - i);
				actors = rest;
				for (int k = 0; k < actors.length; k++) {
					actors[k].mob.actorIndex = (short) k;
				}
				clearShortList();
				return;
			}
		}
	}

	public static void startShake(int ticks) {
		// The longer shake wins, and ticks are doubled, so startShake(3) shakes 6 ticks.
		instance.shake = Math.max(instance.shake, ticks * 2);
	}

	public static void startFade(int ticks, int color) {
		// A new fade replaces a running one; its ticks are doubled too.
		instance.fadeTicks = ticks * 2;
		instance.fadeColor = color;
	}

	public static void setScrollSpeed(int speed) {
		heroSpeed = speed;
	}

	/**
	 * The worn weapon's sprite set: kind 9 shakes the screen at the end of a combo (Hero.paint).
	 */
	public static void setTrackSet(int set) {
		Unit.pool[Hero.heroUnitIndex].kind = set;
	}

	public static void sleepMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// This restores the interrupt flag the exception cleared.
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- messages

	/**
	 * Adds message lines ("|" starts a new one) in the level's colour; the oldest scrolls away.
	 */
	public static void postMessage(String text, int level) {
		int start = 0;
		// Empty pieces are skipped, so "a||b" adds two lines. Each line shows for 60 ticks in a
		// buffer of four.
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end < 0) {
				end = text.length();
			}
			if (end > start) {
				System.arraycopy(messages, 1, messages, 0, 3);
				System.arraycopy(messageColors, 1, messageColors, 0, 3);
				System.arraycopy(messageTicks, 1, messageTicks, 0, 3);
				messages[3] = text.substring(start, end);
				messageColors[3] = level == 3 ? 0xFF9020 : level == 2 ? 0x60FF60 : level == 1 ? 0xFFFF40 : 0xFFFFFF;
				messageTicks[3] = 60;
			}
			start = end + 1;
		}
	}

	public static void showInfoMessage(String text) {
		postMessage(text, 0);
	}

	/**
	 * A warning in the middle of the screen, for level seconds or so.
	 */
	public static void showWarning(String text, int level) {
		warning = text;
		// A warning lasts 16 ticks per level, so level 2 shows for 32.
		warningTicks = 16 * level;
	}

	public static void popText(String text, int x, int y, int color) {
		for (int i = 0; i < popTexts.length; i++) {
			// There are twelve slots, and with all in use a new pop is dropped. A pop rises a
			// pixel a tick for 12 ticks.
			if (pops[i][3] <= 0) {
				popTexts[i] = text;
				pops[i][0] = x;
				pops[i][1] = y;
				pops[i][2] = color;
				pops[i][3] = 12;
				return;
			}
		}
	}

	private static void tickMessages() {
		for (int i = 0; i < 4; i++) {
			if (messageTicks[i] > 0 && --messageTicks[i] == 0) {
				messages[i] = null;
			}
		}
		if (warningTicks > 0 && --warningTicks == 0) {
			warning = null;
		}
		for (int i = 0; i < pops.length; i++) {
			if (pops[i][3] > 0) {
				pops[i][3]--;
				pops[i][1]--;
			}
		}
	}

	// ---------------------------------------------------------------- paint

	public synchronized void paint(Graphics g) {
		Painter.startFrame(g);
		int sx = shake > 0 ? randomRange(-3, 3) : 0;
		int sy = shake > 0 ? randomRange(-3, 3) : 0;
		int cx = camX + sx;
		int cy = camY + sy;
		int[] d = STAGES[stage];
		g.setColor(0x202020);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(d[8]);
		g.fillRect(-cx, -cy, mapW, mapH);
		g.setColor(GraphicsUtil.scaleColor(d[8], 220));
		for (int x = 32 - cx % 32; x < WIDTH; x += 32) {
			g.drawLine(x, Math.max(0, -cy), x, Math.min(PANEL_Y, mapH - cy));
		}
		for (int y = 32 - cy % 32; y < PANEL_Y; y += 32) {
			g.drawLine(Math.max(0, -cx), y, Math.min(WIDTH, mapW - cx), y);
		}
		GraphicsUtil.fillRectColor(g, d[4] - cx, d[5] - cy, d[6], d[7], 0x80FFFFFF);
		int[][] obstacles = OBSTACLES[stage];
		for (int i = 0; i < obstacles.length; i++) {
			g.setColor(0x7A5A3A);
			g.fillRect(obstacles[i][0] - cx, obstacles[i][1] - cy, obstacles[i][2], obstacles[i][3]);
			g.setColor(0x3A2A1A);
			g.drawRect(obstacles[i][0] - cx, obstacles[i][1] - cy, obstacles[i][2] - 1, obstacles[i][3] - 1);
		}
		updateActorOrder();
		for (int i = 0; i < Unit.unitCount; i++) {
			Unit u = Unit.spareUnits[i];
			if (u == null || u.removed || u.dormant || u.parked) {
				continue;
			}
			if (u.agent == player) {
				player.paint(g, cx, cy);
				continue;
			}
			MobAgent a = u.controller;
			// A dead monster's unit is hidden, but its agent still renders its blink.
			if (a == null || !a.dead) {
				u.render(g, cx, cy);
			}
			if (a != null) {
				a.render(g, cx, cy);
			}
			if (u.kind == 1 && u.dialog >= 0) {
				drawGridIcon(g, 1, u.worldX - cx - 4, u.worldY - cy - u.sprite.height - 12);
			}
			Painter.begin(g);
		}
		for (int i = 1; i < Unit.pool.length; i++) {
			if (Unit.pool[i] != null && !Unit.pool[i].removed) {
				Unit.pool[i].render(g, cx, cy);
			}
		}
		animator.draw(g, cx, cy);
		for (int i = 0; i < RingBuffer.list.length; i++) {
			if (RingBuffer.list[i] != null) {
				RingBuffer.list[i].draw(g, cx, cy);
			}
		}
		Painter.begin(g);
		for (int i = 0; i < pops.length; i++) {
			if (pops[i][3] > 0) {
				GraphicsUtil.drawAlignedText(g, popTexts[i], pops[i][2], 0, pops[i][0] - cx - 20, pops[i][1] - cy, 40, GraphicsUtil.fontHeight, 0x1EF, Graphics.TOP);
			}
		}
		if (fadeTicks > 0) {
			// Alpha grows 24 a tick and is held at 160, so 4 ticks left gives 96.
			GraphicsUtil.fillRectColor(g, 0, 0, WIDTH, PANEL_Y, Math.min(fadeTicks * 24, 160) << 24 | fadeColor);
		}
		paintPanel(g);
		if (messageY >= 0) {
			for (int i = 0; i < 4; i++) {
				if (messages[i] != null) {
					GraphicsUtil.drawAlignedText(g, messages[i], messageColors[i], 0, 4, messageY + i * GraphicsUtil.fontHeight, WIDTH - 8, GraphicsUtil.fontHeight, 0x1EF, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		if (warning != null) {
			GraphicsUtil.fillRectColor(g, 20, 120, WIDTH - 40, GraphicsUtil.fontHeight + 8, 0xA0000000);
			GraphicsUtil.drawAlignedText(g, warning, 0xFF4040, 0, 20, 124, WIDTH - 40, GraphicsUtil.fontHeight, 0x1EF, Graphics.TOP);
		}
		if (DialogBox.open) {
			DialogBox.paint(g);
		}
		if (transition > 0) {
			// The fade rises over the first 8 ticks and falls over the last, so transition 12
			// gives 255 * 4 / 8 = 127. The alpha byte is kept at 1 or more.
			int alpha = 255 * (transition > FADE_TICKS ? 2 * FADE_TICKS - transition : transition) / FADE_TICKS;
			GraphicsUtil.fillRectColor(g, 0, 0, WIDTH, HEIGHT, Math.max(1, Math.min(255, alpha)) << 24);
		}
	}

	/**
	 * The status panel: level, hp, mp and experience bars, gold, potions, the skill's cooldown and
	 * the active quest.
	 */
	private void paintPanel(Graphics g) {
		Hero h = player;
		int fh = GraphicsUtil.fontHeight;
		GraphicsUtil.fillRectColor(g, 0, PANEL_Y, WIDTH, HEIGHT - PANEL_Y, 0xC0101018);
		GraphicsUtil.drawAlignedText(g, "Lv" + h.level, 0xFFE080, 0, 4, PANEL_Y + 3, 30, fh, 0x1EF, Graphics.LEFT | Graphics.TOP);
		drawBar(g, 36, PANEL_Y + 4, 96, h.hp, h.getMaxHp(), 0xE03030, "HP");
		drawBar(g, 138, PANEL_Y + 4, 98, h.mp, h.getMaxMp(), 0x3060F0, "MP");
		drawBar(g, 36, PANEL_Y + 8 + fh, 200, h.getExpGained(), h.getExpToNextLevel(), 0xE0C020, "EXP");
		String line = "金" + h.gold + "  药" + h.countItem(0, 0) + "  攻" + h.getAttackPower() + "  防" + h.getDefensePower();
		if (h.slots[0].remaining > 0) {
			// The cooldown shows whole seconds plus one: 2500 ms shows 3s and 999 shows 1s.
			line += "  技" + (h.slots[0].remaining / 1000 + 1) + "s";
		}
		GraphicsUtil.drawAlignedText(g, line, 0xFFFFFF, 0, 4, PANEL_Y + 12 + fh * 2, WIDTH - 8, fh, 0x1EF, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < h.bufferCount; i++) {
			DataBuffer q = h.activeBuffers[i];
			String text = q.titleText + " " + q.currentCounts[0] + "/" + q.requiredCounts[0] + (q.visible ? " 任务完成" : "");
			GraphicsUtil.drawAlignedText(g, text, 0x80FFFF, 0, 4, PANEL_Y - fh - 2, WIDTH - 8, fh, 0x1EF, Graphics.LEFT | Graphics.TOP);
		}
	}

	private static void drawBar(Graphics g, int x, int y, int w, int value, int max, int color, String label) {
		int h = GraphicsUtil.fontHeight;
		GraphicsUtil.fillRectColor(g, x, y, w, h, 0xFF303030);
		// Hp 30 of 120 on a 96-wide bar fills 24. The value is held between 0 and max, and a max
		// of 0 leaves the bar empty.
		GraphicsUtil.fillRectColor(g, x, y, max > 0 ? w * Math.max(0, Math.min(value, max)) / max : 0, h, 0xFF000000 | color);
		GraphicsUtil.drawAlignedText(g, label + " " + value + "/" + max, 0xFFFFFF, 0, x, y, w, h, 0x1EF, 0);
	}

	/**
	 * One icon of the marker grid (0 the boss, 1 a quest) with its top left at x, y.
	 */
	public void drawGridIcon(Graphics g, int index, int x, int y) {
		g.setColor(index == 0 ? 0xFF2020 : 0xFFE020);
		g.fillRect(x, y, 9, 9);
		g.setColor(0);
		g.drawRect(x, y, 8, 8);
		g.drawString(index == 0 ? "!" : "?", x + 2, y - 1, Graphics.LEFT | Graphics.TOP);
	}
}
