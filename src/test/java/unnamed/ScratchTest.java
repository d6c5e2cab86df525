package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchTest {
	@Test
	public void flow() throws Exception {
		Game game = Game.saved(9, 0);
		System.out.println("RMS " + org.microemu.MIDletBridge.getRecordStoreManager().getClass() + " " + org.microemu.MIDletBridge.getRecordStoreManager().getName());
		System.out.println("MENU variant=" + Game.get(game.current(), "menuVariant") + " flow=" + game.canvas.flowIndex);
		game.key(-5);
		StageMapScreen map = game.awaitMapArrival();
		System.out.println("MAP maxStage=" + Game.get(map, "maxStage") + " level=" + Game.get(map, "level") + " soft=" + game.canvas.getSoftKeyLabel(-7));
		game.key(-7);
		LevelScreen intro = (LevelScreen) game.await(LevelScreen.class);
		System.out.println("INTRO mode=" + Game.get(intro, "mode") + " level=" + Game.get(intro, "level") + " text=" + Game.get(intro, "savedState"));
		game.key(-5);
		GameplayScreen play = game.play();
		System.out.println("PLAY " + play + " timer=" + play.timer.getElapsed() + " pickup=" + Game.get(play, "pickup"));
		int[] order = (int[]) Game.get(play, "laneOrder");
		int slot = 0; while (order[slot] != 3) slot++;
		game.press(-1 - slot);
		Thread.sleep(3000);
		System.out.println("PLAY timer=" + play.timer.getElapsed() + " pickup=" + Game.get(play, "pickup") + " laneOrder=" + java.util.Arrays.toString((int[]) Game.get(play, "laneOrder")));
	}
}
