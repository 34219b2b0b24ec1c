/*
 * Tests talking to townspeople with the fire key and the chief's kill quest, from taking it,
 * through counting kills, to the reward.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TalkQuestTest {
	/**
	 * The hero is placed 24 to the left of the person, facing right (3), before fire is pressed.
	 */
	private static void talkTo(int x, int y) {
		GameCanvas.player.setPosition(x - 24, y);
		GameCanvas.player.face(3);
		GameTestSupport.game.keyPressed(0, Canvas.FIRE);
	}

	@Test
	public void facingATownspersonFireShowsTheirLineWhichScrollsAndCloses() {
		GameTestSupport.stage(false);
		talkTo(250, 262);
		assertTrue(DialogBox.open);
		assertEquals("战斗管理员", DialogBox.speaker);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < DialogBox.lines.length; i++) {
			text.append(DialogBox.lines[i]);
		}
		assertEquals(Hero.dialogs[45][1], text.toString());
		// More lines than the box shows, so it can scroll.
		assertTrue(DialogBox.lines.length > 3);
		GameTestSupport.game.keyPressed(0, Canvas.DOWN);
		GameTestSupport.game.keyPressed(0, Canvas.DOWN);
		// Two downs stop at length - 3, because top never goes past the last three lines.
		assertEquals(DialogBox.lines.length - 3, DialogBox.top);
		GameTestSupport.game.keyPressed(0, Canvas.UP);
		assertEquals(DialogBox.lines.length - 4, DialogBox.top);
		int x = GameCanvas.player.getX();
		GameTestSupport.tick(5);
		// An open dialog pauses the world, and closing it with fire leaves the hero where he
		// stood.
		assertTrue(GameCanvas.worldPaused);
		GameTestSupport.game.keyPressed(0, Canvas.FIRE);
		assertFalse(DialogBox.open);
		assertEquals(x, GameCanvas.player.getX());
	}

	@Test
	public void theChiefsQuestIsTakenCountedByKillsAndRewarded() {
		Hero h = GameTestSupport.stage(false);
		talkTo(90, 250);
		// The first fire shows the chief's line, and this second one takes the quest, which holds
		// buffer 1.
		GameTestSupport.game.keyPressed(0, Canvas.FIRE);
		int index = h.findBufferIndex(1);
		assertTrue(index >= 0);
		GameCanvas.beginTransition(true);
		GameTestSupport.tick(17);
		for (int i = 0; i < 3; i++) {
			assertFalse(h.isBufferReady(index));
			// Each kill of a type-1 monster counts, and only the third makes the buffer ready.
			GameTestSupport.killWithHero(GameTestSupport.monster(1));
		}
		assertTrue(h.isBufferReady(index));
		assertTrue(h.activeBuffers[index].visible);
		GameCanvas.beginTransition(false);
		GameTestSupport.tick(17);
		int gold = h.gold;
		int potions = h.countItem(0, 0);
		int level = h.level;
		// One point short of the next level, so the reward's experience levels him up and refills
		// hp and mp.
		h.experience = h.expForLevel(level + 1) - 1;
		talkTo(90, 250);
		assertTrue(h.level > level);
		assertTrue(h.getExpGained() < h.getExpToNextLevel());
		assertEquals(h.getMaxHp(), h.hp);
		assertEquals(h.getMaxMp(), h.mp);
		// The reward is 500 gold and 2 potions. The quest's buffer is then removed and item id 1
		// is in the bag.
		assertEquals(gold + 500, h.gold);
		assertEquals(potions + 2, h.countItem(0, 0));
		assertEquals(-1, h.findBufferIndex(1));
		assertTrue(h.indexOfItemId(1) >= 0);
	}
}
