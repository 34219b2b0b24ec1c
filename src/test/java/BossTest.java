/*
 * Checks the boss fight on a staged map where the hero's striker is the boss at actor slot 5.
 * Until the hero comes near, the boss stays not ready with every minion parked. Once he is near,
 * it turns ready, fires volleys, bursts, teleports onto him and hurts him. Killing it parks the
 * minions, clears the hero's striker, pays experience and later removes its unit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {
	/**
	 * Counts how many of actor slots 0 to 4, the boss's minions, are not parked; a volley shows as
	 * all five out.
	 */
	private static int unparked() {
		int n = 0;
		for (int i = 0; i < 5; i++) {
			n += GameCanvas.actors[i].mob.parked ? 0 : 1;
		}
		return n;
	}

	@Test
	public void theBossWaitsThenTeleportsFiresVolleysAndBurstsAndHurts() {
		Hero h = GameTestSupport.stage(true);
		Striker boss = h.striker;
		assertSame(boss, GameCanvas.actors[5]);
		GameTestSupport.tick(40);
		assertFalse(boss.ready);
		assertEquals(0, unparked());
		h.setPosition(205, 260);
		boolean volley = false;
		boolean burst = false;
		boolean teleported = false;
		int hurt = 0;
		// Runs at most 600 ticks and stops once all four events are seen; hp is refilled before
		// each tick, so the hero never dies and each tick's loss adds to hurt.
		for (int i = 0; i < 600 && !(volley && burst && teleported && hurt > 0); i++) {
			int hp = h.getMaxHp();
			h.hp = hp;
			GameTestSupport.tick(1);
			hurt += hp - h.hp;
			volley |= unparked() == 5;
			teleported |= boss.getX() == h.getX() && boss.getY() == h.getY();
			for (int k = 0; k < GameCanvas.animator.particles.size(); k++) {
				burst |= ((Particle) GameCanvas.animator.particles.elementAt(k)).parent == boss;
			}
		}
		assertTrue(boss.ready);
		assertTrue(volley);
		assertTrue(burst);
		assertTrue(teleported);
		assertTrue(hurt > 0);
	}

	@Test
	public void whenTheBossFallsItsMinionsAreParkedAndItIsRemovedWithItsReward() {
		Hero h = GameTestSupport.stage(true);
		Striker boss = h.striker;
		h.setPosition(205, 260);
		int exp = h.experience;
		GameTestSupport.killWithHero(boss);
		assertTrue(boss.dead);
		assertNull(h.striker);
		assertEquals(0, unparked());
		assertTrue(h.experience > exp);
		GameTestSupport.tick(80);
		assertTrue(boss.mob.removed);
	}
}
