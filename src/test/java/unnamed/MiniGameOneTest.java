/*
 * Drives the first mini game through the Game harness, starting from a save at flow index 0, and
 * covers a win, a loss on time, the pause popup and firing at difficulties 1 and 2. Game.saved
 * builds the stored state and continueToPlay enters the play screen. The key, press, release and
 * waitUntil calls feed input and poll private fields, so each assertion runs only after the screen
 * has reacted. The timing checks use real sleeps against the play timer, whose elapsed value
 * counts down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniGameOneTest {
	@Test
	public void winningWithTheAimKeysKeepsTheScoreAndOpensTheNextMap() throws Exception {
		Game game = Game.saved(0, 0);
		GameplayScreen play = game.continueToPlay();
		// the instructions popup, still the menu's text
		assertTrue(Game.text(), Game.text().contains("arrow points that way."));
		assertTrue(Game.text(), Game.text().endsWith("Press fire. "));
		// winStageOne returns the map after the win; maxStage 2 opens the next stage, and the
		// score goes from 0 to 1000.
		StageMapScreen map = game.winStageOne(play);
		assertEquals(2, Game.get(map, "maxStage"));
		assertEquals(1000, game.canvas.gameScore);
	}

	@Test
	public void losingShowsTheLossAndGoesBackToThisStagesMap() throws Exception {
		Game game = Game.saved(0, 0);
		GameplayScreen play = game.continueToPlay();
		StageMapScreen map = game.loseByTime(play);
		assertEquals(1, Game.get(map, "maxStage"));
		assertEquals(0, game.canvas.gameScore);
	}

	@Test
	public void theLeftSoftKeyPausesAndItsPopupPlaysOnOrQuitsToTheMap() throws Exception {
		Game game = Game.saved(0, 0);
		GameplayScreen play = game.continueToPlay();
		// Key -6 moves playState from 2 to 16, and the timer must read the same value before and
		// after a 300 ms sleep while paused.
		game.key(-6);
		assertEquals(16, play.playState);
		assertTrue(Game.text(), Game.text().contains("Quit to the map?"));
		long frozen = play.timer.getElapsed();
		Thread.sleep(300);
		assertEquals(frozen, play.timer.getElapsed());
		// Key -7 sets playState back to 2, and after the sleep the elapsed value is lower, so the
		// clock runs down again.
		game.key(-7);
		assertEquals(2, play.playState);
		Thread.sleep(300);
		assertTrue(play.timer.getElapsed() < frozen);
		// The first -6 pauses again and the second answers the popup; the map that follows still
		// has maxStage 1, so quitting unlocks nothing.
		game.key(-6);
		game.key(-6);
		StageMapScreen map = game.awaitMapArrival();
		assertEquals(1, Game.get(map, "maxStage"));
	}

	@Test
	public void theHarderLevelsFireByTheTicketAndByTheCountdown() throws Exception {
		// At difficulty 1, fire is tapped with the ticket at track index 0 and again at 14, and
		// each tap is judged by the ammo counts it leaves.
		Game game = Game.saved(0, 1);
		PlayScreen play = (PlayScreen) game.continueToPlay();
		int[] ammo = (int[]) Game.get(play, "ammo");
		awaitTicket(game, play, 0);
		game.key(-5);
		assertEquals("fire outside a target", 12, ammo[0] + ammo[1] + ammo[2] + ammo[3]);
		awaitTicket(game, play, 14);
		game.key(-5);
		assertEquals("fire in the second target", 2, ammo[0]);

		// At difficulty 2, key -1 starts the clock, which must fall by at least 400 ms over a 500
		// ms sleep, leaving 100 ms for scheduling.
		game = Game.saved(0, 2);
		play = (PlayScreen) game.continueToPlay();
		ammo = (int[]) Game.get(play, "ammo");
		game.key(-1);
		long clock = play.timer.getElapsed();
		Thread.sleep(500);
		assertTrue("the clock runs", clock - play.timer.getElapsed() >= 400);
		awaitTicket(game, play, 14);
		// Fire is held, not tapped: once timerRunning is 1, the test sleeps until 100 ms before
		// timerStart + timerDuration (e.g. 1900 ms if that point is 2000 ms away), and the play
		// clock must not move meanwhile.
		game.press(-5);
		game.waitUntil(play, "timerRunning", 1);
		clock = play.timer.getElapsed();
		long start = ((Long) Game.get(play, "timerStart")).longValue();
		int duration = ((Integer) Game.get(play, "timerDuration")).intValue();
		Thread.sleep(start + duration - 100 - System.currentTimeMillis());
		assertEquals("the clock waits for the countdown", clock, play.timer.getElapsed());
		// Release comes after the countdown ends, and ammo[0] must already be 0 then and stay 0
		// after a further key -1.
		game.release(-5);
		assertEquals("released when the count ends", 0, ammo[0]);
		game.key(-1);
		assertEquals("another key released after it", 0, ammo[0]);
	}

	/** Waits until the ticket is at this point of its track and the gauge is full. */
	private static void awaitTicket(Game game, PlayScreen play, int index) throws Exception {
		// The gauge is awaited first so that the track index check happens with the gauge full.
		game.waitUntil(play, "gauge", 160);
		game.waitUntil(play, "trackIndex", index);
	}
}
