/*
 * Checks the menu's wrapping selection, including the stats page skipping its confirm item while
 * points remain. Also checks Main's list of map records: where ids land, loading them back and
 * saving the id list.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * MenuScreen's selection rules and Main's list of map records.
 */
public class MenuAndRecordsTest {
	@Test
	public void selectionWrapsAndSkipsTheConfirmItemWhilePointsRemain() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.UP);
		// Up from item 0 wraps to item 3, and down from 3 wraps back to 0.
		assertEquals(3, Main.menu.selected);
		Phone.press(Phone.DOWN);
		assertEquals(0, Main.menu.selected);
		Phone.press(Phone.FIRE);
		assertEquals(MenuScreen.DIB_STATS, Phone.page());
		Phone.press(Phone.UP);
		// With points unspent, up from 0 stops at 2, and forcing item 3 and pressing fire leaves
		// the page open with no map loaded.
		assertEquals(2, Main.menu.selected);
		Phone.press(Phone.DOWN);
		assertEquals(0, Main.menu.selected);
		Main.menu.selected = 3;
		Phone.press(Phone.FIRE);
		assertEquals(MenuScreen.DIB_STATS, Phone.page());
		assertNull(Main.map);
	}

	@Test
	public void mapRecordsFollowTheirIdsAndTheIdListIsSaved() throws Exception {
		Phone.newGame(3, 0, 0);
		synchronized (Main.gameScreen) {
			Main.saveRecord(5, new byte[] {1});
			Main.saveRecord(0, new byte[] {2});
			Main.saveRecord(5, new byte[] {9});
			// Saving id 5 again keeps its place. The new id 0 comes after it, and an unknown id
			// loads as null.
			assertEquals(3, Main.indexOfRecord(5));
			assertEquals(4, Main.indexOfRecord(0));
			assertArrayEquals(new byte[] {9}, Main.loadRecord(5));
			assertNull(Main.loadRecord(7));
			Main.saveGame();
			Vector ids = Main.recordIds;
			Phone.call(Main.class, "loadRecordIds");
			assertEquals(ids, Main.recordIds);
		}
	}
}
