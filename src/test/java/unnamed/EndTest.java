/*
 * Plays the closing introduction of a saved game to its end. It then checks what follows for a
 * score that enters the high-score table and for one that does not.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class EndTest {

	/** From a game saved at the closing introduction with this score: Continue, then fire. */
	private static Game finish(int score) throws Exception {
		Game game = Game.saved(12, 0, score);
		game.key(-5);
		LevelScreen closing = (LevelScreen) game.await(LevelScreen.class);
		assertEquals(5, Game.get(closing, "level"));
		assertTrue(Game.text(), Game.text().contains("Home at last."));
		game.key(-5);
		return game;
	}

	@Test
	public void aBestScoreAsksForTheNameAndTheTableHighlightsIt() throws Exception {
		Game game = finish(700);
		long end = System.currentTimeMillis() + 10000;
		while (!(Display.getDisplay(game.midlet).getCurrent() instanceof Form)) {
			assertTrue("no name form", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Form form = (Form) Display.getDisplay(game.midlet).getCurrent();
		assertEquals("New high score", form.getTitle());
		NameEntryScreen entry = (NameEntryScreen) Game.get(game.canvas, "nickNameScreen");
		assertEquals("Your name", entry.nameField.getLabel());
		assertEquals("OK", entry.okCommand.getLabel());
		// A blank name is submitted. The table then shows "Empty" at the top, and a restart reads
		// that name and 700 back from the record store.
		entry.nameField.setString("  ");
		entry.commandAction(entry.okCommand, form);
		ScoreHolder scores = (ScoreHolder) game.await(ScoreHolder.class);
		assertEquals(0, scores.mode);
		assertEquals(0, GameCanvas.getGameMenu().selectedRow);
		assertTrue(Game.text(), Game.text().startsWith("Empty Alex"));
		assertEquals(game.canvas, Display.getDisplay(game.midlet).getCurrent());
		// Finishing leaves the saved flow index at 0.
		assertEquals(0, RecordStore.getInstance().readInt("currentGameFlowIndex"));

		game = Game.restart();
		assertEquals("Empty", GameCanvas.highScores[0][0]);
		assertEquals("700", GameCanvas.highScores[0][1]);
		assertEquals(0, Game.get(game.toMenu(), "menuVariant"));
	}

	@Test
	public void noBestScoreOpensTheTableDirectly() throws Exception {
		Game game = finish(0);
		ScoreHolder scores = (ScoreHolder) game.await(ScoreHolder.class);
		// With no new entry, no row is highlighted (-1) and the table lists only the existing
		// names. The left soft key then leads back to the main menu.
		assertEquals(-1, GameCanvas.getGameMenu().selectedRow);
		assertEquals("Alex Dana Sam R.T Momo ", Game.text());
		game.key(-6);
		assertEquals(0, Game.get(game.await(GameMenuScreen.class), "menuVariant"));
	}
}
