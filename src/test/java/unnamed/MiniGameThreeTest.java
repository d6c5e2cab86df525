/*
 * Plays the third mini game from flow index 6 at difficulty 0: one test seeds hitCount at 9 and
 * lets throwAtTheTarget steer and throw, and the other loses on time. throwAtTheTarget uses aim to
 * measure the horizontal gap between the shot and the target. It then either nudges the cannon
 * with one key tap or holds fire until the meter and the predicted aim line up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniGameThreeTest {

	@Test
	public void theTenthHitWinsAtTheEasyLevel() throws Exception {
		Game game = Game.saved(6, 0);
		ShootingScreen play = (ShootingScreen) game.continueToPlay();
		// nine hits made already; the tenth is thrown by the keys
		Game.set(ShootingScreen.class, play, "hitCount", Integer.valueOf(9));
		// Each call makes at most one move or one throw, so the loop keeps calling until playState
		// leaves 2.
		while (play.playState == 2) {
			throwAtTheTarget(game, play);
		}
		assertEquals(10, Game.get(play, "hitCount"));
		game.outcome(play, "Well done");
		StageMapScreen map = game.awaitMapArrival();
		assertEquals(4, Game.get(map, "maxStage"));
		assertEquals(50, game.canvas.gameScore);
	}

	@Test
	public void theTimeRunningOutLoses() throws Exception {
		Game game = Game.saved(6, 0);
		GameplayScreen play = game.continueToPlay();
		StageMapScreen map = game.loseByTime(play);
		assertEquals(3, Game.get(map, "maxStage"));
	}

	/** Moves the cannon under the target, holds fire until the aim is strong, then throws. */
	private static void throwAtTheTarget(Game game, ShootingScreen play) throws Exception {
		int anim = ((Integer) Game.get(play, "animState")).intValue();
		// The helper acts only when mode is 0 and animState is 0 or 3; otherwise it sleeps 20 ms
		// and lets the loop retry.
		if (!Integer.valueOf(0).equals(Game.get(play, "mode")) || (anim != 0 && anim != 3)) {
			Thread.sleep(20);
			return;
		}
		int offset = aim(play, 0);
		// When the gap is more than 6, it taps -4 if the target lies to the right and -3 if not,
		// then returns so that aim is measured afresh.
		if (Math.abs(offset) > 6) {
			int key = offset > 0 ? -4 : -3;
			game.press(key);
			game.release(key);
			return;
		}
		game.press(-5);
		long end = System.currentTimeMillis() + 5000;
		// Fire stays held until the meter reaches 56 and the target, predicted 12 ticks ahead, is
		// within 10 of the shot, or until 5 s pass.
		while (System.currentTimeMillis() < end
				&& (((Integer) Game.get(play, "meter")).intValue() < 56 || Math.abs(aim(play, 12)) > 10)) {
			Thread.sleep(5);
		}
		game.release(-5);
		// After the release it waits for mode to return to 0, so the next call starts from a
		// settled screen.
		while (play.playState == 2 && !Integer.valueOf(0).equals(Game.get(play, "mode"))) {
			Thread.sleep(20);
		}
	}

	/** How far the shot lies left of the target's centre, the target moved on by this many ticks. */
	private static int aim(ShootingScreen play, int ticks) throws Exception {
		int[] hero = (int[]) Game.get(play, "heroPos");
		int[] cannon = (int[]) Game.get(play, "cannonPos");
		boolean right = ((Character) Game.get(play, "heroFacing")).charValue() == 'R';
		int speed = ((Integer) Game.get(play, "heroSpeed")).intValue();
		// The target moves only while animState is 0; for example, a speed of 2 over 12 ticks
		// moves it 24.
		int moving = ((Integer) Game.get(play, "animState")).intValue() == 0 ? ticks * speed : 0;
		// Facing right, the target sits at hero x - 6 and moves right; otherwise it sits at hero x
		// + 24 and moves left. The shot lands at cannon x + 6. For example, hero at 100 facing
		// right, cannon at 80 and no movement gives 94 - 86 = 8.
		int target = right ? hero[0] - 6 + moving : hero[0] + 24 - moving;
		return target - (cannon[0] + 6);
	}
}
