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

    public final synchronized void interrupt()
    {
        this.running = false;
        super.interrupt();
    }

    public final void run()
    {
        int idx;

        try
        {
            while (this.isRunning())
            {
                Thread.sleep(500L);
                idx = PollTarget.pollIndex(this.owner);
                if (idx != -1)
                {
                    this.owner.handleIndex(idx);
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
