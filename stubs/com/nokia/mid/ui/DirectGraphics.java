package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only fillPolygon,
 * the member the game calls. The polygon is filled row by row (even-odd rule) into an ARGB
 * buffer, cut to the clip, which becomes an image with alpha drawn over the target, so the colour
 * blends with what is under it.
 */
public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			minX = Math.min(minX, xs[xOff + i]);
			maxX = Math.max(maxX, xs[xOff + i]);
			minY = Math.min(minY, ys[yOff + i]);
			maxY = Math.max(maxY, ys[yOff + i]);
		}
		// Only the part inside the clip is filled.
		minX = Math.max(minX, g.getClipX());
		minY = Math.max(minY, g.getClipY());
		maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
		maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
		int w = maxX - minX, h = maxY - minY;
		if (n < 3 || w <= 0 || h <= 0) {
			return;
		}
		int[] rgb = new int[w * h];
		for (int row = 0; row < h; row++) {
			// A pixel row is sampled at its centre; each crossing edge toggles inside and outside.
			double y = minY + row + 0.5;
			for (int col = 0; col < w; col++) {
				double x = minX + col + 0.5;
				boolean inside = false;
				for (int i = 0, j = n - 1; i < n; j = i++) {
					int xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
					if ((yi > y) != (yj > y) && x < (double) (xj - xi) * (y - yi) / (yj - yi) + xi) {
						inside = !inside;
					}
				}
				if (inside) {
					rgb[row * w + col] = argb;
				}
			}
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
	}
}
