import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator headless and plays it through keys, as a player does.
 */
public final class Phone {
	public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

	/** Exits a running MIDlet through the game's own exit, then starts it again, as a restart of the phone's app. */
	public static void restart(boolean wipe) throws Exception {
		if (Main.instance != null) {
			Thread view = Main.gameScreen.thread;
			synchronized (Main.gameScreen) {
				Main.exit();
			}
			// The view thread ends at its next frame.
			view.join(500);
		}
		// A new VM would start with this cleared; destroyApp already closed and cleared the game store.
		Main.language = 0;
		if (wipe && MIDletBridge.getMicroEmulator() != null) {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
		}
		if (MIDletBridge.getMicroEmulator() == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
		} else ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the MIDlet starts", () -> Main.instance != null && Main.gameScreen != null);
	}

	/** Starts a fresh app and skips the intro to the main menu, with language 0 already chosen. */
	public static void toMainMenu() throws Exception {
		restart(true);
		waitFor("the intro", () -> page() == MenuScreen.DIB_INTRO);
		press(FIRE);
		waitFor("the language page", () -> page() == MenuScreen.DIB_FIRST_LANG);
		press(FIRE);
		waitFor("the main menu", () -> page() == MenuScreen.DIB_MAIN);
	}

	/** Main menu, new game, the given points on stats 0, 1, 2, confirm, up to the end of the opening dialog. */
	public static void newGame(int a, int b, int c) throws Exception {
		toMainMenu();
		select(0);
		waitFor("the new hero page", () -> page() == MenuScreen.DIB_STATS);
		int[] points = {a, b, c};
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < points[i]; k++) press(RIGHT);
			press(DOWN);
		}
		press(FIRE);
		waitFor("the opening dialog", () -> screen() == Main.events && param() == 2);
		while (screen() == Main.events) press(FIRE);
		waitFor("the map", () -> screen() == Main.gameScreen && Main.events.scriptIndex == -1);
	}

	/** Moves the menu selection to item and confirms it. */
	public static void select(int item) throws Exception {
		while (Main.menu.selected != item) press(DOWN);
		press(FIRE);
	}

	public static void press(int action) {
		key(Main.gameScreen.getKeyCode(action));
	}

	public static void key(int code) {
		Main.gameScreen.keyPressed(code);
		Main.gameScreen.keyReleased(code);
	}

	/** Places the hero on tile (x, y) facing dir (1 up, 2 right, 3 down, 4 left), as opcode 31 does. */
	public static void place(int x, int y, int dir) {
		Main.gameState.setSavedX(x * 16);
		Main.gameState.setSavedY(y * 16);
		Main.gameState.setSavedDir(dir);
		Main.gameState.restorePosition();
	}

	/** Draws one frame of the current screen on this thread, while the view thread waits for the lock. */
	public static void frame() {
		synchronized (Main.gameScreen) {
			screen().render(Main.gameScreen, Main.gameScreen.graphics, param());
		}
	}

	/** Holds a direction key for one frame. */
	public static void turn(int action) {
		synchronized (Main.gameScreen) {
			Main.gameScreen.keyPressed(Main.gameScreen.getKeyCode(action));
			frame();
			Main.gameScreen.keyReleased(Main.gameScreen.getKeyCode(action));
		}
	}

	/** Holds a direction key until the hero has turned and started a step, or stays blocked, then draws the step's frames. */
	public static boolean step(int action) {
		synchronized (Main.gameScreen) {
			int x = Main.gameState.getPosX(), y = Main.gameState.getPosY();
			Main.gameScreen.keyPressed(Main.gameScreen.getKeyCode(action));
			for (int i = 0; i < 20 && Main.gameState.getDir() > 0 && screen() == Main.gameScreen; i++) frame();
			Main.gameScreen.keyReleased(Main.gameScreen.getKeyCode(action));
			while (Main.gameState.getDir() < 0) frame();
			return x != Main.gameState.getPosX() || y != Main.gameState.getPosY();
		}
	}

	/** Plays a battle to its end, choosing the given menu item at each turn, a queued action a frame. */
	public static void fight(int item) {
		synchronized (Main.gameScreen) {
			while (screen() == Main.events && param() == 0) {
				int cursor = ((Integer) get(Main.events, "cursor")).intValue();
				if (cursor == item) press(FIRE);
				else if (cursor >= 0) press(DOWN);
				set(Main.events, "startTime", Long.valueOf(0));
				frame();
			}
		}
	}

	public static int tileX() {
		return Main.gameState.getPosX() / 16;
	}

	public static int tileY() {
		return Main.gameState.getPosY() / 16;
	}

	public static ScreenListener screen() {
		return (ScreenListener) get(Main.gameScreen, "currentScreen");
	}

	public static int param() {
		return ((Integer) get(Main.gameScreen, "screenParam")).intValue();
	}

	/** The menu page, or -1 when another screen is shown. */
	public static int page() {
		return screen() == Main.menu ? param() : -1;
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object get(Object o, String name) {
		try {
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o instanceof Class ? null : o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method of the game's by name, private ones too; a Class target calls a static one. */
	public static Object call(Object o, String name, Object... args) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
			if (!m.getName().equals(name)) continue;
			m.setAccessible(true);
			try {
				return m.invoke(o instanceof Class ? null : o, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Makes the game's dice repeatable. */
	public static void seed(long seed) {
		set(Main.instance, "random", new Random(seed));
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " on " + screen() + " " + param());
			Thread.sleep(5);
		}
	}
}
