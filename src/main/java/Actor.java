/**
 * What the hero and every monster or pet agent share: figures, team, flags and the calls that
 * hurt, heal and link them. A subclass overrides either getUnit or getMob with its map unit.
 */
public abstract class Actor {
	public int hp;
	public int maxHp;
	public int baseMaxHp;
	public int baseMaxMp;
	public int mp;
	public int level;
	public int attack;
	public int defense;
	public int hitRate;
	public int team;
	public boolean dead;
	public boolean inactive;
	public byte facing;
	public byte facingDir;
	public int state;
	public int phase;
	public int energy;
	public int maxEnergy;
	public int goldYield;
	public int shieldValue;
	public int[] targetMarks = new int[3];
	public int baseStrength;
	public int baseSpirit;
	public int baseAgility;
	public int baseSkillDamage;
	public int baseSkillHeal;
	public byte baseSpeed;
	public int baseX;
	public int baseY;
	public int maxZ;
	public int typeId;
	public boolean pendingHit;
	public Actor linked;
	public Object resource;
	public Actor owner;
	public int aggroState;
	public boolean inCombat;
	// Until this time a status code from a hit holds; GameCanvas clears the flags after it.
	public long statusUntil;
	// The last change of hp, shown by nudge.
	private int lastChange;

	/**
	 * getUnit and getMob call each other, so a subclass that overrides neither recurses until the
	 * stack overflows.
	 */
	public Unit getUnit() {
		return getMob();
	}

	public Unit getMob() {
		return getUnit();
	}

	public abstract int getX();

	public abstract int getY();

	public abstract int getHeight();

	public int getMaxHp() {
		return maxHp;
	}

	public int getBoundTargetX() {
		return getX();
	}

	public int getBoundTargetY() {
		return getY();
	}

	/**
	 * A positive amount hurts, and the shield takes it first; a negative amount heals. Hp stays
	 * between 0 and the maximum.
	 */
	public void damage(int amount) {
		// Only a hurt touches the shield: 30 against a shield of 12 leaves the shield at 0 and 18
		// for hp.
		if (amount > 0 && shieldValue > 0) {
			int absorbed = Math.min(amount, shieldValue);
			shieldValue -= absorbed;
			amount -= absorbed;
		}
		int before = hp;
		hp = Math.max(0, Math.min(getMaxHp(), hp - amount));
		// This is the change actually made after clamping, so healing 20 at 95 of 100 records +5.
		lastChange = hp - before;
	}

	/**
	 * Shows the last change of hp as a rising number at the offset from the actor's feet.
	 */
	public void nudge(int dx, int dy) {
		// A zero change shows "0" in red, and a loss shows its own minus sign.
		GameCanvas.popText((lastChange > 0 ? "+" : "") + lastChange, getX() + dx, getY() + dy, lastChange > 0 ? 0x40FF40 : 0xFF4040);
	}

	public void engage(Actor other) {
		linked = other;
	}

	/**
	 * Plays an effect animation once on the unit; with follow it moves along with this actor.
	 */
	public void attachEffect(Unit unit, int animation, boolean follow) {
		GameCanvas.spawnEffect(unit.worldX, unit.worldY, animation, follow ? this : null);
	}
}
