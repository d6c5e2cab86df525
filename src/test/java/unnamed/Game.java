package unnamed;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.al.pig.PigMIDlet;

/**
 * Starts the game headless in MicroEmulator with the README's arguments and plays it by keys
 * into its canvas. Record stores are files under user.home (set to target/home by the build).
 */
final class Game {
	private static final int[] AIM_KEYS = { 49, 51, 55, 57 };
	private static Game running;
	final PigMIDlet midlet;
	final GameCanvas canvas;

	private Game(PigMIDlet midlet) {
		this.midlet = midlet;
		this.canvas = (GameCanvas) midlet.canvas;
	}

	/** A first start on a new phone: no record store yet. */
	static Game fresh() throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** A new start of the game, as a new VM would make it, on the same record store. */
	static Game restart() throws Exception {
		if (running != null) {
			running.canvas.pause();
		}
		set(RecordStore.class, null, "instance", null);
		ScreenRouter.clearVisited();
		GameCanvas.stageJumping = false;
		GameCanvas.returningToMap = false;
		GameCanvas.difficultyOverridden = false;
		ScoreHolder.lastResult = -1;
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", "pig.jad",
				"com.al.pig.PigMIDlet" });
		long end = System.currentTimeMillis() + 10000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof PigMIDlet)
				|| (running != null && MIDletBridge.getCurrentMIDlet() == running.midlet)) {
			check(end, "the MIDlet did not start");
			Thread.sleep(20);
		}
		running = new Game((PigMIDlet) MIDletBridge.getCurrentMIDlet());
		return running;
	}

	/** From a fresh start to the main menu. */
	static Game atMenu() throws Exception {
		Game game = fresh();
		game.toMenu();
		return game;
	}

	/** From the main menu of a fresh start to the stage 1 map at the given difficulty. */
	static Game onMap(int difficulty) throws Exception {
		Game game = atMenu();
		game.key(-5);
		game.waitUntil(game.current(), "menuState", Byte.valueOf((byte) 8));
		game.waitUntil(game.current(), "locked", Boolean.FALSE);
		for (int i = 0; i < difficulty; i++) {
			game.key(-2);
		}
		game.key(-5);
		game.awaitMapArrival();
		return game;
	}

	/** A game saved at this step of the flow (3 steps a stage), started anew: its main menu. */
	static Game saved(int flowIndex, int difficulty) throws Exception {
		return saved(flowIndex, difficulty, 0);
	}

	static Game saved(int flowIndex, int difficulty, int score) throws Exception {
		fresh();
		RecordStore store = RecordStore.getInstance();
		store.writeInt("gameScore", score);
		store.writeInt("currentGameFlowIndex", flowIndex);
		store.writeInt("isNewGameFlow", 0);
		store.writeInt("difficulty", difficulty);
		store.flush();
		Game game = restart();
		game.toMenu();
		return game;
	}

	/** From the opening screen of a start: any key, then the main menu. */
	GameMenuScreen toMenu() throws Exception {
		await(LevelScreen.class);
		key(-5);
		return (GameMenuScreen) await(GameMenuScreen.class);
	}

	void key(int code) throws Exception {
		press(code);
		release(code);
	}

	void press(int code) throws Exception {
		canvas.keyPressed(code);
		Thread.sleep(80);
	}

	void release(int code) throws Exception {
		canvas.keyReleased(code);
		Thread.sleep(80);
	}

	Screen current() throws Exception {
		return (Screen) get(canvas, "current");
	}

	/** Waits until the current screen is of this type and loaded. */
	Screen await(Class type) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Screen screen = current();
			if (type.isInstance(screen) && screen.state >= 4 && screen.state != 7
					&& !(Boolean) get(canvas, "transition")) {
				return screen;
			}
			check(end, "no " + type.getName() + " but " + screen);
			Thread.sleep(20);
		}
	}

	StageMapScreen awaitMapArrival() throws Exception {
		StageMapScreen map = (StageMapScreen) await(StageMapScreen.class);
		waitUntil(map, "levelDone", Boolean.TRUE);
		return map;
	}

	/** Mini game of the stage: through its instructions and the ready overlay into play. */
	GameplayScreen play() throws Exception {
		GameplayScreen game = (GameplayScreen) await(GameplayScreen.class);
		waitUntil(game, "playState", 0);
		key(-5);
		waitUntil(game, "playState", 4);
		key(-5);
		waitUntil(game, "playState", 2);
		return game;
	}

	/** The text the shared GameMenu shows, its lines joined by spaces. */
	static String text() throws Exception {
		String[] items = (String[]) get(GameCanvas.getGameMenu(), "items");
		StringBuffer text = new StringBuffer();
		for (int i = 0; items != null && i < items.length; i++) {
			text.append(items[i].trim()).append(' ');
		}
		return text.toString();
	}

	/** From the main menu of a saved game: Continue, its map, its introduction, its mini game. */
	GameplayScreen continueToPlay() throws Exception {
		key(-5);
		awaitMapArrival();
		key(-5);
		await(LevelScreen.class);
		key(-5);
		return play();
	}

	/** Waits for the mini game's outcome popup with this text, then fire goes on. */
	void outcome(GameplayScreen play, String text) throws Exception {
		waitUntil(play, "playState", 8);
		if (Game.text().indexOf(text) < 0) {
			throw new AssertionError(Game.text());
		}
		waitUntil(play, "playState", 9);
		key(-5);
	}

	/** Wins stage 1's mini game with the aim keys; the win opens the next map. */
	StageMapScreen winStageOne(GameplayScreen play) throws Exception {
		int[] ammo = (int[]) get(play, "ammo");
		while (play.playState == 2) {
			int aim = ((Integer) get(play, "aimIndex")).intValue();
			if (aim < 4 && ammo[aim] > 0) {
				key(AIM_KEYS[aim]);
			} else {
				Thread.sleep(20);
			}
		}
		outcome(play, "Well done");
		return awaitMapArrival();
	}

	/** Lets the mini game's time run out; the loss goes back to this stage's map. */
	StageMapScreen loseByTime(GameplayScreen play) throws Exception {
		timeUp(play);
		outcome(play, "Try again");
		return awaitMapArrival();
	}

	/** Lets the mini game's time run out. */
	private static void timeUp(GameplayScreen game) throws Exception {
		set(ElapsedTimer.class, game.timer, "elapsed", Long.valueOf(1));
	}

	void waitUntil(Object target, String field, Object value) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!value.equals(get(target, field))) {
			check(end, field + " is " + get(target, field) + ", not " + value);
			Thread.sleep(20);
		}
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Class type, Object target, String name, Object value) throws Exception {
		field(type, name).set(target, value);
	}

	private static Field field(Class type, String name) throws Exception {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void check(long end, String message) {
		if (System.currentTimeMillis() > end) {
			throw new AssertionError(message);
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
}
