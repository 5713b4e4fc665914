/*
 * Builds one level map from a packed resource: it reads the header, loads the base and object
 * tilesets, parses the cells, then expands each map cell into four 8-pixel subtiles on the base
 * layer. Tiles whose type has bit 0x20 set pick their subtiles from a shared variant table, keyed
 * by which of the eight neighbours hold the same tile. Objects go into one of two 16-pixel layers
 * drawn at different points. Per-map event cell state is read from a saved record if there is one,
 * and otherwise from the end of the map resource. It is written back through Main by saveState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap {
    /**
     * Uses 8-pixel cells at twice the map size; the object and top layers use 16-pixel cells
     * holding the object id + 1.
     */
    private TiledLayer baseLayer = null;
    private TiledLayer objectLayer = null;
    private TiledLayer topLayer = null;

    /**
     * Holds 4 quadrant entries for each of the 256 neighbour masks; it is static and loaded once
     * for all maps.
     */
    private static int[][] variantTable = null;

    /**
     * Neighbour order is NW, N, NE, W, E, SW, S, SE, which gives bits 0–7 of neighborMask.
     */
    private static final int[] neighborDx = {-1, 0, 1, -1, 1, -1, 0, 1};
    private static final int[] neighborDy = {-1, -1, -1, 0, 0, 1, 1, 1};

    /**
     * These give the subtile column and row offset from the tile's base for a 0-based variant
     * number, taken from the variantTable entry minus 1.
     */
    private static final int[] tileColumn = {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 0, 1,};
    private static final int[] tileRow = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 7, 7,};

    private short[][] tileIds = null;
    /**
     * -1 marks a cell with no extra data byte.
     */
    private short[][] cellData = null;
    public short[] objectTypes;
    private short[] tileTypes;
    private int width = 0;
    private int height = 0;
    private int tilesetIndexA;
    private int tilesetIndexB;
    /**
     * The number of 16-pixel tiles per row in tileset A's image.
     */
    private int tilesetColumns = 0;
    public int mapId = -1;

    public TileMap(int index) {
        try {
            if (variantTable == null)
                loadVariants();
            load(index);
        } catch (Exception ignore) {
        }
    }

    private void load(int index) throws IOException {
        mapId = index;
        // The previous map writes its event cells out before this map reads its own into the
        // shared EventRunner.
        if (Main.map != null)
            Main.map.saveState();
        // The header is tileset A, tileset B, an unused int, then width and height as one byte
        // each.
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(Main.loadResource(200 + index)));
        tilesetIndexA = din.read();
        tilesetIndexB = din.read();
        din.readInt();
        width = din.read();
        height = din.read();
        // add progress
        Main.menu.addProgress(width * height * 2);
        // load tilesets and create layers
        loadTilesets();
        tileIds = new short[width][height];
        cellData = new short[width][height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int b;
                cellData[x][y] = -1;
                // If the high bit is clear, the byte is the tile id. Otherwise the tile id
                // follows, then an object id if bit 0x40 is set and a data byte if bit 0x20 is
                // set; for example, 0xE0 is followed by 3 bytes.
                if (((b = din.read()) & 0x80) == 0)
                    tileIds[x][y] = (short) b;
                else {
                    tileIds[x][y] = (short) din.read();
                    if ((b & 0x40) != 0) {
                        int objId = din.read();
                        ((objectTypes[objId] & 0x10) != 0 ? topLayer : objectLayer).setCell(x, y, objId + 1);
                    }
                    if ((b & 0x20) != 0)
                        cellData[x][y] = (short) din.read();
                }
                Main.menu.addProgressClamped(1);
            }
        }
        // build connected tiles
        buildTiles();
        // A saved record takes precedence over the default cell state stored in the rest of the
        // map resource.
        byte[] bytes = Main.loadRecord(mapId);
        if (bytes != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            Main.events.readCells(in);
        } else
            Main.events.readCells(din);
    }

    private int neighborMask(int x, int y, int tile) {
        int mask = 0;
        for (int i = 0; i < 8; ++i) {
            int nx = x + neighborDx[i];
            int ny = y + neighborDy[i];
            // Out-of-bounds neighbours count as matching; for example, (0,0) with no matching
            // neighbours gives bits 0, 1, 2, 3, 5, which is 47.
            if (nx < 0 || ny < 0 || nx >= width || ny >= height || tileIds[nx][ny] == tile)
                mask |= 1 << i;
        }
        return mask;
    }

    private void buildTiles() {
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                short tileId = tileIds[x][y];
                short tileType = tileTypes[tileId];
                // This converts the tile's 16-pixel grid position into an 8-pixel subtile index;
                // for example, with 4 columns, tile 5 gives 1·2 + 1·16 = 18.
                int base = tileId % tilesetColumns * 2 + tileId / tilesetColumns * tilesetColumns * 4;
                // A connected tile picks each quadrant's subtile from the variant table using its
                // neighbour mask.
                if ((tileType & 0x20) != 0) {
                    int mask = neighborMask(x, y, tileId);
                    int j = 0;
                    while (j < 4) {
                        int type = variantTable[mask][j] - 1;
                        int t = base + tileColumn[type] + tileRow[type] * tilesetColumns * 2;
                        // Quadrant j is top-left, top-right, bottom-left or bottom-right, placed
                        // at (x·2 + j%2, y·2 + j/2).
                        baseLayer.setCell(x * 2 + j % 2, y * 2 + j / 2, t + 1);
                        ++j;
                    }
                } else {
                    int i = 0;
                    while (i < 4) {
                        // A plain tile copies its own 2×2 block of subtiles unchanged.
                        baseLayer.setCell(x * 2 + i % 2, y * 2 + i / 2, base + i % 2 + i / 2 * tilesetColumns * 2 + 1);
                        ++i;
                    }
                }
                Main.menu.addProgressClamped(1);
            }
        }
    }

    private void loadTilesets() throws IOException {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(Main.loadResource(300)));
        // Each entry is an image index byte, a tile count as an unsigned short and then one type
        // byte per tile.
        int numTilesets = din.read();
        // add progress
        Main.menu.addProgress(numTilesets * 5);
        // load tilesets
        for (int i = 0; i < numTilesets; ++i) {
            int imageIndex = din.read();
            int numTiles = din.readUnsignedShort();
            if (tilesetIndexA == i) {
                byte[] bytes = Main.loadResource(100 + imageIndex);
                Image image = Image.createImage(bytes, 0, bytes.length);
                tilesetColumns = image.getWidth() / 16;
                // Each 16-pixel map cell spans 2×2 cells of 8 pixels, so the layer has twice the
                // map's width and height.
                baseLayer = new TiledLayer(width * 2, height * 2, image, 8, 8);
                Main.menu.addProgressClamped(2);
                tileTypes = new short[numTiles];
                for (int j = 0; j < numTiles; ++j)
                    tileTypes[j] = (short) din.read();
                Main.menu.addProgressClamped(3);
            } else if (tilesetIndexB == i) {
                byte[] bytes = Main.loadResource(100 + imageIndex);
                Image image = Image.createImage(bytes, 0, bytes.length);
                objectLayer = new TiledLayer(width, height, image, 16, 16);
                objectLayer.fillCells(0, 0, width, height, 0);
                topLayer = new TiledLayer(width, height, image, 16, 16);
                topLayer.fillCells(0, 0, width, height, 0);
                Main.events.setOverlayImage(image);
                Main.menu.addProgressClamped(2);
                objectTypes = new short[numTiles];
                for (int j = 0; j < numTiles; ++j)
                    objectTypes[j] = (short) din.read();
                Main.menu.addProgressClamped(3);
            } else {
                // Unused tilesets skip their type bytes but still add 5 progress units, like the
                // loaded ones.
                din.skip(numTiles);
                Main.menu.addProgressClamped(5);
            }
        }
    }

    private static void loadVariants() throws IOException {
        byte[] bytes = Main.loadResource(5);
        int offs = 0;
        int i = 0;
        variantTable = new int[256][4];
        for (; i < 256; ++i) {
            int j = 0;
            for (; j < 4; ++j)
                variantTable[i][j] = bytes[offs++];
        }
    }

    public final void paintFloor(Graphics g, int offsetX, int offsetY) {
        // The layer is placed at the clip origin shifted back by the scroll offset.
        offsetX = -offsetX + g.getClipX();
        offsetY = -offsetY + g.getClipY();
        baseLayer.setPosition(offsetX, offsetY);
        baseLayer.paint(g);
        objectLayer.setPosition(offsetX, offsetY);
        objectLayer.paint(g);
    }

    public final void paintCover(Graphics g, int offsetX, int offsetY) {
        offsetX = -offsetX + g.getClipX();
        offsetY = -offsetY + g.getClipY();
        topLayer.setPosition(offsetX, offsetY);
        topLayer.paint(g);
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getTileType(int x, int y) {
        // Cells outside the map report type 0.
        return x < 0 || y < 0 || x >= width || y >= height ? 0 : tileTypes[tileIds[x][y]];
    }

    public final int getObjectType(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return 0;
        // The object layer is checked before the top layer; a cell with no object reports 0x0F.
        int id = objectLayer.getCell(x, y) - 1;
        if (id == -1)
            id = topLayer.getCell(x, y) - 1;
        return id == -1 ? 0x0F : objectTypes[id];
    }

    public final int getCellData(int x, int y) {
        return cellData[x][y];
    }

    public final int getCellDataSafe(int x, int y) {
        // Out-of-bounds cells return -1, the same value as a cell without data.
        if (x < 0 || y < 0 || x >= width || y >= height)
            return -1;
        return cellData[x][y];
    }

    public final void saveState() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        Main.events.writeCells(dout);
        // The record is keyed by mapId, so each map keeps its own cell state across level changes.
        Main.saveRecord(mapId, bout.toByteArray());
    }
}
