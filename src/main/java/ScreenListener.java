/*
 * Screen callbacks for entry, drawing and key input, each receiving a GameView and an int
 * parameter.
 */
import javax.microedition.lcdui.Graphics;

public interface ScreenListener {
    void onEnter(GameView view, int param);

    void render(GameView view, Graphics g, int param);

    void handleInput(GameView view, int key, int param);
}
