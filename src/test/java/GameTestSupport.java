import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Display;

/**
 * Starts the MIDlet once in MicroEmulator without a window, as the README's start command does
 * with one, then stops the screen's loop so a test ticks the game itself.
 */
final class GameTestSupport {
	static GameCanvas game;

	static synchronized GameCanvas start() {
		if (game == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Midlet"});
			game = Midlet.gameController;
			// Another displayable hides the screen, which stops its loop.
			Display.getDisplay(Midlet.instance).setCurrent(new Form(""));
			GameCanvas.sleepMillis(300);
		}
		return game;
	}
}
