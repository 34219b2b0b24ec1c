/*
 * Tests the start-up: startApp builds the game with its item, dialog and pet data, and a pause and
 * resume keep the same game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startAppBuildsTheGameWithItsDataAndResumeKeepsIt() {
		GameCanvas game = GameTestSupport.start();
		assertNotNull(Midlet.gameScreen);
		assertEquals(5, EquipmentItem.names.length);
		assertEquals("族长", Hero.dialogs[14][0]);
		assertSame(GameCanvas.player, GameCanvas.enemies[0]);
		// The worn kit: the sword's +50 and its tier's +1 on the base attack of 150.
		assertEquals("青锋剑", GameCanvas.player.getWeapon(0).name);
		assertEquals(201, GameCanvas.player.getAttackPower());
		assertEquals(Pet.petCount, Pet.pets.length);
		Midlet.instance.pauseApp();
		// Resuming must reuse the existing GameCanvas rather than build a new one.
		Midlet.instance.startApp();
		assertSame(game, Midlet.gameController);
	}
}
