import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it hands painting, raw key codes and visibility changes to AppTHQWWEX,
 * which draws its own soft-key labels.
 */
final class GameCanvas extends Canvas {
    static final int WIDTH = 240;
    static final int HEIGHT = 320;

    GameCanvas() {
        // Full-screen mode hides the system soft-key labels, so the app draws its own.
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        // Passes the real canvas size, which the device may set apart from the 240 x 320 layout.
        AppTHQWWEX.paintFrame(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        AppTHQWWEX.onKeyPress(keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppTHQWWEX.onKeyRelease(keyCode);
    }

    protected void hideNotify() {
        AppTHQWWEX.syncPause();
    }

    protected void showNotify() {
        AppTHQWWEX.syncLock();
        AppTHQWWEX.requestUpdate(true);
    }
}
