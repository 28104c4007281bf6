/*
 * Runs a background timer that counts down from a timeout in 250 ms steps. Unless it is cancelled,
 * it tells its owner canvas to apply state 1 and repaint once the time runs out. resetCountdown
 * restarts the count and reports whether the thread has not yet finished.
 */
package unnamed;

class CountdownThread extends Thread
{
  private volatile int remaining;
  private final int initial;
  private boolean finished;
  private boolean stopped;
  private final ImageViewCanvas owner;


  public CountdownThread(ImageViewCanvas owner, int timeout)
  {
    this.owner = owner;
    finished = false;
    stopped = false;
    initial = timeout;
    remaining = timeout;
  }


  public final synchronized void cancel()
  {
    stopped = true;
  }


  public final synchronized boolean resetCountdown()
  {
    remaining = initial;

    return !finished;
  }


  public final void run()
  {
    try {
      while (tick()) {
        sleep(250);
      }
    } catch (Exception e) {
    }

    synchronized (this) {
      finished = true;

      if (!stopped) {
        ImageViewCanvas.applyState(owner, 1);

        owner.repaint();
        owner.serviceRepaints();
      }
    }
  }


  private final synchronized boolean tick()
  {
    if (stopped) {
      return false;
    }

    // Reports whether time remained before this step; a timeout of 500 gives true, true, then
    // false, so the thread sleeps twice for 500 ms in total.
    boolean more = (remaining > 0);
    remaining -= 250;
    return more;
  }

}
