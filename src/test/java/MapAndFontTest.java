/*
 * Checks TileMap's reading of map 0 (tile and object types, layer cells, cell indices) and
 * SpriteFont's measuring and wrapping. One game is started for the whole class, since these tests
 * only read.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TileMap on the shipped map 0, and SpriteFont with the shipped font (glyphs 6 px wide, 3 for ! and i, 4 for a space, lines 8 px).
 */
public class MapAndFontTest {
	@BeforeClass
	public static void newGame() throws Exception {
		Phone.newGame(3, 0, 0);
	}

	@Test
	public void cellBytesGiveTileObjectLayerAndCellIndex() {
		TileMap m = Main.map;
		assertEquals("wall", 0, m.getTileType(0, 0));
		assertEquals("grass", 0x0F, m.getTileType(1, 1));
		assertEquals("water", 0x20, m.getTileType(10, 5));
		assertEquals("rock", 0, m.getObjectType(2, 5));
		assertEquals("tree top", 0x1F, m.getObjectType(9, 2));
		assertEquals(2, ((TiledLayer) Phone.get(m, "topLayer")).getCell(9, 2));
		assertEquals(0, ((TiledLayer) Phone.get(m, "objectLayer")).getCell(9, 2));
		assertEquals("empty", 0x0F, m.getObjectType(1, 1));
		assertEquals("off the map", 0, m.getObjectType(-1, 3));
		// (4, 2) is cell 0, the sword; (14, 12) is cell 7, the gate; -1 means the tile has no
		// cell, and x = 16 falls off the map.
		assertEquals(0, m.getCellData(4, 2));
		assertEquals(7, m.getCellData(14, 12));
		assertEquals(-1, m.getCellData(1, 1));
		assertEquals(-1, m.getCellDataSafe(16, 0));
	}

	@Test
	public void connectedTilesPickTheirQuartersByNeighbours() {
		TiledLayer base = (TiledLayer) Phone.get(Main.map, "baseLayer");
		// Each map tile takes four base-layer cells. Tile (1, 1) covers cells (2..3, 2..3), and
		// the lower pair is 16 tileset cells after the upper pair.
		assertArrayEquals("grass, tile 0", new int[] {1, 2, 17, 18}, new int[] {base.getCell(2, 2), base.getCell(3, 2), base.getCell(2, 3), base.getCell(3, 3)});
		assertEquals("outer corner of the pond", 33, base.getCell(20, 10));
		assertEquals("top edge", 35, base.getCell(22, 10));
		assertEquals("inside", 83, base.getCell(22, 11));
	}

	@Test
	public void measureTextAddsGlyphWidthsAndUnknownCharactersTakeTheDefault() {
		// H, i and ! are 6 + 3 + 3 = 12 px. The euro sign has no glyph and takes the default width
		// of 6.
		assertEquals(12, Main.gameScreen.font.measureText("Hi!"));
		assertEquals(6, Main.gameScreen.font.measureText("\u20ac"));
	}

	@Test
	public void drawWrappedReturnsTheFirstCharacterThatDidNotFit() {
		SpriteFont f = Main.gameScreen.font;
		// Width 30 fits five 6-px glyphs per line and height 16 two 8-px lines. So "aaaa " and
		// "bbbb " fill both lines, and the result is 10, the index of the first c.
		assertEquals(10, f.drawWrapped(null, 0, 0, 30, 16, "aaaa bbbb cccc"));
		assertEquals(10, f.drawWrapped(null, 0, 0, 30, 16, "aaaa\nbbbb\ncccc"));
		// Everything fits, so the result is the text's length, 9.
		assertEquals(9, f.drawWrapped(null, 0, 0, 100, 16, "aaaa bbbb"));
	}
}
