/*
 * Buffers pending Message events so they can be drained in one batch, and queues integer commands;
 * requestFlush queues command 1 unless state is 4.
 */
package unnamed;

import java.util.Vector;

public final class GameService implements Counter {
	public Vector pending = new Vector();

	private int count;

	public final int getCount() {
		return this.count;
	}

	private Vector queue = new Vector();

	private final synchronized void enqueue(int command) {
		this.queue.addElement(new Integer(command));
	}

	private volatile int state;

	/**
	 * Copies and clears pending under one lock, so each message is returned by exactly one drain.
	 */
	public final synchronized Message[] drainEvents() {
		Message[] list = new Message[this.pending.size()];
		this.pending.copyInto(list);
		this.pending.removeAllElements();
		return list;
	}

	public final synchronized void requestFlush() {
		if (this.state == 4) {
			return;
		}
		this.enqueue(1);
	}

	public final synchronized void shutdown() {
		this.state = 4;
	}
}
