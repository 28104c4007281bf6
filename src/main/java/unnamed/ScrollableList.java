/*
 * Panel showing a column of labels beside a column of values, one row per item, that scrolls when
 * more rows exist than fit. setItems resets the values and recomputes the layout: label width from
 * the widest label, value width from what remains, and row height and visible count from the inner
 * height minus a reserved strip at the bottom. Key presses, or pointer drags with capture held
 * through setPosition, move mFirstIndex and repaint the whole list, while setValue repaints a
 * single visible row. Shared fields are copied under the object lock into locals, so drawing
 * itself runs outside the lock.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableList extends ButtonPanel {
    
    public ScrollableList(BaseCanvas parent,
                          String title,
                          int mask,
                          int labelColor,
                          String[] labels,
                          int mark,
                          int mode,
                          Image icon) {
        super(parent,
              title,
              mask,
              labelColor,
              mode,
              icon);
        // The shared font must exist before setItems, which measures labels and rows with it.
        initFont();
        // mark is the height kept free below the rows; it must be stored before setItems, which
        // reads it in updateRowLayout.
        reservedHeight = mark;
        setItems(labels);
    }
    
    public ScrollableList(BaseCanvas parent,
                          String title,
                          int mask,
                          int labelColor,
                          String[] labels,
                          int mark,
                          int mode,
                          int iconIndex) {
        super(parent,
              title,
              mask,
              labelColor,
              mode,
              iconIndex);
        initFont();
        reservedHeight = mark;
        setItems(labels);
    }
    
    public final void setItems(String[] labels) {
        // The lock covers only the array swap and count; each update step that follows takes the
        // lock on its own.
        synchronized (this) {
            itemLabels = labels;
            mItemCount = (itemLabels != null ? itemLabels.length : 0);
        }
        // Order matters: the value width is derived from the label width, so updateLabelWidth must
        // run before updateValueWidth. resetValues discards every earlier value.
        resetValues();
        updateLabelWidth();
        updateRowLayout();
        updateValueWidth();
    }
    
    public final void setValue(int index,
                               String value,
                               boolean truncate,
                               boolean flush) {
        if(isValidIndex(index)) {
            int first;
            synchronized (this) {
                // Truncating to two pixels less than the column leaves room for the 2-pixel left
                // padding used in paintValue.
                values[index] = (truncate ? MiscUtils.truncateText(value, font, valueWidth - 2) : value);
                first = mFirstIndex;
            }
            if(isShown() && isActive()) {
                // Turns the item index into a row on screen; e.g. with mFirstIndex 3, item 5 is
                // row 2, while items scrolled out give a negative or too-large row and are not
                // painted.
                int indexOf = index - first;
                if(isVisibleIndex(indexOf)) {
                    paintValue(index, indexOf, true, flush);
                }
            }
        }
    }
    
    public void onSizeChanged(boolean fw,
                              boolean fh) {
        super.onSizeChanged(fw, fh);
        // A width change affects only the columns, and a height change only the rows.
        if(fw) {
            updateLabelWidth();
            updateValueWidth();
        }
        if(fh) {
            updateRowLayout();
        }
    }
    
    public final boolean accepts(KeyInfo key, int type) {
        // Up and down are always consumed, even at either end of the list where nothing scrolls.
        if(key.isUp()) {
            scrollUp();
            return true;
        }
        if(key.isDown()) {
            scrollDown();
            return true;
        }
        return super.accepts(key, type);
    }
    
    public final boolean handlePointer(int x,
                                int y,
                                int message) {
        // Drags scroll by whole rows. Capture is kept through getLastX and setPosition: a press
        // claims it with dragToken, and events are handled here only while that token or -1 is
        // stored.
        if(isScrollable()) {
            int capturer = getLastX();
            // Fix the owner the first time
            if(capturer == dragToken || capturer == -1) {
                try {
                    int top = getInnerTop();
                    int bottom = getInnerBottom() - reservedHeight; 
                    // A press must fall inside the inner area above the reserved strip; a drag is
                    // handled only after this list has claimed capture.
                    if(message == 2 && capturer == dragToken
                            || message == 1
                            && (y >= top && y <= bottom && x >= getInnerLeft() && x <= getInnerRight())
                    ) {
                        if(message == 2) {
                            int deltaY = dragY - y;
                            // How many whole lines we can afford to scroll
                            int rh;
                            synchronized (this) {
                                rh = rowHeight;
                            }
                            // Integer division keeps the leftover in dragY; e.g. rowHeight 20,
                            // dragY 100 and y 55 give deltaY 45, so the list scrolls down 2 rows,
                            // dragY becomes 60, and 5 pixels stay pending.
                            int lines = deltaY / rh;
                            // Don't scroll until we get to the minimal scrolling amount
                            if(lines != 0) {
                                dragY -= lines * rh;
                                scrollBy(lines);
                            }
                        } else {
                            // Claims capture with this list's token and remembers where the press
                            // happened.
                            setPosition(dragToken, -1, false);
                            dragY = y;
                        }
                        return true;
                    }
                } finally {
                    // Release the owner
                    if(capturer != -1 && message == 3) {
                        setPosition(-1, -1, false);
                    }
                }
            }
        }
        // Reached when the list fits, when another owner holds capture, for presses outside the
        // rows, and for releases.
        return super.handlePointer(x, y, message);
    }
    
    protected void layout() {
        super.layout();
        // Redraws every row after the superclass lays out, without asking for a region repaint.
        paintList(false);
    }
    
    protected final int getReservedHeight() {
        return reservedHeight;
    }
    // -- private implementation
    private final synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < mItemCount;
    }
    
    private final synchronized boolean isVisibleIndex(int index) {
        return index >= 0 && index < mVisibleCount;
    }
    
    private final void paintList(boolean flush) {
        int items, offset, visible, clipHeight;
        synchronized (this) {
            items = mItemCount;
            offset = mFirstIndex;
            visible = mVisibleCount;
            clipHeight = contentHeight;
        }
        // Erase the list area
        Graphics g = getGraphics();
        g.setClip(getInnerLeft(), getInnerTop(), getInnerWidth(), clipHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(getInnerLeft(), getInnerTop(), getInnerWidth(), clipHeight);
        flush();
        paintLabels(false, false);
        paintValues(false, false);
        // We have to draw the icons after the items are drawn
        Graphics icons = getGraphics();
        icons.setClip(getInnerLeft(), getInnerTop(), getInnerWidth(), clipHeight);
        // The two flags tell drawIcons whether rows are hidden above and below; e.g. 10 items, 4
        // visible and offset 6 give true and false.
        drawIcons(icons,
                  offset > 0,
                  offset + visible < items,
                  0,
                  -reservedHeight);
        flush();
        // Scrolling passes true to have the region repainted, while layout passes false.
        if(flush) {
            repaintRegion(getInnerLeft(), getInnerTop(), getInnerWidth(), clipHeight);
        }
    }
    
    private final void paintLabels(boolean drawBg, boolean flush) {
        int total, offset, visible;
        synchronized (this) {
            total = mItemCount;
            offset = mFirstIndex;
            visible = mVisibleCount;
        }
        // With no items, no row is drawn.
        if(total > 0) {
            for(int i = 0, index = offset; i < visible; ++i, ++index) {
                paintLabel(index, i, drawBg, flush);
            }
        }
    }
    
    private final void paintLabel(int index, int offset, boolean drawBg, boolean flush) {
        String[] _labels;
        int _rh, _base, _width;
        synchronized (this) {
            _labels = itemLabels;
            _rh = rowHeight;
            _base = baseline;
            _width = labelWidth;
        }
        // Labels take the right edge in RTL layouts and the left otherwise, and are aligned toward
        // the value column: they start at x in RTL and end at x plus the width otherwise.
        int x = (isRtl() ? (getInnerRight() - _width) : getInnerLeft());
        int innerTop = getInnerTop();
        int y = innerTop + _rh * offset;
        Graphics g = getGraphics();
        g.setClip(x, y, _width, _rh);
        if(drawBg) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, _width, _rh);
        }
        // Callers pass only indices from mFirstIndex up to mFirstIndex plus mVisibleCount, which
        // scrolling keeps below the item count.
        if(_labels[index] != null) {
            g.setFont(font);
            g.setColor(0x000000);
            if(isRtl()) {
                g.drawString(_labels[index], x, y + _base, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(_labels[index], x + _width, y + _base, Graphics.RIGHT | Graphics.TOP);
            }
        }
        flush();
        if(flush) {
            repaintRegion(x, y, _width, _rh);
        }
    }
    
    private final void paintValues(boolean drawBg, boolean flush) {
        int total, offset, visible;
        synchronized (this) {
            total = mItemCount;
            offset = mFirstIndex;
            visible = mVisibleCount;
        }
        if(total > 0) {
            for(int i = 0, index = offset; i < visible; ++i, ++index) {
                paintValue(index, i, drawBg, flush);
            }
        }
    }
    
    private final void paintValue(int index, int offset, boolean drawBg, boolean flush) {
        String[] _values;
        int _rh, _base, _labelWidth, _valueWidth;
        synchronized (this) {
            _values = values;
            _rh = rowHeight;
            _base = baseline;
            _labelWidth = labelWidth;
            _valueWidth = valueWidth;
        }
        // Values fill the column that labels leave free, with a 2-pixel padding on the side away
        // from the labels.
        int x = (isRtl() ? getInnerLeft() : getInnerLeft() + _labelWidth);
        int y = getInnerTop() + _rh * offset;
        Graphics g = getGraphics();
        g.setClip(x, y, _valueWidth, _rh);
        if(drawBg) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, _valueWidth, _rh);
        }
        if(_values[index] != null) {
            g.setFont(font);
            g.setColor(0x0000FF);
            if(isRtl()) {
                g.drawString(_values[index], x + _valueWidth - 2, y + _base, Graphics.RIGHT | Graphics.TOP);
            } else {
                g.drawString(_values[index], x + 2, y + _base, Graphics.LEFT | Graphics.TOP);
            }
        }
        flush();
        if(flush) {
            repaintRegion(x, y, _valueWidth, _rh);
        }
    }
    
    /**
     * True only when some rows are hidden, so pointer drags are not handled for lists that fit.
     */
    private final synchronized boolean isScrollable() {
        return mItemCount > mVisibleCount;
    }
    
    /**
     * Clamps the first row to the range 0 to itemCount minus visibleCount; e.g. 10 items, 4
     * visible, first row 5 and delta 3 give 8, which is clamped to 6. Repaints only when the clamp
     * left an actual change.
     */
    private final void scrollBy(int delta) {
        boolean scrolled;
        synchronized (this) {
            int oldIndex = mFirstIndex;
            mFirstIndex += delta; 
            if(mFirstIndex < 0) {
                mFirstIndex = 0;
            }
            if(mFirstIndex + mVisibleCount > mItemCount) {
                mFirstIndex = mItemCount - mVisibleCount;
            }
            scrolled = oldIndex != mFirstIndex;
        }
        if(scrolled && isShown()) {
            paintList(true);
        }
    }
    
    private final void scrollUp() {
        boolean scrolled = false;
        synchronized (this) {
            if(mFirstIndex > 0) {
                --mFirstIndex;
                scrolled = true;
            }
        }
        if(scrolled && isShown()) {
            paintList(true);
        }
    }
    
    private final void scrollDown() {
        boolean scrolled = false;
        synchronized (this) {
            if(mItemCount > 0) {
                // Stops once the last item is visible, so the bottom row never shows past the end.
                if(mFirstIndex + mVisibleCount < mItemCount) {
                    ++mFirstIndex;
                    scrolled = true;
                }
            }
        }
        if(scrolled && isShown()) {
            paintList(true);
        }
    }
    
    /**
     * Every value is reset to the shared placeholder text from resources.
     */
    private final synchronized void resetValues() {
        if(mItemCount > 0) {
            values = new String[mItemCount];
            String empty = Resources.getInstance().getString("common", "empty");
            for(int i = 0; i < mItemCount; ++i) {
                values[i] = empty;
            }
        } else {
            values = null;
        }
    }
    
    private final synchronized void updateValueWidth() {
        // Width left for values after the label column, so it depends on updateLabelWidth having
        // run first.
        valueWidth = getInnerWidth() - labelWidth;
    }
    
    /**
     * Width of the widest non-null label in the shared font, plus the margin; an empty list gives
     * just 2.
     */
    private final synchronized void updateLabelWidth() {
        labelWidth = 0;
        if(mItemCount > 0) {
            for(int i = 0; i < mItemCount; ++i) {
                if(itemLabels[i] != null) {
                    int width = font.stringWidth(itemLabels[i]);
                    if(width > labelWidth) {
                        labelWidth = width;
                    }
                }
            }
        }
        // Add a margin
        labelWidth += 2;
    }
    
    /**
     * Spreads the items over the free height. If that makes rows shorter than the font, it instead
     * fits as many font-high rows as possible (at least one) and stretches them evenly. E.g. inner
     * height 200 with 40 reserved and 5 items gives rows 32 high with all 5 visible; with 20 items
     * and font height 15, 160/20 = 8 is under 15, so 160/15 = 10 rows of 16 are shown. Also resets
     * the scroll to the top.
     */
    private final synchronized void updateRowLayout() {
        contentHeight = getInnerHeight() - reservedHeight;
        if(mItemCount > 0) {
            rowHeight = contentHeight / mItemCount;
            mFirstIndex = 0;
            if(rowHeight < fontHeight) {
                mVisibleCount = Math.max(1, contentHeight / fontHeight);
                rowHeight = contentHeight / mVisibleCount;
            } else {
                mVisibleCount = mItemCount;
            }
            baseline = ColorHelper.getTextBaseline(0, 0, rowHeight);
        } else {
            rowHeight = 0;
            baseline = 0;
            mFirstIndex = 0;
            mVisibleCount = 0;
        }
    }
    
    private static final void initFont() {
        // The font is static, so it is loaded once and shared by every list.
        if(font == null) {
            font = ColorHelper.getFont(0);
            fontHeight = font.getHeight();
        }
    }
    private static Font font;
    private static int fontHeight;
    // Arrays are length of items
    private String[] values, itemLabels;
    // Layout:
    private int labelWidth, valueWidth, rowHeight, contentHeight;
    private int baseline;
    // Instance data
    private int mItemCount, mFirstIndex, mVisibleCount;
    // Scrolling...
    private final int dragToken = random.nextInt();
    /**
     * Y of the last applied drag position, advanced in whole rows.
     */
    private int dragY;
    /**
     * Height kept free below the rows, excluded from the row layout and from the pointer hit area.
     */
    private int reservedHeight;
}
