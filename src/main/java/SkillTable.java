/**
 * One skill bar: the skill, its mp cost and its cooldown. tick keeps the time left before it can
 * be cast again.
 */
public final class SkillTable {
	// The nine bars a new hero starts with: skill ids (the effect Hero.playEffect plays), costs
	// and cooldowns in ms.
	public static final int[] defaultIds = {3, 11, 2, 3, 11, 2, 3, 11, 2};
	public static final int[] defaultCosts = {30, 40, 20, 30, 40, 20, 30, 40, 20};
	public static final long[] defaultCooldowns = {8000L, 12000L, 5000L, 8000L, 12000L, 5000L, 8000L, 12000L, 5000L};

	public int skillId;
	public int cost;
	public long cooldown;
	/**
	 * Half of Long.MIN_VALUE, so adding a cooldown cannot overflow, and remaining is 0 before the
	 * first cast.
	 */
	public long lastCast = Long.MIN_VALUE / 2;
	public long remaining;

	public void tick(long now) {
		remaining = Math.max(0L, lastCast + cooldown - now);
	}

	/**
	 * The value an effect code gives at a skill level: code 3 is the shield's hp, 25 a chance in
	 * percent, the others grow by their code per level.
	 */
	public static int getEffectValue(int code, int level) {
		switch (code) {
			case 3:
				// At level 2 the shield holds 200 hp.
				return 100 + level * 50;
			case 25:
				return 10 + level * 5;
			default:
				// Code 11 at level 3 gives 33.
				return code * level;
		}
	}
}
