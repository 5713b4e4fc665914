/*
 * Drives EventRunner from a fresh game on map 0, mostly by putting hand-built scripts into its
 * private fields through Phone and starting script 0 with pushCall. Assertions are made right
 * after the call returns. Each test holds the gameScreen lock while it sets up and checks, so the
 * view thread cannot step the runner in between. Other tests call item lookup, cell saving,
 * passability, hit chance and battle helpers directly, some of them private ones by reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * EventRunner's rules on a new game's map 0; scripts are given as {opcode, operands...}.
 */
public class EventRunnerTest {
	/**
	 * Main.events of the game started in newGame, fetched again before each test.
	 */
	private EventRunner e;

	@Before
	public void newGame() throws Exception {
		// The hero gets 3 points on stat 0, so every test starts from the same stats and the same
		// map 0 cells.
		Phone.newGame(3, 0, 0);
		e = Main.events;
	}

	/**
	 * Script 0 is the entry; any further arrays become scripts 1, 2 and so on for opcode 52 to
	 * call. The assertions after each call expect the script to have run as far as it can inside
	 * pushCall.
	 */
	private void run(int[][]... scripts) {
		Phone.set(e, "scripts", scripts);
		e.pushCall(0);
	}

	/**
	 * Returns the runner's own array, so writes through it, as in canPassByKindAndDirection,
	 * change what the runner sees.
	 */
	private int[] flags() {
		return (int[]) Phone.get(e, "flags");
	}

	private int[][] cells() {
		return (int[][]) Phone.get(e, "mapCells");
	}

	@Test
	public void operandsWithBit15ReadAFlagAndDestinationsAreMasked() {
		synchronized (Main.gameScreen) {
			// Traced against the expected values: 37 puts 7 in counter 2 and 5 in counter 3, since
			// 0x8003 is masked to 3. The next 18 copies counter 2 (7) into counter 0, and the one
			// after copies counter 3 (5) into counter 1. Then 38 makes counter 3 equal to 5 + 7 =
			// 12, and the last 18 copies that 12 into counter 2.
			run(new int[][] {{37, 2, 7}, {37, 0x8003, 5}, {18, 0, 0x8002}, {18, 1, 0x8003}, {38, 3, 0x8002}, {18, 2, 0x8003}});
			assertArrayEquals(new int[] {7, 5, 12}, new int[] {e.counters[0], e.counters[1], e.counters[2]});
		}
	}

	@Test
	public void theSixCompareCodesAndOpcode51sNegation() {
		synchronized (Main.gameScreen) {
			// {opcode, left, code, right, jumps}
			int[][] cases = {{50, 3, 0, 3, 1}, {50, 3, 0, 4, 0}, {50, 3, 1, 4, 1}, {50, 3, 1, 3, 0}, {50, 5, 2, 3, 1}, {50, 3, 2, 3, 0},
				{50, 3, 3, 5, 1}, {50, 5, 3, 5, 0}, {50, 5, 4, 5, 1}, {50, 4, 4, 5, 0}, {50, 5, 5, 5, 1}, {50, 6, 5, 5, 0},
				{50, 1, 6, 1, 0}, {51, 3, 0, 3, 0}, {51, 3, 0, 4, 1}, {51, 1, 6, 1, 1}};
			// The two branches set counter 0 to 0 or 1, so a value left over from the previous
			// case cannot leak into the next one.
			for (int i = 0; i < cases.length; i++) {
				int[] c = cases[i];
				// The compare jumps to label 1 (opcode 48) when it holds. Otherwise counter 0 is
				// set to 0 and opcode 53 ends the script. Counter 0 therefore ends as 1 exactly
				// when the jump was taken. For example, {50, 5, 4, 5} jumps because 5 ≥ 5.
				run(new int[][] {{c[0], c[1], c[2], c[3], 1}, {18, 0, 0}, {53}, {48, 1}, {18, 0, 1}});
				assertEquals("case " + i, c[4], e.counters[0]);
			}
		}
	}

	@Test
	public void aJumpLandsOnTheFirstLabelAndAMissingLabelGoesOn() {
		synchronized (Main.gameScreen) {
			// Jumping to the absent label 5 falls through, so counter 0 becomes 1. The jump to
			// label 2 lands on the first 48 2, which skips counter 1 and still runs the set of
			// counter 2. Landing on the second one would have left counter 2 at 0.
			run(new int[][] {{49, 5}, {18, 0, 1}, {49, 2}, {18, 1, 1}, {48, 2}, {18, 2, 1}, {48, 2}});
			assertArrayEquals(new int[] {1, 0, 1}, new int[] {e.counters[0], e.counters[1], e.counters[2]});
		}
	}

	@Test
	public void aCalledScriptReturnsToItsCaller() {
		synchronized (Main.gameScreen) {
			// Script 1 sets counter 1 to 4 and returns at 53, so its later 9 is never written.
			// Script 0 then copies counter 1 onto itself and ends, which leaves the call stack
			// empty and scriptIndex at -1.
			run(new int[][] {{52, 1}, {18, 1, 0x8001}}, new int[][] {{37, 1, 4}, {53}, {37, 1, 9}});
			assertEquals(4, e.counters[1]);
			assertEquals(-1, e.scriptIndex);
			assertEquals(0, Phone.get(e, "callStackPointer"));
		}
	}

	@Test
	public void aQuestionIsOnePageAndPoundPicksItsDefaultAnswer() throws Exception {
		synchronized (Main.gameScreen) {
			run(new int[][] {{35, 0, 103, 0}, {35, 1, 104, 1}, {34, 99}, {36}, {18, 0, 0x8000}});
			assertEquals(-1, Phone.get(e, "textPosition"));
			// Pound answers the question and returns to the map; runScript then resumes the
			// script, which leaves 1 in counter 0.
			Phone.key(Canvas.KEY_POUND);
			assertSame(Main.gameScreen, Phone.screen());
			e.runScript();
			assertEquals(1, e.counters[0]);
		}
	}

	@Test
	public void findItemValueByColumn() {
		// Item 0 under tag 1 gives the tag itself in column 0 and 2 and 3 in columns 1 and 2. Item
		// 2's column 3 is a draw between 5 and 10. An unknown tag or item -1 gives back the
		// default argument.
		assertEquals("tag itself", 1, e.findItemValue(0, 1, 0, -1));
		assertEquals(2, e.findItemValue(0, 1, 1, -1));
		assertEquals(3, e.findItemValue(0, 1, 2, -1));
		int gold = e.findItemValue(2, 0, 3, -1);
		assertTrue(gold >= 5 && gold <= 10);
		assertEquals("no such tag", -9, e.findItemValue(0, 7, 1, -9));
		assertEquals("no item", -9, e.findItemValue(-1, 1, 1, -9));
	}

	@Test
	public void writeCellsAndReadCellsKeepThreeBitsOfKindAndDirection() {
		synchronized (Main.gameScreen) {
			// Map 0's table is kept here and put back before the lock is released.
			int[][] map = cells();
			Phone.set(e, "mapCells", new int[][] {{9, 2, 4, 65535}, {2, 7, 3, 12}});
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			e.writeCells(new DataOutputStream(out));
			e.readCells(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
			// Only the first value is cut, 9 (binary 1001) reading back as 1; 65535 and the other
			// values survive.
			assertArrayEquals(new int[][] {{1, 2, 4, 65535}, {2, 7, 3, 12}}, cells());
			Phone.set(e, "mapCells", map);
		}
	}

	@Test
	public void canPassByKindAndDirection() {
		synchronized (Main.gameScreen) {
			assertTrue("off the map", e.canPass(-1, 0, 0));
			// The sword's cell (4, 2), tried from direction 1, lets the hero pass and the sword
			// stays.
			assertTrue(e.canPass(4, 2, 1));
			assertEquals("the sword waits for direction 0", 0, cells()[0][0]);
			assertTrue(e.canPass(4, 8, 0));
			assertSame("the goblin waits for direction 1", Main.gameScreen, Phone.screen());
			// Kind 3 is the empty cell left after something is taken.
			cells()[1][0] = 3;
			assertTrue(e.canPass(5, 2, 0));
			assertEquals("nothing taken from kind 3", -1, Main.gameState.inventory[0]);
			int[] gate = cells()[7];
			gate[3] = 65535;
			flags()[0] = 1;
			// Cell 7 is at (14, 12), per MapAndFontTest. With 65535 in the script column and flag
			// 0 already set, the test expects a pass.
			assertTrue("gate frame, open edges; an earlier result does not count", e.canPass(14, 12, 0));
			Phone.set(e, "scripts", new int[][][] {{{27, 3}}});
			// Index 0 sends the cell to the one script just installed, whose opcode 27 with 3
			// makes the cell block.
			gate[3] = 0;
			assertFalse("the cell's script gives 1", e.canPass(14, 12, 0));
			gate[3] = 65535;
			gate[2] = 0;
			assertFalse("rock frame, closed edges", e.canPass(14, 12, 0));
			gate[2] = 3;
			assertTrue("the undrawn frame", e.canPass(14, 12, 0));
		}
	}

	private int hitChance(int x, int y, int r) throws Exception {
		return ((Integer) Phone.call(EventRunner.class, "calcHitChance", Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(r))).intValue();
	}

	@Test
	public void hitChanceStaysWithin5And95() throws Exception {
		// The first two results lie inside the range; the last two are clamped to 5 and 95.
		assertEquals(65, hitChance(8, 5, 0));
		assertEquals(60, hitChance(5, 5, 10));
		assertEquals(5, hitChance(2, 14, 0));
		assertEquals(95, hitChance(30, 0, 0));
	}

	@Test
	public void psyIsCappedAtTwiceTheMpAndCostsHalfAMissCostsNothing() throws Exception {
		synchronized (Main.gameScreen) {
			Player p = Main.gameState;
			Phone.set(e, "curObjectId", Integer.valueOf(2));
			Phone.set(e, "objHpRemain", Integer.valueOf(20));
			// First attack: damage is capped at twice the 3 MP, so 20 falls to 14 and all 3 MP are
			// spent. Second attack, with 7 and 9 MP: 14 falls to 7 and 4 MP go, half of 7 rounded
			// up. With 0 the attack misses, the MP stay and the header shows string 80.
			p.derived[2] = p.derived[3] = 9;
			p.mp = 3;
			assertEquals(Boolean.FALSE, Phone.call(e, "playerAttack", Boolean.FALSE));
			assertEquals(0, p.mp);
			assertEquals(14, Phone.get(e, "objHpRemain"));
			p.derived[2] = p.derived[3] = 7;
			p.mp = 9;
			Phone.call(e, "playerAttack", Boolean.FALSE);
			assertEquals(5, p.mp);
			assertEquals(7, Phone.get(e, "objHpRemain"));
			p.derived[2] = p.derived[3] = 0;
			Phone.call(e, "playerAttack", Boolean.FALSE);
			assertEquals(5, p.mp);
			assertEquals(Main.getString(80), Phone.get(e, "strHeader"));
		}
	}

	@Test
	public void aWinWithoutDropClearsTheCellAndABattleFromAScriptChangesNone() throws Exception {
		synchronized (Main.gameScreen) {
			Phone.set(e, "curObjectId", Integer.valueOf(1));
			// A win against object 1 with no drop, started from cell 5, sets that cell to the
			// empty kind 3 and brings the hero to 120 exp.
			Phone.set(e, "scriptStartCell", Integer.valueOf(5));
			Phone.set(e, "objHpRemain", Integer.valueOf(0));
			Phone.call(e, "finishBattle");
			assertEquals(3, cells()[5][0]);
			assertEquals(120, Main.gameState.exp);
			Phone.set(e, "curObjectId", Integer.valueOf(0));
			// With -1 as the start cell, the battle did not come from a map cell, so cell 4 keeps
			// the goblin's values.
			Phone.set(e, "scriptStartCell", Integer.valueOf(-1));
			Phone.call(e, "finishBattle");
			assertArrayEquals(new int[] {1, 1, 0, 65535}, cells()[4]);
		}
	}
}
