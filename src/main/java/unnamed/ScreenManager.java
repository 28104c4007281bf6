package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * This class eases the task of changing application screen.
 */

public final class ScreenManager
{
  /**
   * All methods are no-ops (getCurrent returns null) until setMidlet receives a non-null midlet.
   */
  private static MIDlet midlet = null;
  private static Display display = null;
  private static Stack history = null;


  static
  {
    history = new Stack();
  }


  /**
   * Sets the application midlet and thus initializing the display.
   *
   * @param midlet the application midlet.
   */
  public final static void setMidlet(MIDlet midlet)
  {
    if (midlet != null) {
      ScreenManager.midlet = midlet;
      ScreenManager.display = Display.getDisplay(midlet);
    }
  }


  /**
   * Returns the application display.
   *
   * @return the display.
   */
  public final static Display getDisplay()
  {
    return display;
  }


  /**
   * Returns the displayable on the screen.
   *
   * @return the displayable.
   */
  public final static Displayable getCurrent()
  {
    return (display != null) ? display.getCurrent() : null;
  }


  /**
   * Terminates the application.
   */
  public final static void exitApp()
  {
    if (midlet != null) {
      // notifyDestroyed does not call destroyApp, so cleanup must happen before this.
      midlet.notifyDestroyed();
    }
  }


  /**
   * Changes the screen to the desired displayable.
   *
   * @param displayable the displayable to set as the current.
   * @see javax.microedition.lcdui.Display#setCurrent(javax.microedition.lcdui.Displayable)
   */
  public final static void setScreen(Displayable displayable)
  {
    if (display != null) {
      // Leaves the history untouched, so a later popScreen returns to the screen saved by the last
      // push.
      display.setCurrent(displayable);
    }
  }


  /**
   * Stores the current displayable in a stack, then changes the screen
   * to the desired displayable.
   *
   * @param displayable the displayable to set as the current.
   * @see javax.microedition.lcdui.Display#setCurrent(javax.microedition.lcdui.Displayable)
   */
  public final static void pushScreen(Displayable displayable)
  {
    if (display != null) {
      Displayable current = getCurrent();
      // When nothing is shown, nothing is saved, so the matching popScreen returns to an earlier
      // entry or does nothing.
      if (current != null) {
        history.push(current);
      }

      // Set new screen
      display.setCurrent(displayable);
    }
  }


  /**
   * Changes the screen to the last displayable that has been pushed
   * previously.
   *
   * @see javax.microedition.lcdui.Display#setCurrent(javax.microedition.lcdui.Displayable)
   */
  public final static void popScreen()
  {
    // Does nothing when the history is empty.
    if ((display != null) && !history.empty()) {
      display.setCurrent((Displayable) history.pop());
    }
  }

}
