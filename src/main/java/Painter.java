import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet and its animations. The game's art is missing, so each sheet is a plain
 * placeholder: one framed block in the sheet's colour, drawn a pixel higher on every other frame;
 * a creature sheet's shot animations (18 and up, ParticleEmitter's) are a small ball. Every
 * animation has the sheet's frame count, each frame lasting the sheet's ticks.
 */
public final class Painter {
	// Sheets loaded at start-up, by type id.
	public static Painter[] sheets = new Painter[32];
	// Creature sheets loaded and released as monsters and pets come and go, by type id.
	public static Painter[] images = new Painter[32];

	public int typeId;
	public int width;
	public int height;
	public int color;
	private int frames;
	private int ticks;
	private Image image;
	// Whether the animations from 18 on are shots (a creature sheet's).
	private boolean shots;
	private static int clipX;
	private static int clipY;
	private static int clipWidth = GameCanvas.WIDTH;
	private static int clipHeight = GameCanvas.HEIGHT;

	public Painter(int typeId, int width, int height, int color, int frames, int ticks) {
		this.typeId = typeId;
		this.width = width;
		this.height = height;
		this.color = color;
		this.frames = frames;
		this.ticks = ticks;
	}

	public int frameAt(int animation, int index) {
		// Each animation holds frames consecutive frames: with 4 frames, animation 2, index 1 is
		// frame 9.
		return animation * frames + index;
	}

	public int frameCount(int animation) {
		return frames;
	}

	public int frameDuration(int animation, int index) {
		return ticks;
	}

	/**
	 * Ticks one pass of the action's animation takes.
	 */
	public int actionLength(int action) {
		return frames * ticks;
	}

	public void draw(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame, boolean anchored) {
		// A vertical flip alone is a mirror turned 180 degrees; both flips together are a plain
		// 180 degree turn.
		int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		// Anchored at the bottom centre: half the width across, the full height down.
		draw(anchored, transform, g, x, y, width >> 1, height, frame, false);
	}

	/**
	 * Draws a frame with its anchor point at x, y (its top left when not anchored); a transform of
	 * -1 is none. With clip the frame is cut to the sheet's cell.
	 */
	public void draw(boolean anchored, int transform, Graphics g, int x, int y, int anchorX, int anchorY, int frame, boolean clip) {
		// The sheet is built on its first draw. It has two cells stacked, one per frame parity.
		if (image == null) {
			image = Image.createImage(width, height * 2);
			Graphics ig = image.getGraphics();
			for (int i = 0; i < 2; i++) {
				ig.setColor(color);
				// Row i starts at height * i + 2 - i, so the second cell's block sits a pixel
				// higher.
				ig.fillRect(1, height * i + 2 - i, width - 2, height - 3);
				ig.setColor(GraphicsUtil.scaleColor(color, 96));
				ig.drawRect(1, height * i + 2 - i, width - 3, height - 4);
			}
		}
		// frame / frames gives back the animation under frameAt's layout, so frame 73 of a 4-frame
		// sheet is animation 18.
		if (shots && frame / frames >= 18) {
			g.setColor(color);
			// An 8 pixel ball on even frames and a 10 pixel one on odd frames, centred on x, y.
			g.fillArc(x - 4 - (frame & 1), y - 4 - (frame & 1), 8 + 2 * (frame & 1), 8 + 2 * (frame & 1), 0, 360);
			return;
		}
		int left = anchored ? x - anchorX : x;
		int top = anchored ? y - anchorY : y;
		if (clip) {
			g.clipRect(left, top, width, height);
		}
		// Only the frame's parity picks the cell, so every animation draws from the same two
		// cells.
		g.drawRegion(image, 0, (frame & 1) * height, width, height, transform < 0 ? Sprite.TRANS_NONE : transform, left, top, Graphics.TOP | Graphics.LEFT);
		if (clip) {
			// Restores the clip startFrame saved, not the clip this call started with.
			begin(g);
		}
	}

	/**
	 * Loads each creature sheet not yet loaded; a sheet's size and colour follow from its type.
	 */
	public static void loadImages(int[] types) {
		for (int i = 0; i < types.length; i++) {
			int t = types[i];
			if (images[t] == null) {
				// Type 5 gives 24 by 42. The mask keeps each channel at most 0xBF, so adding the
				// base never carries between channels.
				images[t] = new Painter(t, 20 + (t % 4) * 4, 30 + (t % 3) * 6, 0x402000 + (t * 0x1F3A17 & 0xBFBFBF), 4, 2);
				// Every creature sheet draws animations 18 and up as shots.
				images[t].shots = true;
			}
		}
	}

	public static void releaseImage(int type) {
		// The next loadImages with this type builds the sheet anew.
		images[type] = null;
	}

	/**
	 * Remembers the clip a frame's painting starts with: the screen, or the part of it repainted.
	 */
	public static void startFrame(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	/**
	 * Lifts any clip a frame left, so the next drawing reaches all that the frame paints.
	 */
	public static void begin(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Readies the graphics for interface drawing: the whole screen and the text font.
	 */
	public static void prepare(Graphics g) {
		begin(g);
		g.setFont(GraphicsUtil.font);
	}

	public static void drawBarBackground(Graphics g, int x, int y, int w, int h) {
		GraphicsUtil.fillRectColor(g, x, y, w, h, 0xA0000000);
	}
}
