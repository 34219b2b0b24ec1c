/*
 * Checks combat through whole game ticks on a staged map: a kill's experience, gold and removal,
 * levelling up, a melee monster's chase and hit, a ranged monster's shot and the hero's death.
 * Each test stages a fresh game and steps it with GameTestSupport.tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {
	@Test
	public void theHerosComboKillsAMonsterForItsExperienceGoldAndRemoval() {
		Hero h = GameTestSupport.stage(true);
		MobAgent m = GameTestSupport.monster(1);
		int exp = h.experience;
		int gold = h.gold;
		GameTestSupport.killWithHero(m);
		assertTrue(m.dead);
		// The last hit the hero's combo recorded must be the monster's unit id.
		assertEquals(m.mob.id, h.getHitId(h.hitCount - 1));
		// Experience grows by the monster's reward times the global multiplier, and gold by ten
		// per monster level; a level-3 monster gives 30 gold.
		assertEquals(exp + m.expReward * GameCanvas.expMultiplier, h.experience);
		assertEquals(gold + m.level * 10, h.gold);
		assertTrue(m.mob.fading);
		int actors = GameCanvas.actors.length;
		// After 80 ticks the fading unit is removed and the actor list is one shorter.
		GameTestSupport.tick(80);
		assertTrue(m.mob.removed);
		assertEquals(actors - 1, GameCanvas.actors.length);
	}

	@Test
	public void enoughExperienceLevelsTheHeroUp() {
		Hero h = GameTestSupport.stage(true);
		int level = h.level;
		int skillPoints = h.skillPoints;
		// One point short of the next level, so this single kill levels up, giving 4 skill points
		// and full hp.
		h.experience = h.expForLevel(level + 1) - 1;
		GameTestSupport.killWithHero(GameTestSupport.monster(1));
		assertEquals(level + 1, h.level);
		assertEquals(skillPoints + 4, h.skillPoints);
		assertEquals(h.getMaxHp(), h.hp);
	}

	@Test
	public void aMonsterNoticesChasesAndHurtsTheHero() {
		Hero h = GameTestSupport.stage(true);
		MobAgent m = GameTestSupport.monster(2);
		h.setPosition(m.getX() + 60, m.getY() - 10);
		int distance = GameCanvas.approxMagnitude(m.getX() - h.getX(), m.getY() - h.getY());
		int hp = h.hp;
		for (int i = 0; i < 300 && h.hp == hp; i++) {
			// The hero's x is set to 380 when the monster's x plus 60 passes 380: a monster at 330
			// gives 390, so the hero stands at 380.
			h.setPosition(m.getX() + 60 > 380 ? 380 : h.getX(), h.getY());
			GameTestSupport.tick(1);
		}
		assertTrue(h.hp < hp);
		assertTrue(m.engaged);
		assertTrue(GameCanvas.approxMagnitude(m.getX() - h.getX(), m.getY() - h.getY()) < distance);
	}

	@Test
	public void aRangedMonstersShotFliesAndHurts() {
		Hero h = GameTestSupport.stage(true);
		MobAgent m = GameTestSupport.monster(18);
		for (int i = 0; i < GameCanvas.actors.length; i++) {
			// Only the ranged monster thinks, so any particle whose parent is it is its shot.
			GameCanvas.actors[i].thinking = GameCanvas.actors[i] == m;
		}
		boolean shot = false;
		int hp = h.getMaxHp();
		for (int i = 0; i < 400 && h.hp == hp; i++) {
			h.hp = hp;
			h.setPosition(m.getX() - 40, m.getY());
			GameTestSupport.tick(1);
			for (int k = 0; k < GameCanvas.animator.particles.size(); k++) {
				shot |= ((Particle) GameCanvas.animator.particles.elementAt(k)).parent == m;
			}
		}
		assertTrue(shot);
		assertTrue(h.hp < hp);
	}

	@Test
	public void atZeroHpTheHeroDiesAndNothingTargetsOrMovesHimAfter() {
		Hero h = GameTestSupport.stage(true);
		MobAgent m = GameTestSupport.monster(1);
		for (int i = 0; i < 600 && !h.dead; i++) {
			// Holding hp at 1 or less lets the first hit kill the hero.
			h.hp = Math.min(h.hp, 1);
			h.setPosition(m.getX(), m.getY() + 30);
			GameTestSupport.tick(1);
		}
		assertTrue(h.dead);
		assertEquals(Hero.attack[8][0], h.getUnit().animation);
		// A dead hero can be neither picked nor targeted.
		assertFalse(m.pickTarget(GameTestSupport.game, GameCanvas.enemies, 1, true));
		assertFalse(m.tryTarget(GameTestSupport.game, h, 2, false));
		int x = h.getX();
		// Holding left for 5 ticks must leave a dead hero where he lies.
		GameTestSupport.game.keyPressed(0, Canvas.LEFT);
		GameTestSupport.tick(5);
		GameTestSupport.game.keyReleased(0, Canvas.LEFT);
		assertEquals(x, h.getX());
	}
}
