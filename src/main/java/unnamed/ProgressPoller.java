/*
 * Thread that samples a TransferProgress owner's session every 500 ms. When the total or
 * transferred size changes, it pushes the new value and a status line to the owner. It finishes
 * the owner once the owner reports completion while active. It loops until interrupt() clears
 * running; the flag is read and written under the same lock.
 */
package unnamed;

final class ProgressPoller extends Thread {
	private boolean running;
	private final TransferProgress owner;

	public ProgressPoller(TransferProgress owner) {
		this.owner = owner;
		running = true;
	}

	public final synchronized boolean isRunning() {
		return running;
	}

	public final synchronized void interrupt() {
		running = false;
		// Also wakes the thread from sleep, and the resulting InterruptedException ends run().
		super.interrupt();
	}

	public final void run() {
		// Without a session, the thread ends at once.
		if (owner.session == null) {
			return;
		} else {
			String separator = Resources.getInstance().getString("gdbkpt", "separator");

			try {
				int lastTransferred = -1;
				owner.setTotalSize(-1);
				int lastTotal = -1;
				String totalText = "";

				while (this.isRunning()) {
					Thread.sleep(500L);
					int total = owner.session.getTotalSize();
					int transferred = owner.session.getTransferredSize();
					if (total != lastTotal) {
						owner.setTotalSize(total);
						lastTotal = total;
						totalText = total >= 0 ? separator + MiscUtils.formatSize(total) : "";
						// On a total change, the status shows the last transferred value seen so
						// far, which is -1 before the first sample.
						owner.setStatusText(2, MiscUtils.formatSize(lastTransferred) + totalText, false, true);
					}

					if (transferred >= 0 && transferred != lastTransferred) {
						owner.setTransferredSize(transferred);
						lastTransferred = transferred;
						owner.setStatusText(2, MiscUtils.formatSize(transferred) + totalText, false, true);
					}

					// Polling continues after finish() until interrupt() is called.
					if (owner.isTransferComplete() && owner.isActive()) {
						owner.finish(false, true);
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
