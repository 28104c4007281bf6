/*
 * Shows a pop-up option list over the host screen, with a blurred or tiled copy of the screen
 * behind it as its backdrop. Items go in through addItem, where a null entry becomes a separator.
 * Each item is measured as it is added, and relayout, onSizeChanged or setLanguage turn those
 * measurements into a box sized to fit the page. open snapshots the area under the box, filters it
 * according to the static styleMode, and selects the first enabled item. Key and pointer input
 * then move the selection, scroll the list or activate an item; activating closes the list before
 * the item's action runs. Selection, scroll and size fields are shared with the painting code and
 * are guarded by this object's monitor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuList extends Widget {

    /**
     * Per-instance random id. A pointer press stores it through setPosition, and getLastX returns
     * it on later events, so drag and release events are handled only by the list that received
     * the press.
     */
    private final int token = random.nextInt();

    private MenuScreen page;

    private Vector items = null;

    /**
     * maxTextWidth is the widest item text plus its hint keys. contentHeight grows by rowHeight
     * for each added item. boxInnerHeight is the full box height including the 2 px borders, and
     * visibleCount is the number of rows that fit.
     */
    private int maxTextWidth, contentHeight,
            halfItemWidth, itemWidth, boxHeight,
            boxWidth, boxInnerHeight, selected, scrollOffset, visibleCount;

    private int dragStartY;
    private String header;
    private OptionItem headerAction;

    private boolean dirty;
    private Image background;

    /**
     * Shared by all instances and computed once by initMetrics; a value of zero means it has not
     * been computed yet.
     */
    private static int rowHeight;
    private static int textBaseline;
    /**
     * One color per pixel row of the highlight bar on the selected item, so its length equals
     * rowHeight.
     */
    private static int[] gradientColors;

    private static final Image cornerTopRight;
    private static final Image cornerBottomRight;
    /**
     * ARGB pixels of a 9 by 9 corner image, read row by row with a stride of 9 in drawBorder.
     */
    private static final int[] cornerPixels;

    /**
     * Holds the key glyphs as frames: two columns by 19 rows makes 38 frames, matching the highest
     * frame 37 that keyFrame returns.
     */
    private static Sprite keySprite;

    private static Image tile;
    /**
     * 17 selects tileFrame, 34 tintLight and 51 tintDark. Until detectStyleMode runs it is 0,
     * which loadBackground treats like 17 and paintFrame treats like the other styles.
     */
    private static int styleMode;

    /**
     * Width of three spaces in font 0, used as the gap between an item's text and its hint keys in
     * measureItem.
     */
    private final int padding;

    static {
        tile = MiscUtils.loadImage("/media/alpha_m.png");
        cornerPixels = MiscUtils.loadImagePixels("/media/corn.png");
        cornerTopRight = MiscUtils.loadImage("/media/c_tr.png");
        cornerBottomRight = MiscUtils.loadImage("/media/c_br.png");

        Image image = MiscUtils.loadImage("/media/keys.png");
        // Each frame is half the image width wide and one nineteenth of its height tall, which
        // gives the two-column layout keyFrame relies on.
        keySprite = new Sprite(image, image.getWidth() >> 1, image.getHeight() / 19);
    }

    /**
     * The sprite's position and frame are static shared state, so positioning and painting are
     * done under its lock. Characters that keyFrame does not map return -1 and draw nothing.
     */
    public final static void drawKey(Graphics graphics, char key, boolean up, int x, int y) {
        int frame = keyFrame(key, up);
        if (frame != -1) {
            synchronized(keySprite) {
                keySprite.setPosition(x, y);
                keySprite.setFrame(frame);
                keySprite.paint(graphics);
            }
        }
    }

    /**
     * initMetrics must run before the two layout passes because layoutVertical divides by
     * rowHeight. With no items yet, contentHeight is 0 and visibleCount becomes 0.
     */
    public MenuList(MenuScreen host) {
        super(host.getHost(), true, true);
        page = host;

        items = new Vector();

        padding = ColorHelper.stringWidth(0, "   ");

        initMetrics();
        layoutHorizontal();
        layoutVertical();
    }

    // Picks the background style by timing both blur filters, remembering the result once it is clear
    public final static void detectStyleMode(int iterations, int width, int height) {
        // A previously stored "mode" of 17, 34 or 51 ends detection at once. A read failure is
        // ignored, and the timing below runs instead.
        RecordStorage settings = null;
        try {
            settings = new RecordStorage("menu_mode");
            styleMode = settings.getInt("mode");
            if (styleMode == 17 || styleMode == 34 || styleMode == 51) {
                return;
            }
        } catch (Exception e) {
        }

        boolean saved = false;
        try {
            Image image = Image.createImage(width, height);

            long darkStart = System.currentTimeMillis();
            for (int i = 0; i < iterations; i++) {
                tintDark(image);
            }
            long darkEnd = System.currentTimeMillis();

            long lightStart = System.currentTimeMillis();
            for (int i = 0; i < iterations; i++) {
                tintLight(image);
            }
            long lightEnd = System.currentTimeMillis();

            // Average milliseconds per filter call. When iterations is 0 this division throws
            // ArithmeticException, which the handler below turns into style 17.
            long darkTime = (darkEnd - darkStart) / iterations;
            long lightTime = (lightEnd - lightStart) / iterations;

            // Worked cases: dark 120 ms gives 51 and is final. Dark 180 ms gives 51 but is only
            // recorded as a vote. Dark 300 ms with light 100 ms gives 34 and is final. Dark 220 ms
            // with light 180 ms gives 34 as a vote. Dark and light both at 300 ms give 17 and are
            // final.
            boolean decided = false;
            if (darkTime < 200L) {
                styleMode = 51;
                if (darkTime < 150L) {
                    decided = true;
                }
            } else if (lightTime < 200L) {
                styleMode = 34;
                if (darkTime > 250L && lightTime < 150L) {
                    decided = true;
                }
            } else {
                styleMode = 17;
                if (lightTime > 250L) {
                    decided = true;
                }
            }

            try {
                if (decided) {
                    settings.putInt("mode", styleMode);
                    saved = true;
                } else {
                    // An undecided result is stored as a vote under "value_" followed by the
                    // current store size, so repeated calls append votes rather than overwrite
                    // them.
                    settings.putInt("value_" + Integer.toString(settings.size()), styleMode);
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            styleMode = 17;
            try {
                settings.putInt("mode", styleMode);
                saved = true;
            } catch (Exception e1) {
            }
        } catch (Error e) {
            styleMode = 17;
            try {
                settings.putInt("mode", styleMode);
                saved = true;
            } catch (Exception e1) {
            }
        }

        // Once the store holds at least three entries, the recorded votes are tallied and the
        // winner is stored as final. Reading stops at the first key whose value is not one of the
        // three styles, or when a read throws.
        if (!saved && settings.size() >= 3) {
            int slowCount = 0;
            int mediumCount = 0;
            int fastCount = 0;
            try {
                int index = 0;
                while (index >= 0) {
                    switch (settings.getInt("value_" + Integer.toString(index++))) {
                        case 17:
                            slowCount++;
                            break;
                        case 34:
                            mediumCount++;
                            break;
                        case 51:
                            fastCount++;
                            break;
                        default:
                            index = -1;
                            break;
                    }
                }
            } catch (Exception e) {
            }

            // Ties do not favour 17. For example, counts of 2 slow, 1 medium and 2 fast give 51,
            // and 1 slow, 2 medium and 2 fast also give 51.
            if (slowCount > mediumCount) {
                if (slowCount > fastCount) {
                    styleMode = 17;
                } else {
                    styleMode = 51;
                }
            } else if (mediumCount > fastCount) {
                styleMode = 34;
            } else {
                styleMode = 51;
            }

            try {
                settings.putInt("mode", styleMode);
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void setHeader(String header, OptionItem headerAction) {
        this.header = header;
        this.headerAction = headerAction;
    }

    public final synchronized void clearHeader() {
        header = null;
        headerAction = null;
    }

    public final synchronized String getHeader() {
        return header != null ? header : "";
    }

    /**
     * The action is copied under the lock, then activated outside it, so close() and the item's
     * activate() run without holding this list's monitor.
     */
    public final void activateHeader() {
        OptionItem action;
        synchronized (this) {
            action = headerAction;
        }
        activateItem(action);
    }

    public final synchronized boolean hasHeader() {
        return headerAction != null;
    }

    public boolean hasItems() {
        return items.size() > 0;
    }

    /**
     * Does nothing if the list is already shown. The backdrop is captured while the list is still
     * hidden, in the same order layout uses when it refreshes. Resetting selected to -1 makes
     * selectNext land on the first enabled item from index 0 onward.
     */
    public void open() {
        if (isShown()) {
            return;
        }

        loadBackground();
        setVisible(true);

        synchronized (this) {
            selected = -1;
            scrollOffset = 0;
        }

        selectNext();

        getHost().refreshSoftKeys(this, true);

        if (page.isShown()) {
            paint(true);
        }
    }

    /**
     * The backdrop is released and the page repainted so the area the box covered is drawn again.
     */
    public final void close() {
        if (!isShown()) {
            return;
        }

        background = null;
        dirty = false;

        setVisible(false);

        page.paint(true);
        getHost().refreshSoftKeys(this, true);
    }

    public final void onHidden() {
    }

    /**
     * A null item at the start of the list is dropped, so the list never begins with a separator.
     * Only the width and content height are updated here; box dimensions and visibleCount change
     * only in relayout, onSizeChanged or setLanguage.
     */
    public final void addItem(OptionItem item) {
        if (items.size() == 0 && item == null) return;
        items.addElement(item);
        measureItem(item);
        contentHeight += rowHeight;
    }

    public final void relayout() {
        layoutHorizontal();
        layoutVertical();
    }

    /**
     * Marks the backdrop for a new snapshot if the list is visible, then clamps the scroll so the
     * selection stays in view. Example: 10 items, visibleCount 4, selected 8, scroll 2. The first
     * test sets scroll to 5, and the second (8 + 4 > 10) sets it to 6, which shows rows 6 to 9.
     */
    public final void onSizeChanged(boolean horizontal, boolean vertical) {
        super.onSizeChanged(horizontal, vertical);
        if (horizontal) {
            layoutHorizontal();
        }
        if (vertical) {
            layoutVertical();
        }
        dirty = isShown();

        synchronized (this) {
            if (selected - scrollOffset >= visibleCount) {
                scrollOffset = selected - visibleCount + 1;
            }
            if (selected + visibleCount > items.size()) {
                scrollOffset = items.size() - visibleCount;
            }
        }
    }

    /**
     * Item texts may change with the language, so every width is measured again and only the
     * horizontal layout is redone.
     */
    public void setLanguage(String lang) {
        super.setLanguage(lang);
        dirty = isShown();

        recalcMaxWidth();
        layoutHorizontal();
    }

    public final boolean handleKey(KeyInfo key, int id) {
        if (super.handleAction(key, id)) {
            return true;
        }

        // When the scroll offset is unchanged only the old and the new row are repainted.
        // Otherwise every visible row is repainted.
        if (key.isDown() || key.isUp()) {
            int old = getSelected();
            int oldScroll = getScroll();

            if (key.isDown()) {
                selectNext();
            } else {
                selectPrevious();
            }

            if (isShown()) {
                if (page.isShown()) {
                    Graphics g = getGraphics();
                    int scroll = getScroll();

                    if (scroll == oldScroll) {
                        int current = getSelected();
                        // paintRow ignores screen rows outside 0 to visibleCount - 1, so an old
                        // row that has scrolled out of range is skipped safely.
                        paintRow(g, old, old - scroll);
                        paintRow(g, current, current - scroll);
                    } else {
                        paintItems(g);
                    }

                    paintScrollbar(g);
                    flush();
                    repaintSelf();
                }
            }
            return true;
        }
        else if (key.isFire()) {
            if (items.size() > 0) {
                activateItem((OptionItem) items.elementAt(getSelected()));
            }
            return true;
        }

        return false;
    }

    /**
     * Pointer type 1 claims the gesture and records the pressed row, type 2 scrolls by dragging,
     * and type 3 activates an item when released on the row where the press began.
     */
    public final boolean handlePointer(int x, int y, int type) {
        if (super.handlePointer(x, y, type)) {
            return true;
        }

        int id = getLastX();

        // Events belonging to a gesture owned by another widget are declined; -1 means no widget
        // owns the current gesture.
        if (id != token && id != -1) {
            return false;
        }

        try {
            if (type == 1 || (type == 3 && id == token)) {
                int boxX = getX(),
                        boxW = boxX + getWidth(),
                        boxY = getY() + 2 + downArrowHeight,
                        boxH = getY() + getHeight() - (2 + downArrowHeight);

                if (x >= boxX && x <= boxW && y >= boxY && y < boxH) {
                    int scroll = getScroll();
                    // The row comes from the distance below the top arrow area. For example, with
                    // boxY 100, rowHeight 16 and y 140, r is 2; at scroll 3 that is item 5.
                    int r = (y - boxY) / rowHeight;

                    int i = r + scroll;

                    OptionItem item = (OptionItem) items.elementAt(i);
                    if (item != null && item.isEnabled()) {
                        int old = getSelected();
                        if (old != i) {
                            setSelected(i);

                            if (isShown()) {
                                if (page.isShown()) {
                                    int oldRow = old - scroll;
                                    Graphics g = getGraphics();
                                    paintRow(g, old, oldRow);
                                    paintRow(g, i, r);
                                    paintScrollbar(g);
                                    flush();
                                    repaintSelf();
                                }
                            }
                        }

                        // getLastY holds the item index stored at the press, so a release
                        // activates only if the press and release fall on the same item.
                        if (type == 3 && getLastY() == i) {
                            activateItem(item);
                        }
                    }

                    if (type == 1) {
                        dragStartY = y;
                        setPosition(token, i, false);
                    }

                } else if (type == 1) {
                    setPosition(-1, -1, false);
                    close();
                }
                return true;
            } else if (type == 2 && id == token && hasOverflow()) {
                // Whole rows are counted from the drag distance, and the remainder is kept in
                // dragStartY. Example: rowHeight 16 and a 35 px upward drag give dr 2, and
                // dragStartY moves 32 px, leaving 3 px for the next event. Clearing the stored row
                // means a release after scrolling activates nothing.
                int dr = (dragStartY - y) / rowHeight;
                if (dr != 0) {
                    dragStartY -= (dr * rowHeight);
                    setPosition(token, -1, false);

                    if (scrollBy(dr)) {
                        if (isShown()) {
                            if (page.isShown()) {
                                Graphics g = getGraphics();
                                paintItems(g);
                                paintScrollbar(g);
                                flush();
                                repaintSelf();
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        } finally {
            // Runs on every exit path, so a release always frees the gesture, even after a return
            // or an exception.
            if (id != -1 && type == 3) {
                setPosition(-1, -1, false);
            }
        }
    }

    /**
     * Full repaint. If the size or language changed while shown, the backdrop is captured again
     * with the list hidden, so the box itself is not in the snapshot.
     */
    protected final void layout() {
        if (dirty && isShown()) {
            setVisible(false);
            loadBackground();
            setVisible(true);
        }

        Graphics g = getGraphics();

        paintFrame(g);
        paintItems(g);
        paintScrollbar(g);

        flush();
    }

    protected final int getX() {
        // The box sits 2 px from the left edge, or from the right edge in right-to-left layouts.
        return isRtl() ? getHost().getWidth() - getWidth() - 2 : 2;
    }

    protected final synchronized int getY() {
        // The box's bottom edge rests on the host's getListBottom, so the box grows upward as its
        // height increases.
        return getHost().getListBottom() - 0 - boxInnerHeight;
    }

    protected final synchronized int getWidth() {
        return boxWidth;
    }

    protected final synchronized int getHeight() {
        return boxInnerHeight;
    }

    private final synchronized int getSelected() {
        return selected;
    }

    private final synchronized void setSelected(int i) {
        selected = i;
    }

    /**
     * Checks a screen row against visibleCount, not an item index against the item count.
     */
    private final synchronized boolean isValidIndex(int i) {
        return (i >= 0 && i < visibleCount);
    }

    private final synchronized int getScroll() {
        return scrollOffset;
    }

    private final synchronized boolean hasOverflow() {
        return items.size() > visibleCount;
    }

    /**
     * Clamps the offset between 0 and size - visibleCount. The return value tells callers whether
     * a repaint is needed.
     */
    private final synchronized boolean scrollBy(int deltaRows) {
        int old = scrollOffset;
        scrollOffset += deltaRows;
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset + visibleCount > items.size()) {
            scrollOffset = items.size() - visibleCount;
        }
        return old != scrollOffset;
    }

    /**
     * Null entries and disabled items do nothing. Otherwise the list is closed and the page
     * repainted before the item's action runs.
     */
    private final void activateItem(OptionItem item) {
        if (item == null || !item.isEnabled()) {
            return;
        }
        close();
        item.activate();
    }

    /**
     * Skips separators and disabled items, wrapping to index 0 and scroll 0 at the end. The
     * counter stops the loop after visiting every index once, even when no item is enabled.
     * Example: 5 items, visibleCount 3, scroll 0, moving from 2 to 3 sets scroll to 1.
     */
    private final synchronized void selectNext() {
        if (items.size() < 1) {
            return;
        }
        OptionItem item = null;
        int left = items.size();
        do {
            if (++selected >= items.size()) {
                selected = 0;
                scrollOffset = 0;
            }
            item = (OptionItem) items.elementAt(selected);
        } while ((item == null || !item.isEnabled()) && --left > 0);
        if (selected - scrollOffset >= visibleCount) {
            scrollOffset = selected - visibleCount + 1;
        }
    }

    /**
     * A list with a single item returns at once. Wrapping to the last item scrolls to the final
     * page, size - visibleCount.
     */
    private final synchronized void selectPrevious() {
        if (items.size() <= 1) {
            return;
        }
        OptionItem item = null;
        int left = items.size();
        do {
            if (--selected < 0) {
                selected = items.size() - 1;
                scrollOffset = items.size() - visibleCount;
            }
            item = (OptionItem) items.elementAt(selected);
        } while ((item == null || !item.isEnabled()) && --left > 0);
        if (selected < scrollOffset) {
            scrollOffset = selected;
        }
    }

    /**
     * Painted rows run from scrollOffset for visibleCount entries; both values are read together
     * under the lock.
     */
    private final void paintItems(Graphics g) {
        int index, count;

        synchronized (this) {
            index = scrollOffset;
            count = visibleCount;
        }

        int i = 0;
        while (i < count) {
            paintRow(g, index++, i++);
        }
    }

    /**
     * index is the item's position in the list, and row is its screen slot. The slot's offset
     * inside the box is row * rowHeight below the 2 px border and the top arrow area, and the same
     * offset is used to copy the matching strip of the backdrop for rows that are not selected.
     */
    private final void paintRow(Graphics g, int index, int row) {
        if (!isValidIndex(row)) {
            return;
        }

        int halfWidth, width, selectedIndex, textWidth;
        synchronized (this) {
            halfWidth = this.halfItemWidth;
            width = this.boxWidth;
            selectedIndex = this.selected;
            // Text is clipped to itemWidth + 2 so long labels are cut off before the right edge of
            // the box.
            textWidth = this.itemWidth + 2;
        }

        int y = row * rowHeight + downArrowHeight + 2;
        int x = getX();
        int rowY = getY() + y;
        boolean selected = index == selectedIndex;

        g.setClip(x, rowY, width, rowHeight + 1);

        if (selected) {
            int lineY = rowY,
                    right = x + width - 1;

            // The selected row is filled one line per pixel row from gradientColors and given
            // two-tone vertical edges on both sides.
            for (int j = 0; j < rowHeight; j++) {
                g.setColor(gradientColors[j]);
                g.drawLine(x + 2, lineY, right - 2, lineY);

                lineY++;
            }

            g.setColor(0xFF282B2E);
            g.drawLine(x, rowY, x, rowY + rowHeight);
            g.drawLine(right, rowY, right, rowY + rowHeight);

            g.setColor(0xFFA5A7A8);
            g.drawLine(x + 1, rowY, x + 1, rowY + rowHeight);
            g.drawLine(right - 1, rowY, right - 1, rowY + rowHeight);

        } else {
            g.drawRegion(background, 0, y, width, rowHeight, 0, x, rowY, Graphics.LEFT | Graphics.TOP);
        }

        OptionItem item = (OptionItem) items.elementAt(index);

        if (item != null) {
            if (!selected) {
                g.setColor(item.isEnabled() ? 0xEEEEEE : 0x888888);
            } else {
                g.setColor(0x222222);
            }

            ColorHelper.applyFont(g, 0);

            g.setClip(x, rowY, textWidth, rowHeight);
            if (isRtl()) {
                g.drawString(item.toString(), x + textWidth - 2, rowY + textBaseline, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString(item.toString(), x + 2 + 2, rowY + textBaseline, Graphics.TOP | Graphics.LEFT);
            }

            String hint = item.getHint();

            g.setClip(x, rowY, width, rowHeight);
            if (hint.length() > 0) {
                // Centres the key glyphs vertically within the row.
                int yh = rowY + (((rowHeight - keySprite.getHeight()) >> 1));

                boolean en = item.isEnabled();

                // Hint keys go at the side opposite the text. Both loops walk the hint from its
                // last character, so in left-to-right layouts the last key ends up rightmost, and
                // in right-to-left layouts the last key ends up leftmost.
                if (isRtl()) {
                    int xh = x + 2 + 1;
                    for (int j = hint.length() - 1; j >= 0; j--) {
                        drawKey(g, hint.charAt(j), en, xh, yh);
                        xh += 0 + keySprite.getWidth();
                    }
                } else {
                    int xh = x + width - 2 - 1;
                    for (int j = hint.length() - 1; j >= 0; j--) {
                        xh -= keySprite.getWidth();
                        drawKey(g, hint.charAt(j), en, xh, yh);
                        xh += 0;
                    }
                }
            }
        } else {
            // a null item is drawn as a separator line
            int left = x + ((width - halfWidth) >> 1),
                    right = left + halfWidth - 1,
                    lineY = rowY + ((rowHeight - 2) >> 1);

            g.setColor(0xFF282B2E);
            g.drawLine(left, lineY, right, lineY);
            lineY++;
            g.setColor(0xFFA5A7A8);
            g.drawLine(left, lineY, right, lineY);
        }
    }

    /**
     * Arrow slots are centred horizontally inside the 2 px border at the top and bottom. Each slot
     * is first restored from the backdrop, and an arrow is drawn only when more items lie above or
     * below the visible rows.
     */
    private final void paintScrollbar(Graphics g) {
        int boxWidth, boxHeight, scrollOffset, visibleCount;
        synchronized (this) {
            boxWidth = this.boxWidth;
            boxHeight = boxInnerHeight;
            scrollOffset = this.scrollOffset;
            visibleCount = this.visibleCount;
        }

        int xx = (boxWidth - upArrowWidth) >> 1,
                yy = 2,
                yyy = (boxHeight - downArrowHeight) - 2,
                x = getX() + xx,
                y = getY() + yy,
                yy2 = getY() + yyy;

        setClipTo(g);

        g.drawRegion(background, xx, yy, upArrowWidth, downArrowHeight, 0, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(background, xx, yyy, upArrowWidth, downArrowHeight, 0, x, yy2, Graphics.LEFT | Graphics.TOP);

        if (scrollOffset > 0) {
            g.drawImage(upArrow, x, y, Graphics.LEFT | Graphics.TOP);
        }

        if (scrollOffset + visibleCount < items.size()) {
            g.drawImage(downArrow, x, yy2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws only the top and bottom strips of the box, each downArrowHeight + 2 tall, from the
     * backdrop; the rows between them are painted by paintItems. For styles other than 17, the
     * corner image is drawn before each strip.
     */
    private final void paintFrame(Graphics g) {
        setClipTo(g);

        int boxWidth, boxHeight;
        synchronized (this) {
            boxWidth = this.boxWidth;
            boxHeight = this.boxInnerHeight;
        }

        Image c;

        if (styleMode != 17) {
            c = cornerTopRight;
            g.drawImage(c, getX() + boxWidth, getY(), Graphics.RIGHT | Graphics.TOP);
        }
        g.drawRegion(background, 0, 0, boxWidth, downArrowHeight + 2, 0, getX(), getY(), Graphics.LEFT | Graphics.TOP);

        int i = boxHeight - (downArrowHeight + 2);

        if (styleMode != 17) {
            c = cornerBottomRight;
            g.drawImage(c, getX() + boxWidth, getY() + boxHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
        g.drawRegion(background, 0, i, boxWidth, downArrowHeight + 2, 0, getX(), getY() + i, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * measureItem only ever raises maxTextWidth, so it is reset first; otherwise a narrower text
     * after a language change could never shrink the box.
     */
    private final synchronized void recalcMaxWidth() {
        maxTextWidth = 0;
        for (int i = 0; i < items.size(); i++) {
            measureItem((OptionItem) items.elementAt(i));
        }
    }

    /**
     * Example: 60 px of text, the hint "12", a sprite 10 px wide and 9 px of padding give 60 + 20
     * + 9 = 89.
     */
    private final void measureItem(OptionItem item) {
        if (item != null) {
            int hl = item.getHint().length();
            int width = ColorHelper.stringWidth(0, item.toString());
            if (hl > 0) {
                width += hl * keySprite.getWidth() + ((hl - 1) * 0) + padding;
            }
            if (width > maxTextWidth) {
                maxTextWidth = width;
            }
        }
    }

    /**
     * itemWidth is the text width plus 3, and boxWidth adds 4. Both are capped at the page width
     * minus 17, then rounded up to a multiple of 4. Example: 90 gives 93 and 97; rounding makes
     * them 96 and 100, and halfItemWidth becomes 48.
     */
    private final synchronized void layoutHorizontal() {
        itemWidth = maxTextWidth + 2 + 1;
        boxWidth = itemWidth + 4;

        int maxWidth = page.getWidth() - 2 - 15;

        if (boxWidth > maxWidth) {
            boxWidth = maxWidth;
            itemWidth = boxWidth - 4;
        }

        int m = boxWidth % 4;
        if (m != 0) {
            boxWidth += (4 - m);
            itemWidth += (4 - m);
        }

        halfItemWidth = (itemWidth * 50) / 100;
    }

    /**
     * Height is the content height plus both arrow areas, plus 4 for the borders, limited to 86
     * percent of the page height. Example: page 320, arrow 8, rowHeight 16 gives a limit of 276,
     * so (276 - 20) / 16 = 16 rows, boxHeight 272 and boxInnerHeight 276. When the list fits,
     * every item is visible.
     */
    private final synchronized void layoutVertical() {
        boxHeight = contentHeight + (downArrowHeight << 1);
        boxInnerHeight = boxHeight + 4;
        int maxHeight = page.getHeight();
        maxHeight -= (maxHeight * 14) / 100;
        maxHeight -= 0;

        if (boxInnerHeight > maxHeight) {
            visibleCount = (maxHeight - ((downArrowHeight + 2) << 1)) / rowHeight;
            boxHeight = (visibleCount * rowHeight) + (downArrowHeight << 1);
            boxInnerHeight = boxHeight + 4;
        } else {
            visibleCount = items.size();
        }
    }

    /**
     * Runs once for all instances. The highlight is built from two gradients, one over the first
     * half of the pixel rows and one over the rest; for example, rowHeight 17 splits into 8 and 9.
     */
    private final static void initMetrics() {
        if (rowHeight == 0) {
            rowHeight = ColorHelper.getFontHeight(0);
            if (ColorHelper.needsExtraPixel(0, rowHeight)) {
                rowHeight++;
            }
            textBaseline = ColorHelper.getTextBaseline(0, 0, rowHeight);
            rowHeight += 0;

            int half = rowHeight >> 1;
            int rest = rowHeight - half;

            gradientColors = new int[rowHeight];
            ColorGradient.fillGradient(0xF8C699, 0xF69F41, half, gradientColors);
            ColorGradient.fillGradient(0xF48016, 0xFEAC16, rest, gradientColors, half);
        }
    }

    /**
     * Captures the host area under the box, filters it for the current style and clears dirty, so
     * layout will not capture it again until the size or language changes.
     */
    private final void loadBackground() {
        Image bg = getHost().snapshot(getX(), getY(), getWidth(), getHeight());
        switch (styleMode) {
            case 34:
                background = tintLight(bg);
                break;
            case 51:
                background = tintDark(bg);
                break;
            default:
                background = tileFrame(bg);
        }
        dirty = false;
    }

    /**
     * Covers the snapshot in place with repeated copies of the tile image, then draws a dark outer
     * frame and a light inner frame.
     */
    private final static Image tileFrame(Image bg) {
        int w = bg.getWidth(),
                h = bg.getHeight();

        int tw = tile.getWidth(),
                th = tile.getHeight();

        Graphics g = bg.getGraphics();

        for (int y = 0; y < h; y += th) {
            for (int x = 0; x < w; x += tw) {
                g.drawImage(tile, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setColor(0xFF282B2E);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(0xFFA5A7A8);
        g.drawRect(1, 1, w - 3, h - 3);

        return bg;
    }

    // horizontal five pixel box filter, darkened by dividing by 16
    private final static Image tintLight(Image bg) {
        int w = bg.getWidth(),
                h = bg.getHeight();

        int size = w * h;
        // The sliding window covers x - 2 to x + 2, so only columns 2 to w - 3 and rows 2 to h - 3
        // are written. The rest stays 0, which is fully transparent in the resulting image.
        int lastX = w - 2;

        int[] rgbData = new int[size];

        bg.getRGB(rgbData, 0, w, 0, 0, w, h);

        int[] pixels = new int[w * h];

        int pixel,
                sumR, sumG, sumB;

        for (int y = 2, rowStart = w << 1; y < h - 2; y++, rowStart += w) {
            // Each channel starts at 384 in its own bit position, and the shift by 4 divides by
            // 16, so the output is 24 + sum / 16. Five white pixels give (1275 + 384) / 16 = 103,
            // so no channel can overflow into the next.
            sumR = 0x1800000;
            sumG = 0x18000;
            sumB = 0x180;

            for (int k = 0; k < 5; k++) {
                pixel = rgbData[k + rowStart];
                sumR += pixel & 0xff0000;
                sumG += pixel & 0xff00;
                sumB += pixel & 0xff;
            }

            pixels[2 + rowStart] = (sumR >>> 4 & 0xff0000) | (sumG >>> 4 & 0xff00) | (sumB >>> 4 & 0xff) | 0xff000000;

            // Moving one pixel right adds the pixel entering the window at x + 2 and removes the
            // one leaving it at x - 3.
            for (int x = 3, add = rowStart + 5, sub = rowStart; x < lastX; x++, add++, sub++) {
                pixel = rgbData[add];
                sumR += pixel & 0xff0000;
                sumG += pixel & 0xff00;
                sumB += pixel & 0xff;
                pixel = rgbData[sub];
                sumR -= pixel & 0xff0000;
                sumG -= pixel & 0xff00;
                sumB -= pixel & 0xff;

                pixels[x + rowStart] = (sumR >>> 4 & 0xff0000) | (sumG >>> 4 & 0xff00) | (sumB >>> 4 & 0xff) | 0xff000000;
            }
        }

        drawBorder(pixels, w, h, size);

        return Image.createRGBImage(pixels, w, h, true);
    }

    // horizontal then vertical five pixel box filter, each pass dividing by 8
    private final static Image tintDark(Image bg) {
        int w = bg.getWidth(),
                h = bg.getHeight();

        int size = w * h;
        int lastX = w - 2;

        int[] rgbData = new int[size];

        bg.getRGB(rgbData, 0, w, 0, 0, w, h);

        int[] pixels = new int[w * h];

        int pixel,
                sumR, sumG, sumB;

        // The horizontal pass covers every row and gives (sum + 16) / 8 per channel, leaving the
        // alpha at zero in this intermediate array. A white row gives 161.
        for (int y = 0, rowStart = 0; y < h; y++, rowStart += w) {
            sumR = 0x100000;
            sumG = 0x1000;
            sumB = 0x10;

            for (int k = 0; k < 5; k++) {
                pixel = rgbData[k + rowStart];
                sumR += pixel & 0xff0000;
                sumG += pixel & 0xff00;
                sumB += pixel & 0xff;
            }

            pixels[2 + rowStart] = (sumR >>> 3 & 0xff0000) | (sumG >>> 3 & 0xff00) | (sumB >>> 3 & 0xff);

            for (int x = 3, add = rowStart + 5, sub = rowStart; x < lastX; x++, add++, sub++) {
                pixel = rgbData[add];
                sumR += pixel & 0xff0000;
                sumG += pixel & 0xff00;
                sumB += pixel & 0xff;
                pixel = rgbData[sub];
                sumR -= pixel & 0xff0000;
                sumG -= pixel & 0xff00;
                sumB -= pixel & 0xff;

                pixels[x + rowStart] = (sumR >>> 3 & 0xff0000) | (sumG >>> 3 & 0xff00) | (sumB >>> 3 & 0xff);
            }
        }

        // The vertical pass uses the same sliding window down each column and writes into rgbData
        // with full alpha. Five rows of 161 give (805 + 16) / 8 = 102. The outer two rows and
        // columns keep the original snapshot pixels.
        int span = 5 * w,
                lastRow = (h - 2) * w;
        for (int x = 2; x < w - 2; x++) {
            sumR = 0x100000;
            sumG = 0x1000;
            sumB = 0x10;

            for (int k = 0; k < span; k += w) {
                pixel = pixels[x + k];
                sumR += pixel & 0xff0000;
                sumG += pixel & 0xff00;
                sumB += pixel & 0xff;
            }

            rgbData[(w << 1) + x] = (sumR >>> 3 & 0xff0000) | (sumG >>> 3 & 0xff00) | (sumB >>> 3 & 0xff) | 0xff000000;

            for (int row = 3 * w, add = x + span, sub = x; row < lastRow; row += w, add += w, sub += w) {
                pixel = pixels[add];
                sumR += pixel & 0xff0000;
                sumG += pixel & 0xff00;
                sumB += pixel & 0xff;
                pixel = pixels[sub];
                sumR -= pixel & 0xff0000;
                sumG -= pixel & 0xff00;
                sumB -= pixel & 0xff;

                rgbData[x + row] = (sumR >>> 3 & 0xff0000) | (sumG >>> 3 & 0xff00) | (sumB >>> 3 & 0xff) | 0xff000000;
            }
        }

        drawBorder(rgbData, w, h, size);

        return Image.createRGBImage(rgbData, w, h, true);
    }

    /**
     * Draws a dark outer line and a light inner line along every edge, stopping 9 px short of each
     * corner, then fills the 9 by 9 corners from cornerPixels.
     */
    private final static void drawBorder(int[] pixels, int w, int h, int size) {
        int top = 9,
                topInner = 9 + w,
                bottom = size - w + 9,
                bottomInner = bottom - w;

        int i = 9;
        while (i < w - 9) {
            pixels[top] = 0xFF282B2E;
            pixels[topInner] = 0xFFA5A7A8;
            pixels[bottom] = 0xFF282B2E;
            pixels[bottomInner] = 0xFFA5A7A8;

            top++;
            topInner++;
            bottom++;
            bottomInner++;
            i++;
        }

        int left = 9 * w,
                leftInner = left + 1,
                right = left + w - 1,
                rightInner = right - 1;

        i = 9;
        while (i < h - 9) {
            pixels[left] = 0xFF282B2E;
            pixels[leftInner] = 0xFFA5A7A8;
            pixels[right] = 0xFF282B2E;
            pixels[rightInner] = 0xFFA5A7A8;

            left += w;
            leftInner += w;
            right += w;
            rightInner += w;
            i++;
        }

        int srcRow = 0,
                topRow = 0,
                bottomRow = size - w;

        // mirror the 9x9 corner image into all four corners
        i = 0;
        while (i < 9) {
            int j = 0;
            int k = w - 1;
            while (j < 9) {
                // k mirrors the column from the right edge, and bottomRow moves upward, so one
                // source image yields four mirrored corners.
                int color = cornerPixels[j + srcRow];
                // pixels with the two top bits set in every channel are left out
                if ((color & 0xc0c0c0c0) != 0xc0c0c0c0) {
                    pixels[j + topRow] = color;
                    pixels[k + topRow] = color;
                    pixels[j + bottomRow] = color;
                    pixels[k + bottomRow] = color;
                }
                j++;
                k--;
            }
            srcRow += 9;
            topRow += w;
            bottomRow -= w;
            i++;
        }
    }

    /**
     * Each key has a pair of frames: the even frame, in the sprite's left column, for up and the
     * odd frame for not up. For example, '3' gives 6 or 7 and 'D' gives 36 or 37. drawKey callers
     * pass the item's enabled state as up, and any other character returns -1.
     */
    private final static int keyFrame(char key, boolean up) {
        switch (key) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return ((key - '0') << 1) + (up ? 0 : 1);
            case 'F':
                return 20 + (up ? 0 : 1);
            case '*':
                return 22 + (up ? 0 : 1);
            case '#':
                return 24 + (up ? 0 : 1);
            case 'L':
                return 30 + (up ? 0 : 1);
            case 'R':
                return 32 + (up ? 0 : 1);
            case 'U':
                return 34 + (up ? 0 : 1);
            case 'D':
                return 36 + (up ? 0 : 1);
            case 'B':
                return 26 + (up ? 0 : 1);
            case 'C':
                return 28 + (up ? 0 : 1);
        }
        return -1;
    }
}
