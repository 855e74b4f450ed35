import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * A full-screen game canvas: messages, the soft keys and the texts.
 */
public abstract class GameScreen extends Canvas {
    /**
     * handleSystemKey compares raw key codes against these negative values.
     */
    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;

    Football midlet;
    Strings strings;

    public GameScreen(Football midlet) {
        this.midlet = midlet;
        strings = midlet.strings;
        setFullScreenMode(true);
    }

    public abstract void refresh(Object partToDraw);

    public abstract void resumeGame();

    public abstract void playSound(int type);

    /**
     * Shows the text for time ms, then brings this screen back and calls resumeGame.
     */
    public void showMessage(final long time, String text) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        // FOREVER keeps the alert up until the thread below replaces it, not for a device default
        // time.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, this);
        new Thread() {
            public void run() {
                try {
                    // An interrupt only cuts the wait short; the screen still comes back.
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                }
                Display.getDisplay(midlet).setCurrent(GameScreen.this);
                // resumeGame runs on this helper thread.
                resumeGame();
            }
        }.start();
    }

    /**
     * The left soft key turns sound off and on, the right soft key ends the game.
     */
    public boolean handleSystemKey(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY) {
            // The sound is requested before the setting flips.
            playSound(0);
            midlet.settings.toggleSound();
            return true;
        }
        if (keyCode == RIGHT_SOFT_KEY) {
            midlet.exit();
            return true;
        }
        return false;
    }
}
