/*
 * Interrupts a running mini game in two ways, a MIDlet pause and another Displayable taking the
 * screen, and checks that both end in the same paused popup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptionTest {

	/**
	 * After the interruption, playState must be 16 and the timer must stay frozen for 300 ms. The
	 * popup must ask to quit to the map, and the right soft key, labelled noKeyImage, must resume
	 * play in state 2.
	 */
	private static void assertPausedThenPlaysOn(Game game, GameplayScreen play) throws Exception {
		assertEquals(16, play.playState);
		long frozen = play.timer.getElapsed();
		Thread.sleep(300);
		assertEquals(frozen, play.timer.getElapsed());
		assertTrue(Game.text(), Game.text().contains("Quit to the map?"));
		assertEquals(GameCanvas.noKeyImage, game.canvas.getSoftKeyLabel(-7));
		game.key(-7);
		assertEquals(2, play.playState);
	}

	@Test
	public void pauseAppFreezesTheMiniGameAndItsPopupShowsOnTheReturn() throws Exception {
		Game game = Game.saved(3, 0);
		GameplayScreen play = game.continueToPlay();
		game.midlet.pauseApp();
		Thread.sleep(100);
		game.midlet.startApp();
		assertPausedThenPlaysOn(game, play);
	}

	@Test
	public void hidingTheCanvasFreezesTheMiniGameToo() throws Exception {
		Game game = Game.saved(0, 0);
		GameplayScreen play = game.continueToPlay();
		// Showing a Form hides the canvas, so hideNotify reaches AppHost.hide and the current
		// screen's onIdle.
		Display.getDisplay(game.midlet).setCurrent(new Form("call"));
		Thread.sleep(300);
		Display.getDisplay(game.midlet).setCurrent(game.canvas);
		Thread.sleep(300);
		assertPausedThenPlaysOn(game, play);
	}
}
