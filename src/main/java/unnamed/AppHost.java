/*
 * The game's engine: holds the screens in the order they were set, runs the game loop, queues the
 * flow messages, hands keys to the current screen and draws the screens on display. The first
 * screen set is the loading screen, drawn while another screen loads. Screen states: 3 loading,
 * 4 loaded, 5 put back on display by setCurrentName, 6 loaded but off display, 7 paused under
 * another screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class AppHost extends Canvas implements Runnable {
	public BaseMidlet midlet;
	public int startState;
	private final Vector screens = new Vector();
	private Screen loading;
	private Screen current;
	private final Vector messages = new Vector();
	private final String[] softKeys = new String[2];
	/**
	 * Held keys: slots 12..16 are up, down, left, right and fire (key codes -1..-5).
	 */
	private final boolean[] keys = new boolean[17];
	private final boolean[] released = new boolean[17];
	private Thread loop;
	private volatile boolean paused = false;
	private boolean transition = false;

	public AppHost(BaseMidlet midlet) {
		this.midlet = midlet;
	}

	public abstract void onStep(Message message);

	public final synchronized void setScreen(final Screen screen) {
		screen.canvas = this;
		screen.setState(3);
		screens.addElement(screen);
		if (loading == null) {
			loading = screen;
		}
		transition = true;
		new Thread() {
			public void run() {
				try {
					screen.onShow();
				} finally {
					screen.setState(4);
				}
			}
		}.start();
	}

	private Screen find(String name) {
		for (int i = 0; i < screens.size(); i++) {
			Screen screen = (Screen) screens.elementAt(i);
			if (screen.name.equals(name)) {
				return screen;
			}
		}
		return null;
	}

	private static boolean ready(Screen screen) {
		return screen != null && screen.state >= 4 && screen.state != 7;
	}

	public final synchronized void setCurrentName(String name) {
		Screen screen = find(name);
		if (screen != null) {
			current = screen;
			if (screen.state == 6) {
				screen.setState(5);
			}
		}
	}

	/**
	 * Takes a loaded screen off display; it stays registered and live.
	 */
	public final synchronized void selectScreen(String name) {
		Screen screen = find(name);
		if (screen != null && (screen.state == 4 || screen.state == 5)) {
			screen.setState(6);
		}
	}

	public final synchronized void removeScreen(String name) {
		Screen screen = find(name);
		if (screen == null) {
			return;
		}
		int index = screens.indexOf(screen);
		if (screen.state >= 4) {
			screen.onHide();
		}
		screens.removeElement(screen);
		if (screen == current) {
			current = index > 0 ? (Screen) screens.elementAt(index - 1) : null;
		}
	}

	/**
	 * Puts the named screen under the next one: it is paused and neither updated nor drawn.
	 */
	public final synchronized void showScreen(String name) {
		Screen screen = find(name);
		if (screen != null) {
			screen.setState(7);
			screen.saveAndDisable();
		}
	}

	/**
	 * Brings back a screen paused by showScreen, which lays its text out again.
	 */
	public final synchronized void hideScreen(String name) {
		Screen screen = find(name);
		if (screen != null && screen.state == 7) {
			screen.restoreState();
			screen.restoreFlags();
			screen.onTick();
		}
	}

	public final synchronized String[][] getScreenNames() {
		String[][] names = new String[screens.size()][];
		for (int i = 0; i < names.length; i++) {
			Screen screen = (Screen) screens.elementAt(i);
			names[i] = new String[] { screen.name, String.valueOf(screen.state) };
		}
		return names;
	}

	public final Screen getTopScreen() {
		return null;
	}

	public final Screen getBottomScreen() {
		return null;
	}

	public final void handleMessage(Message message) {
		messages.addElement(message);
	}

	/**
	 * Called when a transition is over: the queued messages handled and the new screen loaded.
	 */
	public void resume() {
		transition = false;
	}

	public final void showSoftKeys(String left, String right) {
		softKeys[0] = left;
		softKeys[1] = right;
	}

	public final void clearSoftKeys() {
		showSoftKeys(null, null);
	}

	public final String getSoftKeyLabel(int code) {
		return softKeys[code == -6 ? 0 : 1];
	}

	public final void onStart() {
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
		start();
	}

	public final void onPause() {
		pause();
		hide();
	}

	public final void onResume() {
		show();
		start();
	}

	/**
	 * Stops the ticks: the current screen is no longer updated.
	 */
	public final void pause() {
		paused = true;
	}

	public final void start() {
		paused = false;
	}

	/**
	 * Play is interrupted: the current screen gets onIdle.
	 */
	public final synchronized void hide() {
		if (ready(current)) {
			current.onIdle();
		}
	}

	/**
	 * Back on screen: the current screen gets onTick.
	 */
	public final synchronized void show() {
		if (ready(current)) {
			current.onTick();
		}
	}

	protected void hideNotify() {
		hide();
	}

	protected void showNotify() {
		show();
	}

	public final void run() {
		while (true) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
			}
			repaint();
			try {
				Thread.sleep(Math.max(10L, 60L - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized void tick() {
		while (!messages.isEmpty()) {
			Message message = (Message) messages.elementAt(0);
			messages.removeElementAt(0);
			transition = true;
			onStep(message);
		}
		if (ready(current) && current.active) {
			current.update();
			current.onKeysChanged(keys);
		}
		for (int i = 0; i < keys.length; i++) {
			if (released[i]) {
				keys[i] = false;
				released[i] = false;
			}
		}
		if (transition && messages.isEmpty()) {
			for (int i = 0; i < screens.size(); i++) {
				if (((Screen) screens.elementAt(i)).state == 3) {
					return;
				}
			}
			resume();
		}
	}

	protected final synchronized void keyPressed(int code) {
		if (code <= -1 && code >= -5) {
			keys[11 - code] = true;
			released[11 - code] = false;
		}
		if (ready(current)) {
			if (code == -6 || code == -7) {
				current.onMessage(code, getSoftKeyLabel(code));
			} else {
				current.onInput(code, System.currentTimeMillis());
			}
		}
	}

	protected final synchronized void keyReleased(int code) {
		if (code <= -1 && code >= -5) {
			released[11 - code] = true;
		}
		if (ready(current)) {
			current.onInputRelease(code, System.currentTimeMillis());
		}
	}

	protected final synchronized void paint(Graphics g) {
		render(g);
	}

	/**
	 * Draws the loading screen while the current screen loads, else every loaded screen on
	 * display, in order.
	 */
	public void render(Graphics g) {
		if (current == null || current.state == 3 || current == loading) {
			if (ready(loading)) {
				loading.paint(g);
			}
			return;
		}
		for (int i = 0; i < screens.size(); i++) {
			Screen screen = (Screen) screens.elementAt(i);
			if ((screen.state == 4 || screen.state == 5) && screen.fullyShown) {
				screen.paint(g);
			}
		}
	}
}
