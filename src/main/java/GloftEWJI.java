/*
 * Platform entry point: the first startApp creates the GameCanvas and starts its loop, every
 * startApp resumes it, pauseApp pauses it, and destroyApp sets GameCanvas.exitCode to -1, drops
 * the canvas, calls Actor.release and notifies the platform, swallowing any Throwable.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftEWJI extends MIDlet {
    public static GloftEWJI instance;
    public static GameCanvas  gameScreen;

    public GloftEWJI() {
        instance = this;
    }

    @Override
    public final void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameCanvas(this, Display.getDisplay(this));
            gameScreen.startLoop();
        }
        gameScreen.resume();
    }

    @Override
    public final void pauseApp() {
        gameScreen.pause();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        try {
            if (gameScreen != null) {
                GameCanvas.exitCode = -1;
                gameScreen = null;
            }
            Actor.release();
            notifyDestroyed();
        } catch (Throwable e) {
        }
    }
}
