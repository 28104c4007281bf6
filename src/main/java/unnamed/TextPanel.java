/*
 * Shows a wrapped, scrollable block of text inside a ButtonPanel, moved line by line by the up and
 * down keys or by dragging. setText and onSizeChanged recompute the text box and view box, rewrap
 * the text for the box width and derive the largest scroll offset. Layout numbers and the scroll
 * offset are guarded by the panel's own lock, while the wrapped TextLayout is swapped under the
 * separate lines lock. paintText copies the numbers under the lock and draws outside it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextPanel extends ButtonPanel {
  private String message;
  // lock guarding textLines
  private Object lines;
  private TextLayout textLines;
  private int textX;
  private int textY;
  private int textWidth;
  private int viewHeight;
  private int scrollOffset;
  private int maxScroll;
  /**
   * Random token this panel writes through setPosition to claim a drag, then compares with
   * getLastX to tell its own drag from another panel's.
   */
  private final int ownerToken = TextPanel.random.nextInt();
  /**
   * Pointer y not yet turned into whole lines of scroll.
   */
  private int dragStart;
  /**
   * Shared by all panels and read from font 0 by the first setText.
   */
  private static int lineHeight = 0;

  public TextPanel(BaseCanvas host, String title, String text, int widthPercent, int heightPercent,
      int buttons, int alertType) {
    super(host, title, widthPercent, heightPercent, buttons, alertType);
    this.setText(text);
  }

  /**
   * Height changes move the view box; width changes move the text box and rewrap, since wrapping
   * depends on width. The scroll limit needs both, and the offset returns to 0 because the old one
   * may exceed the new limit.
   */
  public final void onSizeChanged(boolean widthChanged, boolean heightChanged) {
    super.onSizeChanged(widthChanged, heightChanged);
    if (heightChanged) {
      this.computeViewBounds();
    }
    if (widthChanged) {
      this.computeTextBounds();
      this.rebuildLines();
    }
    if (widthChanged || heightChanged) {
      this.computeMaxScroll();
    }
    synchronized (this) {
      this.scrollOffset = 0;
    }
  }

  public boolean accepts(KeyInfo key, int type) {
    if (key.isUp()) {
      this.scrollUp();
      return true;
    }
    if (key.isDown()) {
      this.scrollDown();
      return true;
    }
    return super.accepts(key, type);
  }

  /**
   * Acts only when the text is taller than the view and no other panel holds the drag. A type-1
   * event inside the text area claims the drag and records y. A type-2 event while claimed scrolls
   * by whole lines: with lineHeight 16, dragStart 100 and y 60 it scrolls 2 lines and dragStart
   * becomes 68, carrying the 8 leftover pixels. A type-3 event releases a held claim.
   */
  public boolean handlePointer(int x, int y, int type) {
    if (this.canScroll()) {
      int owner = this.getLastX();
      if (owner == this.ownerToken || owner == -1) {
        try {
          if (type == 2 && owner == this.ownerToken
              || type == 1 && y >= this.getInnerTop()
                  && y <= this.getInnerBottom() - this.getBottomInset()
                  && x >= this.getInnerLeft() && x <= this.getInnerRight()) {
            if (type == 2) {
              int dragDelta = (this.dragStart - y) / this.lineHeight;
              if (dragDelta != 0) {
                this.dragStart -= dragDelta * this.lineHeight;
                this.scrollBy(dragDelta);
              }
            } else {
              this.setPosition(this.ownerToken, -1, false);
              this.dragStart = y;
            }
            return true;
          }
        } finally {
          if (owner != -1 && type == 3) {
            this.setPosition(-1, -1, false);
          }
        }
      }
    }
    return super.handlePointer(x, y, type);
  }

  protected void layout() {
    super.layout();
    this.paintText(false);
  }

  /**
   * Height reserved below the text, 0 here; an override shrinks the view box, the cleared area and
   * the hit area alike.
   */
  protected int getBottomInset() {
    return 0;
  }

  /**
   * Clears the inner area, then draws lines from scrollOffset clipped to the view box, anchored at
   * the box's right edge for right-to-left text. drawIcons gets two flags: an offset above 0, and
   * a getLineY past the view height. Only scrolling passes refreshRegion, which repaints the
   * region at once.
   */
  private final void paintText(boolean refreshRegion) {
    TextLayout layout = this.getLines();
    int localTextX = 0;
    int localTextY = 0;
    int localTextWidth = 0;
    int localViewHeight = 0;
    int localScrollOffset = 0;
    synchronized (this) {
      localTextX = this.textX;
      localTextY = this.textY;
      localTextWidth = this.textWidth;
      localViewHeight = this.viewHeight;
      localScrollOffset = this.scrollOffset;
    }
    Graphics gc = this.getGraphics();
    gc.setColor(16777215);
    gc.setClip(this.getInnerLeft(), this.getInnerTop(), this.getInnerWidth(),
        this.getInnerHeight() - this.getBottomInset());
    gc.fillRect(this.getInnerLeft(), this.getInnerTop(), this.getInnerWidth(),
        this.getInnerHeight() - this.getBottomInset());
    gc.setClip(localTextX, localTextY, localTextWidth, localViewHeight);
    if (this.isRtl()) {
      layout.paint(gc, localTextX + localTextWidth, localTextY,
          localScrollOffset, Graphics.RIGHT, true);
    } else {
      layout.paint(gc, localTextX, localTextY, localScrollOffset, Graphics.LEFT, false);
    }
    this.drawIcons(gc, localScrollOffset > 0,
        layout.getLineY(localScrollOffset) > this.viewHeight, 0,
        -this.getBottomInset());
    this.flush();
    if (refreshRegion) {
      this.repaintRegion(this.getInnerLeft(), this.getInnerTop(), this.getInnerWidth(),
          this.getInnerHeight() - this.getBottomInset());
    }
  }

  private final TextLayout getLines() {
    synchronized (this.lines) {
      return this.textLines;
    }
  }

  /**
   * Scrolling is possible only while the wrapped text is taller than the view height.
   */
  private final synchronized boolean canScroll() {
    return this.getLines().getHeight() > this.viewHeight;
  }

  /**
   * Clamps the offset into 0..maxScroll, so offset 3 with delta -5 becomes 0, and repaints only
   * when the value moved and the panel is shown.
   */
  private final void scrollBy(int delta) {
    boolean changed = false;
    synchronized (this) {
      int oldOffset = this.scrollOffset;
      this.scrollOffset += delta;
      if (this.scrollOffset < 0) {
        this.scrollOffset = 0;
      }
      if (this.scrollOffset > this.maxScroll) {
        this.scrollOffset = this.maxScroll;
      }
      changed = oldOffset != this.scrollOffset;
    }
    if (changed && this.isShown()) {
      this.paintText(true);
    }
  }

  private final void scrollUp() {
    boolean changed = false;
    synchronized (this) {
      if (this.scrollOffset > 0) {
        --this.scrollOffset;
        changed = true;
      }
    }
    if (changed && this.isShown()) {
      this.paintText(true);
    }
  }

  private final void scrollDown() {
    TextLayout lines = this.getLines();
    boolean changed = true;
    synchronized (this) {
      if (lines.getLineY(this.scrollOffset) > this.viewHeight) {
        ++this.scrollOffset;
        changed = true;
      }
    }
    if (changed && this.isShown()) {
      this.paintText(true);
    }
  }

  /**
   * The lines lock is created before rebuildLines, which synchronizes on it. Text bounds come
   * before the rewrap that uses their width, and view bounds come before the scroll limit.
   */
  private final void setText(String text) {
    if (this.lineHeight == 0) {
      this.lineHeight = ColorHelper.getFont(0).getHeight();
    }
    this.message = text;
    this.lines = new Object();
    this.computeTextBounds();
    this.computeViewBounds();
    this.rebuildLines();
    this.computeMaxScroll();
  }

  /**
   * Walks back from the last line while getLineY is below the view height; maxScroll is one past
   * the index where it stops, so if every line is below it the limit is 0 and the text can't
   * scroll.
   */
  private final void computeMaxScroll() {
    TextLayout layout = this.getLines();
    int localViewHeight = 0;
    synchronized (this) {
      localViewHeight = this.viewHeight;
    }
    int lineIndex = layout.getLineCount() - 1;
    while (lineIndex >= 0 && layout.getLineY(lineIndex) < localViewHeight) {
      --lineIndex;
    }
    synchronized (this) {
      this.maxScroll = lineIndex + 1;
    }
  }

  /**
   * Wraps outside both locks and only swaps the finished layout in under the lines lock.
   */
  private final void rebuildLines() {
    int localTextWidth = 0;
    synchronized (this) {
      localTextWidth = this.textWidth;
    }
    TextLayout layout = TextLayout.parse(this.message, localTextWidth);
    synchronized (this.lines) {
      this.textLines = layout;
    }
  }

  /**
   * A 2-pixel margin on each side: the box starts 2 in and is 4 narrower than the inner area.
   */
  private final void computeTextBounds() {
    int localTextX = this.getInnerLeft() + (this.isRtl() ? 2 : 2);
    int localTextWidth = this.getInnerWidth() - 4;
    synchronized (this) {
      this.textX = localTextX;
      this.textWidth = localTextWidth;
    }
  }

  /**
   * Starts one pixel below the inner top; that pixel and the bottom inset are taken from the
   * height.
   */
  private final void computeViewBounds() {
    int localTextY = this.getInnerTop() + 1;
    int localViewHeight = this.getInnerHeight() - (1 + this.getBottomInset());
    synchronized (this) {
      this.textY = localTextY;
      this.viewHeight = localViewHeight;
    }
  }
}
