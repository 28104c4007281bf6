/*
 * Animates a DeviceListScreen's search icon on its own thread while discovery runs. It paints the
 * icon once, then every 100 ms advances the frame and repaints the icon box while the screen is
 * displayed and the icon visible. It stops when interrupted or when discovery ends, and it always
 * clears the owner's thread reference on exit.
 */
package unnamed;

final class SearchIconThread extends Thread
{

    public SearchIconThread(DeviceListScreen devicelistscreen)
    {
        owner = devicelistscreen;
        running = true;
    }

    public final synchronized void interrupt()
    {
        // Clearing the flag as well as interrupting makes the loop end at its next check even if
        // the sleep is not interrupted.
        running = false;
        super.interrupt();
    }

    private final synchronized boolean isActive()
    {
        return running && DeviceListScreen.getDiscovery(owner).isRunning();
    }

    public final void run()
    {
        try
        {
            if(isActive() && owner.isDisplayed() && owner.isSearchIconVisible())
            {
                DeviceListScreen.paintSearchIconFor(owner, true);
                owner.repaintScreen();
            }
            while(isActive())
            {
                // Any exception, including the interruption from interrupt, lands in the catch
                // below and ends the loop.
                Thread.sleep(100L);
                if(isActive() && owner.isDisplayed() && owner.isSearchIconVisible())
                {
                    DeviceListScreen.advanceFrameOf(owner);
                    DeviceListScreen.paintSearchIconFor(owner, false);
                    DeviceListScreen.repaintBoxOf(owner);
                }
            }
        }
        catch(Exception exception)
        {
            // an interruption or failure simply ends the animation
        }
        finally
        {
            synchronized(this)
            {
                DeviceListScreen.setInquiryThread(owner, null);
            }
        }
    }

    private final DeviceListScreen owner;
    private boolean running;
}
