/*
 * Checks Player's rules on the hero of a new game: equipment bonuses and floors, what can be
 * equipped where, spending stat points, levelling, bounded HP, MP and gold, counting and removing
 * items, and a save and load round trip. Each test changes the hero's arrays directly under the
 * gameScreen lock. It then recomputes through writeState or calls the method under test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Player's rules, on the hero of a new game with strength 4, mind 1, vitality 1 (7 HP, 9 MP).
 * Items: 0 sword, 1 shield, 2 gold coins, 3 herb, 4 great axe (two-handed, level 2, mind -3), 5 helmet (+3 HP).
 */
public class PlayerTest {
	private Player p;

	@Before
	public void newHero() throws Exception {
		Phone.newGame(3, 0, 0);
		p = Main.gameState;
	}

	/**
	 * Writes to a discarded stream; the tests expect writeState to recompute the stats from the
	 * equipment.
	 */
	private void recalc() throws Exception {
		p.writeState(new DataOutputStream(new ByteArrayOutputStream()));
	}

	@Test
	public void equipmentAddsToStatsThatStayAtLeastOneAndHpFollowsOnlyDown() throws Exception {
		synchronized (Main.gameScreen) {
			p.equipped[0] = 4;
			p.equipped[1] = 1;
			p.equipped[2] = 5;
			recalc();
			// The great axe's mind −3 would take 1 below 1, so the stat stays at 1.
			assertArrayEquals("mind 1 - 3 stays 1", new int[] {4, 1, 1}, p.curStats);
			assertArrayEquals(new int[] {4, 7, 1, 1, 0, 0}, p.derived);
			assertEquals(5, p.defense);
			assertEquals(1, p.agility);
			// The helmet's +3 raises maxHp to 10 but leaves hp at 7. Taking it off lowers both
			// maxHp and hp to 7.
			assertEquals(10, p.maxHp);
			assertEquals("hp is not raised", 7, p.hp);
			p.hp = 10;
			p.equipped[2] = -1;
			recalc();
			assertEquals(7, p.maxHp);
			assertEquals(7, p.hp);
		}
	}

	private int canEquip(int item) throws Exception {
		return ((Integer) Phone.call(p, "canEquip", Integer.valueOf(item))).intValue();
	}

	@Test
	public void canEquipFindsTheSlotAndKeepsTwoHandedWeaponsAndShieldsApart() throws Exception {
		synchronized (Main.gameScreen) {
			// The result is the slot for the item, −2 for a usable item and −1 when the item
			// cannot be equipped at all.
			assertEquals(0, canEquip(0));
			assertEquals(1, canEquip(1));
			assertEquals(2, canEquip(5));
			assertEquals("usable", -2, canEquip(3));
			assertEquals("money", -1, canEquip(2));
			assertEquals(-1, canEquip(-1));
			assertEquals("needs level 2", -1, canEquip(4));
			Phone.set(p, "level", Integer.valueOf(2));
			assertEquals(0, canEquip(4));
			p.curStats[0] = 2;
			assertEquals("needs strength 3", -1, canEquip(4));
			p.curStats[0] = 4;
			p.equipped[1] = 1;
			// The two-handed axe is refused beside a shield, and the shield beside the axe.
			assertEquals("not beside a shield", -1, canEquip(4));
			p.equipped[1] = -1;
			p.equipped[0] = 4;
			assertEquals("no shield beside it", -1, canEquip(1));
			p.equipped[0] = 0;
			assertEquals(1, canEquip(1));
		}
	}

	@Test
	public void adjustStatSpendsAndRefundsPointsAboveTheFloorOnly() throws Exception {
		synchronized (Main.gameScreen) {
			p.actions = 2;
			// Copying the current stats sets the floor; lowering stat 0 there changes nothing and
			// refunds nothing.
			p.maxStats = p.curStats.clone();
			p.adjustStat(0, -1);
			assertEquals(4, p.maxStats[0]);
			assertEquals(2, p.actions);
			p.adjustStat(0, 1);
			p.adjustStat(1, 1);
			assertEquals(0, p.actions);
			// With no points left, stat 2 stays 1.
			p.adjustStat(2, 1);
			assertArrayEquals(new int[] {5, 2, 1}, p.maxStats);
			// Lowering stat 0 from 5 refunds one point; index 3, which names no stat, spends none.
			p.adjustStat(0, -1);
			assertEquals(1, p.actions);
			p.adjustStat(3, 1);
			assertEquals(1, p.actions);
		}
	}

	@Test
	public void gainExpLevelsUpOncePerCall() throws Exception {
		synchronized (Main.gameScreen) {
			// 1000 exp raises one level only. A later call with 0 still raises the next one, since
			// the total is already past it.
			p.gainExp(1000);
			assertEquals(2, Phone.get(p, "level"));
			assertEquals(1, p.actions);
			assertEquals(MenuScreen.DIB_LEVEL_UP, Phone.page());
			p.gainExp(0);
			assertEquals(3, Phone.get(p, "level"));
			assertEquals(1000, p.exp);
		}
	}

	@Test
	public void hurtSpendMpAndSpendGoldStopAtTheirBounds() throws Exception {
		synchronized (Main.gameScreen) {
			// A negative hurt is ignored and returns false. Reaching 0 returns true, and damage
			// past 0 leaves hp at 0.
			assertFalse(p.hurt(-5));
			assertEquals(7, p.hp);
			assertTrue(p.hurt(7));
			assertTrue(p.hurt(3));
			assertEquals(0, p.hp);
			assertTrue(p.spendMp(9));
			assertFalse(p.spendMp(1));
			assertEquals(0, p.mp);
			// A negative spend gives MP back up to the maximum of 9. For gold, a negative spend
			// adds 3 with no such limit.
			assertTrue(p.spendMp(-20));
			assertEquals(9, p.mp);
			p.gold = 5;
			assertFalse(p.spendGold(6));
			assertTrue(p.spendGold(5));
			assertTrue(p.spendGold(-3));
			assertEquals(3, p.gold);
		}
	}

	@Test
	public void countItemCountsBackpackThenEquipmentAndErases() {
		synchronized (Main.gameScreen) {
			p.inventory[0] = 3;
			p.inventory[5] = 3;
			p.equipped[4] = 3;
			// Backpack slots are counted before equipment. With the second argument false, the
			// count stops at the first match (1) and, with the third true, only inventory[0] is
			// erased. A full erasing count then takes inventory[5] and equipped[4], which leaves
			// 0.
			assertEquals(3, p.countItem(3, true, false));
			assertEquals(1, p.countItem(3, false, true));
			assertEquals(-1, p.inventory[0]);
			assertEquals(3, p.inventory[5]);
			assertEquals(2, p.countItem(3, true, true));
			assertEquals(0, p.countItem(3, true, false));
			assertEquals(-1, p.equipped[4]);
		}
	}

	@Test
	public void writeStateAndReadStateKeepTheHero() throws Exception {
		synchronized (Main.gameScreen) {
			p.exp = 55;
			p.gold = 12;
			p.inventory[2] = 5;
			p.equipped[0] = 0;
			p.mp = 4;
			Phone.place(3, 4, 2);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			p.writeState(new DataOutputStream(out));
			Player q = new Player(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
			assertArrayEquals(p.baseStats, q.baseStats);
			assertArrayEquals(p.inventory, q.inventory);
			assertArrayEquals(p.equipped, q.equipped);
			// Exp, gold, hp, mp, level and derived[1] come back unchanged from the stream.
			assertArrayEquals(new int[] {55, 12, 7, 4, 1, 3}, new int[] {q.exp, q.gold, q.hp, q.mp, ((Integer) Phone.get(q, "level")).intValue(), q.derived[1] - 1});
			q.restorePosition();
			// Tile (3, 4) is restored as pixels 48 and 64 with direction 2.
			assertEquals(48, q.getPosX());
			assertEquals(64, q.getPosY());
			assertEquals(2, q.getDir());
		}
	}
}
