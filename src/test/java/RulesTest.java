/*
 * Tests rules that need no running screen loop: animation stepping, angle and distance helpers,
 * move probing against the map, particle life and retirement, and damage through the shield. Only
 * the probe test loads a stage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
	@Test
	public void aUnitsAnimationStepsByFrameTicksAndFlagsEachPass() {
		Painter sheet = new Painter(9, 10, 10, 0, 4, 2);
		Unit u = new Unit();
		u.sprite = sheet;
		u.setAnimation(3, true);
		// Animation 3 starts at frame 12 of this sheet.
		assertEquals(12, u.frame);
		u.advanceAnimFrame();
		assertEquals(0, u.frameIndex);
		// Each frame is held for two advances, so index 1 (frame 13) comes on the second.
		u.advanceAnimFrame();
		assertEquals(1, u.frameIndex);
		assertEquals(13, u.frame);
		for (int i = 0; i < 6; i++) {
			u.advanceAnimFrame();
		}
		// Eight advances finish a pass of the four frames, wrapping to index 0 with both flags
		// set.
		assertTrue(u.finished);
		assertTrue(u.actionFinished);
		assertEquals(0, u.frameIndex);
		u.setAnimation(3, false);
		// Setting the same animation again does not restart it.
		assertTrue(u.actionFinished);
		u.looping = false;
		u.setAnimation(5, false);
		assertFalse(u.actionFinished);
		for (int i = 0; i < 12; i++) {
			u.advanceAnimFrame();
		}
		// Without looping, 12 advances stop on index 3 instead of wrapping.
		assertEquals(3, u.frameIndex);
	}

	@Test
	public void anglesAndDistancesFollowTheScreensAxes() {
		assertEquals(0, GameCanvas.angleOfDelta(10, 0));
		// Degrees run counter-clockwise with y pointing down the screen, so a negative dy is 90.
		assertEquals(90, GameCanvas.angleOfDelta(0, -10));
		assertEquals(180, GameCanvas.angleOfDelta(-10, 0));
		assertEquals(270, GameCanvas.angleOfDelta(0, 10));
		assertEquals(45, GameCanvas.angleOfDelta(10, -10), 5);
		assertEquals(225, GameCanvas.angleOfDelta(-10, 10), 5);
		// The magnitude is approximate: (30, -40) lands within 4 of the true 50.
		assertEquals(50, GameCanvas.approxMagnitude(30, -40), 4);
		assertEquals(7, GameCanvas.approxMagnitude(-7, 0));
		// The larger axis wins: 3 right, 2 left, 1 down, 0 up, and -1 when there is no movement.
		assertEquals(3, GameCanvas.directionOf(5, 1));
		assertEquals(2, GameCanvas.directionOf(-5, 1));
		assertEquals(1, GameCanvas.directionOf(1, 5));
		assertEquals(0, GameCanvas.directionOf(1, -5));
		assertEquals(-1, GameCanvas.directionOf(0, 0));
	}

	@Test
	public void probeMoveGivesTheDirectionAndTheStepsTheMapAllows() {
		GameTestSupport.stage(false);
		GameCanvas game = GameTestSupport.game;
		Unit u = new Unit();
		u.boundLeft = -5;
		u.boundRight = 5;
		u.worldX = 100;
		u.worldY = 150;
		int move = game.probeMove(u, 3, 7);
		// The result packs the direction above bit 12 and the allowed steps in the low 12 bits, so
		// (3, 7) is 3 << 12 | 7 = 12295.
		assertEquals(3, move >> 12);
		assertEquals(7, move & 4095);
		u.worldX = 8;
		// The box's left edge is at 8 - 5 = 3, so only 3 steps fit before the map's edge at 0.
		assertEquals(3, game.probeMove(u, 2, 7) & 4095);
		// The elder at (150, 140): a unit standing in him is not held, one below him is.
		u.worldX = 150;
		u.worldY = 140;
		assertEquals(7, game.probeMove(u, 3, 7) & 4095);
		u.worldY = 150;
		assertEquals(2, game.probeMove(u, 0, 7) & 4095);
	}

	@Test
	public void particlesShowAfterTheirFirstStepFadeAtTheEndAndAreRetiredWhenSpent() {
		ParticleEmitter e = new ParticleEmitter();
		e.template.sprite = new Painter(17, 10, 10, 0, 4, 2);
		e.reset();
		e.emit(new MobAgent(null), 50, 50, 0, 2, 0, null);
		Particle p = (Particle) e.particles.elementAt(0);
		assertEquals(7, p.getState());
		// A particle is in state 7 until its first update, then in state 2, having moved 2 to x
		// 52.
		e.update();
		assertEquals(2, p.getState());
		assertEquals(52, p.getX());
		GameCanvas.worldPaused = true;
		e.update();
		GameCanvas.worldPaused = false;
		// The paused update takes no life, so life is one less than after the single unpaused
		// update.
		assertEquals(59, p.getLife());
		for (int i = 0; i < 57; i++) {
			e.update();
		}
		// After 57 more updates it is fading (state 6) but not yet removed.
		assertEquals(6, p.getState());
		assertEquals(1, e.particles.size());
		e.update();
		e.update();
		assertEquals(0, e.particles.size());
		// Two more updates retire it, and an emitter with no particles stops running.
		assertFalse(e.running);
		e.emit(new MobAgent(null), 50, 50, 0, 2, 0, null);
		((Particle) e.particles.elementAt(0)).looping = false;
		e.update();
		assertEquals(0, e.particles.size());
		ParticleEmitter bare = new ParticleEmitter();
		// An emitter that was never reset still emits.
		bare.emit(new MobAgent(null), 50, 50, 0, 2, 0, null);
		assertEquals(1, bare.particles.size());
	}

	@Test
	public void damageGoesThroughTheShieldFirstAndHpStaysWithinItsBounds() {
		MobAgent a = new MobAgent(null);
		a.maxHp = 100;
		a.hp = 100;
		a.shieldValue = 30;
		// 30 of the 50 is taken by the shield and the other 20 by hp, leaving 80.
		a.damage(50);
		assertEquals(80, a.hp);
		assertEquals(0, a.shieldValue);
		// Negative damage heals, capped at maxHp. Too much damage stops hp at 0.
		a.damage(-500);
		assertEquals(100, a.hp);
		a.damage(500);
		assertEquals(0, a.hp);
	}
}
