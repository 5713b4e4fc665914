/*
 * Plays each job through key presses on the running MIDlet inside headless MicroEmulator, checking
 * pages, screens and game state after each step. Tests start from Phone.restart, toMainMenu or
 * newGame, because Main's state is static and carries over from one test to the next.
 * restart(true) wipes every record store, while restart(false) keeps saves and options, which lets
 * jobs check what outlasts an exit. Phone.waitFor covers changes the view thread makes on its own,
 * and holding the gameScreen lock freezes it while a test checks a step.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One short test a job of ../shared/jobs.md, played through keys on the running MIDlet.
 */
public class JobsTest {
	@Test
	public void j01StartShowsIntroThenLanguagePageThenMainMenu() throws Exception {
		// Wiping the stores removes the options record, so the language page follows the intro.
		Phone.restart(true);
		assertEquals(MenuScreen.DIB_INTRO, Phone.page());
		// The intro leaves by itself, without a key.
		Phone.waitFor("the language page after 3 s", () -> Phone.page() == MenuScreen.DIB_FIRST_LANG);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.page() == MenuScreen.DIB_MAIN);
	}

	@Test
	public void j02LanguageSwitchesEveryTextAndIsKeptAcrossRestarts() throws Exception {
		Phone.restart(true);
		Phone.press(Phone.FIRE);
		// Language 1 turns string 5 into its German text.
		Phone.select(1);
		assertEquals(1, Main.language);
		assertEquals("Neues Spiel", Main.getString(5));
		Phone.select(3);
		// The stores are kept this time, so the saved language comes back and the language page is
		// skipped.
		Phone.restart(false);
		Phone.press(Phone.FIRE);
		assertEquals("options exist, so no language page", MenuScreen.DIB_MAIN, Phone.page());
		assertEquals(1, Main.language);
		// Item 2 opens the options language page, and item 0 there switches back to language 0.
		Phone.select(2);
		assertEquals(MenuScreen.DIB_OPTIONS_LANG, Phone.page());
		Phone.select(0);
		assertEquals(MenuScreen.DIB_MAIN, Phone.page());
		assertEquals("New game", Main.getString(5));
	}

	@Test
	public void j03NewGameSpendsPointsAndOpensMapZeroWithTheOpeningDialog() throws Exception {
		Phone.toMainMenu();
		Phone.select(0);
		Phone.waitFor("the new hero page", () -> Phone.page() == MenuScreen.DIB_STATS);
		// Three points are free to spend on the new hero page.
		assertEquals(3, Main.gameState.actions);
		// Two points go to stat 0 and one to stat 1, which uses all three. Only then can the
		// selection reach item 3, the confirm item, which MenuAndRecordsTest shows is skipped
		// while points remain.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(3, Main.menu.selected);
		synchronized (Main.gameScreen) {
			// The press happens under the lock, so the loading page is checked before the view
			// thread draws anything further.
			Phone.press(Phone.FIRE);
			assertEquals("the loading bar is drawn while the map loads", MenuScreen.DIB_LOADING, Phone.page());
		}
		Phone.waitFor("the opening dialog", () -> Phone.screen() == Main.events && Phone.param() == 2);
		assertEquals(0, Main.map.mapId);
		// Each stat starts at 1, so 1 + 2, 1 + 1 and 1 + 0.
		assertArrayEquals(new int[] {3, 2, 1}, Main.gameState.baseStats);
		assertEquals(2, Phone.tileX());
		assertEquals(2, Phone.tileY());
		// Direction 3 is down, by the numbering Phone.place uses.
		assertEquals(3, Main.gameState.getDir());
		assertEquals(Main.gameState.maxHp, Main.gameState.hp);
		Phone.press(Phone.FIRE);
		assertTrue("the opening text takes two pages", Phone.screen() == Main.events);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> Phone.screen() == Main.gameScreen && Main.events.scriptIndex == -1);
	}

	@Test
	public void j04ContinueLoadsTheSavedGameOrShowsTheNoSavePage() throws Exception {
		Phone.toMainMenu();
		// Continue with no save opens the no-save page, whose item 1 goes back to the main menu.
		Phone.select(1);
		assertEquals(MenuScreen.DIB_NO_SAVE, Phone.page());
		Phone.select(1);
		assertEquals(MenuScreen.DIB_MAIN, Phone.page());
		Phone.newGame(3, 0, 0);
		// One step up from (5, 3) reaches the shield's cell at (5, 2). The shield goes into
		// backpack slot 0 and the cell becomes kind 3.
		Phone.place(5, 3, 1);
		assertTrue(Phone.step(Phone.UP));
		Main.events.counters[5] = 7;
		Phone.key(Canvas.KEY_POUND);
		Phone.select(3);
		Phone.restart(false);
		Phone.press(Phone.FIRE);
		// After the restart, Continue brings back the stats, the shield, counter 5, the map and
		// the tile, as the assertions below check.
		Phone.select(1);
		Phone.waitFor("the map", () -> Phone.screen() == Main.gameScreen);
		assertArrayEquals(new int[] {4, 1, 1}, Main.gameState.baseStats);
		assertEquals(1, Main.gameState.inventory[0]);
		assertEquals(7, Main.events.counters[5]);
		assertEquals(0, Main.map.mapId);
		assertEquals(5, Phone.tileX());
		assertEquals(2, Phone.tileY());
		assertEquals("the shield's cell stays empty", 3, ((int[][]) Phone.get(Main.events, "mapCells"))[1][0]);
		Phone.key(Canvas.KEY_POUND);
		Phone.select(3);
		// Keeps only the first 10 bytes of the save record, so reading it runs out of data.
		Main.gameStore.setRecord(1, Main.gameStore.getRecord(1), 0, 10);
		Phone.select(1);
		assertEquals("a cut save is no save", MenuScreen.DIB_NO_SAVE, Phone.page());
		// After the failed load, gameState is left null.
		assertNull("and leaves no half-read hero", Main.gameState);
	}

	@Test
	public void j05WalkTurnsFirstThenStepsAndStopsAtEdgesAndObstacles() throws Exception {
		Phone.newGame(3, 0, 0);
		synchronized (Main.gameScreen) {
			// The first press only turns the hero, to direction 2 (right), on the same tile.
			Phone.turn(Phone.RIGHT);
			assertEquals(2, Main.gameState.getDir());
			assertEquals(2, Phone.tileX());
			Sprite hero = (Sprite) Phone.get(Main.gameState, "sprite");
			Phone.turn(Phone.RIGHT);
			// A negative direction means a step is under way; two drawn frames change the sprite's
			// frame.
			assertEquals("the second press starts the step", -2, Main.gameState.getDir());
			int frame = hero.getFrame();
			Phone.frame();
			Phone.frame();
			assertNotEquals("the sprite walks", frame, hero.getFrame());
			assertTrue(Phone.step(Phone.RIGHT));
		}
		assertEquals(3, Phone.tileX());
		assertTrue(Phone.step(Phone.DOWN));
		assertTrue(Phone.step(Phone.DOWN));
		assertEquals(4, Phone.tileY());
		// From (3, 4) the step down is refused.
		assertFalse("a rock stands below", Phone.step(Phone.DOWN));
		Phone.place(1, 4, 4);
		assertFalse("the wall's edge is closed", Phone.step(Phone.LEFT));
		TiledLayer floor = (TiledLayer) Phone.get(Main.map, "baseLayer");
		Phone.place(7, 6, 3);
		Phone.frame();
		// The base layer is shifted left to keep the hero in view.
		assertEquals("the view follows the hero", -32, floor.getX());
		Phone.place(13, 12, 3);
		Phone.frame();
		// At the east end the shift stops at 176 − 256 = −80 px.
		assertEquals("and stops at the map's edge", 176 - 256, floor.getX());
		assertFalse("the border wall", Phone.step(Phone.DOWN));
	}

	@Test
	public void j06KeysOneAndThreeResizeTheViewAndTheSizeIsKept() throws Exception {
		Phone.newGame(3, 0, 0);
		int w = Main.gameScreen.viewWidth, h = Main.gameScreen.viewHeight;
		// Each press of 3 takes 32 px off both sides of the view, and 1 gives them back.
		Phone.key(Canvas.KEY_NUM3);
		assertEquals(w - 32, Main.gameScreen.viewWidth);
		assertEquals(h - 32, Main.gameScreen.viewHeight);
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(w, Main.gameScreen.viewWidth);
		Phone.key(Canvas.KEY_NUM1);
		// A second press of 1 at full size changes nothing.
		assertEquals("no larger than the screen", w, Main.gameScreen.viewWidth);
		Phone.key(Canvas.KEY_NUM3);
		// The smaller size is kept across a restart that keeps the stores.
		Phone.restart(false);
		assertEquals(w - 32, Main.gameScreen.viewWidth);
		assertEquals(h - 32, Main.gameScreen.viewHeight);
	}

	@Test
	public void j07ItemsGoToTheBackpackMoneyToGoldAndAFullBackpackLeavesThem() throws Exception {
		Phone.newGame(3, 0, 0);
		// Two steps right from the start tile (2, 2) reach the sword at (4, 2). Its script opens a
		// dialog and puts the sword in slot 0.
		assertTrue(Phone.step(Phone.RIGHT));
		assertTrue(Phone.step(Phone.RIGHT));
		Phone.waitFor("the sword's script", () -> Phone.screen() == Main.events && Phone.param() == 2);
		assertEquals(0, Main.gameState.inventory[0]);
		Phone.press(Phone.FIRE);
		Phone.place(6, 3, 1);
		// The gold at (6, 2) is added to gold as 5 to 10 coins and no backpack slot is used.
		assertTrue(Phone.step(Phone.UP));
		assertTrue(Main.gameState.gold >= 5 && Main.gameState.gold <= 10);
		assertEquals(-1, Main.gameState.inventory[1]);
		// Filling slots 1 to 23 with herbs leaves no free slot in the 24-slot backpack.
		for (int i = 1; i < 24; i++) Main.gameState.inventory[i] = 3;
		Phone.place(5, 3, 1);
		assertTrue(Phone.step(Phone.UP));
		assertEquals("no room for the shield", 0, Main.gameState.countItem(1, true, false));
		assertEquals("the shield stays", 0, ((int[][]) Phone.get(Main.events, "mapCells"))[1][0]);
	}

	@Test
	public void j08j09BattleWonGivesExpAndDropAndLevelsUp() throws Exception {
		Phone.newGame(3, 0, 0);
		// The hero's fighting values are raised and the dice seeded, so that this battle against
		// the goblin is won and gives the expected drop.
		Main.gameState.derived[0] = 3;
		Main.gameState.derived[1] = 3;
		Phone.seed(1);
		Phone.place(4, 7, 3);
		assertFalse("the goblin blocks the way", Phone.step(Phone.DOWN));
		assertSame(Main.events, Phone.screen());
		// Screen parameter 0 on the events screen is the battle. Phone.fight chooses item 0 each
		// turn until it ends.
		assertEquals(0, Phone.param());
		Phone.fight(0);
		assertTrue(Main.gameState.hp > 0);
		assertEquals(100, Main.gameState.exp);
		int[] cell = ((int[][]) Phone.get(Main.events, "mapCells"))[4];
		// The goblin's cell now holds the great axe, item 4, with no script (65535).
		assertArrayEquals("the great axe lies where the goblin stood", new int[] {0, 0, 4, 65535}, cell);
		// 100 exp reaches level 2, which opens the level-up page with one point to spend.
		assertEquals(MenuScreen.DIB_LEVEL_UP, Phone.page());
		assertEquals(1, Main.gameState.actions);
		Phone.select(0);
		Phone.press(Phone.RIGHT);
		Phone.select(3);
		assertSame(Main.gameScreen, Phone.screen());
		// The spent point raises stat 0 from 4 to 5.
		assertEquals(5, Main.gameState.baseStats[0]);
		// Stepping onto the old goblin cell picks up the axe.
		assertTrue(Phone.step(Phone.DOWN));
		assertEquals(4, Main.gameState.inventory[0]);
	}

	@Test
	public void j08BattleLostShowsTheDeathPageThenTheMainMenu() throws Exception {
		// The points go to stat 2, and with 1 HP the hero loses the battle below (8, 7).
		Phone.newGame(0, 0, 3);
		Main.gameState.hp = 1;
		Phone.place(8, 7, 3);
		assertFalse(Phone.step(Phone.DOWN));
		Phone.fight(0);
		assertEquals(0, Main.gameState.hp);
		assertEquals(MenuScreen.DIB_DIED, Phone.page());
		Phone.press(Phone.FIRE);
		assertEquals(MenuScreen.DIB_MAIN, Phone.page());
		// Leaving the death page also drops the map.
		assertNull(Main.map);
	}

	@Test
	public void j10NpcChoiceGivesOnceAndTheGateKeepsMapZerosCells() throws Exception {
		Phone.newGame(3, 0, 0);
		Phone.place(2, 9, 3);
		// The NPC at (2, 10) blocks the step and opens a choice of two answers.
		assertFalse(Phone.step(Phone.DOWN));
		assertEquals(2, Phone.param());
		assertEquals(2, ((Integer) Phone.get(Main.events, "selectionCount")).intValue());
		// The first answer gives the helmet (item 5) and 10 gold, and sets counter 0 to 1.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the thanks", () -> Phone.screen() == Main.events);
		assertEquals(5, Main.gameState.inventory[0]);
		assertEquals(10, Main.gameState.gold);
		assertEquals(1, Main.events.counters[0]);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> Phone.screen() == Main.gameScreen && Main.events.scriptIndex == -1);
		// Talking again gives nothing more, as the count of one helmet shows.
		assertFalse(Phone.step(Phone.DOWN));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> Phone.screen() == Main.gameScreen && Main.events.scriptIndex == -1);
		assertEquals("given once", 1, Main.gameState.countItem(5, true, false));
		Phone.place(6, 3, 1);
		assertTrue(Phone.step(Phone.UP));
		// Stepping right from (13, 12) enters the gate cell and loads map 1 at tile (2, 1).
		// Stepping left there comes back to (13, 12) on map 0.
		Phone.place(13, 12, 2);
		assertTrue(Phone.step(Phone.RIGHT));
		Phone.waitFor("map 1", () -> Main.map.mapId == 1 && Phone.screen() == Main.gameScreen);
		assertEquals(2, Phone.tileX());
		assertEquals(1, Phone.tileY());
		assertTrue(Phone.step(Phone.LEFT));
		Phone.waitFor("map 0", () -> Main.map.mapId == 0 && Phone.screen() == Main.gameScreen);
		assertEquals(13, Phone.tileX());
		assertEquals(12, Phone.tileY());
		// The gold taken before the map change is still gone, so map 0's cells outlast the trip.
		assertEquals("the gold's cell stays empty", 3, ((int[][]) Phone.get(Main.events, "mapCells"))[2][0]);
	}

	@Test
	public void j11CharacterMenuEquipsInfoAndUsesItems() throws Exception {
		Phone.newGame(3, 0, 0);
		// Slot 0 gets the sword and slot 1 an herb, so both tabs have something to act on.
		Main.gameState.inventory[0] = 0;
		Main.gameState.inventory[1] = 3;
		// Star opens the hero's screen on tab 0, and each further press moves to the next tab.
		Phone.key(Canvas.KEY_STAR);
		assertSame(Main.gameState, Phone.screen());
		assertEquals(0, Phone.param());
		Phone.key(Canvas.KEY_STAR);
		assertEquals(1, Phone.param());
		Phone.press(Phone.FIRE);
		// Two presses equip the sword: it leaves slot 0 for equipment slot 0 and derived[0]
		// becomes 2.
		Phone.press(Phone.FIRE);
		assertEquals(0, Main.gameState.equipped[0]);
		assertEquals(-1, Main.gameState.inventory[0]);
		assertEquals(2, Main.gameState.derived[0]);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Parameter 3 is the item info view; fire goes back to tab 1.
		assertEquals("item info", 3, Phone.param());
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.param());
		Main.gameState.hp = 1;
		Phone.press(Phone.FIRE);
		// Using the herb gives 1 + 5 HP, removes it from the backpack and runs its script, which
		// opens a dialog.
		Phone.press(Phone.FIRE);
		assertEquals(6, Main.gameState.hp);
		assertEquals(-1, Main.gameState.inventory[1]);
		assertSame("the herb's script speaks", Main.events, Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the map", () -> Phone.screen() == Main.gameScreen && Main.events.scriptIndex == -1);
		Phone.key(Canvas.KEY_STAR);
		// The tab last used is remembered for the next time the screen opens.
		assertEquals("the menu opens on the last tab", 1, Phone.param());
		Phone.key(Canvas.KEY_STAR);
		assertEquals("equipment", 2, Phone.param());
		Phone.press(Phone.FIRE);
		// Two presses on the equipment tab take the sword off and put it back in slot 0.
		Phone.press(Phone.FIRE);
		assertEquals(-1, Main.gameState.equipped[0]);
		assertEquals(0, Main.gameState.inventory[0]);
		Phone.key(Canvas.KEY_POUND);
		assertSame(Main.gameScreen, Phone.screen());
	}

	@Test
	public void j12j13PauseMenuSavesSwitchesLanguageAndLeaves() throws Exception {
		Phone.newGame(3, 0, 0);
		Phone.place(6, 3, 1);
		assertTrue(Phone.step(Phone.UP));
		Phone.place(13, 12, 2);
		assertTrue(Phone.step(Phone.RIGHT));
		Phone.waitFor("map 1", () -> Main.map.mapId == 1 && Phone.screen() == Main.gameScreen);
		Main.events.counters[3] = 9;
		Phone.key(Canvas.KEY_POUND);
		assertEquals(MenuScreen.DIB_PAUSE, Phone.page());
		Phone.key(Canvas.KEY_POUND);
		assertSame(Main.gameScreen, Phone.screen());
		Phone.key(Canvas.KEY_POUND);
		// Item 1 of the pause menu saves and returns to the map.
		Phone.select(1);
		assertSame(Main.gameScreen, Phone.screen());
		byte[] state = Main.gameStore.getRecord(1);
		// The save record ends with the map id. Before it come 128 four-byte counters, so the low
		// byte of counter 3 sits at 3 × 4 + 3 into that block.
		assertEquals("map id last", 1, state[state.length - 1]);
		assertEquals(9, state[state.length - 1 - 128 * 4 + 3 * 4 + 3]);
		// Map 0's record is one byte followed by four bytes per cell, so index 1 + 2 × 4 is cell
		// 2's kind, now 3.
		assertEquals("map 0 kept the taken gold", 3, Main.loadRecord(0)[1 + 2 * 4]);
		assertNotNull(Main.loadRecord(1));
		Phone.key(Canvas.KEY_POUND);
		Phone.select(2);
		// Item 2 opens the language page and item 1 there picks language 1, which returns to the
		// pause page.
		Phone.select(1);
		assertEquals(MenuScreen.DIB_PAUSE, Phone.page());
		assertEquals(1, Main.language);
		// Item 3 leaves to the main menu and drops the map; Continue then brings back map 1.
		Phone.select(3);
		assertEquals(MenuScreen.DIB_MAIN, Phone.page());
		assertNull(Main.map);
		Phone.select(1);
		Phone.waitFor("the saved game", () -> Phone.screen() == Main.gameScreen);
		assertEquals(1, Main.map.mapId);
	}

	@Test
	public void j14ExitSavesOptionsAndGameAndPausingSaves() throws Exception {
		Phone.newGame(3, 0, 0);
		Main.gameState.gold = 42;
		// Pausing the app through the emulator saves the game, as the 42 gold read back from
		// record 1 shows.
		MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
		assertEquals(42, new Player(new DataInputStream(new ByteArrayInputStream(Main.gameStore.getRecord(1)))).gold);
		Main.gameState.gold = 43;
		Phone.key(Canvas.KEY_POUND);
		// Item 4 of the pause menu exits the MIDlet, which clears Main.instance, and the 43 gold
		// is saved on the way out.
		Phone.select(4);
		assertNull(Main.instance);
		Phone.restart(false);
		// Options exist, so fire skips from the intro straight to the main menu.
		Phone.press(Phone.FIRE);
		assertEquals(MenuScreen.DIB_MAIN, Phone.page());
		assertEquals("a game in progress selects Continue", 1, Main.menu.selected);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the saved game", () -> Phone.screen() == Main.gameScreen);
		assertEquals(43, Main.gameState.gold);
		// The welcome page is opened directly, and its one item exits.
		Main.gameScreen.setScreen(Main.menu, MenuScreen.DIB_WELCOME);
		Phone.press(Phone.FIRE);
		assertNull("the welcome page's one item exits", Main.instance);
	}

	@Test
	public void j15EndingDeletesTheSaveAndReturnsToTheMainMenu() throws Exception {
		Phone.newGame(3, 0, 0);
		Phone.place(13, 12, 2);
		assertTrue(Phone.step(Phone.RIGHT));
		Phone.waitFor("map 1", () -> Main.map.mapId == 1 && Phone.screen() == Main.gameScreen);
		Phone.place(9, 8, 3);
		// Stepping down from (9, 8) on map 1 starts the ending's dialog. Closing it returns to the
		// main menu with no game running.
		assertTrue(Phone.step(Phone.DOWN));
		assertEquals(2, Phone.param());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.page() == MenuScreen.DIB_MAIN);
		assertNull(Main.map);
		assertFalse(Main.isGameStarted());
		try {
			// With false, a missing store is not created and RecordStoreNotFoundException is
			// thrown.
			RecordStore.openRecordStore("game", false);
			fail("the saved game is deleted");
		} catch (RecordStoreNotFoundException expected) {
		}
	}
}
