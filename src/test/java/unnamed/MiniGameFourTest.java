/*
 * Plays the stage mini game of a game saved at flow index 9. It covers winning by steering with
 * held keys, resuming after the pause menu, and losing by time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniGameFourTest {

	@Test
	public void runningForwardAsTheIconsShowReachesTheFinish() throws Exception {
		Game game = Game.saved(9, 0);
		GameplayScreen play = game.continueToPlay();
		assertEquals(4, play.itemCount);
		int held = 0;
		while (play.playState != 8) {
			int[] order = (int[]) Game.get(play, "laneOrder");
			int action = dodge(play);
			int slot = 0;
			while (order[slot] != action) {
				slot++;
			}
			// Slot s of laneOrder is bound to key -1 - s. If laneOrder is {1, 3, 0, 2} and the
			// action is 3, slot 1 matches and key -2 is held. A key stays held until the wanted
			// action changes.
			if (-1 - slot != held) {
				if (held != 0) {
					game.release(held);
				}
				held = -1 - slot;
				game.press(held);
			}
			Thread.sleep(5);
		}
		game.release(held);
		game.outcome(play, "Well done");
		LevelScreen closing = (LevelScreen) game.await(LevelScreen.class);
		assertEquals(5, Game.get(closing, "level"));
	}

	/**
	 * Forward (3) while the player's row is clear ahead; else up (0) or down (1) to the row whose
	 * next obstacle lies farthest.
	 */
	private static int dodge(GameplayScreen play) throws Exception {
		// clear[row] is the nearest x, less 70, of an obstacle of kind 1 or 2 that is not yet past
		// (x + 30 > 0). A row with no such obstacle stays at 1000.
		Object[][] grid = (Object[][]) Game.get(play, "obstacleGrid");
		int[] clear = new int[3];
		for (int row = 0; row < 3; row++) {
			clear[row] = 1000;
			for (int i = 0; i < grid[row].length; i++) {
				Object obstacle = grid[row][i];
				int kind = ((Integer) Game.get(obstacle, "kind")).intValue();
				int x = ((Integer) Game.get(obstacle, "posX")).intValue();
				if ((kind == 1 || kind == 2) && x + 30 > 0) {
					clear[row] = Math.min(clear[row], x - 70);
				}
			}
		}
		int y = ((Integer) Game.get(play, "playerY")).intValue();
		// For playerY 66 the row is (66 - 34) / 20 = 1, clamped to 0..2. Another row is preferred
		// only if it is clear more than 20 further.
		int row = Math.max(0, Math.min(2, (y + 108 - 142) / 20));
		int best = row;
		for (int k = 0; k < 3; k++) {
			if (clear[k] > clear[best] + 20) {
				best = k;
			}
		}
		int target = 46 + 20 * best;
		if (clear[row] > 30 && Math.abs(y - target) < 20) {
			return 3;
		}
		return y > target ? 0 : 1;
	}

	@Test
	public void playingOnAfterThePauseKeepsTheTimeTowardsTheNextLaneChange() throws Exception {
		Game game = Game.saved(9, 0);
		GameplayScreen play = game.continueToPlay();
		Thread.sleep(500);
		game.key(-6);
		long elapsed = ((Long) Game.get(play, "elapsedMs")).longValue();
		game.key(-7);
		Thread.sleep(100);
		// elapsedMs must not go back after play resumes from the pause menu.
		assertTrue(((Long) Game.get(play, "elapsedMs")).longValue() >= elapsed);
	}

	@Test
	public void theTimeRunningOutLoses() throws Exception {
		Game game = Game.saved(9, 0);
		GameplayScreen play = game.continueToPlay();
		StageMapScreen map = game.loseByTime(play);
		assertEquals(4, Game.get(map, "maxStage"));
	}
}
