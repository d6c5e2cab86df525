/*
 * Tracks a millisecond value that a countdown made by createCountdown lowers toward zero while
 * running. Pause, resume and each getElapsed read while running fold the time since lastUpdate
 * into elapsed.
 */
package unnamed;

public final class ElapsedTimer {
	private final int type;
	private long elapsed;
	private long lastUpdate;
	private Boolean running = new Boolean(false);

	public static final ElapsedTimer createCountdown(long millis) {
		ElapsedTimer timer = new ElapsedTimer(2);
		timer.elapsed = millis;
		return timer;
	}

	private ElapsedTimer(int type) {
		this.type = type;
	}

	public final synchronized void pause() {
		elapsed = getElapsed();
		synchronized (running) {
			running = new Boolean(false);
		}
	}

	public final synchronized void stop() {
		synchronized (running) {
			running = new Boolean(false);
		}
		lastUpdate = System.currentTimeMillis();
	}

	public final synchronized void resume() {
		elapsed = getElapsed();
		synchronized (running) {
			running = new Boolean(true);
		}
		lastUpdate = System.currentTimeMillis();
	}

	public final synchronized long getElapsed() {
		synchronized (running) {
			if (!running.booleanValue()) {
				return elapsed;
			}
		}
		long currentTimeMillis = System.currentTimeMillis();
		switch (type) {
		case 1:
			elapsed += currentTimeMillis - lastUpdate;
			break;
		case 2:
			// Clamps at zero: with 500 ms left and 800 ms passed, max(0, -300) gives 0.
			elapsed = Math.max(0L, elapsed - (currentTimeMillis - lastUpdate));
			break;
		}
		lastUpdate = currentTimeMillis;
		return elapsed;
	}
}
