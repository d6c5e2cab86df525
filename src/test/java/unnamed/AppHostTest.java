/*
 * Checks that AppHost.render draws the loading screen, with its progress, while the opening
 * LevelScreen is current but still in state 3. It also checks that the loading screen is no longer
 * drawn once that screen has loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AppHostTest {

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void theLoadingScreenIsDrawnWithTheProgressOfTheScreenThatLoads() throws Exception {
		Game game = Game.fresh();
		long end = System.currentTimeMillis() + 10000;
		while (!(game.current() instanceof LevelScreen)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		Screen opening = game.current();
		assertEquals(3, opening.state);
		LoadingScreen loading = (LoadingScreen) Game.get(game.canvas, "loadingScreen");
		assertSame(opening, loading.loader);
		Image frame = Image.createImage("/038.png");
		Image shown = Image.createImage(176, 220);
		game.canvas.render(shown.getGraphics());
		// The centre of the 176×220 frame must match one of two sample pixels of 038.png.
		int bar = pixel(shown, 88, 110);
		assertTrue(bar == pixel(frame, 14, 3) || bar == pixel(frame, 42, 3));

		game.await(LevelScreen.class);
		// Once loading is done the loading screen is in state 6, off display, so the centre pixel
		// changes.
		assertEquals(6, loading.state);
		game.canvas.render(shown.getGraphics());
		assertTrue(bar != pixel(shown, 88, 110));
	}
}
