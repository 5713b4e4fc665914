import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Player implements ScreenListener
{

    // Stats: base values, values being allocated during a level-up, and effective values (base plus equipment).
    public int[] baseStats = { 1, 1, 1 };
    public int[] maxStats = new int[3];
    public int[] curStats = new int[3];

    // Derived value ranges, stored as min/max pairs.
    public int[] derived = new int[6];

    // Equipped items, six slots.
    public int[] equipped = new int[6];

    // Backpack: 4x6 grid.
    public int[] inventory = new int[24];

    // Attributes derived from stats and equipment; current and maximum HP/MP.
    public int attack, defense, agility, luck;
    public int hp, mp;
    public int maxHp, maxMp = 0;

    // Level / experience / currency.
    private int level = 0;
    public int exp = 0;
    public int gold = 0;

    // Set by cycleMode(); changes where closing the menu leads.
    private boolean fromBattle;
    public int actions;

    // Map movement sprite.
    private Sprite sprite = null;

    // Current world position (pixels) and facing direction (1=up,2=right,3=down,4=left; negative while moving).
    private int posX;
    private int posY;
    private int dir;
    private int speedMul = 4;

    // Position applied by restorePosition().
    private int savedX = 0;
    private int savedY = 0;
    private int savedDir = 3;

    // Menu mode: 0 stats, 1 inventory, 2 equipment.
    private int menuState = 0;

    // Dirty flag for sprite.
    public boolean dirty = false;

    // Equipment view portrait.
    private Image portraitImage = null;

    // Cursor state: [0]=inventory idx, [1]=equip slot idx, [2]=inv sub-mode (-1 = list, 0..2 = option),
    // [3]=equip sub-mode, [4]=item info id, [5]=panel to return to from the info view.
    private int[] cursor = { 0, 0, -1, -1, 0, 0 };

    // Experience cap table for levels 1..20.
    public static final int[] expTable =
    { 100, 200, 400, 800, 1600, 3200, 6400, 12500,
       25000, 50000, 75000, 100000, 125000, 150000,
       200000, 250000, 300000, 350000, 400000, 99999999 };

    // Item kind -> equip slot mapping. -2 = not equippable, -1 = no slot, 0..5 = slot.
    public static final int[] itemTypeMap =
    { -2, -2, 0, 0, 1, 2, 3, -1, 4, 5 };

    // Screen positions for equipment slots on the portrait.
    public static final int[][] slotPositions = { { 1, 1 }, { 39, 1 }, { 10, 21 }, { 48, 21 }, { 18, 41 }, { 56, 41 } };

    // Map direction -> delta-x, delta-y.
    private static final int[] dxTable = { 0, 1, 0, -1 };
    private static final int[] dyTable = { -1, 0, 1, 0 };

    // Sprite frame sequences indexed by dir + 4: walking cycles for negative (moving) directions,
    // single idle frames for positive ones.
    private static final int[][] animFrames =
    {
        { 10, 10, 11, 11, 10, 10, 9, 9 },
        { 7, 7, 8, 8, 7, 7, 6, 6 },
        { 4, 4, 5, 5, 4, 4, 3, 3 },
        { 1, 1, 2, 2, 1, 1, 0, 0 },
        { -1 }, { 1 }, { 4 }, { 7 }, { 10 }
    };
    
    // Tile edge masks (current tile bit, next tile bit) per facing direction; used by turn().
    public static final int[][] edgeMasks =
    { { 1, 4 }, { 2, 8 }, { 4, 1 }, { 8, 2 } };

    // Cursor steps per arrow key for the inventory grid and the equipment slots.
    private static final int[][] moveBounds =
    { { -6, 6, -1, 1 }, { -2, 2, -1, 1 } };

    // Menu title locale keys.
    private static final int[] menuTitles = { 25, 26, 27, 63 };

    // New character, starts at level 1 (with a level-up pass).
    public Player()
    {
        // Empty backpack + unequipped sentinel.
        for (int i = 0; i < inventory.length; i++) inventory[i] = -1;
        for (int i = 0; i < 6; i++) equipped[i] = -1;
        loadSprites();
        levelUp();
    }

    // Resumes from saved state.
    public Player(DataInputStream stream) throws IOException
    {
        // A read failure reaches the caller, so no half-read player is kept.
        readState(stream);
    }

    // Rebuilds derived attributes / max HP/MP from base stats (+equipment when present).
    private void recalcStats()
    {
        maxHp = 0;
        maxMp = 0;
        curStats[0] = baseStats[0];
        curStats[1] = baseStats[1];
        curStats[2] = baseStats[2];
        for (int i = 0; i < derived.length; i++) derived[i] = 0;
        attack = 0;
        defense = 0;
		agility = 0;
        luck = 0;
        // Without Main.events, no equipment bonuses are added.
        if (Main.events != null)
        {
            for (int i = 0; i < 6; i++)
            {
                curStats[0] += Main.events.findItemValue(equipped[i], 0x4, 1, 0);
                curStats[1] += Main.events.findItemValue(equipped[i], 0x5, 1, 0);
                curStats[2] += Main.events.findItemValue(equipped[i], 0x6, 1, 0);
                derived[0] += Main.events.findItemValue(equipped[i], 0x1, 1, 0);
                derived[1] += Main.events.findItemValue(equipped[i], 0x1, 2, 0);
                derived[4] += Main.events.findItemValue(equipped[i], 0x2, 1, 0);
                derived[5] += Main.events.findItemValue(equipped[i], 0x2, 2, 0);
                maxHp += Main.events.findItemValue(equipped[i], 0x7, 1, 0);
                maxMp += Main.events.findItemValue(equipped[i], 0x8, 1, 0);
                attack += Main.events.findItemValue(equipped[i], 0xd, 1, 0);
                defense += Main.events.findItemValue(equipped[i], 0x3, 1, 0);
				agility += Main.events.findItemValue(equipped[i], 0xe, 1, 0);
                luck += Main.events.findItemValue(equipped[i], 0x11, 1, 0);
            }
        }
        // Stats are clamped to at least 1 after equipment bonuses are added and before the
        // stat-based formulas use them.
        for (int i = 0; i < 3; i++) if (curStats[i] < 1) curStats[i] = 1;
        // For example, curStats[0] = 10 adds 2 to the minimum and 3 to the maximum of the first
        // range.
        derived[0] += curStats[0] / 5;
        derived[1] += curStats[0] / 3;
        // The second range is assigned, not added, so equipment tag 0x2 goes to derived[4..5]
        // instead. curStats[1] = 7 gives 3-7; curStats[1] = 1 gives 0-1, which the clamp below
        // raises to 1-1.
        derived[2] = curStats[1] / 2;
        derived[3] = curStats[1];
        attack += 3 + curStats[2] / 2;
        if (attack < 1) attack = 1;
        for (int i = 0; i < 4; i++) if (derived[i] < 1) derived[i] = 1;
        luck += curStats[2];
        // For example, level 2 with curStats[2] = 4 gives maxHp 3 + 4 + 8 = 15 plus equipment.
        // curStats[1] = 4 gives maxMp 3 + 6 + 12 = 21.
        maxHp += 3 + level * 2 + curStats[2] * 2;
        maxMp += 3 + level * 3 + curStats[1] * 3;
        // Current values are only lowered to the new maxima, never raised.
        if (hp > maxHp) hp = maxHp;
        if (mp > maxMp) mp = maxMp;
    }

    // Level-up: recalcs, raises the level, grants allocation points and opens the allocation screen.
    private void levelUp()
    {
        // recalcStats runs before level++, so until finishLevelUp the maxima still use the previous
        // level.
        recalcStats();
        level++;
        actions = 1;
        // Three points for the first level, one for each later level.
        if (level == 1) actions = 3;
        // Allocation starts from the effective values, which are also the floor that adjustStat
        // enforces.
        maxStats[0] = curStats[0];
        maxStats[1] = curStats[1];
        maxStats[2] = curStats[2];
        Main.gameScreen.setScreen(Main.menu, (level == 1) ? MenuScreen.DIB_STATS : MenuScreen.DIB_LEVEL_UP);
    }

    // Settles a level-up: folds allocated stats into base, recalcs, heals.
    public final void finishLevelUp()
    {
        // Allocated points are the difference between the allocated and the effective values. This
        // must run before recalcStats overwrites curStats.
        baseStats[0] += maxStats[0] - curStats[0];
        baseStats[1] += maxStats[1] - curStats[1];
        baseStats[2] += maxStats[2] - curStats[2];
        recalcStats();
        hp = maxHp;
        mp = maxMp;
        // Only the first allocation resets exp and gold and starts the game; later ones return to
        // the map screen.
        if (level == 1)
        {
            exp = 0;
            gold = 0;
            Main.startGame();
        }
        else Main.gameScreen.setScreen(Main.gameScreen, 0);
    }

    // Level-up allocation: a positive delta spends points on a stat, a negative one refunds them;
    // a stat never drops below its effective value.
    public final void adjustStat(int index, int delta)
    {
        if (index >= maxStats.length) return;
        // With no points left, only refunds are accepted.
        if (actions == 0 && delta > 0) return;
        maxStats[index] += delta;
        // Lowering below the floor clamps and returns before actions changes, so only points
        // actually above the floor are refunded.
        if (maxStats[index] < curStats[index])
        {
            maxStats[index] = curStats[index];
            return;
        }
        actions -= delta;
    }

    // Handles a direction key: a new direction only turns; pressing the current direction starts a step
    // when the edge flags of both tiles connect and both tile checks pass.
    private void turn(int newDir)
    {
        // The first press only turns; pressing the same direction again is needed to walk.
        if (newDir == dir)
        {
            // Positions are in pixels and tiles are 16 pixels, so >> 4 gives the tile index.
            int tx = posX >> 4;
            int ty = posY >> 4;
            int flagsHere = Main.map.getTileType(tx, ty) & Main.map.getObjectType(tx, ty);
            int aheadX = tx + dxTable[dir - 1];
            int aheadY = ty + dyTable[dir - 1];
            int flagsAhead = Main.map.getTileType(aheadX, aheadY) & Main.map.getObjectType(aheadX, aheadY);
            // Bits 1, 2, 4 and 8 are the up, right, down and left edges. Leaving upward needs bit
            // 1 on this tile and bit 4 (its down edge) on the tile ahead. If either edge is closed
            // there is no step; canPass(...,2) is still called for the tile ahead and its result
            // is ignored.
            if ((flagsHere & edgeMasks[dir-1][0]) == 0 || (flagsAhead & edgeMasks[dir-1][1]) == 0)
            {
                Main.events.canPass(aheadX, aheadY, 2);
                return;
            }
            // The second check runs only when the first returns true, and only then does the
            // negative dir start the step.
            if (Main.events.canPass(tx, ty, 3) && Main.events.canPass(aheadX, aheadY, 1)) { dir = -dir; return; }
            return;
        }
        dir = newDir;
    }

    // Per-frame map tick: advances position, handles turns, animates the sprite, draws it at (x,y).
    public final void paint(Graphics g, int x, int y)
    {
        int prevDir = dir;
        // Speed is 1 pixel per frame when hp is 0, otherwise 2. Both divide 16, so a step that
        // starts on a tile boundary always lands exactly on the next one.
        speedMul = (hp == 0) ? 1 : 2;
        
        if (dir < 0)
        {
            posX += speedMul * dxTable[(-dir) - 1];
            posY += speedMul * dyTable[(-dir) - 1];
            // The step ends when the coordinate along the travel axis lands on a 16-pixel tile
            // boundary. A vertical move (dx 0) checks posY and a horizontal one checks posX. At
            // speed 2 that takes 8 frames, matching the 8-entry walking sequences; at speed 1 it
            // takes 16.
            if ((dxTable[(-dir)-1] == 0 && posY % 16 == 0) || (dyTable[(-dir)-1] == 0 && posX % 16 == 0))
            {
                // Flipping dir back to positive marks the step as finished; canPass(...,0) is
                // then called for the tile just entered.
                dir = -dir;
                Main.events.canPass(posX >> 4, posY >> 4, 0);
            }
        }
        
        // Keys are read only while standing. dir 0 (never positioned) neither moves nor reads
        // keys.
        if (dir > 0)
        {
			int turnDir = -1;
            if (Main.gameScreen.isKeyDown(GameView.K_UP)) turnDir = 1;
            else if (Main.gameScreen.isKeyDown(GameView.K_RIGHT)) turnDir = 2;
            else if (Main.gameScreen.isKeyDown(GameView.K_DOWN)) turnDir = 3;
            else if (Main.gameScreen.isKeyDown(GameView.K_LEFT)) turnDir = 4;
            if (turnDir > 0) turn(turnDir);
        }
        
        if (prevDir != dir || dirty)
        {
            // Indexes -4..-1 pick the walking cycles and 1..4 the idle frames.
            sprite.setFrameSequence(animFrames[dir + 4]);
            dirty = false;
        }
        
        // The 24x32 frame is centred horizontally over a 16-pixel tile ((24-16)/2 = 4), and its
        // bottom is aligned with the tile bottom (32-16 = 16).
        sprite.setPosition(x - 4 + g.getClipX(), y - 16 + g.getClipY());
        sprite.nextFrame();
        sprite.paint(g);
    }

    // Draws the player idle sprite at (x, y).
    public final void paintIdle(Graphics g, int x, int y)
    {
        sprite.setPosition(x, y);
        sprite.setFrameSequence(animFrames[1]);
        sprite.setFrame(0);
        sprite.paint(g);
        // The map's paint() sets its own sequence again.
        dirty = true;
    }

    // Loads equipment portrait + the directional movement sprite.
    private void loadSprites()
    {
        try
        {
            byte[] raw = Main.loadResource(10);
            portraitImage = Image.createImage(raw, 0, raw.length);
            Image sheet = Image.createImage(raw = Main.loadResource(4), 0, raw.length);
            sprite = new Sprite(sheet, 24, 32);
            sprite.setFrameSequence(animFrames[dir]);
            // Forces the next paint() to apply the sequence for the current direction even if dir
            // did not change.
            dirty = true;
        }
        catch (Exception ex) { }
    }

    // Reads the per-character save block; the stored position goes to the saved* fields.
    private void readState(DataInputStream stream) throws IOException
    {
        // Stats and level are stored as single bytes. This order must match writeState field for
        // field.
        baseStats[0] = stream.read();
        baseStats[1] = stream.read();
        baseStats[2] = stream.read();
        level = stream.read();
        exp = stream.readInt();
        hp = stream.readInt();
        mp = stream.readInt();
        savedX = stream.readInt();
        savedY = stream.readInt();
        savedDir = stream.readInt();
        for (int i = 0; i < inventory.length; i++) inventory[i] = stream.readInt();
        for (int i = 0; i < 6; i++) equipped[i] = stream.readInt();
        gold = stream.readInt();
        loadSprites();
        recalcStats();
    }

    public final void writeState(DataOutputStream stream) throws IOException
    {
        // Clamps hp and mp to the current maxima before they are written.
        recalcStats();
        // write() keeps only the low 8 bits, so values above 255 do not survive a save.
        stream.write(baseStats[0]);
        stream.write(baseStats[1]);
        stream.write(baseStats[2]);
        stream.write(level);
        stream.writeInt(exp);
        stream.writeInt(hp);
        stream.writeInt(mp);
        // The live position is written here, but readState loads it into savedX/savedY/savedDir,
        // so restorePosition() is needed after loading.
        stream.writeInt(posX);
        stream.writeInt(posY);
        stream.writeInt(dir);
        for (int i = 0; i < inventory.length; i++) stream.writeInt(inventory[i]);
        for (int i = 0; i < 6; i++) stream.writeInt(equipped[i]);
        stream.writeInt(gold);
    }

    // Cycle the menu tab. 'advance' rotates stats >> inventory >> equipment >> stats; 'fromBattle' jumps to the
    // inventory tab.
    public final void cycleMode(boolean advance, boolean fromBattle)
    {
        if (advance) menuState++;
        if (menuState == 3) menuState = 0;
        this.fromBattle = fromBattle;
        // 'fromBattle' overrides the rotation and always opens the inventory tab.
        if (fromBattle) menuState = 1;
        Main.gameScreen.setScreen(this, menuState);
    }

    // Direct tab select; on the inventory/equipment tab also closes any open option list.
    public final void onEnter(GameView view, int index)
    {
        if (index >= 0 && index <= 2) menuState = index;
        if (index == 1 || index == 2) cursor[index + 1] = -1;
    }

    // Paints the current menu mode.
    public final void render(GameView view, Graphics g, int mode)
    {
        view.drawFrame(g);
        view.drawCentered(g, Main.getString(menuTitles[mode]), -11, MenuScreen.TEXT_HIGHLIGHT);
        switch (mode)
        {
            case 0:
                view.drawCentered(g, Main.getString(9), 15, MenuScreen.TEXT_HIGHLIGHT);
                view.drawRow(g, Main.getString(33), new StringBuffer().append(level).toString(), false, 23);
                view.drawRow(g, Main.getString(32), new StringBuffer().append(exp).append("(").append(expTable[level - 1]).append(")").toString(), false, 30);
                view.drawRow(g, Main.getString(21), new StringBuffer().append(curStats[0]).toString(), curStats[0] != baseStats[0], 38);
                view.drawRow(g, Main.getString(22), new StringBuffer().append(curStats[1]).toString(), curStats[1] != baseStats[1], 45);
                view.drawRow(g, Main.getString(23), new StringBuffer().append(curStats[2]).append("(").append(luck).append(")").toString(), curStats[2] != baseStats[2], 52);
                view.drawRow(g, Main.getString(28), new StringBuffer().append(hp).append("/").append(maxHp).toString(), false, 60);
                view.drawRow(g, Main.getString(29), new StringBuffer().append(mp).append("/").append(maxMp).toString(), false, 67);
                view.drawRow(g, Main.getString(30), new StringBuffer().append(derived[0]).append("-").append(derived[1]).toString(), false, 74);
                view.drawRow(g, Main.getString(31), new StringBuffer().append(derived[2]).append("-").append(derived[3]).toString(), false, 81);
                view.drawRow(g, Main.getString(34), new StringBuffer().append(gold).toString(), false, 89);
                return;
            case 1:
            {
                g.setColor(0xffffff);
                int x0 = view.centerX - 51;
                // Shift binds looser than subtraction, so this is (height - 120) / 2.
                int y0 = 20 + (view.height - 120 >> 1);
                // The grid is six columns by four rows of 17-pixel cells (16 plus a 1-pixel line):
                // 7 vertical lines, 5 horizontal, 102 by 68 pixels. x0 centres the 102-pixel
                // width.
                for (int c = 0; c < 7; c++) g.drawLine(x0 + c * 17, y0, x0 + c * 17, y0 + 68);
                for (int r = 0; r < 5; r++) g.drawLine(x0, y0 + r * 17, x0 + 102, y0 + r * 17);
                g.setColor(0xc000);
                // Cell i sits at column i % 6 and row i / 6.
                g.fillRect(x0 + cursor[0] % 6 * 17 + 1, y0 + 1 + cursor[0] / 6 * 17, 16, 16);
                for (int i = 0; i < inventory.length; i++)
                {
                    // Items that canEquip rejects get a red background, brighter under the cursor.
                    if (inventory[i] != -1 && canEquip(inventory[i]) == -1)
                    {
                        g.setColor(cursor[0] == i ? 0xff0000 : 0xa00000);
                        g.fillRect(x0 + i % 6 * 17 + 1, y0 + 1 + i / 6 * 17, 16, 16);
                    }
                    Main.events.paintItem(g, x0 + i % 6 * 17 + 1, y0 + 1 + i / 6 * 17, inventory[i]);
                }
                if (cursor[2] == -1)
                {
                    int id = inventory[cursor[0]];
                    if (id != -1)
                    {
                        drawItemInfo(view, g, id, y0 + 70, true);
                        return;
                    }
                    return;
                }
                view.drawCentered(g, Main.getString(64), -(y0 + 70), cursor[2] == 0 ? MenuScreen.TEXT_SELECTED : -2);
                view.drawCentered(g, Main.getString(66), -(y0 + 80), cursor[2] == 1 ? MenuScreen.TEXT_SELECTED : -2);
                view.drawCentered(g, Main.getString(10), -(y0 + 90), cursor[2] == 2 ? MenuScreen.TEXT_SELECTED : -2);
                return;
            }
            case 2:
            {
                int x0 = view.centerX - (portraitImage.getWidth() >> 1);
                int y0 = 20 + (view.height - 120 >> 1);
                g.drawImage(portraitImage, x0, y0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xc000);
                g.fillRect(x0 + slotPositions[cursor[1]][0], y0 + slotPositions[cursor[1]][1], 16, 16);
                for (int i = 0; i < equipped.length; i++)
                {
                    Main.events.paintItem(g, x0 + slotPositions[i][0], y0 + slotPositions[i][1], equipped[i]);
                }
                if (cursor[3] == -1)
                {
                    int id = equipped[cursor[1]];
                    if (id != -1)
                    {
                        drawItemInfo(view, g, id, y0 + 62, true);
                        return;
                    }
                    return;
                }
                view.drawCentered(g, Main.getString(65), -(y0 + 64), cursor[3] == 0 ? MenuScreen.TEXT_SELECTED : -2);
                view.drawCentered(g, Main.getString(66), -(y0 + 74), cursor[3] == 1 ? MenuScreen.TEXT_SELECTED : -2);
                view.drawCentered(g, Main.getString(10), -(y0 + 84), cursor[3] == 2 ? MenuScreen.TEXT_SELECTED : -2);
                return;
            }
            case 3:
                drawItemInfo(view, g, cursor[4], 20, false);
                return;
        }
    }

    // Handles a key press while a menu/dialog is up; 'panel' selects which submenu is dispatching the input.
    // Panels: 0/1/2 are the tabbed views (0=stats, 1=inventory, 2=equipment), 3 = item-info panel.
    public final void handleInput(GameView view, int key, int panel)
    {
        if (panel == 3)
        {
            if (key == GameView.K_POUND) view.setScreen(this, cursor[5]);
        }
        else if (key == GameView.K_POUND)
        {
            // From a menu opened in battle, closing goes back to the battle (Main.events's screen 1).
            if (fromBattle) view.setScreen(Main.events, 1);
            else view.setScreen(Main.gameScreen, 0);
        }
        else if (key == GameView.K_STAR) cycleMode(true, fromBattle);

        if (key == GameView.K_FIRE)
        {
            if (panel == 3)
                view.setScreen(this, cursor[5]);
            else if (panel == 1 || panel == 2)
            {
                int slot;
                // cursor[2] and cursor[3] hold the sub-mode of the inventory and equipment panels;
                // -1 means the option list is closed.
                switch (cursor[panel + 1])
                {
                    case -1:
                        if (panel == 1)
                        {
                            // The option list opens only on a non-empty cell.
                            if (inventory[cursor[0]] != -1) cursor[2] = 0;
                            break;
                        }
                        if (equipped[cursor[1]] != -1) cursor[3] = 0;
                        break;

                    case 0:
                        if (panel == 1)
                        {
                            if (equipItem(cursor[0]))
                            {
                                cursor[2] = -1;
                                if (fromBattle) view.setScreen(Main.events, 1);
                            }
                        }
                        else
                        {
                            // Unequipping needs a free backpack cell. With the backpack full
                            // nothing changes and the list stays open.
                            if ((slot = findEmptySlot(-1)) != -1)
                            {
                                inventory[slot] = equipped[cursor[1]];
                                equipped[cursor[1]] = -1;
                                cursor[3] = -1;
                                recalcStats();
                            }
                        }
                        break;

                    case 1:
                        cursor[4] = (panel == 1) ? inventory[cursor[0]] : equipped[cursor[1]];
                        if (cursor[4] != -1)
                        {
                            // Remembers the panel so that closing the info view returns to it.
                            cursor[5] = panel;
                            view.setScreen(this, 3);
                        }
                        break;

                    case 2:
                        cursor[panel + 1] = -1;
                        break;
                }
            }
        }

        if (panel >= 1 && panel <= 2 && key >= GameView.K_UP && key <= GameView.K_RIGHT)
        {
            if (cursor[panel + 1] == -1)
            {
                // Steps come from moveBounds by key (10 up, 11 down, 12 left, 13 right). Left and
                // right move linearly, so from the first cell of a row they reach the last cell of
                // the previous row. Moves that would leave the range are ignored.
                int total = moveBounds[panel - 1][key - GameView.K_UP] + cursor[panel - 1];
                if (total < 0 || total >= (panel == 1 ? inventory : equipped).length) return;
                cursor[panel - 1] = total;
                return;
            }
            // In an open option list, keys 10 and 12 move up one and keys 11 and 13 move down one,
            // within options 0..2.
            int total = (key - GameView.K_UP) % 2 * 2 - 1 + cursor[panel + 1];
            if (total < 0 || total >= 3) return;
            cursor[panel + 1] = total;
        }
    }

    // Paints the detail panel for an item: name, type, then either its requirements (inline view) or
    // its modifiers (full view with icon).
    private static void drawItemInfo(GameView view, Graphics g, int itemId, int y, boolean inlineIcon)
    {
        int rowH = view.font.getLineHeight();
        view.drawCentered(g, Main.events.getItemName(itemId), -y, MenuScreen.TEXT_HIGHLIGHT);
        if (inlineIcon)
        {
            y += rowH;
        }
        else
        {
            Main.events.paintItem(g, 10, y, itemId);
            y += 16;
        }
        view.drawCentered(g, Main.getString(35 + Main.events.getItemType(itemId)), -y, -2);
        y += rowH + 4;

        if (inlineIcon)
        {
            StringBuffer sb = new StringBuffer();
            // The inline view lists only requirements: level (0xc) and the three stat minimums
            // (0x9..0xb).
            int lv = Main.events.findItemValue(itemId, 0xc, 1, -1);
            if (lv != -1) { sb.append(Main.getString(78)); sb.append(lv); }
            lv = Main.events.findItemValue(itemId, 0x9, 1, -1);
            if (lv != -1) { sb.append(Main.getString(0)); sb.append(lv); }
            lv = Main.events.findItemValue(itemId, 0xa, 1, -1);
            if (lv != -1) { sb.append(Main.getString(4)); sb.append(lv); }
            lv = Main.events.findItemValue(itemId, 0xb, 1, -1);
            if (lv != -1) { sb.append(Main.getString(3)); sb.append(lv); }
            view.drawCentered(g, sb.toString(), -y, -2);
            return;
        }

        for (int tag = 1; tag <= 17; tag++)
        {
            // Tag 15 is the value passed to pushCall on use, and it is not listed.
            if (tag == 15) continue;
            // -100 marks an absent tag, so a modifier of exactly -100 is not shown.
            int v1 = Main.events.findItemValue(itemId, tag, 1, -100);
            if (v1 == -100) continue;
            // Tags 1 and 2 are ranges whose upper bound is variant 2.
            if (tag <= 2)
            {
                int v2 = Main.events.findItemValue(itemId, tag, 2, -100);
                view.drawRow(g, Main.getString(45 + tag), new StringBuffer().append(v1).append("-").append(v2).toString(), false, -y);
            }
            else if (tag == 0x10)
            {
                // For tag 0x10, the value itself is a string key.
                view.drawCentered(g, Main.getString(v1), -y, -2);
            }
            else
            {
                view.drawRow(g, Main.getString(45 + tag), new StringBuffer().append(v1).toString(), false, -y);
            }
            y += rowH;
        }
    }

    // Locates the first backpack slot whose item id equals 'target' (-1 finds an empty slot).
    private int findEmptySlot(int target)
    {
        for (int i = 0; i < inventory.length; i++) if (inventory[i] == target) return i;
        return -1;
    }

    // Gives the player an item. Handles the money sentinel (typeId 1) as cash rather than a backpack slot.
    public final boolean addItem(int itemId)
    {
        // Money is added straight to gold and never takes a cell, so it succeeds even with a full
        // backpack.
        if (Main.events.getItemType(itemId) == 1)
        {
            gold += Main.events.findItemValue(itemId, 0x0, 3, 0);
            return true;
        }
        int slot = findEmptySlot(-1);
        if (slot == -1) return false;
        inventory[slot] = itemId;
        return true;
    }

    // Counts matching items (backpack + equipment). Without 'countAll' it stops at the first match and
    // returns 1; 'erase' replaces matched slots with -1.
    public final int countItem(int itemId, boolean countAll, boolean erase)
    {
        int total = 0;
        // The backpack is searched before equipment. Without countAll, only the first match is
        // erased.
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] == itemId)
            {
                if (erase) inventory[i] = -1;
                if (!countAll) return 1;
                total++;
            }
        }
        for (int i = 0; i < equipped.length; i++)
        {
            if (equipped[i] == itemId)
            {
                if (erase) equipped[i] = -1;
                if (!countAll) return 1;
                total++;
            }
        }
        return total;
    }

    // Maps an item id to an equipment slot index, -2 for usable items, or -1 when it can't be equipped.
    private int canEquip(int itemId)
    {
        if (itemId == -1) return -1;
        int typeId = Main.events.getItemType(itemId);
        // typeId must be 0..9 to index itemTypeMap.
        int slot = itemTypeMap[typeId];
        if (slot == -2) return -1;
        for (int attr = 0; attr < 3; attr++)
        {
			int req = Main.events.findItemValue(itemId, 9 + attr, 1, 0);
            // Requirements (tags 9..11) are compared with effective stats, so equipment bonuses
            // count toward them.
            if (req > curStats[0 + attr]) return -1;
        }
        if (Main.events.findItemValue(itemId, 0xc, 1, 0) > this.level) return -1;
        // Usable items return -2 only after passing the stat and level requirements.
        if (typeId == 7) return -2;
        switch (slot)
        {
            case 0:
                // Type 3 in slot 0 needs slot 1 empty, and type 4 in slot 1 is refused while slot
                // 0 holds a type 3, so the two never share.
                if (typeId == 2 || (typeId == 3 && equipped[1] == -1)) return 0;
                break;
            case 1:
                if (typeId == 4 && Main.events.getItemType(equipped[0]) != 3) return 1;
                break;
            case 2:
                if (typeId == 5) return 2;
                break;
            case 3:
                if (typeId == 6) return 3;
                break;
            case 4:
                if (typeId == 8) return 4;
                break;
            case 5:
                if (typeId == 9) return 5;
                break;
            default:
                break;
        }
        return -1;
    }

    // Equips backpack slot 'slotIndex' to its target equipment slot, swapping with whatever was worn.
    // Usable items (special case in canEquip) are consumed and their value passed to pushCall().
    private boolean equipItem(int slotIndex)
    {
        int itemId = inventory[slotIndex];
        if (itemId == -1) return false;
        int targetSlot = canEquip(itemId);
        if (targetSlot == -1) return false;
        if (targetSlot == -2)
        {
            // 0xffff is passed when the item has no tag 0xf.
            Main.events.pushCall(Main.events.findItemValue(inventory[slotIndex], 0xf, 1, 0xffff));
            inventory[slotIndex] = -1;
            recalcStats();
            return true;
        }
        // Swapping puts the worn item (or -1) into the same backpack cell, so equipping never
        // needs a free cell.
        inventory[slotIndex] = equipped[targetSlot];
        equipped[targetSlot] = itemId;
        recalcStats();
        return true;
    }

    // Applies damage (negative heals, capped at maxHp). Returns whether hp reached 0.
    public final boolean hurt(int damage)
    {
        hp -= damage;
        // hp is clamped to 0..maxHp, so negative damage heals up to the maximum.
        if (hp < 0) hp = 0;
        if (hp > maxHp) hp = maxHp;
        return hp == 0;
    }

    // MP spend/restore. Negative cost restores (caps to maxMp), positive cost must fit.
    public final boolean spendMp(int cost)
    {
        if (cost < 0)
        {
            mp -= cost;
            if (mp > maxMp) mp = maxMp;
            return true;
        }
        // A cost equal to the current mp is allowed and leaves 0.
        if (mp - cost < 0) return false;
        mp -= cost;
        return true;
    }

    // Adds experience and levels up once when the current cap is reached.
    public final void gainExp(int experience)
    {
        exp += experience;
        // Only one level-up happens per call, even if several caps are passed. exp is cumulative
        // and is not reduced.
        if (exp >= expTable[level - 1]) levelUp();
    }

    // Takes 'amount' gold. Negative amount gives money (ungated).
    public final boolean spendGold(int amount)
    {
        // Negative amounts add gold with no check.
        if (amount < 0)
        {
            gold -= amount;
            return true;
        }
        if (gold - amount < 0) return false;
        gold -= amount;
        return true;
    }

    public final int getPosX() { return posX; }

    public final int getPosY() { return posY; }

    public final int getDir() { return dir; }

    public final void setSavedX(int v) { savedX = v; }

    public final void setSavedY(int v) { savedY = v; }

    public final void setSavedDir(int v) { savedDir = v; }

    // Restores the coordinates set by setSaved*() or read from the save.
    public final void restorePosition()
    {
        posX = savedX;
        posY = savedY;
        dir = savedDir;
        dirty = true;
    }
}
