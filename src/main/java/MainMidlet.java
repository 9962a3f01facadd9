import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it shows GameScreen and starts its thread.
 */
public class MainMidlet extends MIDlet {
    /**
     * Created once in startApp and kept while the MIDlet lives.
     */
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause, so the check keeps one screen and starts the game
        // thread only once.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
    }

    public void exitApp() {
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
