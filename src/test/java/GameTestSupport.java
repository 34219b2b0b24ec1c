import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator without a window, as the README's start command does
 * with one, then hides its screen (which stops the screen's loop) so tests tick and paint the
 * game themselves on a clock that starts at the real time.
 */
final class GameTestSupport {
	static GameCanvas game;

	static synchronized GameCanvas start() {
		if (game == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Midlet"});
			game = Midlet.gameController;
			screen = Image.createImage(GameCanvas.WIDTH, GameCanvas.HEIGHT);
			// Making a Form current hides the canvas, which stops its loop, so only tick below
			// drives the game.
			Display.getDisplay(Midlet.instance).setCurrent(new Form(""));
			GameCanvas.sleepMillis(300);
			// From here on only tick moves this clock. It starts 5000 ms past the real time.
			GameCanvas.currentTime = System.currentTimeMillis() + 5000;
		}
		return game;
	}

	static Image screen;

	/** Frames as the screen's loop runs them: a tick, then a paint. */
	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			// Each frame is 60 ms on the test clock, so tick(17) is 1020 ms.
			GameCanvas.currentTime += 60;
			game.tick();
			game.paint(screen.getGraphics());
		}
	}

	/** A fresh stage with a living, healed hero and no pet, dialog or held key. */
	static Hero stage(boolean field) {
		start();
		Hero h = GameCanvas.player;
		DialogBox.open = false;
		// A pending id above -1 means a pet is out, and this sends it back.
		if (Hero.getPendingId() > -1) {
			Pet.getInstance().onSlotAction(1, Hero.getPendingId());
		}
		h.dead = false;
		h.restoreFull();
		h.resetAllFlags();
		h.statusUntil = 0;
		GameCanvas.beginTransition(field);
		// Seventeen frames carry the transition through. The tests wait the same count after each
		// beginTransition.
		tick(17);
		return h;
	}

	/**
	 * The hero stands below the monster facing it and swings until it dies, healed before each
	 * swing so the monsters around cannot kill him first.
	 */
	static void killWithHero(MobAgent m) {
		Hero h = GameCanvas.player;
		// The limit of 300 swings keeps a monster that never dies from hanging the test.
		for (int i = 0; i < 300 && !m.dead; i++) {
			h.hp = h.getMaxHp();
			// Direction 0 is up (negative y, as directionOf gives), toward the monster 20 above.
			h.setPosition(m.getX(), m.getY() + 20);
			h.face(0);
			game.keyPressed(0, javax.microedition.lcdui.Canvas.FIRE);
			tick(4);
		}
	}

	/** The first living field monster whose unit has the type. */
	static MobAgent monster(int unitType) {
		// Gives null when no living monster has the type.
		for (int i = 0; i < GameCanvas.actors.length; i++) {
			if (GameCanvas.actors[i].mob.type == unitType && !GameCanvas.actors[i].dead) {
				return GameCanvas.actors[i];
			}
		}
		return null;
	}
}
