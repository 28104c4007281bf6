/*
 * Every 500 ms, asks PollTarget for the owner's progress and passes any value other than -1 to
 * showProgress. It repaints only while the owner is shown and active, and stops when interrupt
 * clears the running flag.
 */
package unnamed;

final class PollThread extends Thread
{
    private volatile boolean running;
    private final PollTarget owner;

    public PollThread(final PollTarget owner)
    {
        this.owner = owner;
        this.running = true;
    }

    public final synchronized boolean isRunning()
    {
        return this.running;
    }

    /**
     * Clears the flag before interrupting: a sleeping thread wakes with InterruptedException and
     * exits, and a running one stops at the next loop check.
     */
    public final synchronized void interrupt()
    {
        this.running = false;
        super.interrupt();
    }

    public final void run()
    {
        int progress;

        try
        {
            while (this.isRunning())
            {
                Thread.sleep(500L);
                progress = PollTarget.progressOf(this.owner);
                if (progress != -1)
                {
                    this.owner.showProgress(progress);
                    if (this.owner.isShown() && this.owner.isActive())
                    {
                        this.owner.refresh(false, true);
                    }
                }
            }
        }
        catch (InterruptedException ex)
        {
            // interrupted: stop polling
        }
    }
}
