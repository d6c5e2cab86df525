/*
 * Plays the second mini game from flow index 3, starting with 3 items. Firing only when the ball
 * centre (ballX + 15) lies at least 8 inside each end of zone wins with all items kept. Three
 * unaimed shots each cost one item and end in a loss.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniGameTwoTest {

	@Test
	public void stageTwoOpensItAndFiveCatchesWinIt() throws Exception {
		Game game = Game.saved(3, 0);
		MiniGameTwo play = (MiniGameTwo) game.continueToPlay();
		assertEquals(3, play.itemCount);
		int[] zone = (int[]) Game.get(play, "zone");
		while (play.playState == 2) {
			int centre = ((Integer) Game.get(play, "ballX")).intValue() + 15;
			// For example, a zone of 40..100 fires for centres 48..92.
			if (centre >= zone[0] + 8 && centre <= zone[1] - 8) {
				game.key(-5);
			}
			Thread.sleep(5);
		}
		assertEquals(3, play.itemCount);
		game.outcome(play, "Well done");
		StageMapScreen map = game.awaitMapArrival();
		assertEquals(3, Game.get(map, "maxStage"));
		assertEquals(500, game.canvas.gameScore);
	}

	@Test
	public void missesCostItemsAndTheLastOneLoses() throws Exception {
		Game game = Game.saved(3, 0);
		MiniGameTwo play = (MiniGameTwo) game.continueToPlay();
		for (int items = 2; items >= 0; items--) {
			// Each shot first waits for playState 2, then waits for itemCount to fall to 2, 1 and
			// then 0.
			game.waitUntil(play, "playState", 2);
			game.key(-5);
			game.waitUntil(play, "itemCount", items);
		}
		game.outcome(play, "Try again");
		StageMapScreen map = game.awaitMapArrival();
		assertEquals(2, Game.get(map, "maxStage"));
	}
}
