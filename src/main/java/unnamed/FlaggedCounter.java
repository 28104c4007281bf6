/*
 * Keeps a running int total and a done flag that can only be set, reading and writing both under
 * the instance lock.
 */
package unnamed;

final class FlaggedCounter {
	private volatile int count;
	private volatile boolean done;
	public final synchronized int getCount() {
		return count;
	}
	public final synchronized void add(int delta) {
		this.count += delta;
	}
	public final synchronized boolean isDone() {
		return done;
	}
	public final synchronized void finish() {
		done = true;
	}
}
