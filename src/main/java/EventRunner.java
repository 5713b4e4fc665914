/*
 * Runs the game's map events, scripted dialogs and one-on-one battles. The constructor reads item,
 * object and script tables from binary resources, and readCells then supplies the per-map cell
 * table that paintMap draws and canPass consults when the player steps toward a cell. A step can
 * pick up an item, start a battle (screen mode 0) or run a script through pushCall. Scripts run on
 * a bytecode interpreter with a ten-frame call stack, eight flag registers and 128 public
 * counters. Opcodes 30 and 36 stop a script, 36 opening the dialog (mode 2) and 30 usually a
 * battle, and render and handleInput drive those screens until closeTextBox or finishBattle
 * returns to the map screen. flags[0] carries results between scripts, dialogs and canPass.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EventRunner implements ScreenListener {
	
    // --- item definitions ---
    private int[] itemNames = null;
    /**
     * Per item, column 0 is the type returned by getItemType and column 1 is the sprite frame used
     * by paintItem and paintMap.
     */
    private int[][] itemInfo = null;
    /**
     * Per item, rows of {tag, low, high}; the two values are read as signed 16-bit numbers, so
     * each lies in -32768..32767.
     */
    private int[][][] itemValues = null;
    /**
     * One 16x16 sprite is shared by every item draw, so each caller sets frame and position before
     * painting.
     */
    private Sprite itemImage = null;

    // --- object definitions ---
    private int[] objTitles = null;
    /**
     * Eleven columns per object type: 0 sprite frame, 5 and 6 the damage range, 7 experience, 8
     * drop item or -1, 9 attack style (2 means no battle), 10 hit points; columns 1 to 4 feed the
     * hit rolls, turn order and damage reduction in the battle methods.
     */
    private int[][] objStats = null;
    /**
     * Frames are 24x32 and are drawn 4 px left of and 16 px above the cell, so the sprite is
     * centred on the 16 px tile and its bottom lines up with the tile's bottom.
     */
    private Sprite objImage = null;

    // --- scripts and call stack ---
    private int[][][] scripts = null;
    /**
     * Index of the running script, -1 before any; pushCall saves it, so the outermost frame
     * restores -1 when its script ends.
     */
    public int scriptIndex = -1;
    /**
     * Index of the next instruction in scripts[scriptIndex]; executeOp advances it before
     * dispatching.
     */
    private int scriptPointer = -1;
    /**
     * Saved (scriptIndex, scriptPointer) pairs; the stack holds at most 10 nested calls.
     */
    private int[][] callStack = new int[10][2];
    private int callStackPointer = 0;
    /**
     * Eight script registers. An operand with bit 0x8000 set reads flags[operand & 0x7fff], and
     * opcodes that store a result take their target register from the raw operand, masked the same
     * way.
     */
    private int[] flags = new int[8];

    /**
     * Changed by opcodes 15 to 18 and zeroed by loadScripts; valid indexes are 0..127.
     */
    public int[] counters = new int[128];

    // --- battle state ---
    private int curObjectId;
    /**
     * Cell index that started the battle, or -1 when opcode 30 started it; finishBattle only
     * rewrites the map when it is a cell.
     */
    private int scriptStartCell;
    /**
     * Enemy hit points, reset from column 10 at each battle start and clamped at 0 by the player's
     * attacks.
     */
    private int objHpRemain;
    /**
     * Battle menu index 0..3, or -1 while queued actions are playing, during which menu keys are
     * ignored.
     */
    private int cursor;
    /**
     * Time of the last played action; 0 makes the next paint play one at once.
     */
    private long startTime;
    /**
     * Five battle steps built when fire is pressed; slot 4 holds action 6 unless a finishing blow
     * in slot 3 writes 5 over it.
     */
    private int[] actionQueue = new int[5];
    /**
     * Slot currently played, -1 before the first.
     */
    private int actionPointer;
    /**
     * Message shown under the combatants, null for none.
     */
    private String strHeader = null;

    // --- dialog box state ---
    private String strTitle = "";
    /**
     * Body text still to show; advanceText cuts each shown page off its start.
     */
    private String strText = "";
    /**
     * Option labels; only the first selectionCount entries are used.
     */
    private String[] strSelections = new String[4];
    private int selectionCount = 0;
    private int cursorSelection = 0;
    /**
     * Length of the full text when the box opened, compared with textPosition to detect the last
     * page.
     */
    private int allTextLength;
    /**
     * Characters shown so far, or -1 when the options are listed instead of paging.
     */
    private int textPosition = 0;
    /**
     * Characters on the current page, removed from strText on the next advance.
     */
    private int textLength = 0;
    /**
     * Pixel height reserved for text above the option lines.
     */
    private int textHeight = 0;
    /**
     * Option chosen by the pound key, or -1 when that key does nothing.
     */
    private int cursorDefault = -1;

    /**
     * 16x16 tile sprite for kind 2 cells, set by setOverlayImage.
     */
    private Sprite overlay = null;
    /**
     * One row per event cell: {kind, trigger direction, item/object/tile id, script index}. Kind 0
     * is an item, 1 an object, 2 a tile, and 3 draws nothing and never blocks; paintMap and
     * canPass index this with what Main.map returns for a tile.
     */
    private int[][] mapCells = null;

    // --- operand count per script opcode ---
    private static final int[] operators = {
        1,1,1,1,2,1,1,1,2,1,1,1,1,2,1,2,2,2,2,2,2,2,2,2,2,2,2,1,2,2,1,4,1,1,1,3,0,2,2,2,2,2,2,2,2,2,2,1,1,1,4,4,1,0,0,0,1,1,1,3,2,
    };

    /**
     * Scripts, items and objects load inside one try, so a failure in one leaves the later tables
     * null and the exception is dropped.
     */
    public EventRunner() {
        try {
            loadScripts();
            loadItems();
            loadObjects();
        } catch (Exception e) {
        }
    }

    private void loadItems() throws IOException {
        DataInputStream ds = new DataInputStream(
                new ByteArrayInputStream(Main.loadResource(301)));

        // The entry count is one byte. Each entry holds a string id, a type id, a sprite frame,
        // then a one-byte count of (tag, value, value) rows read by findItemValue.
        int length = ds.read();
        itemNames = new int[length];
        itemInfo = new int[length][2];
        itemValues = new int[length][][];

        for (int i = 0; i < length; i++) {
            itemNames[i] = ds.readUnsignedShort();
            itemInfo[i][0] = ds.read();
            itemInfo[i][1] = ds.read();

            int N = ds.read();
            itemValues[i] = new int[N][3];
            for (int j = 0; j < N; j++) {
                itemValues[i][j][0] = ds.read();
                itemValues[i][j][1] = ds.readShort();
                itemValues[i][j][2] = ds.readShort();
            }
        }
        
        // Resource 8 is the item sprite sheet, cut into 16x16 frames.
        byte[] data = Main.loadResource(8);
        Image img = Image.createImage(data, 0, data.length);
        itemImage = new Sprite(img, 16, 16);
    }

    private void loadObjects() throws IOException {
        // Resource 302 holds a one-byte count, then per object an unsigned name id and eleven
        // stats of mixed widths: five bytes, two signed shorts, an int, two bytes and a short.
        DataInputStream ds = new DataInputStream(
                new ByteArrayInputStream(Main.loadResource(302)));

        int length = ds.read();
        objTitles = new int[length];
        objStats = new int[length][11];
        for (int i = 0; i < length; i++) {
            objTitles[i] = ds.readUnsignedShort();
            objStats[i][0] = ds.read();
            objStats[i][1] = ds.read();
            objStats[i][2] = ds.read();
            objStats[i][3] = ds.read();
            objStats[i][4] = ds.read();
            objStats[i][5] = ds.readShort();
            objStats[i][6] = ds.readShort();
            objStats[i][7] = ds.readInt();
            objStats[i][8] = ds.read();
            // A stored byte of 255 means no drop and is kept as -1, which finishBattle tests for.
            if (objStats[i][8] == 255) {
                objStats[i][8] = -1;
            }
            objStats[i][9] = ds.read();
            objStats[i][10] = ds.readShort();
        }

        byte[] data = Main.loadResource(9);
        Image img = Image.createImage(data, 0, data.length);
        objImage = new Sprite(img, 24, 32);
    }

    private void loadScripts() throws IOException {
        DataInputStream ds = new DataInputStream(
                new ByteArrayInputStream(Main.loadResource(303)));

        // reset values to default
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = 0;
        }
        for (int i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }

        // Resource 303 holds an unsigned-short script count, then per script a one-byte
        // instruction count (so at most 255) and per instruction an opcode byte followed by
        // operators[opcode] unsigned-short operands.
        int count = ds.readUnsignedShort();
        scripts = new int[count][][];

        for (int i = 0; i < scripts.length; ++i) {
            int len = ds.read();
            scripts[i] = new int[len][];

            for (int j = 0; j < scripts[i].length; ++j) {
                int opr = ds.read();
                // operators has entries for opcodes 0..60; a larger opcode throws here, which ends
                // the constructor's loading.
                int n = operators[opr];
                // Instructions are stored as {opcode, operand1..operandN}, which is why
                // readOperand counts operands from 1.
                scripts[i][j] = new int[n + 1];
                scripts[i][j][0] = opr;
                for (int k = 0; k < n; ++k) {
                    scripts[i][j][k + 1] = ds.readUnsignedShort();
                }
            }
        }
    }

    /**
     * Must be called before paintMap meets a kind 2 cell, since that case draws with this sprite.
     */
    public final void setOverlayImage(Image src) {
        overlay = new Sprite(src, 16, 16);
    }

    public final void readCells(DataInputStream ds) {
        try {
            // The layout is a count byte, then per cell a packed byte, an id byte and an
            // unsigned-short script index. Read errors are dropped, and rows not yet read stay at
            // zero.
            int len = ds.read();
            mapCells = new int[len][4];
            for (int i = 0; i < len; ++i) {
                int t = ds.read();
                // The kind is in bits 0-2 and the direction in bits 5-7; for example 0xA1 gives
                // kind 1 and direction 5.
                mapCells[i][0] = t & 7;
                mapCells[i][1] = t >> 5 & 7;
                mapCells[i][2] = ds.read();
                mapCells[i][3] = ds.readUnsignedShort();
            }
        } catch (Exception e) {
        }
    }

    public final void writeCells(DataOutputStream ds) {
        try {
            // Writes the layout readCells reads, so values within those field widths load back
            // unchanged. Bits 3 and 4 are written as zero, and a script index of -1 or 65535 is
            // written as 0xFFFF and reads back as 65535, which pushCall ignores.
            ds.write(mapCells.length);
            for (int i = 0; i < mapCells.length; ++i) {
                ds.write((mapCells[i][0] & 7) | (mapCells[i][1] & 7) << 5);
                ds.write(mapCells[i][2]);
                ds.writeShort(mapCells[i][3]);
            }
        } catch (Exception e) {
        }
    }

    public final void paintMap(Graphics grp, int translateX, int translateY, int x, int y) {
        // The player's tile, used to paint the player in draw order.
        int tx = Main.gameState.getPosX() / 16;
        int ty = Main.gameState.getPosY() / 16;
        int invalidTile = Main.map.objectTypes.length - 1;

        // The visible range is widened by one tile on the left and top and two tiles past the view
        // width on the right and bottom, then clamped to the map; e.g. translateX 40 with a 176 px
        // view gives columns 1 to 14.
        int iStart = translateX / 16 - 1;
        int jStart = translateY / 16 - 1;
        int iEnd = (iStart + Main.gameScreen.viewWidth / 16) + 2;
        int jEnd = (jStart + Main.gameScreen.viewHeight / 16) + 2;
        if (iStart < 0) {
            iStart = 0;
        }
        if (jStart < 0) {
            jStart = 0;
        }
        if (iEnd >= Main.map.getWidth()) {
            iEnd = Main.map.getWidth() - 1;
        }
        if (jEnd >= Main.map.getHeight()) {
            jEnd = Main.map.getHeight() - 1;
        }

        // After this, each sprite is placed at its map pixel minus the scroll offset plus the clip
        // origin.
        translateX -= grp.getClipX();
        translateY -= grp.getClipY();

        // Rows go top to bottom and columns right to left, and the player is drawn when the loop
        // reaches its tile. Anything drawn later, such as a tall object in the row below, overlaps
        // the player, and a player tile outside the range is not drawn.
        for (int j = jStart; j <= jEnd; ++j) {
            for (int i = iEnd; i >= iStart; --i) {
                int actIndex = Main.map.getCellData(i, j);
                if (actIndex != -1) {

                    switch (mapCells[actIndex][0]) {
                        case 0:
                            itemImage.setFrame(itemInfo[mapCells[actIndex][2]][1]);
                            itemImage.setPosition((i << 4) - translateX, (j << 4) - translateY);
                            itemImage.paint(grp);
                            break;

                        case 1:
                            objImage.setFrame(objStats[mapCells[actIndex][2]][0]);
                            objImage.setPosition((i << 4) - translateX - 4, (j << 4) - translateY - 16);
                            objImage.paint(grp);
                            break;

                        case 2:
                            // The last index of Main.map.objectTypes is not drawn, and canPass lets
                            // the player through it.
                            if (mapCells[actIndex][2] == invalidTile) {
                                break;
                            }

                            overlay.setFrame(mapCells[actIndex][2]);
                            overlay.setPosition((i << 4) - translateX, (j << 4) - translateY);
                            overlay.paint(grp);
                            break;

                        case 3:
                            break;
                    }
                }
                if (i == tx && j == ty) {
                    Main.gameState.paint(grp, x, y);
                }
            }
        }
    }

    /**
     * This runs the reaction of cell (i, j) to the player arriving from direction. It returns true
     * (the player may go on) for no cell, a wrong direction, kind 0 and kind 3, and false for
     * kind 1; for kind 2 it decides from flags[0] and the tile's direction masks.
     */
    public final boolean canPass(int i, int j, int direction) {
        int index = Main.map.getCellDataSafe(i, j);
        if (index == -1) {
            return true;
        }
        if (mapCells[index][1] != direction) {
            return true;
        }
        switch (mapCells[index][0]) {
            case 0:
                // A successful pickup turns the cell into kind 3, so it is neither drawn nor
                // picked up again, and then runs the cell's script. When addItem returns false the
                // cell stays, but the player still walks on.
                if (Main.gameState.addItem(mapCells[index][2])) {
                    mapCells[index][0] = 3;
                    pushCall(mapCells[index][3]);
                }
                return true;

            case 1:
                // Objects of style 2 do not fight; stepping into them runs their script instead.
                // In both cases the player does not move.
                if (objStats[mapCells[index][2]][9] == 2) {
                    pushCall(mapCells[index][3]);
                } else {
                    selectObject(index, false);
                }
                return false;

            case 2:
                // The cell script runs first, on a cleared flags[0], and may set it to 1 to keep
                // the player out; a 1 left by an earlier opcode does not count.
                flags[0] = 0;
                pushCall(mapCells[index][3]);
                if (flags[0] == 1) {
                    return false;
                }
                if (Main.map.objectTypes.length == mapCells[index][2] + 1) {
                    return true;
                }
                int props = Main.map.objectTypes[mapCells[index][2]];
                // The row is getDir() - 1. The column is 0 if the script turned this cell into
                // kind 3 and 1 otherwise, and any bit shared with the tile's props opens the way.
                if ((props & Player.edgeMasks[Main.gameState.getDir() - 1][mapCells[index][0] == 3 ? 0 : 1]) != 0) {
                    return true;
                }
                return false;
            case 3:
                break;
        }
        return true;
    }

    /**
     * This looks up the row of itemId whose first value equals tag. Column 1 or 2 returns
     * that column, column 0 returns tag itself, and any column above 2 returns a random value
     * between columns 1 and 2. An itemId of -1 or no matching row gives defaultVal.
     */
    public final int findItemValue(int itemId, int tag, int column, int defaultVal) {
        if (itemId == -1) {
            return defaultVal;
        }
        // Rows are scanned in order and the first matching tag wins; e.g. for a row (3, 10, 20),
        // column 1 gives 10, column 2 gives 20 and column 3 gives randomRange(10, 20).
        for (int i = 0; i < itemValues[itemId].length; ++i) {
            if (itemValues[itemId][i][0] == tag) {
                if (column > 2) {
                    return Main.randomRange(itemValues[itemId][i][1], itemValues[itemId][i][2]);
                } else {
                    return itemValues[itemId][i][column];
                }
            }
        }
        return defaultVal;
    }

    public final int getItemType(int index) {
        // A negative index yields type 0 instead of reading the table.
        if (index < 0) {
            return 0;
        }
        return itemInfo[index][0];
    }

    public final void paintItem(Graphics grp, int x, int y, int index) {
        if (index < 0) {
            return;
        }
        itemImage.setPosition(x, y);
        itemImage.setFrame(itemInfo[index][1]);
        itemImage.paint(grp);
    }

    private void paintActor(Graphics grp, int x, int y, int index) {
        objImage.setPosition(x, y);
        objImage.setFrame(objStats[index][0]);
        objImage.paint(grp);
    }

    private void selectObject(int index, boolean byType) {
        if (byType) {
            // Opcode 30 passes an object type; canPass passes a cell index, and the type is read
            // from that cell.
            scriptStartCell = -1;
            curObjectId = index;
        } else {
            scriptStartCell = index;
            curObjectId = mapCells[index][2];
        }
        // Enemy hit points start full at every battle and are not kept in the cell.
        objHpRemain = objStats[curObjectId][10];
        cursor = 0;
        // Mode 0 is the battle screen, drawn by render and driven by handleInput.
        Main.gameScreen.setScreen(this, 0);
    }

    public final String getItemName(int index) {
        return Main.getString(itemNames[index]);
    }

    private void popCall() {
        // Restores the caller's frame. runScript does this when a script runs off its end, and
        // opcodes 5, 53 and 54 do it before returning false.
        --callStackPointer;
        scriptIndex = callStack[callStackPointer][0];
        scriptPointer = callStack[callStackPointer][1];
    }

    public final void pushCall(int index) {
        // 65535 and -1 both mean no script, so cells and objects without one do nothing.
        if (index == 65535 || index == -1) {
            return;
        }
        // The current frame is saved, even scriptIndex -1 at the top level, so popCall returns to
        // it.
        callStack[callStackPointer][0] = scriptIndex;
        callStack[callStackPointer][1] = scriptPointer;
        ++callStackPointer;
        scriptIndex = index;
        scriptPointer = 0;
        // The new script runs at once, inside this call; pushCall returns when the script ends or
        // an opcode returns false.
        runScript();
    }

    public final void runScript() {
        // Runs instructions until the script ends, which pops back to the caller, or until
        // executeOp returns false. Opcodes 30 and 36 return false without popping, which leaves
        // the frame with scriptPointer on the following instruction.
        while (scriptPointer < scripts[scriptIndex].length) {
            if (!executeOp()) {
                return;
            }
        }
        popCall();
    }

    // operands with the high bit set refer to a flag register
    private int readOperand(int i) {
        // executeOp has already advanced scriptPointer, so the current instruction is at
        // scriptPointer - 1. Every operand must therefore be read before jumpToLabel or pushCall
        // changes the frame.
        int j = scripts[scriptIndex][scriptPointer - 1][i];
        // Example: 0x0005 is the literal 5, while 0x8002 reads flags[2].
        if ((j & 0x8000) == 0) {
            return j;
        }
        return flags[j & 0x7fff];
    }

    private boolean executeOp() {
        // actIndex keeps this instruction's index for the opcodes that take a register number
        // straight from the instruction instead of through readOperand.
        int actIndex = scriptPointer++;
        // Opcodes without a case here, 48 (label) and 55, do nothing, and execution goes on.
        switch (scripts[scriptIndex][actIndex][0]) {
            case 0:
                // Opcodes 0, 1 and 3 pass the negated operand to the same methods that opcodes 5,
                // 6 and 7 call with it unchanged.
                Main.gameState.hurt(-readOperand(1));
                return true;

            case 1:
                Main.gameState.spendMp(-readOperand(1));
                return true;

            case 2:
                Main.gameState.gainExp(readOperand(1));
                return true;

            case 3:
                Main.gameState.spendGold(-readOperand(1));
                return true;

            case 4:
                Main.gameState.baseStats[readOperand(1)] += readOperand(2);
                return true;

            case 5:
                // A true result from hurt leads to the same died page finishBattle uses when
                // hp is 0. The frame is popped here, and returning false keeps runScript from
                // popping it again.
                if (Main.gameState.hurt(readOperand(1))) {
                    Main.gameScreen.setScreen(Main.menu, MenuScreen.DIB_DIED);
                    popCall();
                    return false;
                }
                return true;

            case 6:
                Main.gameState.spendMp(readOperand(1));
                return true;

            case 7:
                // flags[0] is the shared result register. Opcodes 7, 27 and 28 write it,
                // closeTextBox stores the chosen option there, and canPass reads it after a cell
                // script.
                flags[0] = Main.gameState.spendGold(readOperand(1)) ? 1 : 0;
                return true;

            case 8: {
                int index = readOperand(1);
                Main.gameState.baseStats[index] -= readOperand(2);
                // Stats never drop below 1 through this opcode; e.g. 3 minus 5 gives 1.
                if (Main.gameState.baseStats[index] < 1) {
                    Main.gameState.baseStats[index] = 1;
                }
                return true;
            }

            case 9:
                // Opcodes 9 to 12 copy mp, hp, exp and gold into the register named by operand 1.
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = Main.gameState.mp;
                return true;

            case 10:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = Main.gameState.hp;
                return true;

            case 11:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = Main.gameState.exp;
                return true;

            case 12:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = Main.gameState.gold;
                return true;

            case 13:
                // Opcodes 13, 17, 19 to 22 and 29 compute a value from operand 1 and store it in
                // the register named by operand 2.
                flags[scripts[scriptIndex][actIndex][2] & 0x7fff] = Main.gameState.baseStats[readOperand(1)];
                return true;

            case 14:
                Main.gameState.gold = readOperand(1);
                return true;

            case 15:
                // Counter index from operand 1, amount from operand 2.
                counters[readOperand(1)] += readOperand(2);
                return true;

            case 16:
                counters[readOperand(1)] -= readOperand(2);
                return true;

            case 17:
                flags[scripts[scriptIndex][actIndex][2] & 0x7fff] = counters[readOperand(1)];
                return true;

            case 18:
                counters[readOperand(1)] = readOperand(2);
                return true;

            case 19:
                // Opcodes 19 to 22 read cell fields 1, 3, 0 and 2, and opcodes 23 to 26 write
                // them, with operand 1 as the cell index.
                flags[scripts[scriptIndex][actIndex][2] & 0x7fff] = mapCells[readOperand(1)][1];
                return true;

            case 20:
                flags[scripts[scriptIndex][actIndex][2] & 0x7fff] = mapCells[readOperand(1)][3];
                return true;

            case 21:
                flags[scripts[scriptIndex][actIndex][2] & 0x7fff] = mapCells[readOperand(1)][0];
                return true;

            case 22:
                flags[scripts[scriptIndex][actIndex][2] & 0x7fff] = mapCells[readOperand(1)][2];
                return true;

            case 23:
                mapCells[readOperand(1)][1] = readOperand(2);
                return true;

            case 24:
                mapCells[readOperand(1)][3] = readOperand(2);
                return true;

            case 25:
                // Setting kind 3 hides a cell and disables its trigger, and canPass checks it
                // after a tile script.
                mapCells[readOperand(1)][0] = readOperand(2);
                return true;

            case 26:
                mapCells[readOperand(1)][2] = readOperand(2);
                return true;

            case 27:
                flags[0] = Main.gameState.addItem(readOperand(1)) ? 1 : 0;
                return true;

            case 28:
                flags[0] = Main.gameState.countItem(readOperand(1), readOperand(2) != 0, true);
                return true;

            case 29:
                flags[scripts[scriptIndex][actIndex][2] & 0x7fff] = Main.gameState.countItem(readOperand(1), true, false);
                return true;

            case 30: {
                int k = readOperand(1);
                // Objects of style 2 are not fought; either way the script stops here, with its
                // frame left on the stack.
                if (objStats[k][9] != 2) {
                    selectObject(k, true);
                }
                return false;
            }

            case 31: {
                int mapIndex = readOperand(1);
                // Coordinates are given in tiles and stored in pixels, 16 per tile. The direction
                // is stored one higher, so operand 0 becomes direction 1, matching the 1-based
                // getDir used by canPass.
                Main.gameState.setSavedX(readOperand(2) * 16);
                Main.gameState.setSavedY(readOperand(3) * 16);
                Main.gameState.setSavedDir(readOperand(4) + 1);
                // A target on the current map moves the player at once; any other map is handed to
                // the game screen as a pending action.
                if (mapIndex == Main.map.mapId) {
                    Main.gameState.restorePosition();
                } else {
                    Main.gameScreen.setPendingAction(mapIndex);
                }
                return true;
            }

            case 32:
                // Opcodes 32 to 35 only fill the dialog fields; nothing is shown until opcode 36.
                strTitle = Main.getString(readOperand(1));
                return true;

            case 33:
                strTitle = Main.getString(objTitles[readOperand(1)]);
                return true;

            case 34:
                strText = Main.getString(readOperand(1));
                return true;

            case 35: {
                // Option slots 0..3 may be filled in any order; selectionCount becomes one past
                // the highest slot set, and a nonzero operand 3 makes this slot the pound-key
                // default.
                int q = readOperand(1);
                if (selectionCount <= q) {
                    selectionCount = q + 1;
                }
                strSelections[q] = Main.getString(readOperand(2));
                if (readOperand(3) != 0) {
                    cursorDefault = q;
                }
                return true;
            }

            case 36:
                // Stops the script with its frame still on the stack while the box is shown;
                // closeTextBox leaves the chosen option in flags[0].
                openTextBox();
                return false;

            case 37:
                // Opcodes 37 to 46 work on the register named by raw operand 1, with operand 2 (a
                // literal or a register) as the right-hand value; opcode 47 inverts all its bits.
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = readOperand(2);
                return true;

            case 38:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] += readOperand(2);
                return true;

            case 39:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] -= readOperand(2);
                return true;

            case 40:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] *= readOperand(2);
                return true;

            case 41:
                // Operand 2 must not be zero, since Java integer division and remainder by zero
                // throw ArithmeticException.
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] /= readOperand(2);
                return true;

            case 42:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] %= readOperand(2);
                return true;

            case 43:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] &= readOperand(2);
                return true;

            case 44:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] |= readOperand(2);
                return true;

            case 45:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] <<= readOperand(2);
                return true;

            case 46:
                // >>= is an arithmetic shift, so negative values keep their sign.
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] >>= readOperand(2);
                return true;

            case 47:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = ~flags[scripts[scriptIndex][actIndex][1] & 0x7fff];
                return true;

            case 49:
                jumpToLabel(readOperand(1));
                return true;

            case 50:
            case 51: {
                // Operands are the left value, a comparison code 0..5 (==, !=, >, <, >=, <=), the
                // right value and a label. Example: left 3, code 2, right 2 jumps for opcode 50
                // since 3 > 2, while 51 negates the result and falls through.
                int left = readOperand(1);
                int right = readOperand(3);
                int compare;
                switch (readOperand(2)) {
                    case 0:
                        compare = (left == right) ? 1 : 0;
                        break;

                    case 1:
                        compare = (left != right) ? 1 : 0;
                        break;

                    case 2:
                        compare = (left > right) ? 1 : 0;
                        break;

                    case 3:
                        compare = (left < right) ? 1 : 0;
                        break;

                    case 4:
                        compare = (left >= right) ? 1 : 0;
                        break;

                    case 5:
                        compare = (left <= right) ? 1 : 0;
                        break;

                    default:
                        // Unknown codes count as false, so opcode 51 jumps on them.
                        compare = 0;
                        break;
                }
                if (scripts[scriptIndex][actIndex][0] == 51) {
                    compare = (compare == 0) ? 1 : 0;
                }
                if (compare != 0) {
                    jumpToLabel(readOperand(4));
                }
                return true;
            }

            case 52:
                // The called script runs within this step; when it ends, popCall restores this
                // frame and execution goes on here.
                pushCall(readOperand(1));
                return true;

            case 53:
                // Returns to the caller's frame early, and the caller's loop then continues after
                // its opcode 52.
                popCall();
                return false;

            case 54:
                popCall();
                Main.gameScreen.setPendingAction(-2);
                return false;

            case 56:
                // Shifting by 4 turns pixels into tiles, the same 16 px per tile that opcode 31
                // uses.
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = Main.gameState.getPosX() >> 4;
                return true;

            case 57:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = Main.gameState.getPosY() >> 4;
                return true;

            case 58:
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = Main.gameState.getDir();
                return true;

            case 59:
                // Stores a random value between operands 2 and 3 in the register named by operand
                // 1.
                flags[scripts[scriptIndex][actIndex][1] & 0x7fff] = Main.randomRange(readOperand(2), readOperand(3));
                return true;

            case 60: {
                StringBuffer sb = new StringBuffer();
                int index = readOperand(1);
                // Appends " (", the number in operand 2 and string 36 to option slot operand 1,
                // which opcode 35 must have filled first.
                strSelections[index] = sb.append(strSelections[index]).append(new StringBuffer(" (").append(readOperand(2)).append(Main.getString(36))).toString();
                return true;
            }
        }
        return true;
    }

    // opcode 48 marks a jump label
    private void jumpToLabel(int index) {
        // Searches the whole current script from the top, so the first label with that number
        // wins. It lands on the label itself, a no-op, and if none matches, scriptPointer stays
        // and execution continues after the jump.
        for (int i = 0; i < scripts[scriptIndex].length; ++i) {
            if (scripts[scriptIndex][i][0] == 48 && scripts[scriptIndex][i][1] == index) {
                scriptPointer = i;
                return;
            }
        }
    }

    public final void onEnter(GameView grp, int mode) {
        // Only mode 1 is handled; it clears startTime and switches this listener to battle mode 0.
        switch (mode) {
            case 1:
                startTime = 0;
                grp.setScreen(this, 0);
                break;
        }
    }

    public final void render(GameView grp, Graphics g, int i) {
        grp.drawFrame(g);
        switch (i) {
            case 0: { // paint battle data
                int w = Main.gameScreen.width;
                int h = Main.gameScreen.height;
                SpriteFont font = grp.font;

                Player ch = Main.gameState;
                String str = Main.getString(objTitles[curObjectId]);

                font.selectSprite("f_hi");
                // Positions scale with the screen: the player block starts at 16% of the height
                // and the enemy block at 42%, so a 160 px screen puts them at y 25 and 67.
                font.drawText(g, 36, h * 16 / 100, Main.getString(9));
                font.drawText(g, w - 36 - font.measureText(str), h * 42 / 100 + 4, str);

                font.selectSprite("f_norm");
                ch.paintIdle(g, 10, h * 16 / 100);

                StringBuffer sb = new StringBuffer(Main.getString(1));
                sb.append(ch.hp);
                sb.append("/");
                sb.append(ch.maxHp);
                sb.append(" ");
                sb.append(Main.getString(2));
                sb.append(ch.mp);
                sb.append("/");
                sb.append(ch.maxMp);
                font.drawText(g, 36, h * 16 / 100 + 8, sb.toString());

                // Bars for hp (red) and mp (blue), each 8 px tall; the enemy's green bar uses
                // column 10 as its maximum.
                GameView.drawProgressBar(g, 36, h * 16 / 100 + 16, w - 46, 8, ch.hp, ch.maxHp, 0xff0000);
                GameView.drawProgressBar(g, 36, h * 16 / 100 + 24, w - 46, 8, ch.mp, ch.maxMp, 0xff);

                paintActor(g, w - 34, h * 42 / 100, curObjectId);

                sb = new StringBuffer(Main.getString(1));
                sb.append(objHpRemain);
                sb.append("/");
                sb.append(objStats[curObjectId][10]);

                font.drawText(g, w - 36 - font.measureText(sb.toString()), h * 42 / 100 + 12, sb.toString());
                GameView.drawProgressBar(g, 10, h * 42 / 100 + 20, w - 46, 8, objHpRemain, objStats[curObjectId][10], 0xff00);

                grp.drawCentered(g, Main.getString(71), -11, MenuScreen.TEXT_HIGHLIGHT);
                // A non-negative cursor means the menu waits for input. The MP entry is hidden
                // when mp is 0, matching handleInput skipping it.
                if (cursor >= 0) {
                    grp.drawCentered(g, Main.getString(67), 67, cursor == 0 ? MenuScreen.TEXT_SELECTED : -2);
                    if (Main.gameState.mp != 0) {
                        grp.drawCentered(g, Main.getString(68), 74, cursor == 1 ? MenuScreen.TEXT_SELECTED : -2);
                    }
                    grp.drawCentered(g, Main.getString(69), 81, cursor == 2 ? MenuScreen.TEXT_SELECTED : -2);
                    grp.drawCentered(g, Main.getString(70), 88, cursor == 3 ? MenuScreen.TEXT_SELECTED : -2);
                    break;
                }
                // play the queued battle actions, one per second
                if (System.currentTimeMillis() > startTime + 1000) {
                    // Past slot 4 nothing more is played. Slot 4 normally holds action 6, which
                    // brings the menu back before this point is reached again.
                    ++actionPointer;
                    if (actionPointer < 5) {
                        runBattleAction(actionQueue[actionPointer]);
                        startTime = System.currentTimeMillis();
                    }
                }
                if (strHeader == null) {
                    break;
                }
                grp.drawCentered(g, strHeader, 70, -2);
                break;
            }

            case 2: { // paint dialog
                SpriteFont font = grp.font;
                grp.drawCentered(g, strTitle, -10, MenuScreen.TEXT_HIGHLIGHT);
                // textHeight bounds the wrapped text so that it stays above the option lines drawn
                // below it.
                font.drawWrapped(g, 12, 20, grp.width - 24, textHeight, strText);
                if (textPosition != -1) {
                    // While paging, one line is shown: the single option on the last page and
                    // string 82 before that. With several options, textPosition is -1 and all
                    // options are listed with the selected one highlighted.
                    grp.drawCentered(g, (textPosition == allTextLength) ? strSelections[0] : Main.getString(82),
                            -textHeight - 28, MenuScreen.TEXT_SELECTED);
                } else {
                    for (int j = 0; j < selectionCount; ++j) {
                        grp.drawCentered(g, strSelections[j], -(textHeight + 28 + j * 8), cursorSelection == j ? MenuScreen.TEXT_SELECTED : -2);
                    }
                }
                break;
            }
        }
    }

    public final void handleInput(GameView view, int key, int mode) {
        // Mode 0 is the battle menu, and its keys are ignored while actions play.
        if (mode == 0) {
            if (cursor < 0) {
                return;
            }
            switch (key) {
                case GameView.K_UP:
                case GameView.K_DOWN: {
                    // This gives -1 for K_UP, and +1 for K_DOWN when K_DOWN is one above K_UP.
                    // Moving past either end wraps, with -1 becoming 3 and 4 becoming 0.
                    int step = (key - GameView.K_UP) * 2 - 1;
                    cursor += step;
                    // skip the MP entry when there is no MP
                    if (cursor == 1 && Main.gameState.mp == 0) {
                        cursor += step;
                    }
                    if (cursor < 0) {
                        cursor = 3;
                    }
                    if (cursor > 3) {
                        cursor = 0;
                        return;
                    }
                    break;
                }

                case GameView.K_FIRE: {
                    // The hidden MP entry cannot be chosen.
                    if (cursor == 1 && Main.gameState.mp == 0) {
                        return;
                    }
                    // If rollFirstMove succeeds, the player's action is queued first; each action
                    // follows its header (7 + cursor for the player, 11 for the enemy). Example:
                    // cursor 0 with a won roll gives 7, 0, 11, 4, 6.
                    if (rollFirstMove()) {
                        actionQueue[0] = 7 + cursor;
                        actionQueue[1] = cursor;
                        actionQueue[2] = 11;
                        actionQueue[3] = 4;
                    } else {
                        actionQueue[0] = 11;
                        actionQueue[1] = 4;
                        actionQueue[2] = 7 + cursor;
                        actionQueue[3] = cursor;
                    }
                    actionQueue[4] = 6;

                    // startTime 0 plays the first action on the next paint. cursor -1 hides the
                    // menu and blocks menu keys until action 6, and actionPointer -1 makes the
                    // first step reach slot 0.
                    startTime = 0;
                    cursor = -1;
                    actionPointer = -1;
                    break;
                }
            }
            return;
        }
        // Mode 2 is the dialog. Up and down cycle the options with wraparound, fire advances,
        // pound selects the default option and advances, and any other key does nothing.
        if (mode == 2) {
            if (key != GameView.K_FIRE) {
                if (key == GameView.K_DOWN || key == GameView.K_UP) {
                    cursorSelection += (key - GameView.K_UP) * 2 - 1;
                    if (cursorSelection < 0) {
                        cursorSelection = selectionCount - 1;
                    }
                    if (cursorSelection >= selectionCount) {
                        cursorSelection = 0;
                    }
                    return;
                }
                if (key != GameView.K_POUND || cursorDefault == -1) {
                    return;
                }
                cursorSelection = cursorDefault;
            }
            advanceText();
        }
    }

    private void runBattleAction(int action) {
        boolean isEnd;
        // Actions 0, 1 and 4 are attacks, and a true result from them means the battle is over;
        // the other actions show a header, switch mode, end the battle or give back the menu.
        switch (action) {
            case 0: // physical attack
                isEnd = playerAttack(true);
                break;

            case 1: // psy attack
                isEnd = playerAttack(false);
                break;

            case 2:
                Main.gameState.cycleMode(false, true);
                return;

            case 3:
                // Action 3 comes from menu entry 3 and calls finishBattle directly; with the enemy
                // still above 0 hp, no reward is given.
                finishBattle();
                return;

            case 4:
                isEnd = enemyAttack();
                break;

            case 5:
                finishBattle();
                return;

            case 6: // give the menu back to the player
                strHeader = null;
                cursor = 0;
                return;

            case 7:
                strHeader = Main.getString(72);
                return;

            case 8:
                strHeader = Main.getString(73);
                return;

            case 9:
                strHeader = Main.getString(74);
                return;

            case 10:
                strHeader = Main.getString(75);
                return;

            case 11:
                strHeader = Main.getString(76);
                return;

            default:
                return;
        }
        // Attacks sit in slots 1 and 3, so the finishing action goes into slot 2 or 4 and never
        // past the queue.
        if (isEnd) {
            actionQueue[actionPointer + 1] = 5; // finish the battle next
        }
        return;
    }

    private static int calcHitChance(int x, int y, int r) {
        // The percent chance is 50 + r + 5 per point of x over y, kept within 5..95; e.g. x 8, y
        // 12, r 0 gives 30, and x 20, y 5 gives 125, cut to 95.
        int i = 50 + r + 5 * (x - y);
        if (i > 95) {
            i = 95;
        }
        if (i < 5) {
            i = 5;
        }
        return i;
    }

    private boolean rollFirstMove() {
        // The player acts first when a 1..100 roll is at most that chance; e.g. attack 10 against
        // a column 4 value of 6 gives 70%.
        return Main.randomRange(1, 100) <= calcHitChance(Main.gameState.attack, objStats[curObjectId][4], 0);
    }

    private void finishBattle() {
        Player ch = Main.gameState;
        ch.dirty = true;
        strHeader = null;
        // On victory, meaning the player is alive and the enemy at 0 hp, a battle that began from
        // a cell replaces that cell. With no drop it becomes kind 3; otherwise it becomes an item
        // cell holding the drop, with no script and direction 0.
        if (ch.hp > 0 && objHpRemain == 0) {
            if (scriptStartCell != -1) {
                if (objStats[curObjectId][8] == -1) {
                    mapCells[scriptStartCell][0] = 3; // remove the object
                } else { // leave the dropped item in its place
                    mapCells[scriptStartCell][0] = 0;
                    mapCells[scriptStartCell][2] = objStats[curObjectId][8];
                    mapCells[scriptStartCell][3] = 65535;
                    mapCells[scriptStartCell][1] = 0;
                }
            }
        }
        // User died
        if (ch.hp == 0) {
            Main.gameScreen.setScreen(Main.menu, MenuScreen.DIB_DIED);
        } else {
            // Any other outcome, including leaving through action 3, returns to the map screen.
            Main.gameScreen.setScreen(Main.gameScreen, 0);
        }
        if (ch.hp > 0 && objHpRemain == 0) {
            // Experience is granted only on victory, after the screen change.
            ch.gainExp(objStats[curObjectId][7]);
        }
    }

    private boolean enemyAttack() {
        Player ch = Main.gameState;
        // Style 0 rolls to hit with column 1 against the player's luck. Other styles always hit
        // but subtract agility from the damage and miss when it falls under 1; e.g. a range of
        // 4..9 against agility 5 misses on a roll of 4 and deals 4 on a roll of 9.
        if (objStats[curObjectId][9] == 0) {
            int r = EventRunner.calcHitChance(objStats[curObjectId][1], ch.luck, 0);
            int t = Main.randomRange(1, 100);
            strHeader = "";
            // A roll above the chance is a miss, shown with string 80. The result of hurt is
            // returned, and true makes runBattleAction queue the finish.
            if (r < t) {
                strHeader += Main.getString(80);
                return false;
            }
            int g = Main.randomRange(objStats[curObjectId][5], objStats[curObjectId][6]);
            strHeader += new StringBuffer(Main.getString(81)).append(g).append(Main.getString(1)).toString();
            return ch.hurt(g);
        } else {
            int g = Main.randomRange(objStats[curObjectId][5], objStats[curObjectId][6]) - ch.agility;
            if (g < 1) {
                strHeader = Main.getString(80);
                return false;
            }
            strHeader = new StringBuffer(Main.getString(81)).append(g).append(Main.getString(1)).toString();
            return ch.hurt(g);
        }
    }

    private boolean playerAttack(boolean physical) {
        Player ch = Main.gameState;
        if (physical) {
            // The physical hit roll uses curStats[0] against column 2, with defense added as the
            // bonus r. Damage is a roll of derived[4..5] less column 3, floored at 0, plus an
            // unreduced roll of derived[0..1].
            int r = EventRunner.calcHitChance(ch.curStats[0], objStats[curObjectId][2], ch.defense);
            int t = Main.randomRange(1, 100);
            strHeader = "";
            if (r < t) {
                strHeader += Main.getString(80);
                return false;
            }
            int def = Main.randomRange(ch.derived[4], ch.derived[5]) - objStats[curObjectId][3];
            if (def < 0) {
                def = 0;
            }
            def += Main.randomRange(ch.derived[0], ch.derived[1]);
            objHpRemain -= def;
            strHeader += new StringBuffer(Main.getString(81)).append(def).append(Main.getString(1)).toString();
            // Enemy hp is clamped at 0, and reaching 0 returns true to end the battle.
            if (objHpRemain < 0) {
                objHpRemain = 0;
            }
            if (objHpRemain == 0) {
                return true; // end
            }
            return false;
        }
        // For the psy attack, a roll of derived[2..3] less column 3 must reach 1. It is capped at
        // twice mp and costs half of it in mp, rounded up, and then a roll of derived[4..5] is
        // added. E.g. roll 9, column 3 of 2 and mp 3: 7 is capped to 6, 3 mp are spent, then the
        // second roll is added.
        int dmg = Main.randomRange(ch.derived[2], ch.derived[3]) - objStats[curObjectId][3];
        if (dmg < 1) {
            strHeader = Main.getString(80);
            return false;
        }
        if (dmg > ch.mp * 2) {
            dmg = ch.mp * 2;
        }
        ch.spendMp((dmg + 1) / 2);
        dmg += Main.randomRange(ch.derived[4], ch.derived[5]);
        objHpRemain -= dmg;
        strHeader = new StringBuffer(Main.getString(81)).append(dmg).append(Main.getString(1)).toString();
        if (objHpRemain < 0) {
            objHpRemain = 0;
        }
        if (objHpRemain == 0) {
            return true;
        }
        return false;
    }

    private void advanceText() {
        // On the last page, or when the options are listed, the next advance closes the box.
        if (textPosition == -1 || textPosition == allTextLength) {
            closeTextBox();
            return;
        }
        // When the script gave no options, one is supplied (string 83) and made the pound default.
        if (selectionCount == 0) {
            selectionCount = 1;
            strSelections[0] = Main.getString(83);
            cursorDefault = 0;
        }
        // Drops the page just shown; on the first call textLength is 0, so nothing is removed.
        strText = strText.substring(textLength);
        // 8 px per option line and 38 px of frame are kept from the text; e.g. a 160 px screen
        // with one option leaves 114 px.
        textHeight = Main.gameScreen.height - 38 - selectionCount * 8;
        if (selectionCount == 1) {
            // drawWrapped is called with a null Graphics and only its return is used, taken as the
            // number of characters that fit; it is clamped to what is left.
            textLength = Main.gameScreen.font.drawWrapped(null, 12, 20, Main.gameScreen.width - 24, textHeight, strText);
            if (textLength > strText.length()) {
                textLength = strText.length();
            }
            // textPosition reaches allTextLength on the last page, which switches render to the
            // option label and makes the next advance close the box.
            textPosition += textLength;
        } else {
            // With several options there is no paging: the remaining text is shown once, alongside
            // the options.
            textPosition = -1;
        }
    }

    private void openTextBox() {
        // Switches to dialog mode, resets the paging state, records the full text length and lays
        // out the first page.
        Main.gameScreen.setScreen(this, 2);
        cursorSelection = 0;
        textPosition = 0;
        textLength = 0;
        allTextLength = strText.length();
        advanceText();
    }

    private void closeTextBox() {
        // The chosen option index goes to flags[0], e.g. 1 for the second option, where script
        // comparisons can test it.
        flags[0] = cursorSelection;
        Main.gameScreen.setScreen(Main.gameScreen, 0);

        // reset text data
        strText = "";
        // The option count, cursor and default are cleared for the next dialog, but strTitle and
        // the old option strings stay until a script overwrites them.
        selectionCount = 0;
        cursorSelection = 0;
        cursorDefault = -1;
    }

}
