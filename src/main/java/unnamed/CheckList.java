/*
 * Shows a list of labelled check items in the content area above the button bar, each row drawn
 * with an on or off icon and one row highlighted as selected. setItems supplies the labels and
 * states, and the row count follows the states array. Up and down keys move the highlight with
 * wraparound and fire toggles the highlighted row. A pointer press selects a row and a release on
 * the same row toggles it. Other events fall through to ButtonPanel, so the button bar still
 * works, and icons, row height and the highlight gradient are static, loaded once for every
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckList extends ButtonPanel
{
  /**
   * Separate from the ButtonPanel token, so a press in the list and a release on the bar are never
   * taken as one gesture.
   */
  private final int ownerToken = random.nextInt();

  /**
   * Row labels; unrelated to the button labels held by ButtonPanel.
   */
  private String[] labels;
  private boolean[] states;
  /**
   * Index of the highlighted row.
   */
  private int selected;

  // shared instance data
  private static Image onIcon;
  private static Image offIcon;
  private static int iconWidth;
  private static int iconHeight;
  private static int rowHeight;
  private static int textBaseline;
  private static int iconOffset;

  /**
   * One colour per pixel line inside the highlight border.
   */
  private static int[] gradient;


  public CheckList(BaseCanvas canvas, String title,
                   int x, int y, int bitmask, Image iconImage)
  {
    super(canvas, title, x, y, bitmask, iconImage);
    loadImages();
  }

  public boolean accepts(KeyInfo key, int type)
  {
    if (key.isUp() && (getCount() > 1)) {
      // Java evaluates arguments left to right, so the old index is read before movePrevious
      // changes it and both rows get redrawn.
      moveHighlight(getSelected(), movePrevious());
      return true;
    }

    if (key.isDown() && (getCount() > 1)) {
      moveHighlight(getSelected(), moveNext());
      return true;
    }

    // With at least one row, fire toggles that row instead of reaching the single-button handling
    // in ButtonPanel.
    if (key.isFire() && (getCount() > 0)) {
      toggleItem(getSelected());
      return true;
    }

    return super.accepts(key, type);
  }

  // status: 1 = pressed, 2 = dragged, 3 = released
  public final boolean handlePointer(int x, int y, int status)
  {
    final int token = getLastX();
    if ((token == ownerToken) || (token == -1)) {
      try {
        if (status != 2) {
          // Again check pointer location
          final int row = rowAt(x, y);
          if (row != -1) {
            // Notify event
            if ((status == 3)
                && (token == ownerToken)
                && (getLastY() == row))
            {
              toggleItem(row);
            }

            if (status == 1) {
              // The previous row is captured before setSelected so moveHighlight can clear its
              // highlight.
              final int selectedRow = getSelected();

              setSelected(row);
              moveHighlight(selectedRow, row);
              setPosition(ownerToken, row, false);
            }

            // The finally block still runs after this return and clears tracking on release.
            return true; // Finished. Prevent event bubbling
          }
        }
      } finally {
        if ((token != -1) && (status == 3)) {
          setPosition(-1, -1, false);
        }
      }
    }

    return super.handlePointer(x, y, status);
  }

  /**
   * A null argument keeps the current array. The arrays are stored as given, and labels needs at
   * least as many entries as states because drawRow indexes both by row.
   */
  protected final synchronized void setItems(String[] items,
      boolean[] isSelected)
  {
    if (items != null) {
      labels = items;
    }
    if (isSelected != null) {
      states = isSelected;
    }
  }


  /**
   * Returns a copy so callers cannot change the displayed states, or null when none have been set.
   */
  protected final synchronized boolean[] getStates()
  {
    if (states == null) {
      return null;
    }

    boolean[] ret = new boolean[states.length];
    System.arraycopy(states, 0, ret, 0, states.length);

    return ret;
  }


  /**
   * Clears the content area to white, then draws every row without highlight clearing.
   */
  protected void layout()
  {
    super.layout();

    Graphics g = getGraphics();
    clipToBox(g);
    g.setColor(0xFFFFFF);
    g.fillRect(getInnerLeft(), getInnerTop(),
               getInnerWidth(), getInnerHeight());

    for (int i = 0; i < getCount(); i++) {
      drawRow(g, i, false);
    }
    flush();
  }



  /*************************
   * INSTANCE HELPER UTILS *
   *************************/

  private final synchronized int getCount()
  {
    return (states != null) ? states.length : 0;
  }


  private final boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < getCount());
  }


  private final synchronized void setSelected(int index)
  {
    if (isValidIndex(index)) {
      selected = index;
    }
  }


  private final synchronized int getSelected()
  {
    return selected;
  }


  private final synchronized int movePrevious()
  {
    // Wraps around: moving up from row 0 in a 4-row list selects row 3.
    if (--selected < 0) {
      selected = getCount() - 1;
    }

    return selected;
  }


  private final synchronized int moveNext()
  {
    if (++selected >= getCount()) {
      selected = 0;
    }

    return selected;
  }


  private final int getIconPadding()
  {
    return isRtl() ? 5 : 5;
  }


  /**
   * Redraws both rows with the background cleared first, and does nothing when the rows are equal
   * or the panel is hidden.
   */
  private final void moveHighlight(int from, int to)
  {
    if ((from != to) && isShown()) {
      Graphics g = getGraphics();
      drawRow(g, from, true);
      drawRow(g, to, true);
      flush();

      repaintRegion(getInnerLeft(), getInnerTop(),
                    getInnerWidth(), getInnerHeight());
    }
  }


  private final void toggleItem(int row)
  {
    if (!isValidIndex(row)) {
      return;
    }

    // Update data
    synchronized (this) {
      states[row] = !states[row];
    }

    // Paint
    if (isShown()) {
      Graphics g = getGraphics();
      drawRow(g, row, false);
      flush();

      // Repaints only the toggled row's rectangle, using the same geometry as drawRow.
      repaintRegion(getInnerLeft() + getIconPadding(),
                    getInnerTop() + 5 + row * (rowHeight + 1),
                    getInnerWidth() - 10,
                    rowHeight);
    }
  }


  /**
   * Rows start 5 px below the inner top and repeat every rowHeight + 1 px. Example: with rowHeight
   * 20, row 0 covers top+5 to top+25 and row 1 covers top+26 to top+46. Returns -1 outside every
   * row.
   */
  private final int rowAt(int x, int y)
  {
    // Outside the list horizontally
    if ((x < getInnerLeft()) || (x > getInnerRight())) {
      return -1;
    }

    // Initial condition
    int top = getInnerTop() + 5;
    int bottom = top + rowHeight;
    final int height = rowHeight + 1;

    for (int i = 0; i < getCount(); ++i) {
      if ((y >= top) && (y <= bottom)) {
        return i;
      }

      // Advance to next item
      top += height;
      bottom += height;
    }

    return -1;
  }


  private final void drawRow(Graphics g, int index, boolean highlightFlag)
  {
    final String label;
    final boolean highlight;
    final Image icon;

    synchronized (this) {
      label = labels[index];
      highlight = (index == selected);
      icon = states[index] ? onIcon : offIcon;
    }

    final int top = getInnerTop() + 5 + index * (rowHeight + 1);
    final int baseline = top + 1 + 1;
    final int left = getInnerLeft() + getIconPadding();
    final int width = getInnerWidth() - 10;

    // Clips to the row's horizontal span so a clearing fill or gradient cannot touch the panel
    // border.
    g.setClip(left, getInnerTop(),
              width, getInnerHeight());
    if (highlightFlag) {
      g.setColor(0xFFFFFF);
      g.fillRect(left, top, width, rowHeight);
    }

    if (highlight) {
      // Paint with gradient
      for (int i = 0, y = top + 1, 
                          end = left + width - 2;
           i < (rowHeight - 2); ++i, ++y) {
        g.setColor(gradient[i]);
        g.drawLine(left + 1, y, end, y);
      }

      // Paint border
      g.setColor(0x98D60E);
      g.drawRoundRect(left, top, width - 1, rowHeight - 1, 6, 6);
    }

    // Paint text and icon
    g.setClip(left + 1, getInnerTop(), width - 2, getInnerHeight());
    ColorHelper.applyFont(g, 0);
    g.setColor(0);
    // In right-to-left mode the icon sits at the right edge with the text to its left; otherwise
    // the layout is mirrored.
    if (isRtl()) {
      final int x = left + width - 3;
      g.drawString(label, x - iconWidth - 2, baseline + textBaseline,
                   Graphics.RIGHT | Graphics.TOP);
      g.drawImage(icon, x, baseline + iconOffset,
                  Graphics.RIGHT | Graphics.TOP);
    } else {
      final int x = left + 1 + 2;
      g.drawString(label, x + iconWidth + 2, baseline + textBaseline,
                   Graphics.LEFT | Graphics.TOP);
      g.drawImage(icon, x, baseline + iconOffset,
                  Graphics.LEFT | Graphics.TOP);
    }
  }



  /*************************
   * STATIC HELPER UTILS   *
   *************************/

  private final static void loadImages()
  {
    // A zero rowHeight means the shared images and metrics are not loaded yet; the icon size is
    // taken from the on icon only.
    if (rowHeight == 0) {
      onIcon = MiscUtils.loadImage("/media/on.png");
      offIcon = MiscUtils.loadImage("/media/off.png");

      iconWidth = onIcon.getWidth();
      iconHeight = onIcon.getHeight();

      // The row fits the taller of icon and font, and the icon is centred vertically in it.
      int rHeight = Math.max(iconHeight, ColorHelper.getFontHeight(0));
      iconOffset = (rHeight - iconHeight) >> 1;
      textBaseline = ColorHelper.getTextBaseline(0, 0, rHeight);

      rowHeight = rHeight
                  + 1 + 1 + 2;

      gradient = ColorGradient.createGradient(0xFFFFFF, 0xE4FCA0,
                                              rowHeight - 2);
    }
  }

}
