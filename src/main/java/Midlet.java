/*
 * MIDlet lifecycle entry. startApp builds the canvas, the screen and the Display only while
 * gameController is null, so resuming after pauseApp reuses them. destroyApp clears
 * gameController, and instance exposes the running MIDlet statically.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	public static Midlet instance;

	public Midlet() {
		instance = this;
	}

	public void startApp() {
		if (gameController == null) {
			gameController = new GameCanvas();
			gameScreen = new GameScreen();
			display = Display.getDisplay(this);
			display.setCurrent(gameScreen);
		}
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		gameController = null;
	}

	public static GameCanvas gameController;
	public static GameScreen gameScreen;
	public static Display display;
	
}
