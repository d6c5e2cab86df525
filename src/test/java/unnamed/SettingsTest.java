/*
 * Checks the RecordStore defaults written on a first start, the sound and vibration toggles and
 * whether they persist, and the menu after a restart with saved progress. Game.restart builds a
 * new game over the same store, so values read afterwards come from storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void theFirstStartWritesTheDefaults() throws Exception {
		Game game = Game.atMenu();
		RecordStore store = RecordStore.getInstance();
		assertEquals(1, store.readInt("sound"));
		assertEquals(1, store.readInt("vibration"));
		assertEquals(0, store.readInt("currentGameFlowIndex"));
		assertEquals(1, store.readInt("isNewGameFlow"));
		assertEquals(1, store.readInt("difficulty"));
		assertEquals("Momo", store.readString("user 4"));
		// readInt returns Integer.MIN_VALUE for a key that is absent.
		assertEquals(Integer.MIN_VALUE, store.readInt("no such key"));
		assertEquals(0, Game.get(game.current(), "menuVariant"));
	}

	@Test
	public void soundAndVibrationToggleAndSurviveARestart() throws Exception {
		Game game = Game.atMenu();
		Screen menu = game.current();
		// Two -2 presses and fire open settings. After the slide, fire turns sound off, then -2
		// and two fires toggle vibration twice, so it ends on.
		game.key(-2);
		game.key(-2);
		game.key(-5);
		game.waitUntil(menu, "locked", Boolean.FALSE);
		game.key(-5);
		game.key(-2);
		game.key(-5);
		game.key(-5);
		assertFalse(GameCanvas.soundOn);
		assertTrue(GameCanvas.vibrationOn);
		game.key(-7);
		assertEquals(Byte.valueOf((byte) 10), Game.get(menu, "menuState"));

		game = Game.restart();
		int[] options = (int[]) Game.get(game.toMenu(), "settingLabels");
		assertFalse(GameCanvas.soundOn);
		assertTrue(GameCanvas.vibrationOn);
		// After the restart the labels read 4 and 24, which go with sound off and vibration on.
		assertEquals(4, options[0]);
		assertEquals(24, options[1]);
	}

	@Test
	public void continueAfterARestartOpensTheSavedStagesMap() throws Exception {
		// Game.onMap(1) saves progress at stage 1, so after the restart menuVariant is 1 and
		// difficulty is 1. Fire on the first entry then opens Corn Field's map.
		Game game = Game.onMap(1);
		game = Game.restart();
		GameMenuScreen menu = game.toMenu();
		assertEquals(1, Game.get(menu, "menuVariant"));
		assertEquals(1, GameCanvas.getDifficulty());
		game.key(-5);
		StageMapScreen map = game.awaitMapArrival();
		assertEquals(1, Game.get(map, "maxStage"));
		assertTrue(Game.text(), Game.text().contains("Corn Field"));
	}
}
