/*
 * Tests items and skills against the shared headless game that GameTestSupport starts once. It
 * checks three things: item-table lookups agree with what a created item reports, potions are used
 * both by key and on their own at low hp, and a skill spends mp, is refused while cooling down or
 * short of mp, and places its effect on the hero.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemSkillTest {
	@Test
	public void theItemTableAgreesWithHowHeroReadsAnItem() {
		GameTestSupport.start();
		EquipmentItem potion = EquipmentItem.createItem(0, 0);
		assertEquals(0, potion.subtype);
		assertEquals(0, potion.requiredLevel);
		assertEquals(14, potion.getSubItem(0));
		assertEquals(300, potion.getSubItemAmount(0));
		EquipmentItem sword = EquipmentItem.createItem(1, 2);
		assertEquals(1, sword.tier);
		assertEquals(2, sword.requiredLevel);
		assertEquals(9, sword.getSubItem(0));
		assertEquals("清心露", EquipmentItem.getName(0, 2));
		assertEquals("蓝宝石", EquipmentItem.getNameById(4001));
		short[] row = EquipmentItem.attributes[1][2];
		short low = row[4];
		// The table is static and shared by every test, so the low flag word is changed only for
		// these checks and put back at the end.
		row[4] = (short) 0x8001;
		// The packed value puts row[3] in the high half and row[4] in the low half. Because 0x8001
		// has its top bit set, the assertion also shows the low short is kept to 16 bits and does
		// not sign-extend over the high half. Id 1002 packs the same row as (1, 2).
		assertEquals(row[3] << 16 | 0x8001, EquipmentItem.getPackedFlags(1, 2));
		assertEquals(row[3] << 16 | 0x8001, EquipmentItem.getPackedFlagsById(1002));
		row[4] = low;
	}

	@Test
	public void thePotionKeyHealsAndTheBagCountsItDown() {
		Hero h = GameTestSupport.stage(false);
		h.addItemStackOf(0, 0, 1);
		int potions = h.countItem(0, 0);
		h.hp = 100;
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM3, 0);
		// 100 + 300 = 400, the 300 being the potion's sub-item amount checked above.
		assertEquals(400, h.hp);
		assertEquals(potions - 1, h.countItem(0, 0));
	}

	@Test
	public void lowHpHealsItselfWhilePotionsLast() {
		Hero h = GameTestSupport.stage(false);
		// Both potion kinds are emptied first, so only the single potion added next can heal.
		while (h.countItem(0, 0) > 0) {
			h.consumeItem(0, 0, 1);
		}
		while (h.countItem(0, 1) > 0) {
			h.consumeItem(0, 1, 1);
		}
		h.addItemStackOf(0, 0, 1);
		h.hp = h.getMaxHp() / 5;
		GameTestSupport.tick(20);
		// Within 20 frames the hero uses that one potion at a fifth of his max hp. With none left,
		// the second run leaves hp where it was.
		assertEquals(h.getMaxHp() / 5 + 300, h.hp);
		assertEquals(0, h.countItem(0, 0));
		h.hp = h.getMaxHp() / 5;
		GameTestSupport.tick(20);
		assertEquals(h.getMaxHp() / 5, h.hp);
	}

	@Test
	public void aSkillCostsMpIsRefusedOnCooldownOrWithoutMpAndComesBack() {
		Hero h = GameTestSupport.stage(false);
		// 200 frames move the game clock 12000 ms before the skill is tried.
		GameTestSupport.tick(200);
		int mp = h.mp;
		int cost = h.getSkillPower(0);
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM1, 0);
		assertEquals(mp - cost, h.mp);
		assertTrue(h.shieldValue > 0);
		GameTestSupport.tick(1);
		// The second press comes one frame later, during the cooldown, so mp stays put.
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM1, 0);
		assertEquals(mp - cost, h.mp);
		// Each frame adds 60 ms, so cooldown / 60 + 1 frames pass it. A cooldown of 3000 gives 51
		// frames.
		GameTestSupport.tick((int) (h.slots[0].cooldown / 60) + 1);
		h.mp = cost - 1;
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM1, 0);
		assertEquals(cost - 1, h.mp);
		h.mp = cost;
		GameTestSupport.game.keyPressed(Canvas.KEY_NUM1, 0);
		// One mp short is refused, but exactly the cost is accepted and leaves 0.
		assertEquals(0, h.mp);
		h.playEffect(25, 4, false);
		h.applyEffects();
		assertEquals(h.sprite.worldX, Unit.pool[Hero.effectSlots[25][1]].worldX);
		// Clears effect 25's timer so it does not carry into later tests.
		Hero.clearEffectTimer(25);
	}
}
