/*
 * Tests drawing by reading back pixels: the status panel's hp bar at half hp, and GraphicsUtil's
 * translucent fill over white.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest {
	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so only the RGB colour is compared.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void theStatusPanelsBarsShowTheHerosFigures() {
		Hero h = GameTestSupport.stage(true);
		h.hp = h.getMaxHp() / 2;
		Image img = Image.createImage(GameCanvas.WIDTH, GameCanvas.HEIGHT);
		GameTestSupport.game.paint(img.getGraphics());
		// The hp bar runs 96 pixels from x 36 on the panel's first row.
		assertEquals(0xE03030, pixel(img, 37, 273));
		// Half of 96 ends the fill near x 84, so x 126 shows the empty track.
		assertEquals(0x303030, pixel(img, 126, 273));
	}

	@Test
	public void aTranslucentFillBlendsWithWhatIsUnderIt() {
		GameTestSupport.start();
		Image img = Image.createImage(10, 10);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 10, 10);
		GraphicsUtil.fillRectColor(g, 0, 0, 5, 10, 0x80000000);
		GraphicsUtil.fillRectColor(g, 5, 0, 5, 10, 0x00000000);
		int grey = pixel(img, 2, 2) & 0xFF;
		// Half-alpha black over white gives a grey near 0x80. Zero alpha leaves white.
		assertTrue(grey > 0x70 && grey < 0x90);
		assertEquals(0xFFFFFF, pixel(img, 7, 2));
	}
}
