/*
 * Opens the score, help and about views from the main menu. All three are ScoreHolder objects,
 * told apart by mode 0, 1 and 2. Game.text() returns the visible words joined by spaces. open
 * presses -2 the given number of times, then fires and waits for the holder, so 1, 3 or 4 presses
 * choose the view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoresHelpAboutTest {

	private static ScoreHolder open(Game game, int downs) throws Exception {
		for (int i = 0; i < downs; i++) {
			game.key(-2);
		}
		game.key(-5);
		return (ScoreHolder) game.await(ScoreHolder.class);
	}

	@Test
	public void theHighScoreTableListsFiveNumberedNamesAndTheLeftSoftKeyReturns() throws Exception {
		Game game = Game.atMenu();
		ScoreHolder scores = open(game, 1);
		assertEquals(0, scores.mode);
		assertEquals("Alex Dana Sam R.T Momo ", Game.text());
		// The rank labels come from the game menu's lineNumbers, and the fifth reads "5.".
		String[] numbers = (String[]) Game.get(GameCanvas.getGameMenu(), "lineNumbers");
		assertEquals("5.", numbers[4]);
		// Keys -2 and -1 leave the table open and the -6 label unchanged; -6 returns to the menu,
		// and reopening shows mode 0 again.
		game.key(-2);
		game.key(-1);
		assertEquals(GameCanvas.menuKeyImage, game.canvas.getSoftKeyLabel(-6));
		game.key(-6);
		game.await(GameMenuScreen.class);
		scores = open(game, 1);
		assertEquals(0, scores.mode);
		game.key(-6);
		game.await(GameMenuScreen.class);
	}

	@Test
	public void helpOpensTopicsAndTheMiniGamesHintsAndStepsBack() throws Exception {
		Game game = Game.atMenu();
		ScoreHolder help = open(game, 3);
		assertEquals(1, help.mode);
		assertEquals("Goal Keys Mini games Score Menu ", Game.text());
		game.key(-5);
		assertTrue(Game.text(), Game.text().startsWith("Take the pig home"));
		// Key -7 steps back one level to the topic list, not to the main menu.
		game.key(-7);
		assertEquals("Goal Keys Mini games Score Menu ", Game.text());
		game.key(-2);
		game.key(-2);
		game.key(-5);
		assertEquals("Game 1 Game 2 Game 3 Game 4 ", Game.text());
		game.key(-2);
		game.key(-2);
		game.key(-5);
		assertTrue(Game.text(), Game.text().startsWith("Easy: Left and right move."));
		assertTrue(Game.text(), Game.text().contains("Hard: Left and right move."));
		game.key(-7);
		assertEquals("Game 1 Game 2 Game 3 Game 4 ", Game.text());
		// Coming back from a hint restores selectedIndex 2, and a second -7 on the list keeps it;
		// only -6 leaves help.
		assertEquals(2, GameCanvas.getGameMenu().selectedIndex);
		game.key(-7);
		assertEquals(2, GameCanvas.getGameMenu().selectedIndex);
		game.key(-6);
		game.await(GameMenuScreen.class);
	}

	@Test
	public void aboutShowsTheVersionOfTheJad() throws Exception {
		Game game = Game.atMenu();
		ScoreHolder about = open(game, 4);
		assertEquals(2, about.mode);
		assertTrue(Game.text(), Game.text().startsWith("Version 1.0.0 A game about a pig."));
		// Key -2 does not close the about view, but -6 does.
		game.key(-2);
		game.key(-6);
		game.await(GameMenuScreen.class);
	}
}
