import javax.microedition.lcdui.Graphics;

/**
 * One animated unit on the map: where it stands, the sprite sheet it is drawn from, the animation
 * it plays and the flags that say whether it is drawn and collides.
 */
public final class Unit {
	// The hero's unit, the effect templates and, from Hero.poolStart on, the effects in play.
	public static Unit[] pool;
	// The overlay templates MobAgent.setAnimByMode draws from.
	public static Unit[] templates;
	// The map's units by slot: the hero first, NPCs, monsters and, last, the pet's slot.
	// updateActorOrder copies them into spareUnits in draw order.
	public static Unit[] units;
	// Scratch room: GameCanvas.updateActorOrder sorts the map's units into it to draw them.
	public static Unit[] spareUnits;
	public static int unitCount;
	/**
	 * Ids start at 1 and are never reused.
	 */
	private static int nextId = 1;

	public int worldX;
	public int worldY;
	public int spotX;
	public int spotY;
	public int spawnX;
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	public int anchorX;
	public int anchorY;
	public Painter sprite;
	public Painter spriteSet;
	public MobAgent controller;
	public Actor agent;
	public int controlMode;
	public int id;
	public short actorIndex;
	public int typeCode;
	public int type;
	public int kind;
	public short modelId;
	public int stage;
	public int layoutId;
	public int layer;
	public int mode;
	public byte speed;
	public byte grade;
	public int energy;
	public int team = -1;
	public long timer;
	public long ownerState;
	public int delayFrames;
	public int[] args;
	public short[] params;
	public int[] path;
	public short refCount;
	// The NPC line of a talking unit, -1 for none.
	public int dialog = -1;

	public int animation;
	public int frame;
	public int frameIndex;
	private int frameTicks;
	// finished is set on every completed pass and cleared by whoever reads it; actionFinished
	// stays set until the next animation starts.
	public boolean finished;
	public boolean actionFinished;
	public boolean looping = true;

	public boolean removed;
	// Set by render: whether the unit was last drawn inside the screen.
	public boolean visible;
	// The sprite is drawn mirrored (Striker turns to face right with it).
	public boolean hidden;
	public boolean inactive;
	public boolean dormant;
	public boolean parked;
	public boolean fading;
	public boolean showBar;
	public boolean active;
	public boolean friendly;

	/**
	 * Starts an animation from its first frame when restart is set or it is another animation;
	 * the same animation without restart goes on where it is.
	 */
	public void setAnimation(int anim, boolean restart) {
		if (restart || animation != anim) {
			animation = anim;
			frameIndex = 0;
			frameTicks = 0;
			finished = false;
			actionFinished = false;
			// frame stays 0 until a sheet is set.
			frame = sprite == null ? 0 : sprite.frameAt(anim, 0);
		}
	}

	/**
	 * A pass ends after the last frame's ticks: a looping animation starts over, another holds its
	 * last frame.
	 */
	public void advanceAnimFrame() {
		if (sprite == null) {
			return;
		}
		// Each frame holds for its duration in ticks: with 2 ticks, the frame changes every second
		// call.
		if (++frameTicks < sprite.frameDuration(animation, frameIndex)) {
			return;
		}
		frameTicks = 0;
		if (++frameIndex >= sprite.frameCount(animation)) {
			finished = true;
			actionFinished = true;
			// A held animation overruns again every frame duration, so finished and actionFinished
			// are set again each time.
			frameIndex = looping ? 0 : frameIndex - 1;
		}
		frame = sprite.frameAt(animation, frameIndex);
	}

	public int getFrameCount() {
		// Needs a sprite; there is no null check here, unlike advanceAnimFrame.
		return sprite.frameCount(animation);
	}

	public int getFrame(int index) {
		return sprite.frameAt(animation, index);
	}

	/**
	 * Draws one frame of the sheet with its top left at x, y, or anchored there when anchor is not 0.
	 */
	public void drawFrame(Graphics g, int x, int y, boolean flipH, boolean flipV, int frameId, int anchor) {
		sprite.draw(g, x, y, flipH, flipV, frameId, anchor != 0);
	}

	public void render(Graphics g, int camX, int camY) {
		if (!removed && sprite != null) {
			int x = worldX - camX;
			int y = worldY - camY;
			// worldY is the bottom of the drawing, so y > 0 means its bottom edge is on screen.
			// The full width on each side of the centre gives a margin.
			visible = x + sprite.width > 0 && x - sprite.width < GameCanvas.WIDTH && y > 0 && y - sprite.height < GameCanvas.HEIGHT;
			// hidden is the horizontal flip.
			sprite.draw(g, x, y, hidden, false, frame, true);
		}
	}

	public void copyFrom(Unit other) {
		sprite = other.sprite;
		spriteSet = other.spriteSet;
		anchorX = other.anchorX;
		anchorY = other.anchorY;
		layer = other.layer;
		looping = other.looping;
		timer = other.timer;
		mode = other.mode;
		worldX = other.worldX;
		worldY = other.worldY;
		// Restarted, so frame is taken from the copied sheet at index 0, not from the other unit's
		// place in it.
		setAnimation(other.animation, true);
	}

	/**
	 * Gives the unit a fresh id and puts it on the map.
	 */
	public void register() {
		id = nextId++;
		// A removed unit comes back with a new id.
		removed = false;
	}

	/**
	 * Brings each map unit's spot in line with where it stands: a boss minion is drawn where its
	 * spot has moved to, any other unit's spot follows the unit.
	 */
	public static void refreshAll() {
		for (int i = 0; i < unitCount; i++) {
			Unit u = units[i];
			if (u == null) {
				continue;
			}
			// Type 21 follows its spot; every other type drags its spot along.
			if (u.type == 21) {
				u.worldX = u.spotX;
				u.worldY = u.spotY;
			} else {
				u.spotX = u.worldX;
				u.spotY = u.worldY;
			}
		}
	}
}
