/*
 * Wraps the MIDlet's Display so game code can vibrate for a time in ms.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class Vibrator {
	private Display display;

	public Vibrator(AppHost host) {
		display = Display.getDisplay(host.midlet);
	}

	public final void vibrate(int duration) {
		display.vibrate(duration);
	}
}
