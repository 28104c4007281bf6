/*
 * Extends the alert panel with a bar of buttons along its bottom edge, one button for each set bit
 * in the low ten bits of the constructor's bitmask. The constructors run setup in a fixed order:
 * shared font metrics, then the bit arrays, slot width, localized labels and finally button width,
 * because each step reads what the step before produced. Soft keys, the fire key (only when there
 * is a single button) and pointer releases on the bar all end in notifyChange. That method removes
 * the panel through removeChild when it is enabled and passes the chosen bit value to the
 * registered listener. Pointer tracking uses the base class's last-position pair, and
 * right-to-left mode mirrors both drawing and hit-testing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ButtonPanel extends AlertPanel
{
  /**
   * Random value stored as the tracked "x" through setPosition when a press lands on this bar, so
   * a later release can tell the gesture began here.
   */
  private final int ownerToken = random.nextInt();

  /**
   * Shared by every instance and computed once by loadMetrics; textOffset centres a label
   * vertically inside a button cell.
   */
  private static int textOffset;
  private static int cellHeight;
  private static int barHeight;

  private final static int leftColor = 0xC0FFC0;
  private final static int leftBorderColor = 0x008800;
  private final static int rightColor = 0xFFC0C0;
  private final static int rightBorderColor = 0x880000;


  /*************************
   * INSTANCE DECLARATIONS *
   *************************/

  private int[] bitIndices;
  /**
   * Parallel to bitIndices: bitIndices holds the bit positions, which also index the label array,
   * and bitValues holds the bits themselves, which are sent to the listener.
   */
  private int[] bitValues;
  /**
   * Widest label plus 18 px of padding, capped by updateButtonWidth so buttons never overlap their
   * slots.
   */
  private int buttonWidth;
  /**
   * Inner width split evenly among the buttons; each button is centred in its slot.
   */
  private int slotWidth;
  private String[] labels;
  private boolean enabled = true;
  private ActionHandler listener;
  private int listenerId;
  private Object listenerTag;



  /**************************
   * INSTANCE INITIALIZATOR *
   **************************/

  public ButtonPanel(BaseCanvas host, String title,
                         int widthPercent, int heightPercent, int buttons, Image iconImage)
  {
    super(host, title, widthPercent, heightPercent, iconImage);
    loadMetrics();
    // updateSlotWidth divides by the button count and updateButtonWidth reads slotWidth, so the
    // bit arrays must exist before either runs.
    setBitmask(buttons);
    updateSlotWidth();
    loadLabels();
    updateButtonWidth();
  }


  public ButtonPanel(BaseCanvas host, String title,
                         int widthPercent, int heightPercent, int buttons, int iconIndex)
  {
    super(host, title, widthPercent, heightPercent, iconIndex);
    loadMetrics();
    setBitmask(buttons);
    updateSlotWidth();
    loadLabels();
    updateButtonWidth();
  }


  public final synchronized void setListener(ActionHandler listener, int id,
      Object tag)
  {
    // A null listener is ignored, so the previously set listener, id and tag stay in place.
    if (listener != null) {
      this.listener = listener;
      listenerId = id;
      listenerTag = tag;
    }
  }



  /***************************
   * HANDLER METHOD OVERRIDE *
   ***************************/

  public void onSizeChanged(boolean wChanged, boolean hChanged)
  {
    super.onSizeChanged(wChanged, hChanged);

    // Only a width change alters the slots; a height change leaves the bar geometry untouched.
    if (wChanged) {
      updateSlotWidth();
    }
  }


  public void setLanguage(String code)
  {
    super.setLanguage(code);
    // Labels depend on the language, so the button width is measured again after they are
    // reloaded.
    loadLabels();
    updateButtonWidth();
  }


  public boolean accepts(KeyInfo key, int type)
  {
    boolean left = key.isSoftKey1();
    boolean right = key.isSoftKey2();
    // Fire only counts as a button press when exactly one button is shown.
    boolean fire = key.isFire() && (bitIndices.length == 1);

    if (!left && !right && !fire) {
      return super.accepts(key, type);
    }

    if (isRtl()) {
      // switch button states
      final boolean tmp = left;
      left = right;
      right = tmp;
    }
    // Only the right soft key with exactly two buttons picks index 1; every other accepted key
    // picks index 0. In right-to-left mode the swap above means the left soft key picks index 1.
    notifyChange((right && (bitIndices.length == 2)) ? 1 : 0);

    return true;
  }


  // status: 1 = pressed, 2 = dragged, 3 = released
  public boolean handlePointer(int x, int y, int type)
  {
    // Holds the token of the panel that started the current pointer gesture, or -1 when no gesture
    // is tracked.
    final int token = getLastX();
    if ((token == ownerToken) || (token == -1)) {
      try {
        // Handle only if the pointer is over the button bar
        final int bottom = super.getInnerBottom();
        final int top = bottom - barHeight;
        if (
          (type != 2)
          && (y >= top)
          && (y <= bottom)
          && (x >= getInnerLeft())
          && (x <= getInnerRight())
        ) {
          int bWidth, sWidth;
          synchronized (this) {
            bWidth = buttonWidth;
            sWidth = slotWidth;
          }

          // Example: inner width 200, two buttons, slot 100, button width 60 gives a first button
          // spanning 20 to 80 px from the inner left and a second spanning 120 to 180.
          int buttonLeft = getInnerLeft() + ((sWidth - bWidth) >> 1);
          int buttonRight = buttonLeft + bWidth;
          for (int i = 0; i < bitIndices.length; ++i) {
            if ((x >= buttonLeft) && (x <= buttonRight)) {
              // Mirrors the button order in right-to-left mode to match drawButtons.
              int id = isRtl() ? bitIndices.length - 1 - i : i;

              // Notify event
              if ((type == 3) && (token == ownerToken)
                  && (getLastY() == id))
              {
                notifyChange(id);
              }

              if (type == 1) {
                setPosition(ownerToken, id, false);
              }

              break;
            }

            buttonLeft += sWidth;
            buttonRight += sWidth;
          }

          return true;
        }
      } finally {
        // Runs even after the early return, so any release that ends a tracked gesture clears the
        // tracking for the next one.
        if ((token != -1) && (type == 3)) {
          setPosition(-1, -1, false);
        }
      }
    }

    return super.handlePointer(x, y, type);
  }


  protected void layout()
  {
    super.layout();
    drawButtons();
  }




  /*************************
   * INSTANCE HELPER UTILS *
   *************************/

  protected final synchronized boolean isEnabled()
  {
    return enabled;
  }


  protected final synchronized void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }


  /**
   * Shrinks the content area by the bar height so content and subclasses draw above the bar;
   * handlePointer uses the superclass value to locate the bar itself.
   */
  protected final int getInnerBottom()
  {
    return super.getInnerBottom() - barHeight;
  }


  protected final int getInnerHeight()
  {
    return super.getInnerHeight() - barHeight;
  }


  protected Object getListenerTag()
  {
    return listenerTag;
  }


  /**
   * Copies labels and widths under the lock so a concurrent language or size change cannot mix old
   * and new values within one draw.
   */
  private final void drawButtons()
  {
    String[] aLabels;
    int bWidth, sWidth;

    // Capture members
    synchronized (this) {
      aLabels = labels;
      bWidth = buttonWidth;
      sWidth = slotWidth;
    }

    final int top = getInnerBottom() + 1;

    // Get graphics object
    Graphics g = getGraphics();
    setClipTo(g);
    g.setColor(0xDDDDDD);
    g.fillRect(getInnerLeft(), top, getInnerWidth(), barHeight);

    // Cycle through buttons
    int leftX = getInnerLeft() + ((sWidth - bWidth) >> 1);
    for (int i = 0; i < bitIndices.length; ++i) {
      final int index = isRtl() ? bitIndices.length - 1 - i : i;

      // Clipping to each button cuts off labels wider than the button instead of letting them
      // spill into the next slot.
      g.setClip(leftX, top + 2, bWidth, cellHeight);
      // The first button uses the left colours and every other button the right ones.
      g.setColor(fillColor(index));
      g.fillRect(leftX, top + 2, bWidth, cellHeight);
      g.setColor(borderColor(index));
      g.drawRect(leftX, top + 2, bWidth - 1, cellHeight - 1);
      g.drawString(
        aLabels[bitIndices[index]],
        leftX + (bWidth >>> 1), top + 2 + textOffset,
        Graphics.TOP | Graphics.HCENTER);

      // Add width
      leftX += sWidth;
    }

    // Dump on display
    flush();
  }


  /**
   * The listener, id and tag are each read under the lock, but the callback runs outside it so a
   * handler can call back into the panel.
   */
  private final void notifyChange(int index)
  {
    if (isEnabled()) {
      removeChild(this);
    }

    ActionHandler callback;
    synchronized (this) {
      callback = listener;
    }

    if (callback != null) {
      Object tag;
      int id;
      synchronized (this) {
        tag = getListenerTag();
        id = listenerId;
      }

      callback.onAction(id, bitValues[index], tag);
    }
  }


  /************************
   * STATIC HELPER UTILS  *
   ************************/

  private final static int fillColor(int index)
  {
    return (index == 0) ? leftColor : rightColor;
  }


  private final static int borderColor(int index)
  {
    return (index == 0) ? leftBorderColor : rightBorderColor;
  }


  private final synchronized void updateSlotWidth()
  {
    // Integer division, so leftover pixels stay unused at the right end of the bar.
    slotWidth = getInnerWidth() / bitIndices.length;
  }


  private final synchronized void loadLabels()
  {
    // The array is indexed by bit position, so it needs an entry for every bit that can be set in
    // the bitmask.
    labels = Resources.getInstance().getStringArray("gdb", "buttons");
  }


  private final void updateButtonWidth()
  {
    String[] aLabels;
    synchronized (this) {
      aLabels = labels;
    }

    int width = 0;
    Font font = ColorHelper.getFont(0);

    for (int i = 0; i < bitIndices.length; ++i) {
      int lWidth = font.stringWidth(aLabels[bitIndices[i]]);
      if (lWidth > width) {
        width = lWidth;
      }
    }

    // 9 px of horizontal padding on each side of the widest label.
    width += 9 + 9;

    synchronized (this) {
      // Horizontal padding - (left and right)
      final int mWidth = slotWidth - (bitIndices.length << 1);
      buttonWidth = (width <= mWidth) ? width : mWidth;
    }
  }


  private final void setBitmask(int bitmask)
  {
    // Example: bitmask 5 (binary 101) gives bitIndices {0, 2} and bitValues {1, 4}; bits above the
    // tenth are ignored.
    final int quantity = MiscUtils.countBits(bitmask, 10);
    bitIndices = new int[quantity];
    bitValues = new int[quantity];

    for (int i = 0, j = 0, bit = 1; i < 10; ++i, bit <<= 1) {
      if ((bitmask & bit) == bit) {
        bitIndices[j] = i;
        bitValues[j] = bit;
        ++j;
      }
    }
  }



  /*************************
   * STATIC IMPLEMENTATION *
   *************************/

  private static final void loadMetrics()
  {
    // A zero cellHeight means the shared metrics have not been computed yet.
    if (cellHeight == 0) {
      TextMetrics metrics = TextMetrics.measure(ColorHelper.getFont(0),
                                                "azwsxecrvnumo");
      // Text height plus 6 px of padding; the bar adds 2 px above and 2 px below the cell.
      cellHeight = metrics.getHeight()
                   + 4
                   + 2 // vertical padding (top and bottom)
                   ;
      barHeight = 2
                  + cellHeight
                  + 2 // padding
                  ;

      textOffset = metrics.centerOffset(0, cellHeight);
    }
  }

}
