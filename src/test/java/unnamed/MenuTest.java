/*
 * Checks the start-up path into the main menu, the scrolling of its highlight, and its exit entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void startShowsLoadingThenOpeningScreenAndAnyKeyOpensTheMenu() throws Exception {
		Game game = Game.fresh();
		LevelScreen opening = (LevelScreen) game.await(LevelScreen.class);
		assertEquals(0, Game.get(opening, "mode"));
		assertNotNull(Game.get(opening, "blinkSprite"));
		LoadingScreen loading = (LoadingScreen) Game.get(game.canvas, "loadingScreen");
		// By the time the opening screen is ready, the loading screen is off display in state 6.
		// Key 50, which is not fire, also leaves the opening screen.
		assertEquals(6, loading.state);
		game.key(50);
		GameMenuScreen menu = (GameMenuScreen) game.await(GameMenuScreen.class);
		assertEquals(0, Game.get(menu, "menuVariant"));
	}

	@Test
	public void upAndDownMoveTheHighlightAndTheArrowsFollow() throws Exception {
		Game game = Game.atMenu();
		Screen menu = game.current();
		// The array is read once and checked again later, so the menu must update it in place.
		int[] range = (int[]) Game.get(menu, "visibleRange");
		assertEquals(0, range[0]);
		for (int i = 0; i < 7; i++) {
			game.key(-2);
		}
		// Seven downs stop at index 5, showing rows 3 to 5. Seven ups stop at 0.
		assertEquals(5, Game.get(menu, "selectedIndex"));
		assertEquals(3, range[0]);
		assertEquals(5, range[1]);
		for (int i = 0; i < 7; i++) {
			game.key(-1);
		}
		assertEquals(0, Game.get(menu, "selectedIndex"));
		assertEquals(0, range[0]);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Game game = Game.atMenu();
		// Index 5 is the exit entry. After fire, the emulator no longer has this MIDlet as
		// current.
		for (int i = 0; i < 5; i++) {
			game.key(-2);
		}
		game.key(-5);
		Thread.sleep(300);
		assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
