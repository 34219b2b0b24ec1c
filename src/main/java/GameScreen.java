import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen the MIDlet shows. While it is shown a thread ticks the game about 16 times a second
 * and repaints it; keys go to the game as key codes with their game actions. Hiding the screen
 * (a pause) stops the loop, showing it again goes on with the same game.
 */
public final class GameScreen extends Canvas implements Runnable {
	/**
	 * One tick every 60 ms is about 16 ticks a second.
	 */
	private static final int TICK_MS = 60;
	private volatile boolean running;
	private Thread loop;

	public GameScreen() {
		setFullScreenMode(true);
	}

	protected void showNotify() {
		running = true;
		// A loop thread still alive after a quick hide and show just carries on once running is
		// set again, so two loops never run at once.
		if (loop == null || !loop.isAlive()) {
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void hideNotify() {
		running = false;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			// The game reads this tick's start time, set before it ticks.
			GameCanvas.currentTime = start;
			Midlet.gameController.tick();
			repaint();
			// Waits for the paint to finish, so a paint never overlaps the next tick.
			serviceRepaints();
			// Sleeps the rest of the 60 ms, but at least 5 ms: a tick that took 58 ms sleeps 5,
			// not 2.
			GameCanvas.sleepMillis(Math.max(5, TICK_MS - (System.currentTimeMillis() - start)));
		}
	}

	protected void paint(Graphics g) {
		Midlet.gameController.paint(g);
	}

	protected void keyPressed(int keyCode) {
		Midlet.gameController.keyPressed(keyCode, actionOf(keyCode));
	}

	protected void keyReleased(int keyCode) {
		Midlet.gameController.keyReleased(keyCode, actionOf(keyCode));
	}

	private int actionOf(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}
}
