/*
 * Tests the main menu's new-game path through menuState 10, 9 and 8, as the constants name them,
 * and what each step writes to the RecordStore. The menu slides, so the test waits for locked to
 * be false before any key that must be handled. The third test starts a new game from a level
 * screen entered with stageJumping set. It then wins stage one, which shows the new game plays
 * like a fresh save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	private static final Byte MENU = Byte.valueOf((byte) 10);
	private static final Byte PROMPT = Byte.valueOf((byte) 9);
	private static final Byte DIFFICULTIES = Byte.valueOf((byte) 8);

	@Test
	public void withNoProgressTheDifficultiesSlideInAndBackAndFireStartsStageOne() throws Exception {
		Game game = Game.atMenu();
		Screen menu = game.current();
		// With no saved progress, fire opens the difficulty list directly, and -7 is labelled with
		// the back image.
		game.key(-5);
		assertEquals(DIFFICULTIES, Game.get(menu, "menuState"));
		assertEquals(GameCanvas.backKeyImage, game.canvas.getSoftKeyLabel(-7));
		game.waitUntil(menu, "locked", Boolean.FALSE);
		game.key(-7);
		assertEquals(MENU, Game.get(menu, "menuState"));
		game.waitUntil(menu, "locked", Boolean.FALSE);
		game.key(-5);
		game.waitUntil(menu, "locked", Boolean.FALSE);
		// Two -2 presses and fire choose difficulty 2 and open stage 1's map.
		game.key(-2);
		game.key(-2);
		game.key(-5);
		StageMapScreen map = game.awaitMapArrival();
		assertEquals(1, Game.get(map, "maxStage"));
		assertEquals(2, GameCanvas.getDifficulty());
		assertTrue(Game.text(), Game.text().contains("Corn Field"));
	}

	@Test
	public void withProgressAPromptAsksAndYesResetsTheProgress() throws Exception {
		Game game = Game.saved(6, 0);
		Screen menu = game.current();
		// Saved progress sets menuVariant to 1, so one -2 reaches the entry whose fire opens the
		// prompt instead of the list.
		assertEquals(1, Game.get(menu, "menuVariant"));
		game.key(-2);
		game.key(-5);
		assertEquals(PROMPT, Game.get(menu, "menuState"));
		assertTrue(Game.text(), Game.text().contains("Start a new game?"));
		// Declining with -7 keeps the saved flow index of 6.
		game.key(-7);
		assertEquals(MENU, Game.get(menu, "menuState"));
		assertEquals(6, RecordStore.getInstance().readInt("currentGameFlowIndex"));

		// Accepting with -6 resets the flow index to 0 and sets isNewGameFlow to 1 as the
		// difficulty list opens.
		game.key(-5);
		game.key(-6);
		assertEquals(DIFFICULTIES, Game.get(menu, "menuState"));
		assertEquals(0, RecordStore.getInstance().readInt("currentGameFlowIndex"));
		assertEquals(1, RecordStore.getInstance().readInt("isNewGameFlow"));
		game.waitUntil(menu, "locked", Boolean.FALSE);
		game.key(-5);
		StageMapScreen map = game.awaitMapArrival();
		assertEquals(1, Game.get(map, "maxStage"));
		assertSame(map, game.current());
	}

	@Test
	public void aNewGameFromTheInGameMenuOfAReplayLeavesTheReplayBehind() throws Exception {
		// From flow index 9, two -3 presses step the map back to level 2; after each press the
		// test waits for levelDone.
		Game game = Game.saved(9, 0);
		game.key(-5);
		StageMapScreen map = game.awaitMapArrival();
		game.key(-3);
		game.waitUntil(map, "levelDone", Boolean.TRUE);
		game.key(-3);
		game.waitUntil(map, "levelDone", Boolean.TRUE);
		assertEquals(2, Game.get(map, "currentLevel"));
		game.key(-5);
		game.await(LevelScreen.class);
		assertTrue(GameCanvas.stageJumping);
		// Key -6 on the level screen opens the in-game menu, which leads through the same prompt
		// and difficulty list.
		game.key(-6);
		Screen menu = game.await(GameMenuScreen.class);
		game.key(-2);
		game.key(-5);
		game.key(-6);
		assertEquals(DIFFICULTIES, Game.get(menu, "menuState"));
		game.waitUntil(menu, "locked", Boolean.FALSE);
		game.key(-5);
		map = game.awaitMapArrival();
		assertEquals(1, Game.get(map, "maxStage"));
		assertEquals(0, RecordStore.getInstance().readInt("currentGameFlowIndex"));
		game.key(-5);
		game.await(LevelScreen.class);
		game.key(-5);
		map = game.winStageOne(game.play());
		assertEquals(2, Game.get(map, "maxStage"));
		assertEquals(1000, game.canvas.gameScore);
	}
}
