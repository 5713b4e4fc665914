/*
 * Runs the full-screen canvas that drives the game: a thread loop in run() renders whichever
 * ScreenListener was last passed to setScreen and then flushes the buffer. keyPressed turns device
 * key codes into the K_ codes and hands them to that same screen. Rendering and key handling both
 * lock this object, so a screen change made by a key takes effect between frames. The class is
 * also the in-game screen, drawing a tile-aligned view of the map around the player. It provides
 * helpers that draw the frame, centred text, rows and progress bars through the SpriteFont's f_hi
 * and f_norm sprites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, ScreenListener {
	public final static int
		K_1 = 1,
		K_3 = 3,
		K_UP = 10,
		K_DOWN = 11,
		K_LEFT = 12,
		K_RIGHT = 13,
		K_FIRE = 14,
		K_STAR = 15,
		K_POUND = 16;
	
	public Graphics graphics;
	public int viewWidth, viewHeight;
	private ScreenListener currentScreen = null;
	private int screenParam = 0;
	
	/**
	 * Indexed by K_ codes; digits use their own values 0 to 9, so 17 slots reach K_POUND = 16.
	 */
	private boolean[] keyStates = new boolean[17];
	
	public SpriteFont font = null;
	public int width, height, centerX, centerY;
	private int pendingAction = -1;
	public Thread thread = null;
	
	public GameView() {
		super(false);
		setFullScreenMode(true);
		// MicroEmulator replaces the off-screen buffer in setFullScreenMode, so the Graphics is taken after it.
		graphics = getGraphics();
		width = getWidth();
		height = getHeight();
		centerX = width / 2;
		centerY = height / 2;
		
		// The map view is rounded down to whole 16-pixel tiles, e.g. a 130-pixel-wide screen gives
		// 128.
		viewWidth = width / 16 * 16;
		viewHeight = height / 16 * 16;
		
		// A load failure is swallowed; font stays null if the SpriteFont constructor itself
		// throws.
		try {
			font = new SpriteFont(2);
			font.loadSprite("f_hi", 0);
			font.loadSprite("f_norm", 1);
		} catch(Exception ex) {}
		
		// Main.menu must already exist here, since setScreen calls its onEnter at once.
		setScreen(Main.menu, MenuScreen.DIB_INTRO);
	}
	
	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}
	
	public final void stopThread() {
		thread.interrupt();
		// run() ends once this is no longer its thread.
		thread = null;
	}
	
	/**
	 * Game actions are checked before digits, so a key the device maps to both reports the action
	 * code. Digits map to 0 to 9; anything else gives -1, which the key handlers ignore.
	 */
	private int mapKey(int keyCode) {
		switch(getGameAction(keyCode)) {
			case GameCanvas.LEFT: return K_LEFT;
			case GameCanvas.RIGHT: return K_RIGHT;
			case GameCanvas.UP: return K_UP;
			case GameCanvas.DOWN: return K_DOWN;
			case GameCanvas.FIRE: return K_FIRE;
		}
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode - Canvas.KEY_NUM0;
		}
		if(keyCode == Canvas.KEY_STAR) return K_STAR;
		if(keyCode == Canvas.KEY_POUND) return K_POUND;
		
		return -1;
	}
	
	public final void drawFrame(Graphics g) {
		g.setColor(0x80);
		g.fillRect(0, 0, width, height);
		g.setColor(0x80);
		g.fillRect(8, 8, width - 14, height - 14);
		g.setColor(0xffffff);
		g.drawRoundRect(5, 5, width - 11, height - 11, 7, 7);
		g.drawRoundRect(7, 7, width - 11, height - 11, 7, 7);
		
		font.selectSprite("f_norm");
	}
	
	public final void drawCentered(Graphics g, String text, int y, int param) {
		// Selection is read from the menu screen. TEXT_SELECTED always shows the arrows, and
		// TEXT_HIGHLIGHT only changes the sprite.
		if(Main.menu.selected == param || param == MenuScreen.TEXT_SELECTED) {
			font.selectSprite("f_hi");
			text = "> ".concat(text).concat(" <");
		} else if(param == MenuScreen.TEXT_HIGHLIGHT) font.selectSprite("f_hi");
		
		// A negative y is an absolute pixel row, otherwise a percentage of the height: y = 50 on a
		// 208-pixel screen gives 104. The x centres the measured text, arrows included.
		font.drawText(g, (width - font.measureText(text)) / 2, y < 0 ? -y : height * y / 100, text);

		// Restores the normal sprite under the same conditions that switched it to f_hi.
		if(Main.menu.selected == param || param == MenuScreen.TEXT_HIGHLIGHT || param == MenuScreen.TEXT_SELECTED)
			font.selectSprite("f_norm");
	}
	
	/**
	 * The label starts at x = 15 and the value is right-aligned 10 pixels from the edge; y follows
	 * the same rule as drawCentered.
	 */
	public final void drawRow(Graphics g, String desc, String val, boolean selected, int y) {
		font.drawText(g, 15, y < 0 ? -y : height * y / 100, desc);
		if(selected) font.selectSprite("f_hi");
		font.drawText(g, width - font.measureText(val) - 10, y < 0 ? -y : height * y / 100, val);
		if(selected) font.selectSprite("f_norm");
	}
	
	public final static void drawProgressBar(Graphics g, int x, int y, int w, int h, int progress, int range, int color) {
		g.setColor(0xffffff);
		g.drawRect(x, y, w, h);
		
		if(progress > 0 && range > 0) {
			g.setColor(color);
			// The fill sits inside the border; e.g. w = 136 with progress 50 of 100 fills 66
			// pixels.
			g.fillRect(x + 2, y + 2, (w - 3) * progress / range, h - 3);
		}
	}
	
	public final boolean isKeyDown(int keyCode) {
		return keyStates[keyCode];
	}
	
	/**
	 * onEnter of the new screen runs before this returns, inside the caller's lock when reached
	 * from a key. The previous screen gets no notice and is returned.
	 */
	public final ScreenListener setScreen(ScreenListener screen, int param) {
		ScreenListener oldScreen = currentScreen;
		currentScreen = screen;
		screenParam = param;
		if(screen != null) {
			screen.onEnter(this, param);
		}
		
		return oldScreen;
	}
	
	// Keys arrive on another thread than run(); both hold this lock so a key never acts in the middle of a frame.
	public final synchronized void keyPressed(int keyCode) {
		int key = mapKey(keyCode);
		if(key != -1) {
			keyStates[key] = true;
			
			if(currentScreen != null)
				currentScreen.handleInput(this, key, screenParam);
		}
	}
	
	/**
	 * Only clears the held state; releases are not sent to the screen.
	 */
	public final void keyReleased(int keyCode) {
		int key = mapKey(keyCode);
		if(key != -1) keyStates[key] = false;
	}
	
	public final void run() {
		int fps = 0, lastFps = 0;
		long nextSecond = System.currentTimeMillis();
		long frameStart = 0;
		long nextFrame = 0;
		
		// The loop is tied to the thread field, so stopThread or a new startThread ends this loop.
		while(thread == Thread.currentThread()) {
			Thread.yield();
			
			frameStart = System.currentTimeMillis();
			
			// Once per second the frame count moves into lastFps, which drives the throttle below.
			if(nextSecond < frameStart) {
				lastFps = fps;
				fps = 0;
				nextSecond = frameStart + 1000;
			}
			
			// once the last second reached 30 frames, space frames at least 30 ms apart
			if(lastFps >= 30) {
				while(nextFrame > System.currentTimeMillis()) {
					Thread.yield();
				}
				nextFrame = System.currentTimeMillis() + 30;
			}
			
			// The loop ends when stopThread runs, Main.instance is cleared or a render throws.
			if(Main.instance == null) break;
			
			if(currentScreen != null) {
				try {
					synchronized(this) { if(currentScreen != null) currentScreen.render(this, graphics, screenParam); }
				} catch(Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
			
			flushGraphics();
			
			fps++;
		}
	}
	
	public final void onEnter(GameView view, int param) {}
	
	/**
	 * An action set through setPendingAction is carried out here on the render thread and takes
	 * the whole frame, as does a running event script.
	 */
	public final void render(GameView view, Graphics g, int param) {
		if(pendingAction != -1) {
			if(pendingAction == -2) {
				Main.endSession(true, true, false);
			} else Main.startLevel(pendingAction);
			pendingAction = -1;
			return;
		}
		
		if(Main.events.scriptIndex != -1) {
			Main.events.runScript();
			return;
		}
		
		int offX = 0, offY = 0, xm = 0, ym = 0, clipW = 0, clipH = 0;

		g.setColor(0);
		g.fillRect(0, 0, width, height);
		
		g.setClip((width - viewWidth) / 2, (height - viewHeight) / 2, viewWidth, viewHeight);
		// The player sits half the view from the top-left, rounded to tiles: viewWidth 176 gives
		// 11 tiles, 5 of them, so offX is 80.
		offX = viewWidth / 16 / 2 * 16;
		offY = viewHeight / 16 / 2 * 16;
		xm = Main.gameState.getPosX() - offX;
		ym = Main.gameState.getPosY() - offY;
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		int mw = Main.map.getWidth() * 16;
		int mh = Main.map.getHeight() * 16;
		
		// keep the visible area inside the map
		if(xm < 0) {
			// The player's screen offset moves by however far the camera was pushed: posX 32 with
			// offX 80 gives xm -48, so offX becomes 32 and xm 0.
			offX += xm;
			xm = 0;
		}
		if(ym < 0) {
			offY += ym;
			ym = 0;
		}
		
		if(xm + clipW > mw) {
			offX += xm + clipW - mw;
			xm = mw - clipW;
		}
		if(ym + clipH > mh) {
			offY += ym + clipH - mh;
			ym = mh - clipH;
		}
		
		// Floor, then map events, then the cover layer, so covers overlap events; the clip is
		// reset afterwards so later drawing is not cut.
		Main.map.paintFloor(g, xm, ym);
		Main.events.paintMap(g, xm, ym, offX, offY);
		
		Main.map.paintCover(g, xm, ym);
		g.setClip(0, 0, width, height);
	}
	
	public final void handleInput(GameView view, int key, int param) {
		// Only the base game screen, param 0, takes these keys.
		if(param == 0) {
			switch(key) {
				case K_STAR:
					Main.gameState.cycleMode(false, false);
				break;
				case K_POUND:
					view.setScreen(Main.menu, MenuScreen.DIB_PAUSE);
				break;
				case K_1:
					// Key 1 grows the view by two tiles each way, and stops once it already
					// reaches the screen size in either direction.
					if(width <= viewWidth || height <= viewHeight) return;
					viewWidth += 32;
					viewHeight += 32;
				break;
				case K_3:
					// Key 3 shrinks the view by two tiles, not while either side is 80 pixels or
					// less.
					if(viewWidth <= 80 || viewHeight <= 80) return;
					viewWidth -= 32;
					viewHeight -= 32;
				break;
			}
		}
	}
	
	/**
	 * -1 means none, -2 ends the session, and any other value is a level started on the next
	 * render.
	 */
	public final void setPendingAction(int pendingAction) {
		this.pendingAction = pendingAction;
	}
}
