/*
 * Static helpers for MIDP drawing. They cover colour packing and scaling, solid or translucent
 * rectangles, one shared system font with its cached height, outlined and aligned text, array
 * splicing, big-endian reads, and integer trigonometry. Translucent fills go through Nokia's
 * DirectGraphics. The static block sets font to size 8, because stringWidth and the text drawers
 * read font without checking it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
	
	/**
	 * Masks each channel to 8 bits and forces the alpha byte to 0xFF, so (1, 2, 3) becomes
	 * 0xFF010203.
	 */
	private static int argbColor(int r, int g, int b) {
		return 0xFF000000 | (b & 0x0000FF)|((g << 8) & 0x00FF00)|((r << 16) & 0xFF0000);
	}
			
	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
	{
		// A full alpha byte uses the plain fillRect. Partial alpha draws a four-corner polygon
		// that DirectGraphics blends with the ARGB value. An alpha byte of 0 draws nothing.
		if((color & 0xFF000000) == 0xFF000000)
		{
			g.setColor(color);		
			g.fillRect(x, y, w, h);
		}
		else if((color & 0xFF000000) != 0)			
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			int[] px = {x, x, x + w, x + w}, py = {y, y + h, y + h, y};
			dg.fillPolygon(px, 0, py, 0, 4, color);
		}			
	}

	public static void fillBorder(Graphics g, int x, int y, int w, int h, int lineWidth, int color)
	{
		// The four strips run in a pinwheel, and each one starts at a different corner, so no
		// pixel is painted twice. That matters when translucent colours are blended.
		fillRectColor(g, x, y, w - lineWidth, lineWidth, color);
		fillRectColor(g, x + w - lineWidth, y, lineWidth, h - lineWidth, color);
		fillRectColor(g, x + lineWidth, y + h - lineWidth, w - lineWidth, lineWidth, color);
		fillRectColor(g, x, y + lineWidth, lineWidth, h - lineWidth, color);
	}
	
	/**
	 * Scales each channel by alpha/256 and drops the original alpha, so the result is opaque. For
	 * example, 0xFF8040 at alpha 128 gives 0xFF7F4020. At alpha 256 or more the input comes back
	 * unchanged, alpha byte included.
	 */
	public static int scaleColor(int color, int alpha) //alpha(0-256)
	{
		if(alpha < 256)
		{
			int r = (((color >> 16) & 0xFF) * alpha) >> 8;
			int g = (((color >> 8) & 0xFF) * alpha) >> 8;
			int b = ((color & 0xFF) * alpha) >> 8;
			return argbColor(r, g, b);
		}
		return color;
	}	
	
	public static byte[] toGb2312Bytes(String s) {
		// Returns null for null or empty input, and also when getBytes throws, because the
		// exception is swallowed.
		if (s == null || s.equals("")) {
			return null;
		}
		byte[] result = null;
		try {
			result = s.getBytes("GB2312");
		} catch (Exception ex) {
		}
		return result;
	}
	
	/////////////////// 字体 /////////////////////////
	
	public static void setFontSize(int fontSize) {
		// Builds a new Font only when the size changes, and keeps fontHeight in step with font.
		if (font == null || font.getSize() != fontSize) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			fontHeight = font.getHeight();
		}
	}
	
	public static int stringWidth(String s) {
		return font.stringWidth(s);
	}
		
	/**
	 * Counts 12 for each id above 97 and 6 for any other, over the half-open range [start, end).
	 * For example, {65, 120} measures 18.
	 */
	public static int measureRange(short[] glyphIds, int start, int end)
	{
		int sum = 0;
		for (int i = start; i < end; i++) {
			if (glyphIds[i] > 97) {
				sum += 12;
			}
			else {
				sum += 6;
			}
		}
		return sum;
	}
	
	public static int measureWidth(short[] glyphIds)
	{
		int sum = 0;
		for (int i = 0; i < glyphIds.length; i++) {
			if (glyphIds[i] > 97) {
				sum += 12;
			}
			else {
				sum += 6;
			}
		}
		return sum;
	}
	
	public static short[] copyShortRange(short[] array, int start, int end)
	{
		// Throws if start is negative, if end passes the array length, or if start is after end.
		// Otherwise it returns a copy of [start, end).
		int n = end - start;
		if(start < 0)
			throw new StringIndexOutOfBoundsException(start);
		else if(end > array.length)
			throw new StringIndexOutOfBoundsException(end);
		else if(start > end)
			throw new StringIndexOutOfBoundsException(end - start);
		short copy[] = new short[end - start];
		System.arraycopy(array, start, copy, 0, n); 
		return copy;
	}
	
	public static Font font;
	public static int fontHeight;
	
	/////////////////// 绘制文字 /////////////////////////
	
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int edgeColor, int edgeFlags)
	{
		if(text.equals(""))
			return;
		g.setFont(font);
		if (edgeFlags != 0) {
			g.setColor(edgeColor);
			// Walks the 3×3 neighbourhood row by row and takes one bit of edgeFlags per cell, low
			// bit first. Bit 0 is offset (-1, -1), bit 4 is the centre, and bit 8 is (+1, +1). The
			// shift only changes the local copy.
			for (int y1 = y - 1; y1 <= y + 1; y1++) {
				for (int x1 = x - 1; x1 <= x + 1; x1++) {

					if ((edgeFlags & 1) != 0)
						g.drawString(text, x1, y1, Graphics.LEFT | Graphics.TOP);
					edgeFlags >>= 1;
				}
			}
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

	}
		
	public static void drawAlignedText(Graphics g, String text, int color, int shadow, int x, int y, int w, int h, int edgeFlags, int anchor)
	{
		if (text == null || text.equals("")) {
			return;
		}
		int textWidth = stringWidth(text);
		// LEFT and RIGHT win over centring, and TOP and BOTTOM do the same vertically. For
		// example, with w 100 and text width 40, a centred string starts at x + 30.
		int textX = (anchor & Graphics.LEFT) != 0 ? x : (anchor & Graphics.RIGHT) != 0 ? (x + w - textWidth) : (x + ((w - textWidth) >> 1));
		int textY = (anchor & Graphics.TOP) != 0 ? y : (anchor & Graphics.BOTTOM) != 0 ? (y + h - fontHeight) : (y + ((h - fontHeight) >> 1));
		drawOutlinedText(g, text, textX, textY, color, shadow, edgeFlags);
	}
	
	/**
	 * A positive q opens q zeroed slots at start. A negative q removes -q elements from start. For
	 * example, {1, 2, 3} with start 1 gives {1, 0, 2, 3} for q 1 and {1, 3} for q -1.
	 */
	public static short[] insertShorts(short[] array, int start, int q)
	{
		int n = array.length;
		short result[] = new short[n + q];
		System.arraycopy(array, 0, result, 0, start);
		if(q > 0)
			System.arraycopy(array, start, result, start + q, n - start);
		else
			System.arraycopy(array, start - q, result, start, (n + q) - start);
		return result;
	}

	public static int[] insertInts(int[] array, int start, int q)
	{
		int n = array.length;
		int result[] = new int[n + q];
		System.arraycopy(array, 0, result, 0, start);
		if(q > 0)
			System.arraycopy(array, start, result, start + q, n - start);
		else
			System.arraycopy(array, start - q, result, start, (n + q) - start);
		return result;
	}

	/**
	 * Reads big-endian: the byte at i is the high byte.
	 */
	public static short readShort(byte pic[], int i) {
		return (short) ((pic[i + 1] & 0xFF)| ((pic[i] << 8) & 0xFF00)); 
	}
	
	public static int readInt(byte pic[], int i) {
		return (pic[i + 3] & 0xFF)| ((pic[i + 2] << 8) & 0xFF00)|((pic[i + 1] << 16) & 0xFF0000)|((pic[i] << 24) & 0xFF000000);
	}

	/**
	 * Holds 91 entries indexed by degree from 0 to 90, with index 90 holding 100. sin, cos and
	 * inverseSine all read this table.
	 */
	private static final byte angleTable[] = {
         0, 1, 3, 5, 6,
         8, 10, 12, 13, 15,
         17, 19, 20, 22, 24,
         25, 27, 29, 30, 32,
         34, 35, 37, 39, 40,
         42, 43, 45, 46, 48,
         50, 51, 52, 54, 55,
         57, 58, 60, 61, 62,
         64, 65, 66, 68, 69,
         70, 71, 73, 74, 75,
         76, 77, 78, 79, 80,
         81, 82, 83, 84, 85,
         86, 87, 88, 89, 89,
         90, 91, 92, 92, 93,
         93, 94, 95, 95, 96,
         96, 97, 97, 97, 98,
         98, 98, 99, 99, 99, 
         99, 99, 99, 99, 99, 100
         }; 

	/**
	 * Returns 90 when y is 0. Otherwise it returns the first index among 0 to 89 whose entry is at
	 * least 100·|x|/|y|, or 90 if none is. For example, x 1 and y 2 gives ratio 50, which returns
	 * 30.
	 */
	public static int inverseSine(int y, int x)
	{
		if (y == 0)
			return 90;
		int ratio = 100 * Math.abs(x) / Math.abs(y);
		for (int i = 0; i < 90; i++)
			if (ratio <= angleTable[i])
				return i;

		return 90;
	}

	public static int sin(int angle) 
	{	
		// Adding 720 lets angles down to -720 wrap into 0 to 359. Each quadrant is then folded
		// onto the table, so 200 returns -angleTable[20].
		angle = (angle + 720) % 360;		
		if(angle <= 90)
		{			
			return angleTable[angle];
		}
		else if(angle <= 180)
		{
			return angleTable[180 - angle];
		}
		else if(angle <= 270)
		{
			return -angleTable[angle - 180];
		}
		else if(angle <= 360)
		{
			return -angleTable[360 - angle];
		}		
		return 0;
	}
	
	public static int cos(int angle)
	{
		// Folds the same way as sin but shifted by a quarter turn, so 120 returns -angleTable[30].
		angle = (angle + 720) % 360;
		if(angle <= 90)
		{
			return angleTable[90 - angle];
		}
		else if(angle <= 180)
		{
			return -angleTable[angle - 90];
		}
		else if(angle <= 270)
		{
			return - angleTable[270 - angle];
		}
		else if(angle <= 360)
		{
			return angleTable[angle - 270];
		}
		return 0;
	}
	
	/**
	 * Runs before any helper, so font and fontHeight are never null or zero when text is measured.
	 */
	static
	{
		setFontSize(8);
	}
	
}
