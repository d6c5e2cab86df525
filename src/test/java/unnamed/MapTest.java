/*
 * Drives the stage map from saved games. It covers walking to the newest stage, walking back to
 * replay an older one, and leaving the map or an introduction through the in-game menu, then
 * returning to that same screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {

	@Test
	public void thePlayerWalksToTheNewestStageWhoseIntroductionOpens() throws Exception {
		Game game = Game.saved(3, 0);
		game.key(-5);
		StageMapScreen map = (StageMapScreen) game.await(StageMapScreen.class);
		// The walk starts at map position 4 and ends at 9. While walking there is no right soft
		// key label.
		assertEquals(4, Game.get(map, "stage"));
		assertEquals(null, game.canvas.getSoftKeyLabel(-7));
		game.awaitMapArrival();
		assertEquals(9, Game.get(map, "stage"));
		assertTrue(Game.text(), Game.text().contains("Apple Hill"));
		assertEquals(GameCanvas.okKeyImage, game.canvas.getSoftKeyLabel(-7));
		// The right soft key (-7) opens the stage introduction in mode 1, and pressing it again
		// opens that stage's mini game.
		game.key(-7);
		LevelScreen intro = (LevelScreen) game.await(LevelScreen.class);
		assertEquals(1, Game.get(intro, "mode"));
		assertNotNull(((Object[]) Game.get(intro, "sprites"))[1]);
		assertTrue(Game.text(), Game.text().contains("Apples roll down the hill."));
		game.key(-7);
		assertTrue(game.await(GameplayScreen.class) instanceof MiniGameTwo);
	}

	@Test
	public void anOlderStageIsReplayedAndTheMapComesBackAfterwards() throws Exception {
		Game game = Game.saved(6, 0);
		game.key(-5);
		StageMapScreen map = game.awaitMapArrival();
		// Right (-4) moves the selection to level 3, and left (-3) walks back to the stage at
		// position 9.
		game.key(-4);
		assertEquals(3, Game.get(map, "currentLevel"));
		game.key(-3);
		game.waitUntil(map, "levelDone", Boolean.TRUE);
		assertEquals(9, Game.get(map, "stage"));
		assertTrue(Game.text(), Game.text().contains("Apple Hill"));
		game.key(-5);
		LevelScreen intro = (LevelScreen) game.await(LevelScreen.class);
		assertEquals(2, Game.get(intro, "level"));
		game.key(-5);
		GameplayScreen play = game.play();
		assertTrue(play instanceof MiniGameTwo);
		// Losing a replayed older stage returns to its map entry and leaves the saved flow index
		// at 6.
		map = game.loseByTime(play);
		assertEquals(3, Game.get(map, "maxStage"));
		assertEquals(2, Game.get(map, "currentLevel"));
		assertEquals(6, RecordStore.getInstance().readInt("currentGameFlowIndex"));
	}

	@Test
	public void theInGameMenuContinuesExactlyTheSuspendedScreen() throws Exception {
		Game game = Game.saved(0, 0);
		game.key(-5);
		StageMapScreen map = game.awaitMapArrival();
		game.key(-6);
		GameMenuScreen menu = (GameMenuScreen) game.await(GameMenuScreen.class);
		assertEquals(1, Game.get(menu, "menuVariant"));
		// The menu pauses the map through showScreen (state 7). Fire on its first entry resumes
		// that very map object.
		assertEquals(7, map.state);
		game.key(-5);
		assertSame(map, game.current());
		assertTrue(map.state == 4 || map.state == 5);
		game.key(-5);
		LevelScreen intro = (LevelScreen) game.await(LevelScreen.class);
		game.key(-6);
		game.await(GameMenuScreen.class);
		// Three downs and fire open a submenu (menuState 2). The right soft key leaves it, and
		// three ups return to the first entry, which resumes the same introduction.
		game.key(-2);
		game.key(-2);
		game.key(-2);
		game.key(-5);
		assertEquals(Byte.valueOf((byte) 2), Game.get(game.current(), "menuState"));
		game.waitUntil(game.current(), "locked", Boolean.FALSE);
		game.key(-7);
		game.waitUntil(game.current(), "locked", Boolean.FALSE);
		game.key(-1);
		game.key(-1);
		game.key(-1);
		game.key(-5);
		assertSame(intro, game.current());
		assertTrue(Game.text(), Game.text().contains("The little pig leaves the farm."));
		game.key(-5);
		assertTrue(game.await(GameplayScreen.class) instanceof PlayScreen);
	}
}
