/*
 * Tests the pet: summoning it in town, bringing it into the field, sharing experience, fighting,
 * healing itself, falling and being revived, and being dismissed. It works through key presses and
 * frames on the shared game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PetTest {
	/**
	 * Key 7 in town only marks pet 0 as pending. The pet's unit appears in enemies[1] after the
	 * field loads, given the same 17 frames the other tests wait.
	 */
	private static MobAgent summonIntoField() {
		GameTestSupport.stage(false);
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM7, 0);
		assertEquals(0, Hero.getPendingId());
		assertNull(GameCanvas.enemies[1]);
		GameCanvas.beginTransition(true);
		GameTestSupport.tick(17);
		return (MobAgent) GameCanvas.enemies[1];
	}

	@Test
	public void aPetSummonedInTownComesAlongFightsAndSharesExperience() {
		MobAgent pet = summonIntoField();
		assertNotNull(pet);
		// The pet is appended as the last actor and set as the hero's mount.
		assertSame(pet, GameCanvas.actors[GameCanvas.actors.length - 1]);
		assertSame(pet, GameCanvas.player.mount);
		assertEquals(0, pet.team);
		assertTrue(pet.maxHp > 0);
		Pet p = Pet.getActivePet();
		int exp = p.exp;
		int heroExp = GameCanvas.player.experience;
		GameTestSupport.killWithHero(GameTestSupport.monster(1));
		// The pet gains 80% of what the hero gained, rounded down by integer division. A hero gain
		// of 25 gives the pet 20.
		assertEquals(exp + (GameCanvas.player.experience - heroExp) * 80 / 100, p.exp);
		boolean fought = false;
		for (int i = 0; i < 300 && !fought; i++) {
			GameTestSupport.tick(1);
			// Counts as fought once the pet is linked to a team-1 unit and plays an animation from
			// 8 to 11.
			fought = pet.linked != null && pet.linked.team == 1 && pet.mob.animation >= 8 && pet.mob.animation <= 11;
		}
		assertTrue(fought);
	}

	@Test
	public void aHurtPetHealsItselfThenFallsIsRevivedAndIsDismissed() {
		MobAgent pet = summonIntoField();
		for (int i = 0; i < GameCanvas.actors.length; i++) {
			// Only the pet thinks, so no other unit moves or strikes during the heal check.
			GameCanvas.actors[i].thinking = GameCanvas.actors[i] == pet;
		}
		pet.hp = pet.maxHp / 2;
		GameTestSupport.tick(1);
		// One frame heals 6% of max hp. With a max of 500, hp goes from 250 to 280.
		assertEquals(pet.maxHp / 2 + pet.maxHp * 6 / 100, pet.hp);
		MobAgent m = GameTestSupport.monster(1);
		m.thinking = true;
		for (int i = 0; i < 600 && !Pet.reviving; i++) {
			// Hp is held at 1 and the hero kept far off while the pet sits below the one monster
			// allowed to think, until it falls.
			pet.hp = Math.min(pet.hp, 1);
			GameCanvas.player.setPosition(20, 700);
			pet.setPosition(m.getX(), m.getY() + 30);
			GameTestSupport.tick(1);
		}
		assertTrue(Pet.reviving);
		assertTrue(pet.dead);
		// Key 9 revives the fallen pet to full hp.
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM9, 0);
		assertFalse(Pet.reviving);
		assertFalse(pet.dead);
		assertEquals(pet.maxHp, pet.hp);
		int actors = GameCanvas.actors.length;
		// Key 7 with a pet out dismisses it: one actor fewer, no mount, and its unit dormant.
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM7, 0);
		assertEquals(-1, Hero.getPendingId());
		assertEquals(actors - 1, GameCanvas.actors.length);
		assertNull(GameCanvas.player.mount);
		assertTrue(pet.mob.dormant);
	}

	@Test
	public void aPetDismissedInTownIsNoLongerActiveAndDismissingNoneChangesNothing() {
		GameTestSupport.stage(false);
		// Dismissing slot 0 when no pet is out must leave the next key 7 free to summon one.
		Pet.getInstance().onSlotAction(1, 0);
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM7, 0);
		assertNotNull(Pet.getActivePet());
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM7, 0);
		assertEquals(-1, Hero.getPendingId());
		assertNull(Pet.getActivePet());
	}
}
