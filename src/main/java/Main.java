/*
 * Runs the game as a MIDlet: it opens the options record store, loads the two string tables,
 * creates the menu and the game view, then keeps all session state in static fields for the other
 * classes to reach. Resources are read from packed data files, where each entry has a length
 * prefix. A new or loaded game opens the "game" record store, then startLevel builds the map on a
 * worker thread while the loading screen is shown. saveGame and endSession work only while
 * gameActive is set. Per-map cell state goes into its own records, looked up through recordIds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game session state lives in static fields. A null map, gameState or events means no session is
 * running.
 */
public class Main extends MIDlet implements Runnable {
    /**
     * Kept in byte 3 of the options record so it survives a restart; deleteSavedGame clears it.
     */
    private boolean gameStarted;
    /**
     * Hands the level from startLevel to run() on the loader thread; -1 means a new game on map 0.
     */
    private int startLevelIndex;
    /**
     * Set once a level has been started or loaded; saveGame and endSession return early while it
     * is false.
     */
    private boolean gameActive;
    /**
     * Indexed as [language][string index] and filled by loadStrings.
     */
    private String[][] strings;
    private Random random = new Random();

    static Main instance = null;
    static GameView gameScreen = null;
    static MenuScreen menu = null;
    static Player gameState = null;
    static TileMap map = null;
    static EventRunner events = null;
    public static int language = 0;
    /**
     * Map ids whose cell state has a saved record; the id at position i lives in gameStore record
     * i + 3.
     */
    static Vector recordIds = null;

    /**
     * loadResource picks the file by index / 100, so indices 0–99 read the first file, 100–199 the
     * second, and so on.
     */
    private static String[] resourcePaths = {"/r.dat", "/t.dat", "/m.dat", "/g.dat"};

    static RecordStore gameStore = null;
    static RecordStore optionsStore = null;

    public Main() {
        strings = null;
        gameStarted = false;
        startLevelIndex = 0;
        gameActive = false;
        instance = this;
        // Resources 6 and 7 become string tables 0 and 1, which getString selects by language.
        loadStrings(new int[]{6, 7});
        try {
            optionsStore = RecordStore.openRecordStore("options", true);
        } catch (Exception ignore) {
        }
        menu = new MenuScreen();
        gameScreen = new GameView();
        // The view must exist before loadOptions, because loadOptions writes its viewWidth and
        // viewHeight.
        loadOptions();
        gameScreen.startThread();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void pauseApp() {
        // Saves progress only if a level is active; otherwise saveGame returns at once.
        saveGame();
    }

    public void destroyApp(boolean unconditional) {
        saveOptions();
        // Saves before dropping the session and skips the menu transition, since the app is
        // closing.
        endSession(false, false, true);
        try {
            optionsStore.closeRecordStore();
            gameStore.closeRecordStore();
        } catch (Exception ignore) {
        }
        gameStore = null;
        gameScreen.setScreen(null, 0);
        gameScreen.stopThread();
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static int randomBelow(int max) {
        int r = instance.random.nextInt();
        if (r < 0)
            r = -r;
        // max must be positive, because zero throws ArithmeticException. For example, r = -17 and
        // max = 5 gives 17 % 5 = 2.
        return r % max;
    }

    public static int randomRange(int min, int max) {
        // For example, randomRange(3, 5) is randomBelow(3) + 3, which gives 3, 4 or 5.
        return randomBelow((max - min) + 1) + min;
    }

    public static byte[] loadResource(int index) {
        InputStream in = null;
        try {
            in = instance.getClass().getResourceAsStream(resourcePaths[index / 100]);
            DataInputStream din = new DataInputStream(in);
            // Each entry starts with an unsigned short length, so skipping index % 100 entries
            // reaches the wanted one.
            for (int i = 0; i < index % 100; ++i)
                din.skip(din.readUnsignedShort());
            byte[] bytes = new byte[din.readUnsignedShort()];
            din.read(bytes);
            return bytes;
        } catch (Exception e) {
            // Any failure, such as a missing file or short data, yields null, and callers must
            // handle that.
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static boolean isGameStarted() {
        return instance.gameStarted;
    }

    public static void resetState() {
        events = null;
        gameState = new Player();
    }

    public static void startGame() {
        gameScreen.setScreen(menu, MenuScreen.DIB_LOADING);
        deleteSavedGame();
        try {
            gameStore = RecordStore.openRecordStore("game", true);
            // The store was just deleted, so these empty records take ids 1 (player state) and 2
            // (record id list), and per-map records start at 3, as indexOfRecord expects.
            gameStore.addRecord(null, 0, 0);
            gameStore.addRecord(null, 0, 0);
            instance.gameStarted = true;
            recordIds = new Vector();
            events = new EventRunner();
        } catch (Exception ignore) {
        }
        // -1 makes run() load map 0, skip the position restore and push event 0.
        startLevel(-1);
        instance.gameActive = true;
    }

    public static void deleteSavedGame() {
        try {
            if (gameStore != null) {
                gameStore.closeRecordStore();
                gameStore = null;
            }
            instance.gameStarted = false;
            RecordStore.deleteRecordStore("game");
        } catch (Exception ignore) {
        }
    }

    public static boolean loadGame() {
        try {
            gameScreen.setScreen(menu, MenuScreen.DIB_LOADING);
            events = new EventRunner();
            if (gameStore == null)
                gameStore = RecordStore.openRecordStore("game", false);
            // Record 1 holds the player state, the event counters and then the map id byte, in the
            // order saveGame writes them.
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(gameStore.getRecord(1)));
            gameState = new Player(din);
            // Must come before startLevel, because the new TileMap finds its saved cells through
            // loadRecord.
            loadRecordIds();
            for (int i = 0; i < events.counters.length; ++i)
                events.counters[i] = din.readInt();
            // The single map id byte is read as 0–255, so the position is restored rather than a
            // new game begun.
            startLevel(din.read());
        } catch (Exception e) {
            // Fails when no saved game store exists or its data is short.
            return false;
        }
        instance.gameActive = true;
        return true;
    }

    public static void saveGame() {
        if (!instance.gameActive)
            return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            DataOutputStream dout = new DataOutputStream(out);
            gameState.writeState(dout);
            for (int i = 0; i < events.counters.length; ++i)
                dout.writeInt(events.counters[i]);
            // The map id is stored as one byte.
            dout.write(map.mapId);
            byte[] bytes = out.toByteArray();
            gameStore.setRecord(1, bytes, 0, bytes.length);
            // map.saveState may append a new id to recordIds, so the id list is written only after
            // it.
            map.saveState();
            saveRecordIds();
        } catch (Exception ignore) {
        }
    }

    /**
     * transition shows the loading and then the main menu screens, deleteGame removes the save,
     * and saveFirst writes it before the session is dropped.
     */
    public static void endSession(boolean transition, boolean deleteGame, boolean saveFirst) {
        if (!instance.gameActive)
            return;
        if (transition)
            gameScreen.setScreen(menu, MenuScreen.DIB_LOADING);
        if (saveFirst)
            saveGame();
        if (deleteGame)
            deleteSavedGame();
        map = null;
        gameState = null;
        events = null;
        recordIds = null;
        if (transition)
            gameScreen.setScreen(menu, MenuScreen.DIB_MAIN);
        instance.gameActive = false;
    }

    private void loadOptions() {
        try {
            if (optionsStore.getNumRecords() == 0)
                return;
            byte[] bytes = optionsStore.getRecord(1);
            if (bytes == null)
                return;
            if (bytes.length < 4)
                return;
            // Layout is language, view width / 16, view height / 16, started flag; for example, a
            // 176-pixel width is stored as 11.
            language = bytes[0];
            gameScreen.viewWidth = bytes[1] * 16;
            gameScreen.viewHeight = bytes[2] * 16;
            gameStarted = bytes[3] == 1;
        } catch (Exception ignore) {
        }
    }

    private void saveOptions() {
        try {
            byte[] bytes = new byte[4];
            bytes[0] = (byte) language;
            bytes[1] = (byte) (gameScreen.viewWidth / 16);
            bytes[2] = (byte) (gameScreen.viewHeight / 16);
            bytes[3] = (byte) (gameStarted ? 1 : 0);
            if (optionsStore.getNumRecords() == 0)
                optionsStore.addRecord(bytes, 0, bytes.length);
            else
                optionsStore.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ignore) {
        }
    }

    private static void loadRecordIds() {
        recordIds = new Vector();
        try {
            byte[] bytes = gameStore.getRecord(2);
            // Record 2 holds a count byte and then one byte per id, in record order.
            for (int i = 1; i <= bytes[0]; ++i)
                recordIds.addElement(new Integer(bytes[i]));
        } catch (Exception ignore) {
        }
    }

    private static void saveRecordIds() {
        byte[] bytes = new byte[recordIds.size() + 1];
        bytes[0] = (byte) recordIds.size();
        for (int i = 1; i <= bytes[0]; ++i)
            bytes[i] = ((Integer) recordIds.elementAt(i - 1)).byteValue();
        try {
            gameStore.setRecord(2, bytes, 0, bytes.length);
        } catch (Exception ignore) {
        }
    }

    /*
     * Returns the index of the record with the given id
     * or -1 if it doesn't exist.
     */
    public static int indexOfRecord(int id) {
        try {
            for (int i = 0; i < recordIds.size(); ++i) {
                // Records 1 and 2 are reserved, so position i maps to record i + 3.
                if (id == ((Integer) recordIds.elementAt(i)).intValue())
                    return i + 3;
            }
        } catch (Exception ignore) {
        }
        return -1;
    }

    public static void saveRecord(int id, byte[] bytes) {
        try {
            int index = indexOfRecord(id);
            if (index != -1)
                gameStore.setRecord(index, bytes, 0, bytes.length);
            else {
                gameStore.addRecord(bytes, 0, bytes.length);
                // The id is appended after the record is added, so its position lines up with the
                // new record.
                recordIds.addElement(new Integer(id));
            }
        } catch (Exception ignore) {
        }
    }

    public static byte[] loadRecord(int id) {
        try {
            int index = indexOfRecord(id);
            if (index == -1)
                return null;
            return gameStore.getRecord(index);
        } catch (Exception ignore) {
        }
        return null;
    }

    public static void startLevel(int level) {
        menu.setRange(0, 1);
        // The map loads on a separate thread so the loading screen can keep drawing.
        gameScreen.setScreen(menu, MenuScreen.DIB_LOADING);
        instance.startLevelIndex = level;
        (new Thread(instance)).start();
    }

    public void run() {
        // The TileMap constructor saves the previous Main.map's cells before Main.map is replaced
        // here.
        map = new TileMap(startLevelIndex == -1 ? 0 : startLevelIndex);
        menu.addProgressClamped(1);
        // The map loads on its own thread while the loading bar is drawn. The game is entered
        // under the view's lock, which keys and frames hold too.
        synchronized (gameScreen) {
            // A level reached from a saved game or a level change puts the player back at their
            // stored position.
            if (startLevelIndex != -1)
                gameState.restorePosition();
            gameScreen.setScreen(gameScreen, 0);
            if (startLevelIndex == -1)
                events.pushCall(0);
        }
    }

    public static String getString(int index) {
        // language must be a valid table index, 0 or 1 here.
        return instance.strings[language][index];
    }

    public final void loadStrings(int[] resourceIds) {
        strings = new String[resourceIds.length][];
        try {
            for (int i = 0; i < resourceIds.length; ++i) {
                // Each table is a short count followed by that many UTF strings; a failure leaves
                // the later tables null.
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(loadResource(resourceIds[i])));
                short l = din.readShort();
                strings[i] = new String[l];
                for (int j = 0; j < l; ++j)
                    strings[i][j] = din.readUTF();
            }
        } catch (Exception ignore) {
        }
    }
}
