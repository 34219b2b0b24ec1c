/*
 * Tests walking on the stage with held direction keys: exits between town and field, stopping at
 * obstacles, map edges and units, and which travel items work where.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StageTest {
	/**
	 * The key is released afterwards so later frames do not keep moving the hero.
	 */
	private static void walk(int action, int ticks) {
		GameTestSupport.game.keyPressed(0, action);
		GameTestSupport.tick(ticks);
		GameTestSupport.game.keyReleased(0, action);
	}

	@Test
	public void walkingIntoTheExitsJoinsTownAndField() {
		Hero h = GameTestSupport.stage(false);
		assertFalse(Hero.inBattle);
		assertEquals(0, GameCanvas.actors.length);
		h.setPosition(440, 210);
		// The right-side exit loads the field: state 4 with 13 actors. The bottom exit at (200,
		// 690) returns to town, state 3.
		walk(Canvas.RIGHT, 25);
		assertTrue(Hero.inBattle);
		assertEquals(4, GameCanvas.state);
		assertEquals(13, GameCanvas.actors.length);
		h.setPosition(200, 690);
		walk(Canvas.DOWN, 25);
		assertFalse(Hero.inBattle);
		assertEquals(3, GameCanvas.state);
	}

	@Test
	public void walkingStopsAtObstaclesMapEdgesAndUnits() {
		Hero h = GameTestSupport.stage(false);
		// The post at x 214: the hero's box reaches 10 to his right.
		h.setPosition(190, 205);
		walk(Canvas.RIGHT, 10);
		// His box reaches 10 to his right, so with the post at 214 he stops at 204, facing 3.
		assertEquals(204, h.getX());
		assertEquals(3, h.facingDir);
		h.setPosition(30, 100);
		walk(Canvas.LEFT, 10);
		// The left map edge stops him at x 10.
		assertEquals(10, h.getX());
		// The elder stands at (150, 140); the hero's feet stop a foot box below him.
		h.setPosition(150, 175);
		walk(Canvas.UP, 10);
		assertEquals(148, h.getY());
	}

	@Test
	public void returnScrollWorksOnlyInTheFieldAndTheCharmOnlyInTown() {
		Hero h = GameTestSupport.stage(false);
		int scrolls = h.countItem(0, 3);
		// The star key in town neither leaves town nor uses a scroll.
		GameTestSupport.game.keyPressed(Canvas.KEY_STAR, 0);
		GameTestSupport.tick(17);
		assertFalse(Hero.inBattle);
		assertEquals(scrolls, h.countItem(0, 3));
		h.addItemStackOf(0, 4, 1);
		int charms = h.countItem(0, 4);
		// The pound key in town uses one charm and enters the field. In the field it is refused
		// and uses none.
		GameTestSupport.game.keyPressed(Canvas.KEY_POUND, 0);
		GameTestSupport.tick(17);
		assertTrue(Hero.inBattle);
		assertEquals(charms - 1, h.countItem(0, 4));
		GameTestSupport.game.keyPressed(Canvas.KEY_POUND, 0);
		assertEquals(charms - 1, h.countItem(0, 4));
		// The star key in the field returns to town and uses one scroll.
		GameTestSupport.game.keyPressed(Canvas.KEY_STAR, 0);
		GameTestSupport.tick(17);
		assertFalse(Hero.inBattle);
		assertEquals(scrolls - 1, h.countItem(0, 3));
	}
}
