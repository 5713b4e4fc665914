/*
 * Drives every menu page from one ScreenListener: the param GameView passes to render and
 * handleInput picks the page, one of the DIB_ constants. Rendering draws the shared frame, the
 * logo and the page's rows through GameView's text helpers, and the highlighted row comes from
 * selected. Up and down move selected with wrap-around using itemCounts, and fire hands page and
 * row to handleSelect. handleSelect moves to another page or the game screen, or calls into Main.
 * The loading page also keeps a progress counter advanced through addProgress, setRange and
 * addProgressClamped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements ScreenListener {
	public final static int
		TEXT_CENTER = 0,
		TEXT_HIGHLIGHT = -1,
		TEXT_SELECTED = -3,
		
		DIB_INTRO = 0,
		DIB_MAIN = 1,
		DIB_FIRST_LANG = 2,
		DIB_DIED = 3,
		DIB_OPTIONS_LANG = 4,
		DIB_STATS = 5,
		DIB_LEVEL_UP = 6,
		DIB_LOADING = 7,
		DIB_PAUSE = 8,
		DIB_NO_SAVE = 9,
		DIB_REPLACE_SAVE = 10,
		DIB_WELCOME = 11;
		
	/**
	 * Selectable rows per page, indexed by DIB_ value, used for wrap-around in handleInput; the
	 * order must follow the DIB_ numbering.
	 */
	private static int[] itemCounts = {
		0,		// DIB_INTRO
		4,	// DIB_MAIN
		2,	// DIB_FIRST_LANG
		1,	// DIB_DIED
		3,		// DIB_OPTIONS_LANG
		4,	// DIB_STATS
		4,	// DIB_LEVEL_UP
		0,		// DIB_LOADING
		5,	// DIB_PAUSE
		2,		// DIB_NO_SAVE
		2,		// DIB_REPLACE_SAVE
		1		// DIB_WELCOME
	};
	
	/**
	 * Deadline for the intro page, set on its first frame; 0 means not yet started.
	 */
	private long timer = 0;
	private Image background = null;
	public int selected = 0;
	private int progress = 0;
	private int maxProgress = 0;
	/**
	 * Page to return to after the language options, set by whichever page opened them.
	 */
	private int nextState = DIB_MAIN;
	
	public MenuScreen() {
		try {
			final byte[] logoData = Main.loadResource(3);
			background = Image.createImage(logoData, 0, logoData.length);
		} catch(Exception ex) {}
	}
	
	/**
	 * id -1 marks a plain row that never highlights or gets markers. x is taken before " [+]" is
	 * appended, so the number's right edge stays 25 pixels from the screen edge and the marker
	 * runs past it.
	 */
	private void drawValueRow(GameView view, Graphics g, int y, String desc, int value, int orig, int actionsLeft, int id) {
		int x = 0;
		String val = Integer.toString(value);
		int w = view.width;
		
		if(selected == id) view.font.selectSprite("f_hi");
		if(id != -1) {
			// A "[-] " prefix appears when the value is above orig.
			if(orig < value) val = ("[-] ").concat(val);
		}
		
		x = w - view.font.measureText(val) - 25;
		
		if(id != -1 && actionsLeft > 0) val = val.concat(" [+]");
		
		view.font.drawText(g, 15, view.height * y / 100, desc);
		view.font.drawText(g, x, view.height * y / 100, val);
		
		if(selected == id) view.font.selectSprite("f_norm");
	}
	
	private void handleSelect(GameView view, int page, int item) {
		// Page and row are packed as page * 10 + item, e.g. pause row 2 is 82, so rows must stay
		// below 10.
		switch(page * 10 + item) {
			case DIB_NO_SAVE*10:
			case DIB_REPLACE_SAVE*10:
				selected = 0;
				Main.resetState();
				break;		
			case DIB_NO_SAVE*10+1:
			case DIB_REPLACE_SAVE*10+1:
				selected = 0;
				view.setScreen(this, DIB_MAIN);
				break;
			case DIB_MAIN*10:
				selected = 0;
				// With no started game, the new-game choice goes straight to the no-save page's
				// first row, which resets the state.
				if(Main.isGameStarted()) view.setScreen(this, DIB_REPLACE_SAVE);
				else handleSelect(view, DIB_NO_SAVE, 0);
				break;
			case DIB_MAIN*10+1:
				selected = 0;
				if(!Main.loadGame()) view.setScreen(this, DIB_NO_SAVE);
				break;
			case DIB_DIED*10:
				Main.endSession(true, false, false);
				break;
			case DIB_MAIN*10+2: {
				selected = Main.language;
				nextState = DIB_MAIN;
				view.setScreen(this, DIB_OPTIONS_LANG);
				break;
			}
			// Saving falls through into resuming the game.
			case DIB_PAUSE*10+1:
				Main.saveGame();
			case DIB_PAUSE*10:
				view.setScreen(Main.gameScreen, 0);
				break;
			case DIB_PAUSE*10+2: {
				nextState = DIB_PAUSE;
				selected = Main.language;
				view.setScreen(this, DIB_OPTIONS_LANG);
				break;
			}
			case DIB_PAUSE*10+3:
				selected = 0;
				Main.endSession(true, false, true);
				break;
			case DIB_MAIN*10+3:
			case DIB_WELCOME*10:
			case DIB_PAUSE*10+4:
				Main.exit();
				break;
			case DIB_FIRST_LANG*10:
			case DIB_FIRST_LANG*10+1:
			case DIB_OPTIONS_LANG*10:
			case DIB_OPTIONS_LANG*10+1:
				// The first two rows of either language page set the language to the row number,
				// then fall through to the back row, which returns to nextState.
				Main.language = item;
			case DIB_OPTIONS_LANG*10+2: {
				selected = 0;
				view.setScreen(this, nextState);
				break;
			}
			case DIB_STATS*10+3:
			case DIB_LEVEL_UP*10+3: {
				// The continue row does nothing while actions are left to spend.
				if(Main.gameState.actions != 0) break;
				selected = 0;
				Main.gameState.finishLevelUp();
				break;
			}
		}
	}
	
	private void routeByRecords(GameView view) {
		try {
			// No stored options records sends the player to the language choice first; a store
			// error goes to the main page.
			view.setScreen(this, Main.optionsStore.getNumRecords() == 0 ? DIB_FIRST_LANG : DIB_MAIN);
		} catch(Exception ex) {
			view.setScreen(this, DIB_MAIN);
		}
	}
	
	public final void render(GameView view, Graphics g, int param) {
		Player p;
		view.drawFrame(g);
		if(param != DIB_STATS && param != DIB_LEVEL_UP && param != DIB_INTRO) {
			g.drawImage(background, view.centerX, 10, Graphics.HCENTER | Graphics.TOP);
		}
		
		
		switch(param) {
			case DIB_INTRO:
				g.drawImage(background, view.centerX, view.centerY, Graphics.HCENTER | Graphics.VCENTER);
				// The intro lasts 3 seconds from its first frame: a first frame at time t sets t +
				// 3000, and the first frame after that moves on. A key press in handleInput moves
				// on sooner.
				if(timer == 0) timer = System.currentTimeMillis() + 3000;
				else if(timer < System.currentTimeMillis()) routeByRecords(view);
			break;
			case DIB_MAIN:
				view.drawCentered(g, Main.getString(5), 35, 0);
				view.drawCentered(g, Main.getString(6), 50, 1);
				view.drawCentered(g, Main.getString(12), 65, 2);
				view.drawCentered(g, Main.getString(7), 80, 3);
			break;
			case DIB_FIRST_LANG:
				view.drawCentered(g, Main.getString(12), 40, TEXT_HIGHLIGHT);
				view.drawCentered(g, Main.getString(13), 60, 0);
				view.drawCentered(g, Main.getString(14), 80, 1);
				break;
			case DIB_DIED:
				view.font.drawWrapped(g, 15, view.height * 3 / 10, view.width - 30, view.height, Main.getString(79));
				view.drawCentered(g, Main.getString(18), 85, 0);
				break;
			case DIB_OPTIONS_LANG:
				view.drawCentered(g, Main.getString(12), 40, TEXT_HIGHLIGHT);
				view.drawCentered(g, Main.getString(13), 60, 0);
				view.drawCentered(g, Main.getString(14), 70, 1);
				view.drawCentered(g, Main.getString(10), 80, 2);
				break;
			case DIB_STATS:
			case DIB_LEVEL_UP:
				p = Main.gameState;
				view.drawCentered(g, Main.getString(param == DIB_STATS ? 16 : 15), 10, TEXT_HIGHLIGHT);
			
				drawValueRow(view, g, 25, Main.getString(17), p.actions, -1, -1, -1);
				
				drawValueRow(view, g, 40, Main.getString(21), p.maxStats[0], p.curStats[0], p.actions, 0);
				drawValueRow(view, g, 50, Main.getString(22), p.maxStats[1], p.curStats[1], p.actions, 1);
				drawValueRow(view, g, 60, Main.getString(23), p.maxStats[2], p.curStats[2], p.actions, 2);
				
				// The continue row is only drawn once all actions are spent, matching the
				// selection skip in handleInput.
				if(p.actions != 0) break;
				
				view.drawCentered(g, Main.getString(6), 80, 3);
			break;
			case DIB_LOADING:
				view.drawCentered(g, Main.getString(24), 40, TEXT_HIGHLIGHT);
				GameView.drawProgressBar(g, 20, view.height * 47 / 100, view.width - 40, 13, progress, maxProgress, 0xC000);
			break;
			case DIB_PAUSE:
				view.drawCentered(g, Main.getString(6), 40, TEXT_CENTER);
				view.drawCentered(g, Main.getString(8), 52, 1);
				view.drawCentered(g, Main.getString(12), 64, 2);
				view.drawCentered(g, Main.getString(18), 76, 3);
				view.drawCentered(g, Main.getString(7), 88, 4);
			break;
			case DIB_NO_SAVE:
			case DIB_REPLACE_SAVE:
				view.font.drawWrapped(g, 15, view.height * 3 / 10, view.width - 30, view.height, Main.getString(param == DIB_NO_SAVE ? 19 : 20));
				view.drawCentered(g, Main.getString(5), 70, TEXT_CENTER);
				view.drawCentered(g, Main.getString(10), 85, 1);
			break;
		}
	}
	
	public final void handleInput(GameView view, int key, int param) {
		// Any key leaves the intro.
		if(param == DIB_INTRO) routeByRecords(view);
		// Pages 1 to 6 and 8 to 10 take navigation; loading and welcome do not.
		if(param >= DIB_MAIN && param <= DIB_LEVEL_UP || param >= DIB_PAUSE && param <= DIB_REPLACE_SAVE) {
			if(key == GameView.K_DOWN) {
				selected++;
				// the last stats entry is only selectable once all actions are spent
				if((param == DIB_LEVEL_UP || param == DIB_STATS) && Main.gameState.actions != 0
				 && selected == itemCounts[param] - 1)
					selected++;
				// With itemCounts 4 and actions left, down from row 2 steps to 3, skips to 4 and
				// wraps to 0; up from 0 goes to 3, then 2.
				if(selected == itemCounts[param]) selected = 0;
			}
			if(key == GameView.K_UP) {
				selected--;
				if(selected == -1)
				{
					selected = itemCounts[param] - 1;
					if((param == DIB_LEVEL_UP || param == DIB_STATS) && Main.gameState.actions != 0)
						selected--;
				}
			}
			if(key == GameView.K_FIRE) handleSelect(view, param, selected);
		}
		if(param == DIB_LEVEL_UP || param == DIB_STATS) {
			// Left and right pass the selected row to adjustStat as the stat index.
			if(key == GameView.K_LEFT) Main.gameState.adjustStat(selected, -1);
			else if(key == GameView.K_RIGHT) Main.gameState.adjustStat(selected, 1);
		}
		// Pound on the pause page acts like its first row and resumes the game.
		if(param == DIB_PAUSE && key == GameView.K_POUND) handleSelect(view, param, 0);
		if(param == DIB_WELCOME && key == GameView.K_FIRE) handleSelect(view, param, 0);
	}
	
	public final void addProgress(int length) {
		maxProgress += length;
	}
	
	public final void setRange(int current, int max) {
		maxProgress = max;
		progress = current;
	}
	
	/**
	 * Clamps at maxProgress and returns true only when the amount overshot it: progress 90 of 100
	 * plus 20 gives 100 and true, plus 10 gives 100 and false. Unlike addProgress and setRange, it
	 * is synchronized.
	 */
	public final synchronized boolean addProgressClamped(int amount) {
		progress += amount;
		if(progress > maxProgress) {
			progress = maxProgress;
			return true;
		}
		return false;
	}
	
	public final void onEnter(GameView view, int param) {
		// A started game preselects row 1 of the main page; entering the loading page resets
		// progress but keeps maxProgress.
		if(param == DIB_MAIN && Main.isGameStarted()) selected = 1;
		if(param == DIB_LOADING) progress = 0;
		if(param == DIB_DIED || param == DIB_WELCOME) selected = 0;
	}
}
