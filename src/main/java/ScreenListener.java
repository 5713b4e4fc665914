import javax.microedition.lcdui.Graphics;

/**
 * Implemented by screens passed to GameView.setScreen, including GameView itself.
 */
public interface ScreenListener {
    void onTransition(GameView view, int code);

    void paint(GameView view, Graphics g, int delta);

    void handleKey(GameView view, int op, int key);
}
