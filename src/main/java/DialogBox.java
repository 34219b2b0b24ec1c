import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The talk box: a speaker's name over the text, wrapped to the box. Text longer than the box
 * scrolls a line at a time with up and down, the scroll bar showing where it is; fire closes it.
 */
public final class DialogBox {
	private static final int X = 6;
	private static final int Y = 176;
	private static final int W = 228;
	private static final int H = 62;
	private static final int TEXT_W = W - 24;

	public static boolean open;
	public static String speaker;
	// The choice the speaker offers (Hero.getDialogChoice), -1 for none.
	public static int choice;
	public static String[] lines;
	public static int top;
	private static int visibleLines;
	private static final ScrollBar bar = new ScrollBar();

	public static void show(String speakerName, String text, int choiceId) {
		speaker = speakerName;
		choice = choiceId;
		Vector wrapped = new Vector();
		int start = 0;
		for (int end = 1; end <= text.length(); end++) {
			// end == length is tested first, so the substring to end + 1 never runs past the text.
			// A line breaks before the character that would make it wider than TEXT_W. Empty text
			// leaves no lines.
			if (end == text.length() || GraphicsUtil.stringWidth(text.substring(start, end + 1)) > TEXT_W) {
				wrapped.addElement(text.substring(start, end));
				start = end;
			}
		}
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		top = 0;
		// These are the rows under the speaker's name; with a 12-pixel font, (62 - 8 - 12) / 12
		// gives 3.
		visibleLines = (H - 8 - GraphicsUtil.fontHeight) / GraphicsUtil.fontHeight;
		bar.setup(6, H - 12, visibleLines, lines.length);
		open = true;
	}

	/**
	 * Takes a game action while the box is open: up and down scroll, fire closes.
	 */
	public static void keyPressed(int action) {
		// The last top that still fills the box, or 0 when every line fits.
		int maxTop = Math.max(0, lines.length - visibleLines);
		if (action == Canvas.UP && top > 0) {
			top--;
		} else if (action == Canvas.DOWN && top < maxTop) {
			top++;
		} else if (action == Canvas.FIRE) {
			open = false;
		}
	}

	public static void paint(Graphics g) {
		GraphicsUtil.fillRectColor(g, X, Y, W, H, 0xD0301808);
		g.setColor(0xBFA679);
		g.drawRect(X, Y, W - 1, H - 1);
		GraphicsUtil.drawAlignedText(g, speaker, 0xFFE080, 0, X + 6, Y + 3, TEXT_W, GraphicsUtil.fontHeight, 0x1EF, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < visibleLines && top + i < lines.length; i++) {
			GraphicsUtil.drawAlignedText(g, lines[top + i], 0xFFFFFF, 0, X + 6, Y + 5 + GraphicsUtil.fontHeight * (i + 1), TEXT_W, GraphicsUtil.fontHeight, 0, Graphics.LEFT | Graphics.TOP);
		}
		if (lines.length > visibleLines) {
			// At the bottom the bar is given the last line, so it shows the end.
			bar.paint(g, X + W - 12, Y + 4, top + visibleLines >= lines.length ? lines.length - 1 : top);
		}
	}

	/**
	 * An exponent of 0 or less gives 1; overflow wraps silently.
	 */
	public static int pow(int base, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= base;
		}
		return result;
	}
}
